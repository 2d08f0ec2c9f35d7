/*
 * Shows the signed-in player's game list and keeps it in step with the local database and the
 * server. onCreate loads the user named by the intent's user id. It sorts the stored games into
 * active, invite and newly finished lists and builds the list view with an avatar header, a
 * start-game cell and a footer. updateGames repeats that split on each reload, sorts the active
 * items and hands them to the adapter. onResume registers a broadcast receiver that onPause
 * unregisters, refreshes the user and push registration, and starts at most one sync.
 * shownInviteIds lets each invite dialog be shown once, until removeShownInvite releases its id.
 */
package se.brisatra.quizkampen;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gcm.GCMRegistrar;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.MoPubView.BannerAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.simple.JSONArray;

import se.brisatra.common.Notifier;
import se.brisatra.quizkampen.comparators.GameComparator;
import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.Game;
import se.brisatra.quizkampen.model.GameListItem;
import se.brisatra.quizkampen.model.GameState;
import se.brisatra.quizkampen.model.PreferenceHelper;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.network.AccountService;
import se.brisatra.quizkampen.network.SyncReason;
import se.brisatra.quizkampen.network.TimeOutChecker;
import se.brisatra.quizkampen.premium.GCMIntentService;
import se.brisatra.quizkampen.views.AvatarLoader;
import se.brisatra.quizkampen.views.FinishedGameDialog;
import se.brisatra.quizkampen.views.GameTableCallbacks;
import se.brisatra.quizkampen.views.InviteDialog;
import se.brisatra.quizkampen.views.RefreshListener;

public class GameTableActivity extends BaseActivity implements BannerAdListener, GameTableCallbacks, RefreshListener {
	private GameTableAdapter adapter;
	private MoPubView bannerView;
	GameTableActivity activity;
	private RefreshReceiver refreshReceiver;
	private DatabaseHelper database;
	User currentUser;
	/**
	 * Refresh time-out that manualRefresh passes to TimeOutChecker; the starting 10000 holds only
	 * until onResume reads the stored refresh time-out.
	 */
	int timeOut = 10000;
	private ArrayList<Game> games;
	private RelativeLayout startGameCell;
	private TypefacedTextView usernameText;
	private ImageView avatarView;
	/**
	 * Time-out that pushRefresh passes to TimeOutChecker; it stays 0 until onResume reads it from
	 * the preferences.
	 */
	int pushTimeOut = 0;
	/**
	 * Ids of games whose invite dialog has already been shown, checked by showInviteDialogs and
	 * shrunk by removeShownInvite.
	 */
	private ArrayList<Long> shownInviteIds;

	@Override
	protected void onDestroy() {
		if (bannerView != null) {
			bannerView.destroy();
		}
		super.onDestroy();
		// The database opened in onCreate is closed last, after the banner and the superclass have
		// been torn down.
		database.close();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (PreferenceHelper.needsRestart(this)) {
			// The flag is cleared before finishing, so a later instance of this screen is not
			// closed as well.
			PreferenceHelper.clearRestartFlag(this);
			finish();
		}

		// The receiver is created once and reused. It is registered for both refresh actions on
		// every resume and unregistered in onPause, so those two calls must stay paired.
		if (refreshReceiver == null)
			refreshReceiver = new RefreshReceiver(this);
		IntentFilter refreshFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
		refreshFilter.addAction("se.brisatra.quizkampen.REFRESH_GAMES");
		registerReceiver(refreshReceiver, refreshFilter);

		// The user is read again on every resume, and this fresh copy feeds the name, the avatar
		// and the registration steps below.
		currentUser = database.getUser(currentUser.getId());
		DatabaseHelper.setActiveUser(currentUser.getId(), this);
		usernameText.setText(currentUser.getUsername());
		AvatarLoader.loadAvatar(activity, avatarView, currentUser);

		PreferenceHelper oPrefences = database.getPreferences();
		timeOut = oPrefences.getRefreshTimeout();
		pushTimeOut = oPrefences.getPushTimeout();

		// Reloads without invite dialogs. Invites are shown from onCreate, or by callers that pass
		// true.
		reloadGames(false);

		// Move a pending registration id from the user into the preferences
		String registrationId = currentUser.getRegistrationId();
		if (registrationId != null) {
			SharedPreferences.Editor editor = activity.getSharedPreferences("PREF_SETTINGS_NAME", 0).edit();
			editor.putString(PreferenceHelper.userKey(currentUser.getId(), "reg_id"), registrationId);
			editor.putBoolean(PreferenceHelper.userKey(currentUser.getId(), "is_uploaded"), true);
			// The id is cleared from the user record only if the commit succeeds, so a failed
			// write leaves it to be moved on a later resume.
			if (editor.commit()) {
				currentUser.setRegistrationId(null);
				database.updateUser(currentUser);
			}
		}

		// Register for push messages if the device supports it
		boolean gcmSupported = false;
		// checkDevice throws UnsupportedOperationException on devices without push support;
		// gcmSupported then stays false and registration is skipped.
		try {
			GCMRegistrar.checkDevice(this);
			gcmSupported = true;
		} catch (UnsupportedOperationException e) {
		}
		if (gcmSupported) {
			GCMRegistrar.checkManifest(this);
			String senderId = AccountService.getConfig(this).getSenderId();
			long userId = currentUser.getId();
			boolean register;
			if (PreferenceHelper.getRegistrationId(activity, userId) != null) {
				// Register again when the app version changed since the last registration
				int versionCode = PreferenceHelper.getVersionCode(activity);
				int storedVersionCode = activity.getSharedPreferences("PREF_SETTINGS_NAME", 0)
						.getInt(PreferenceHelper.userKey(userId, "version_code"), 0);
				// Example: a stored code of 0 (never saved) registers; stored 11 with current 12
				// registers; 12 and 12 does not.
				register = storedVersionCode == 0 || versionCode != storedVersionCode;
			} else {
				register = true;
			}
			if (register) {
				GCMRegistrar.register(this, senderId);
			}
			// Runs on every supported resume, whether or not register was called above.
			PreferenceHelper.markRegistered(activity, currentUser.getId());
		}

		// Only one action is taken, in this priority: a time-out sync once 600000 has passed,
		// otherwise a pending push sync, otherwise pending push games.
		boolean refreshSync = TimeOutChecker.isTimedOut(this, 600000L);
		boolean pushGame = PreferenceHelper.hasPushGame(this);
		if (refreshSync) {
			startSync(SyncReason.TIME_OUT);
		} else if (PreferenceHelper.hasPushSync(this)) {
			startSync(SyncReason.PUSH);
		} else if (pushGame) {
			startPushGame();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (refreshReceiver != null)
			unregisterReceiver(refreshReceiver);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLovinSdk.a(this);

		shownInviteIds = new ArrayList<Long>();

		activity = this;
		database = new DatabaseHelper(this);
		// getExtras is used without a null check, so the launching intent must carry
		// EXTRA_USER_ID, as LoginActivity.openGameTable does.
		long userId = getIntent().getExtras().getLong(DatabaseHelper.EXTRA_USER_ID);
		currentUser = database.getUser(userId);

		// Remember the logged in user
		SharedPreferences preferences = getSharedPreferences("PREF_SETTINGS_NAME", 0);
		SharedPreferences.Editor editor = preferences.edit();
		// current_user records the id of the last opened user in the shared settings file.
		editor.putLong("current_user", currentUser.getId());
		editor.commit();

		games = database.getGames(currentUser);
		// A null result counts as no games, so categorizeGames can iterate over the list.
		if (games == null)
			games = new ArrayList<Game>();

		// Create the game lists to be displayed
		HashMap<String, ArrayList<GameListItem>> oGames = categorizeGames();

		ArrayList<GameListItem> activeGames = oGames.get("ACTIVE_GAMES");
		ArrayList<GameListItem> inviteGames = oGames.get("INVITE_GAMES");
		ArrayList<GameListItem> finishedGames = oGames.get("FINISHED_GAMES");

		// Check if there are any invitations which should be shown.
		showInviteDialogs(inviteGames);

		// Set the content view to this view
		setContentView(R.layout.game_table);
		// The banner exists only when ads apply to this user; otherwise bannerView stays null,
		// which onDestroy checks.
		if (PreferenceHelper.showAds(this, currentUser)) {
			LinearLayout parentLayout = (LinearLayout) findViewById(R.id.game_table_parent);
			String bannerClientId = getString(R.string.mopub_banner_id_android);

			// Set up the view object
			bannerView = new MoPubView(this);
			bannerView.setAdUnitId(bannerClientId);

			bannerView.loadAd();
			parentLayout.addView(bannerView);

			// Register a listener (optional)
			bannerView.setBannerAdListener(this);
		}
		ListView listView = (ListView) findViewById(R.id.list);
		// The adapter starts with the unsorted active items. The reload in onResume replaces them
		// with a sorted list.
		adapter = new GameTableAdapter(this, activeGames, currentUser, this);

		// Add the start game cell to the list header
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View startGame = inflater.inflate(R.layout.game_table_start_game, null, false);
		startGameCell = (RelativeLayout) startGame.findViewById(R.id.cell_linear_layout);
		
		Drawable drawable = getStartGameBackground(activeGames);
		startGameCell.setBackgroundDrawable(drawable);

		// Set the listview header
		View header = inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);
		usernameText = (TypefacedTextView) header.findViewById(R.id.usernameText);
		avatarView = (ImageView) header.findViewById(R.id.imageView1);

		// The footer banner
		View footer = inflater.inflate(R.layout.brisatra_banner, null, false);
		ImageView face = (ImageView) footer.findViewById(R.id.gametable_facebook_button);
		ImageView twit = (ImageView) footer.findViewById(R.id.gametable_twitter_button);

		TypefacedTextView text = (TypefacedTextView) footer.findViewById(R.id.version);
		try {
			String pkg = getPackageName();
			PackageInfo info = getPackageManager().getPackageInfo(pkg, 0);
			String txt = text.getText() + " " + info.versionName;
			text.setText(txt);
		} catch (PackageManager.NameNotFoundException e) {
			String txt = text.getText() + " ?";
			text.setText(txt);
		}

		face.setOnClickListener(new FacebookClickListener(this));
		twit.setOnClickListener(new TwitterClickListener(this));

		// Headers appear in the order they are added, so the avatar header sits above the
		// start-game cell.
		listView.addHeaderView(header);
		listView.addHeaderView(startGame);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);

		startGameCell.setOnClickListener(new StartGameClickListener(this));
		for (GameListItem item : finishedGames) {
			Game game = item.getGame();
			new FinishedGameDialog(this, game, database, currentUser).show();
		}
	}

	/**
	 * Shows an InviteDialog for each invite game that DialogHelper approves, skipping any id
	 * already in shownInviteIds.
	 */
	private void showInviteDialogs(ArrayList<GameListItem> inviteGames) {
		// Check if there are any invitations which should be shown.
		for (GameListItem item : inviteGames) {
			Game game = item.getGame();
			if (DialogHelper.shouldShowInvite(database, currentUser, this, game)) {
				InviteDialog dialog = new InviteDialog(this, game, database, this, currentUser);
				// If not already present in the currently shown dialog ids
				if (!shownInviteIds.contains(game.getId())) {
					// Add the id and register the shown dialog
					shownInviteIds.add(game.getId());
					dialog.show();
				}
			}
		}

	}

	private void reloadGames(boolean showInviteDialogs) {
		games = database.getGames(currentUser);
		updateGames(games, showInviteDialogs);
	}

	/**
	 * Splits games into three lists keyed by name. Example: states INVITE, MY_TURN and two
	 * WAITING_ACCEPT give one invite item and two active items: the MY_TURN game, then one summary
	 * for the two waiting games. DECLINED games are left out of every state list.
	 */
	private HashMap<String, ArrayList<GameListItem>> categorizeGames() {
		HashMap<String, ArrayList<GameListItem>> oGames = new HashMap<String, ArrayList<GameListItem>>();

		ArrayList<GameListItem> activeGames = new ArrayList<GameListItem>();
		ArrayList<GameListItem> inviteGames = new ArrayList<GameListItem>();
		ArrayList<GameListItem> finishedGames = new ArrayList<GameListItem>();

		ArrayList<User> waitingUsers = new ArrayList<User>();
		int waitingCount = 0;

		// Sort the games into the lists
		for (Game game : games) {
			switch (game.getState()) {
			case INVITE:
				inviteGames.add(new GameListItem(game));
				break;
			case DECLINED:
				break;
			case WAITING_ACCEPT:
				waitingCount++;
				waitingUsers.add(game.getOpponent());
				break;
			default:
				activeGames.add(new GameListItem(game));
				break;
			}
			// This check sits outside the switch, so a newly finished game also goes into the
			// finished list, whatever its state, DECLINED included.
			if (game.isNewlyFinished()) {
				finishedGames.add(new GameListItem(game));
			}
		}

		// Every WAITING_ACCEPT game is folded into one summary item at the end of the active list,
		// carrying the count and the opponents.
		if (waitingCount > 0) {
			activeGames.add(new GameListItem(waitingCount, waitingUsers));
		}

		oGames.put("ACTIVE_GAMES", activeGames);
		oGames.put("INVITE_GAMES", inviteGames);
		oGames.put("FINISHED_GAMES", finishedGames);

		return oGames;
	}

	/**
	 * Must run after onCreate, because it uses startGameCell and the adapter built there. A null
	 * list is treated as empty. Each call opens a FinishedGameDialog for every newly finished
	 * game.
	 */
	final void updateGames(ArrayList<Game> games, boolean showInviteDialogs) {
		if (games == null)
			games = new ArrayList<Game>();
		this.games = games;
		// Create the game lists to be displayed
		HashMap<String, ArrayList<GameListItem>> oGames = categorizeGames();

		ArrayList<GameListItem> activeGames = oGames.get("ACTIVE_GAMES");
		ArrayList<GameListItem> inviteGames = oGames.get("INVITE_GAMES");
		ArrayList<GameListItem> finishedGames = oGames.get("FINISHED_GAMES");

		Drawable drawable = getStartGameBackground(activeGames);
		startGameCell.setBackgroundDrawable(drawable);

		// Check if there are any invitations which should be shown.
		if (showInviteDialogs) {
			showInviteDialogs(inviteGames);
		}

		for (GameListItem item : finishedGames) {
			Game game = item.getGame();
			new FinishedGameDialog(this, game, database, currentUser).show();
		}

		// Sorting happens here, after the start-cell check, so only the adapter sees the
		// GameComparator order.
		Collections.sort(activeGames, new GameComparator());

		adapter.setUser(currentUser);
		adapter.setItems(activeGames);
	}

	/**
	 * Returns the "alone" selector unless some active item holds a MY_TURN game; items without a
	 * game are skipped. Example: one MY_TURN game among any others gives the normal selector.
	 */
	private Drawable getStartGameBackground(ArrayList<GameListItem> activeGames) {
		boolean iHaveNoTurn = true;
		for (GameListItem item : activeGames) {
			Game game = item.getGame();
			if (game != null && game.getState().equals(GameState.MY_TURN)) {
				iHaveNoTurn = false;
			}
		}
		Resources res = getResources();

		return iHaveNoTurn ? res.getDrawable(R.drawable.gametable_start_game_alone_selector) : res.getDrawable(R.drawable.gametable_start_game_selector);
	}
	
	private void startSync(SyncReason syncReason) {
		// Returns while TimeOutChecker reports a sync in progress, so overlapping triggers start
		// at most one sync; the result comes back through SyncCallback.
		if (TimeOutChecker.getInstance().isSyncing())
			return;
		AccountService oService = AccountService.getInstance(this);
		oService.sync(currentUser, database, this, syncReason, new SyncCallback(this));
	}

	final void startPushGame() {
		// When a sync is running, this early return also leaves the push notification in place.
		if (TimeOutChecker.getInstance().isSyncing())
			return;
		JSONArray oGames = PreferenceHelper.getPushGames(this);
		if (oGames != null) {
			AccountService oService = AccountService.getInstance(this);
			oService.syncPushGames(currentUser, oGames, database, this, new PushSyncCallback(this));
		}
		// Cleared even when no push games were stored.
		GCMIntentService.clearNotification(this);
	}

	void startNewGame() {
		Intent intent = new Intent(this, NewGameActivity.class);
		intent.putExtra(DatabaseHelper.EXTRA_USER_ID, currentUser.getId());
		startActivity(intent);
	}

	// Refresh requested by the user: sync only when the refresh time-out has passed
	void manualRefresh() {
		// Uses the refresh time-out read in onResume. When neither a sync nor push games are due,
		// Notifier shows a notice instead.
		boolean refreshSync = TimeOutChecker.isTimedOut(this, timeOut);
		boolean pushGame = PreferenceHelper.hasPushGame(this);
		if (refreshSync) {
			startSync(SyncReason.MANUAL);
		} else if (pushGame) {
			startPushGame();
		} else {
			Notifier.showNotice(this);
		}
	}

	void openSettings() {
		Intent intent = new Intent(this, SettingsActivity.class);
		intent.putExtra(DatabaseHelper.EXTRA_USER_ID, currentUser.getId());
		startActivity(intent);
	}

	void openStatistics() {
		Intent intent = new Intent(this, StatisticsMenuActivity.class);
		intent.putExtra(DatabaseHelper.EXTRA_USER_ID, currentUser.getId());
		startActivity(intent);
	}

	// Refresh triggered by a push message
	void pushRefresh() {
		// Unlike manualRefresh, the last branch always calls startPushGame, which only clears the
		// notification when no push games are stored.
		if (TimeOutChecker.isTimedOut(this, pushTimeOut)) {
			startSync(SyncReason.PUSH_TIME_OUT);
		} else if (PreferenceHelper.hasPushSync(this)) {
			startSync(SyncReason.PUSH);
		} else {
			startPushGame();
		}
	}

	@Override
	public final void addHeaderButtons() {
		ImageView refreshButton = new ImageView(this);
		refreshButton.setImageResource(R.drawable.actionbar_refresh_selector);
		refreshButton.setContentDescription(getResources().getString(R.string.refresh_desc));
		ImageView statsImg = new ImageView(this);
		statsImg.setImageResource(R.drawable.gametable_stats_selector);
		statsImg.setContentDescription(getResources().getString(R.string.stats_stats));
		ImageView settingsImg = new ImageView(this);
		settingsImg.setImageResource(R.drawable.gametable_settings_selector);
		settingsImg.setContentDescription(getResources().getString(R.string.settings_desc));

		refreshButton.setOnClickListener(new RefreshClickListener(this));
		settingsImg.setOnClickListener(new SettingsClickListener(this));
		statsImg.setOnClickListener(new StatsClickListener(this));

		// Right-hand buttons are passed in display order: refresh, statistics, settings.
		ArrayList<ImageView> rightViews = new ArrayList<ImageView>();
		rightViews.add(refreshButton);
		rightViews.add(statsImg);
		rightViews.add(settingsImg);
		setHeaderButtons(rightViews);
	}

	/**
	 * The banner listener callbacks receive events but do nothing with them.
	 */
	@Override
	public void onBannerLoaded(MoPubView banner) {
	}

	@Override
	public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
	}

	@Override
	public void onBannerClicked(MoPubView banner) {
	}

	@Override
	public void onBannerExpanded(MoPubView banner) {
	}

	@Override
	public void onBannerCollapsed(MoPubView banner) {
	}

	@Override
	public final void refresh() {
		reloadGames(false);
	}

	@Override
	public final void clearFinishedGames() {
		// Deletes each game in state FINNISHED from the database, then reloads so that games and
		// the list match the database again.
		for (Game game : games) {
			if (game.getState() == GameState.FINNISHED) {
				database.deleteGame(game);
			}
		}
		reloadGames(false);
	}

	@Override
	public final void removeShownInvite(long id) {
		// A long cannot narrow to an int index, so id is boxed to Long and remove(Object) takes
		// out that id value, letting the invite be shown again.
		shownInviteIds.remove(id);
	}
}
