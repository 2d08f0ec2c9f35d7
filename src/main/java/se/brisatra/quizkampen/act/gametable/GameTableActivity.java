/*
 * Runs the main game list screen: it splits the user's games into "my turn", recommended-opponent,
 * waiting/active and finished sections, each held in its own cell list and adapter, all shown
 * through one merged list adapter. Data comes from the local database on every resume, then from
 * the server either in full (refreshGames) or only for ids queued for refresh
 * (refreshGamesInList). A shared refreshing flag keeps these requests from overlapping.
 * updateViewWithGames is the common sink: it re-buckets the games, re-sorts, shows invite and
 * finished dialogs, and rebuilds the corner/TV promo button and the action bar. onCreate must
 * create the cell lists and the recommended helper before initGUI, because the adapters wrap those
 * lists. Broadcast receivers registered while resumed trigger push refreshes, and a banner ad with
 * a timed progress dialog appears when ads are enabled.
 */
package se.brisatra.quizkampen.act.gametable;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.loopj.android.image.WebImageCache;
import com.nineoldandroids.view.ViewHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.base.QkWebActivity;
import se.brisatra.quizkampen.act.game.BragActivity;
import se.brisatra.quizkampen.act.game.BragCallback;
import se.brisatra.quizkampen.act.game.GameActivity;
import se.brisatra.quizkampen.act.game.MonthlyQuizRuleActivity;
import se.brisatra.quizkampen.act.game.TutorialGameTable1;
import se.brisatra.quizkampen.act.game.TutorialGameTable3;
import se.brisatra.quizkampen.act.login.NewGameTableUserActivity;
import se.brisatra.quizkampen.act.newgame.NewGameActivity;
import se.brisatra.quizkampen.act.newgame.ShareActivity;
import se.brisatra.quizkampen.act.settings.SettingsActivity;
import se.brisatra.quizkampen.act.stats.StatisticsMenuActivity;
import se.brisatra.quizkampen.adapters.GameTableAdapter;
import se.brisatra.quizkampen.adapters.MergeListAdapter;
import se.brisatra.quizkampen.adapters.QkHeaderView;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.bidding.AdLoaderWrapper;
import se.brisatra.quizkampen.bidding.AmazonManager;
import se.brisatra.quizkampen.bidding.AppnexusManager;
import se.brisatra.quizkampen.bidding.BidProviderFactory;
import se.brisatra.quizkampen.bidding.DTBAdResponseWrapper;
import se.brisatra.quizkampen.bidding.DTBCallbackWrapper;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.InviteDialog;
import se.brisatra.quizkampen.dialogs.InviteDialogListener;
import se.brisatra.quizkampen.dialogs.PromoDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.BigQueryEventsHelper;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FbEventsHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.PromoDialogHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkPermissionsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.RecommendedHelper;
import se.brisatra.quizkampen.helpers.bigquery.AbstractBigQueryLoggerDelegate;
import se.brisatra.quizkampen.helpers.bigquery.BigQueryLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.helpers.vk.VkHelper;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.GameState;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.notifications.QkNotificationFactory;
import se.brisatra.quizkampen.notifications.QkRegistrationIntentService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AvatarFactory;
import se.brisatra.quizkampen.views.CustomFontTextView;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;
import se.brisatra.quizkampen.views.NotificationView;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.BannerWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;
import se.brisatra.quizkampen.views.tutorial.TutorialTarget;
import se.brisatra.quizkampen.views.tutorial.TutorialView;

/**
 * Besides the screen itself, the activity is the listener for invite dialogs (invitationAccepted,
 * isShown), for the finished-games clear button (clearGames) and for the corner buttons
 * (onTvClick, onURLClick).
 */
public class GameTableActivity extends QkBackgroundActivity implements InviteDialogListener, ClearedGamesListener, CornerButtonListner {

	/**
	 * Request code handed to the Play Services error dialog when the missing-services problem can
	 * be resolved by the user.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * When this extra is true and no tutorial bubble is showing, onCreate shows the
	 * friends-on-login popup instead of starting the first manual refresh.
	 */
	public static final String SHOW_FB_ON_LOGIN_POPUP = GameTableActivity.class.getName() + ".KEY_SHOW_FB_ON_LOGIN_POPUP";

	public static final String INTENT_KEY_GAME_TYPE     = "game_type";
	public static final String INTENT_KEY_INACTIVE_PLAYER  = "inactive_player";
	/**
	 * Boolean extra on the settings broadcast; LogOutSuccessfulBroadcastReceiver finishes this
	 * activity only when it is true.
	 */
	public static final String KEY_ACTION_FINISH = GameTableActivity.class.getName() + ".KEY_ACTION_FINISH";
	/**
	 * Preference flag in the "PREF_GAME_MODE" file, so that the corner_shown event is logged only
	 * the first time a web corner becomes visible.
	 */
	private static final String KEY_CORNER_SHOWN = "corner_shown";

	/**
	 * DataUpdateReceiver answers this action with a full refresh in mode "_p", whatever the
	 * refresh timers say.
	 */
	public static final String REFRESH_GAMETABLE_INTENT = "se.brisatra.quizkampen.REFRESH_GAMETABLE";
	/**
	 * DataUpdateReceiver answers this action with onPushRefresh, which picks between a full and a
	 * partial refresh.
	 */
	public static final String REFRESH_GAMES_INTENT = "se.brisatra.quizkampen.REFRESH_GAMES";
	public static final String KEY_NEW_GAME_MODE = "NEW_GAME_MODE";
	/**
	 * Milliseconds the banner loading dialog may stay up: showBannerProgressDialog schedules
	 * hideBannerRunnable this far ahead, so a banner that never reports back still releases the
	 * screen after 4000 ms.
	 */
	public static final int BANNER_LIMIT = 4000;
	/**
	 * Cap handed to RecommendedHelper on how many recommended opponents it handles.
	 */
	public static final int MAX_RECOMMENDED_OPPONENTS = 5;
	private ArrayList<User> recommendedOpponents;
	private View tvButton;
	private LinearLayout tvViewWrapper;

	/**
	 * Puts an existing ImageView into a FrameLayout so that a NotificationView badge can be
	 * layered over it; initActionBar uses it for the statistics button when a monthly quiz is
	 * waiting.
	 */
	public static class ImageViewNotificationWrapperHack extends ImageView {
		public ImageView imageView;
		public FrameLayout frameLayout;

		public ImageViewNotificationWrapperHack(Context context, ImageView imageView) {
			super(context);
			this.imageView = imageView;
			this.frameLayout = new FrameLayout(context);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			frameLayout.addView(imageView, params);
		}

		/**
		 * Badge sits at the top-right corner of the frame, 2 dp below the top and 4 dp in from the
		 * right edge.
		 */
		public void addNotification() {
			NotificationView notificationView = new NotificationView(getContext(), true);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.setMargins(0, DpHelper.asIntPixels(2, getContext()), DpHelper.asIntPixels(4, getContext()), 0);
			frameLayout.addView(notificationView, params);
		}
	}

	/**
	 * Attached to the clear button in the finished-games header; clearing marks finished games
	 * cleared and reloads the list.
	 */
	private final View.OnClickListener onClearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			clearGames();
		}
	};
	/**
	 * Backing list of recommendedOpponentsAdapter; RecommendedHelper fills it, and divideGames and
	 * the hide listener empty it.
	 */
	private ArrayList<GameTableCell> recommendedOpponentsCells;
	private RecommendedHelper recommendedHelper;
	private ListView listView;
	private GameTableActivity activity;
	private SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Each adapter wraps one of the cell lists below, so refilling a list and calling
	 * notifyDataSetChanged is how a section is redrawn.
	 */
	private GameTableAdapter activeGamesAdapter;
	private GameTableAdapter finishedGamesAdapter;
	private GameTableAdapter yourTurnGamesAdapter;
	private GameTableAdapter recommendedOpponentsAdapter;
	private MergeListAdapter mergeAdapter;

	/**
	 * Two settings objects are kept: qkSettings is replaced by reloadSettings after every
	 * successful full refresh, while qkSettingsHelper is read once in onCreate and kept for the
	 * rest of the activity's life.
	 */
	private QkSettingsHelper qkSettings;
	private DataUpdateReceiver dataUpdateReceiver;
	private View mLoggedInView;
	private CustomFontTextView usernameText;
	private QkSettingsHelper qkSettingsHelper;
	private AbstractFacebookLoggerDelegate fbLogger;
	private AbstractBigQueryLoggerDelegate bqLogger;
	private DatabaseHandler mDatabaseHandler;
	private FrameLayout playButton;
	private User mUser;

	private RelativeLayout cornerWrapper;
	private CornerButton corner;
	private QkCornerButton nativeCornerButton;

	private ProgressDialog progressDialog;

	private List<Game> games;
	private ImageView statisticsBtn;

	private TutorialGameTable1 tutorialGameTable1;
	private TutorialGameTable3 tutorialGameTable3;

	/**
	 * Both limits are overwritten from server settings by reloadSettings in onCreate before any
	 * refresh uses them; autoRefreshLimit governs push refreshes and manualRefreshLimit governs
	 * manual ones.
	 */
	private int autoRefreshLimit = 0;
	private int manualRefreshLimit = 10000;
	/**
	 * Created with the activity on the main thread; it runs the delayed banner-dialog timeout and
	 * has that callback removed in onDestroy.
	 */
	private Handler handler = new Handler();
	private Runnable hideBannerRunnable = new Runnable() {
		@Override
		public void run() {
			hideBannerProgressDialog();
		}
	};
	/**
	 * Cell lists created in onCreate and refilled by divideGames; the two notify lists are drained
	 * by handleFinishedGames and handleInviteGames, which clear them once their dialogs have been
	 * posted.
	 */
	private ArrayList<GameTableCell> finishedNotifyGames;
	private ArrayList<GameTableCell> finishedGames;
	private ArrayList<GameTableCell> inviteNotifyGames;
	private ArrayList<GameTableCell> activeGames;
	private ArrayList<GameTableCell> yourTurnGames;
	/**
	 * Ids of games whose invite dialog is open; handleInviteGames adds an id and isShown removes
	 * it, so one invite never gets two dialogs.
	 */
	private ArrayList<Long> showingInviteDialogs;

	private final View.OnClickListener onSkipClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Logs the skip for the opponent at the helper's current index before asking the
			// helper to move on, so the event names the user who was on screen.
			int current = recommendedHelper.getCurrentRecommendedIndex();
			User user = recommendedHelper.getRecommendedOpponentAt(current);
			FbEventsHelper.recommendedSkipOpponent(fbLogger, qkSettingsHelper, user);
			BigQueryEventsHelper.recommendedSkipOpponent(BigQueryLoggerDelegateProvider.newLogger(activity));
			recommendedHelper.nextRecommendedOpponent(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
		}
	};

	private final View.OnClickListener onHideRecommendedClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// log skip for the currently shown user
			int current = recommendedHelper.getCurrentRecommendedIndex();
			User user = recommendedHelper.getRecommendedOpponentAt(current);
			FbEventsHelper.recommendedSkipOpponent(fbLogger, qkSettingsHelper, user);
			// log hide users
			FbEventsHelper.recommendedHideOpponents(fbLogger, qkSettingsHelper);
			BigQueryEventsHelper.recommendedHideOpponents(BigQueryLoggerDelegateProvider.newLogger(activity));

			// The cells are cleared and the adapter notified at once, so the recommended section
			// disappears from the screen without waiting for a refresh.
			recommendedOpponentsCells.clear();
			recommendedOpponentsAdapter.notifyDataSetChanged();

			// The stored hide time is one week after the click: Calendar adds one WEEK_OF_YEAR to
			// the current time, and that value in milliseconds is saved through
			// setHideRecommendedTime.
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());
			// hide for a week
			now.add(Calendar.WEEK_OF_YEAR, 1);
			QkSettingsHelper.setHideRecommendedTime(GameTableActivity.this.activity, now.getTimeInMillis());
		}
	};
	private ImageView userAvatar;
	private AmazonManager mAmazonManager;
	private AppnexusManager mAppnexusManager;
	private AdLoaderWrapper mAdloader;
	private AbstractMoPubViewWrapper mMoPubBannerWrapper;
	private BroadcastReceiver mLogOutSuccessfulBroadcastReceiver;
	private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;
	/**
	 * Exists only in the debug banner setup (QkHelper.isCmo()); the banner callbacks check it for
	 * null before appending to it.
	 */
	TextView mAdLogView;

	/**
	 * Routes a tapped cell by type: a waiting-accept summary opens a dialog listing the waiting
	 * players, a recommended opponent opens the challenge dialog, and any other cell plays the
	 * click sound and opens a game.
	 */
	final GameTableAdapter.OnGameTableClickListener onGameClickListener = new GameTableAdapter.OnGameTableClickListener() {

		@Override
		public void onGameTableClick(GameTableCell gameTableCell) {
			GameTableCellType gameTableCellType = gameTableCell.getGameTableCellType();
			if (gameTableCellType.equals(GameTableCellType.WAITING_ACCEPT)) {
				String title = activity.getString(R.string.games_waiting_for);
				String text = gameTableCell.getWaitingPlayersString();
				QkHelper.showCustomOkDialog(activity, title, text);
			} else if (gameTableCellType.equals(GameTableCellType.RECOMMENDED_OPPONENT)) {
				User selectedUser = gameTableCell.getUser();
				showChallengeOpponentDialog(selectedUser);
			} else {
				SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
				// The monthly quiz rules screen comes first only when every condition holds: the
				// game is a monthly quiz, the rules setting asks for them, it is the user's turn
				// and the user has not timed out; otherwise GameActivity opens directly.
				if (gameTableCell.getQkGame() instanceof QkMonthlyQuiz && QkSettingsHelper.shouldShowMonthlyQuizRules(GameTableActivity.this)
						&& gameTableCell.getQkGame().getGameState() == GameState.MY_TURN && !gameTableCell.getQkGame().youTimedOut()) {
					Intent i = new Intent(GameTableActivity.this, MonthlyQuizRuleActivity.class);
					i.putExtra("quiz_id", gameTableCell.getQkGame().getId());
					i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
					startActivity(i);
				} else {
					Intent i = new Intent(activity, GameActivity.class);

					i.putExtra(DatabaseHandler.KEY_GAME_ID, gameTableCell.getQkGame().getId());
					// The Game class is sent with the id so that GameActivity knows which kind of
					// game the id belongs to.
					i.putExtra(INTENT_KEY_GAME_TYPE, gameTableCell.getQkGame().getClass());
					i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
					activity.startActivity(i);
				}
			}
		}

	};

	/**
	 * Inflates the TV start button into tvViewWrapper, the list header created in initGUI, so this
	 * must run after initGUI has built that wrapper.
	 */
	private void addAboveStartNewGameButton() {
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		tvButton = inflater.inflate(R.layout.game_table_start_tv, null, false);
		tvViewWrapper.addView(tvButton, lp);

		tvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onTvClick();
			}
		});
	}

	/**
	 * Rebuilds the promo button from the server action each time updateViewWithGames runs;
	 * existing corner and TV views are removed first so that repeated calls do not stack them.
	 * "tv_full" shows the TV button above the game list, "tvn" the native corner, and any other
	 * action with a non-empty corner image URL a web image corner.
	 */
	private void addActionButton() {
		if (this.corner != null || this.nativeCornerButton != null) {
			this.cornerWrapper.removeAllViews();
			this.corner = null;
			this.nativeCornerButton = null;
		}
		if (this.tvButton != null) {
			this.tvViewWrapper.removeAllViews();
			this.tvButton = null;
		}

		String action = qkSettings.getAction();
		String cornerImageURL = qkSettings.getCornerImageURL();

		// Null action and image URL are turned into empty strings so that the equals checks below
		// cannot throw; with both empty, nothing is added and every button stays removed.
		if (action == null) {
			action = "";
		}

		if (cornerImageURL == null) {
			cornerImageURL = "";
		}

		if (action.equals("tv_full")) {
			if (this.tvButton == null) {
				addAboveStartNewGameButton();
			}
			showButtonAboveStartNewGame();
		} else if (action.equals("tvn")) {

			if (this.nativeCornerButton == null) {
				this.nativeCornerButton = new QkCornerButton(this, this);
				addNativeCorner(this.nativeCornerButton);
			}

			showNativeCornerButton();
		} else if (!cornerImageURL.equals("")) {
			boolean addButton = false;
			// The web image cache is cleared before the corner image URL is set, so the corner
			// loads its picture anew on every rebuild.
			WebImageCache image_cache = new WebImageCache(getBaseContext());
			image_cache.clear();

			if (this.corner == null) {
				this.corner = new CornerButton(this);
				addButton = true;
			}
			this.corner.setCornerButtonListner(this);

			String size = getSizeSuffix();

			String cornerURL = qkSettings.getCornerURL();
			// The "RES" placeholder in the image URL is replaced by the density suffix; for
			// example, a name ending "corner_RES.png" on a 320 dpi screen becomes
			// "corner_xhdpi.png".
			cornerImageURL = cornerImageURL.replace("RES", size);

			// Only the "tvc" action gets a right padding of one side margin; every other web
			// corner action has zero padding.
			if (action.equals("tvc")) {
				int margin_size = (int) getResources().getDimension(R.dimen.qk_side_margin);
				this.corner.setPadding(0, 0, margin_size, 0);
			} else {
				this.corner.setPadding(0, 0, 0, 0);
			}

			this.corner.setCornerURL(cornerURL, cornerImageURL, action);

			if (addButton) {
				addCorner(this.corner);
			}

			showCornerButton();
		}
	}

	/**
	 * Places the web corner in the top-right corner of cornerWrapper at its natural size.
	 */
	private void addCorner(View cornerButton) {
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		this.cornerWrapper.addView(cornerButton, rlp);
	}

	/**
	 * Places the native corner at the top end of cornerWrapper, using ALIGN_PARENT_END on API 17
	 * and later so right-to-left layouts flip it, and gives it a right padding of one side margin.
	 */
	private void addNativeCorner(View cornerButton) {
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			rlp.addRule(RelativeLayout.ALIGN_PARENT_END);
		} else {
			rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		cornerButton.setPadding(0, 0, (int) getResources().getDimension(R.dimen.qk_side_margin), 0);

		this.cornerWrapper.addView(cornerButton, rlp);
	}

	private void addPlayButtonLifelineNotification() {
		// The lifeline and CQM flags are copied from the server settings into preferences before
		// the check below, because the decision on badging the play button is read from those
		// preferences.
		QkSettingsHelper.setLifelinesEnabled(getContext(), qkSettings.isUsingLifeLineMode());
		QkSettingsHelper.setCqmEnabled(getContext(), qkSettings.isCqmEnabled());
		if (QkSettingsHelper.shouldShowNewGameModeNotfication(getContext())) {
			NotificationView nv = new NotificationView(getContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			int dipsAsInt = DpHelper.asIntPixels(10, getContext());
			// The badge sits in the play button's top-right corner with 10 dp margins above and to
			// the right.
			params.setMargins(0, dipsAsInt, dipsAsInt, 0);
			playButton.addView(nv, params);
		}
	}

	/**
	 * Offers to add the opponent as a friend only when the database does not already list them as
	 * one; "yes" goes through the permission helper, and "no" carries no listener.
	 */
	private void askFriend(final User opponent) {
		if (!mDatabaseHandler.isFriend(mUser.getId(), opponent.getId())) {
			new CustomDialog.Builder(this)
					.withTitle(R.string.add_friend_desc)
					.withText(String.format(getString(R.string.games_add_friend), opponent.getName()))
					.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
						@Override
						public void onClick(@NonNull View v) {
							QkPermissionsHelper.checkAddFriendPermissions(mDatabaseHandler, mUser, opponent, activity);
						}
					}, true, false)
					.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false)
					.build()
					.show();

		}

	}

	/**
	 * Returns true only when Play Services reports SUCCESS. A resolvable problem shows the
	 * platform's error dialog, any other problem is only logged, and in both cases push
	 * registration is skipped.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			} else {
				Log.i(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds every section list from games: each game lands in the list for its state, and all
	 * WAITING_ACCEPT games are folded into one summary cell. A game whose result should be shown
	 * is also added to finishedNotifyGames, whatever its state. A null games list leaves all
	 * sections empty apart from the appended extra cell.
	 */
	private void divideGames() {
		yourTurnGames.clear();
		activeGames.clear();
		inviteNotifyGames.clear();
		finishedGames.clear();
		finishedNotifyGames.clear();
		recommendedOpponentsCells.clear();

		long recentlyChallengedUserId = QkSettingsHelper.getRecentlyChallengedUser(this);
		// The recently challenged user id is reset as soon as it is read, so the add-friend prompt
		// below comes up only once per challenge.
		QkSettingsHelper.setRecentlyChallengedUser(this, null);
		User recentlyChallengedUser = null;

		ArrayList<User> waitingUsers = new ArrayList<User>();
		int waitingAcceptCount = 0;

		if (games != null) {
			for (Game game : games) {
				switch (game.getGameState()) {
				case INVITE:
					inviteNotifyGames.add(new GameTableCell(game));
					break;
				case MY_TURN:
					yourTurnGames.add(new GameTableCell(game));
					break;
				case OPPONENT_TURN:
					activeGames.add(new GameTableCell(game));
					break;
				case FINISHED:
					finishedGames.add(new GameTableCell(game));
					break;
				case WAITING_ACCEPT:
					waitingAcceptCount++;
					User user = game.getOpponent();
					waitingUsers.add(user);

					// Remembers which waiting opponent matches the recently challenged id, so
					// askFriend can be offered for that user after the loop.
					if (user.getId() == recentlyChallengedUserId) {
						recentlyChallengedUser = user;
					}
					break;
				default:
					break;
				}
				// Checked after the switch, so a game can be in both its state list and the
				// finished-notification list.
				if (game.shouldShowResult()) {
					finishedNotifyGames.add(new GameTableCell(game));
				}
			}
		}
		// Recommended opponents are offered only when the user has no game to play; this check
		// runs before the extra cell is appended below, which would make the size 1.
		if (qkSettings.isRecommendedOpponentsEnabled() && yourTurnGames.size() == 0) {
			this.recommendedHelper.refreshRecommendedOpponents(this.games, this.recommendedOpponentsCells, this.recommendedOpponentsAdapter);
			if (this.recommendedOpponentsCells.size() > 0 && !QkSettingsHelper.hasSeenRecommendedOpponents(this)) {
				FbEventsHelper.recommendedOpponentsVisible(this.fbLogger, this.qkSettingsHelper);
				BigQueryEventsHelper.recommendedOpponentsVisible(this.bqLogger);
				QkSettingsHelper.setHasSeenRecommendedOpponents(this);
			}
		}

		// For example, three WAITING_ACCEPT games become a single cell in activeGames that carries
		// the count 3 and the three opponents.
		if (waitingAcceptCount > 0) {
			activeGames.add(new GameTableCell(waitingAcceptCount, waitingUsers));
		}
		// An extra cell built with no game is appended after the real my-turn games, so
		// yourTurnGames is never empty after this method; initTutorial's size() > 1 test relies on
		// this, since it means at least one real my-turn game.
		yourTurnGames.add(new GameTableCell());

		if (recentlyChallengedUser != null) {
			askFriend(recentlyChallengedUser);
		}
	}

	/**
	 * Attaches the bidder's keywords to the banner view, then scans the keyword string for every
	 * "pb_<digits><letters>:<number>" token and keeps the largest number. For
	 * "pb_1fec:4.50,pb_2abc:7.25" the result is the raw string paired with 7.25; with no matching
	 * token the value stays 0.
	 */
	@NonNull
	private Pair<String, Float> getAppnexusTopBid(String slotId) {
		mAppnexusManager.attachTopBidForBanner(mMoPubBannerWrapper.getView(), slotId);
		String topBidString = mMoPubBannerWrapper.getKeywords();
		float topBid = 0;
		// The keywords string is structured like multiple names and values like this:
		// pb_1fec:4.50, ...
		if (topBidString != null && topBidString.length() > 0) {
			String regex = "pb_\\d+[a-z]+:\\d+\\.\\d+";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(topBidString);
			while (matcher.find()) {
				int start = matcher.start();
				int end = matcher.end();
				String bidAndValue = topBidString.substring(start, end);
				String[] splitBidAndValue = bidAndValue.split(":");
				if (splitBidAndValue.length != 0) {
					float bid = Float.parseFloat(splitBidAndValue[1]);
					if (bid > topBid) {
						topBid = bid;
					}
				}
			}
		}

		return new Pair<>(topBidString, topBid);
	}

	/**
	 * Returns the activity itself, for helpers that need an Activity or Context.
	 */
	private Activity getContext() {
		return this;
	}

	/**
	 * Maps the screen density to the suffix used in corner image URLs: 120 gives "ldpi", 160
	 * "mdpi", 240 "hdpi" and 320 "xhdpi", and any other value, such as 480 or 213, falls to
	 * "xxhdpi".
	 */
	private String getSizeSuffix() {
		String size;
		int desityDpi = getResources().getDisplayMetrics().densityDpi;
		switch (desityDpi) {
		case 120:
			size = "ldpi";
			break;
		case 160:
			size = "mdpi";
			break;
		case 240:
			size = "hdpi";
			break;
		case 320:
			size = "xhdpi";
			break;
		default:
			size = "xxhdpi";
			break;
		}
		return size;
	}

	/**
	 * Shows a finished-game dialog for each queued cell whose game still wants its result shown. A
	 * win gets a brag callback that reopens the game in GameActivity with the brag flag and mode.
	 * The queue is cleared afterwards, so a later call does not show the same dialogs again.
	 */
	private void handleFinishedGames() {
		for (final GameTableCell cell : finishedNotifyGames) {
			final Game game = cell.getQkGame();

			if (game.shouldShowResult()) {
				final GameFinishedDialog nextDialog;
				if (game.getGameResult() == GameResult.WIN) {
					BragCallback bragCallback = new BragCallback() {
						@Override
						public void brag(@BragActivity.BragMode int mode) {
							Intent i = new Intent(GameTableActivity.this, GameActivity.class);
							i.putExtra(DatabaseHandler.KEY_GAME_ID, game.getId());
							i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
							i.putExtra("brag", true);
							i.putExtra(BragActivity.KEY_BRAG_MODE, mode);
							i.putExtra(INTENT_KEY_GAME_TYPE, game.getClass());
							startActivity(i);
						}
					};
					nextDialog = new GameFinishedDialog(this, game, mDatabaseHandler, mUser, bragCallback);
				} else {
					nextDialog = new GameFinishedDialog(this, game, mDatabaseHandler, mUser);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nextDialog.show();
					}
				});
			}
		}
		finishedNotifyGames.clear();
	}

	/**
	 * Shows an invite dialog for each queued invite that passes the permission check and has no
	 * dialog open yet; the dialog reports back through isShown, which frees the id. The queue is
	 * cleared at the end whether or not each dialog was shown.
	 */
	private void handleInviteGames() {
		for (final GameTableCell cell : inviteNotifyGames) {
			final Game game = cell.getQkGame();
			if (QkPermissionsHelper.checkInviteGamePermission(mDatabaseHandler, mUser, getContext(), (QkGame) game)) {
				final InviteDialog nextDialog = new InviteDialog(this, game, mDatabaseHandler, this);
				// Don't want two dialogs open for same invite
				if (!showingInviteDialogs.contains(game.getId())) {
					showingInviteDialogs.add(game.getId());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							nextDialog.show();
						}
					});
				}
			}
		}
		inviteNotifyGames.clear();
	}

	/**
	 * Posted to the main looper because the timeout runnable and the banner callbacks can both
	 * call this. It dismisses only a dialog that is showing on a live activity, and nulls the
	 * field either way, so a second call finds nothing left to do.
	 */
	private void hideBannerProgressDialog() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
					progressDialog.dismiss();
				}
				progressDialog = null;
			}
		});
	}

	/**
	 * Builds the whole screen: the optional banner and debug panel, the play button, the four
	 * section adapters merged into the list, the logged-in header with the corner wrapper, and the
	 * footer with social links and version. The cell lists and recommendedHelper must already
	 * exist.
	 */
	@SuppressLint("SetTextI18n")
	private void initGUI() {
		ViewGroup view;
		setContentView(R.layout.game_table);
		if (QkSettingsHelper.shouldShowAds(this, mUser)) {
			LinearLayout gameTableParent = (LinearLayout) findViewById(R.id.game_table_parent);
			String mopubBannerId =
					QkHelper.isCmo() ? getString(R.string.mopub_banner_id_android_cmo) : getString(R.string.mopub_banner_id_android);
			// The loading dialog is raised before the banner is built; the callbacks or the
			// BANNER_LIMIT timeout take it down.
			showBannerProgressDialog();
			// Creating the banner view can throw (the log names a missing WebView); the field then
			// stays null and every later banner step is skipped.
			try {
				mMoPubBannerWrapper = new MoPubViewWrapper(this);
				mMoPubBannerWrapper.setAutoRefreshEnabled(false);
			} catch (Exception e) {
				Log.e(getClass().getCanonicalName(), "WebView probably not found", e);
			}
			if (mMoPubBannerWrapper != null) {
				mMoPubBannerWrapper.setBannerAdListener(new BannerWrapperAdListener() {
					@Override
					public void onBannerLoaded(@NonNull AbstractMoPubViewWrapper banner) {
						Log.e("BANNER LOADED", "");
						final String lastReport = banner.getLastReport();
						if (mAdLogView != null && !TextUtils.isEmpty(lastReport)) {
							mAdLogView.append(
									"\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " SUCCESSFUL LOAD:\n"
											+ lastReport);
						}
						hideBannerProgressDialog();
					}

					@Override
					public void onBannerFailed(@NonNull AbstractMoPubViewWrapper banner, @NonNull MoPubErrorCodeWrapper errorCode) {
						Log.e("BANNER FAILED TO LOAD", errorCode.getCode().name());
						if (mAdLogView != null) {
							mAdLogView.append(
									"\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " BANNER FAILED TO LOAD: "
											+ errorCode.getCode().name());
						}
						hideBannerProgressDialog();

					}
				});
				mMoPubBannerWrapper.setAdUnitId(mopubBannerId);
				loadBanner(mopubBannerId);
			}
			// Layout for the debug "Refresh ad" button: full width, 50 dp tall, anchored to the
			// bottom.
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, 32, PixelFormat.TRANSLUCENT);
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = DpHelper.asIntPixels(50, this);
			layoutParams.gravity = Gravity.BOTTOM;

			// Debug builds get a scrollable white log panel that shows the banner's load reports,
			// and a green button that forces a new ad.
			if (QkHelper.isCmo()) {
				mAdLogView = new TextView(this);
				mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
				mAdLogView.setBackgroundColor(Color.WHITE);
				mAdLogView.setTextColor(Color.BLACK);
				mAdLogView.setTextSize(12f);
				mAdLogView.setVerticalScrollBarEnabled(true);
				mAdLogView.setGravity(Gravity.BOTTOM);
				mAdLogView.setPadding(12, 0, 12, 0);

				if (Build.VERSION.SDK_INT >= 14) {
					// Before each change to the log text, the panel fades to transparent over 500
					// ms and then back to opaque over another 500 ms, flashing to mark a new
					// entry.
					mAdLogView.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							if (Build.VERSION.SDK_INT >= 14) {
								mAdLogView.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
									@Override
									public void onAnimationStart(@NonNull Animator animation) {

									}

									@Override
									public void onAnimationEnd(@NonNull Animator animation) {
										if (Build.VERSION.SDK_INT >= 14) {
											mAdLogView.animate().alpha(1f).setDuration(500).start();
										}
									}

									@Override
									public void onAnimationCancel(Animator animation) {

									}

									@Override
									public void onAnimationRepeat(Animator animation) {

									}
								}).start();
							}
						}

						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {

						}

						@Override
						public void afterTextChanged(Editable s) {

						}
					});
				}
				if (mMoPubBannerWrapper != null) {
					mAdLogView.setText(mMoPubBannerWrapper.getLastReport());
				}
				if (gameTableParent != null) {
					ViewGroup.MarginLayoutParams gameTableParentParams = (ViewGroup.MarginLayoutParams) gameTableParent.getLayoutParams();
					// The parent's bottom margin grows by 50 dp to make room for the debug button
					// added below.
					gameTableParentParams.bottomMargin = gameTableParentParams.bottomMargin + DpHelper.asIntPixels(50f, this);
					final Button button = new Button(this);
					gameTableParent.addView(button, layoutParams);

					LinearLayout.LayoutParams logLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(250f, this));
					logLayoutParams.gravity = Gravity.BOTTOM;
					gameTableParent.addView(mAdLogView, logLayoutParams);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When the bidding flag resource is on, the refresh goes through the
							// ad loader; otherwise the banner itself is forced to refresh.
							if (activity.getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
								mAdloader.forceRefresh();
							} else {
								mMoPubBannerWrapper.forceRefresh();
							}
						}
					});
					button.setBackgroundColor(Color.GREEN);
					button.setText("Refresh ad");
				}
			}
			if (mMoPubBannerWrapper != null) {
				insertBanner(mMoPubBannerWrapper.getView());
			}
		}

		// The play button is sized to the screen width minus a side margin on each side; for
		// example, a 1080 px screen with a 48 px margin gives 984 px.
		final int margin_size = (int) getResources().getDimension(R.dimen.qk_side_margin);
		int playButtonSuggestedWidth = screenWidth - margin_size * 2;

		playButton = NewGameTableUserActivity.createPlayButton(this, playButtonSuggestedWidth);
		addPlayButtonLifelineNotification();

		listView = (ListView) findViewById(R.id.list);
		if (QkSettingsHelper.shouldShowAds(this, mUser)) {
			listView.setPadding(margin_size, 0, margin_size, 80);
		}
		if (QkSettingsHelper.shouldShowAds(activity, mUser)) {
			listView.setPadding(margin_size, 0, margin_size, 50);
		}
		// The play button is handed to the my-turn adapter, which draws it within that section.
		yourTurnGamesAdapter = new GameTableAdapter(getContext(), yourTurnGames, mUser);
		yourTurnGamesAdapter.setOnGameTableClickListener(onGameClickListener);
		yourTurnGamesAdapter.setPlayButton(playButton);

		recommendedOpponentsAdapter = new GameTableAdapter(getContext(), recommendedOpponentsCells, mUser);
		recommendedOpponentsAdapter.setOnGameTableClickListener(onGameClickListener);
		// RecommendedHelper supplies the header of its own section, which carries the skip and
		// hide actions wired in onCreate.
		recommendedHelper.setRecommendedHeader(recommendedOpponentsAdapter);

		activeGamesAdapter = new GameTableAdapter(getContext(), activeGames, mUser);
		QkHeaderView headerView = new QkHeaderView(getContext(), R.string.games_waiting_for,
				(int) getResources().getDimension(R.dimen.qk_list_top_margin), true);
		activeGamesAdapter.setQkHeaderView(headerView);
		activeGamesAdapter.setOnGameTableClickListener(onGameClickListener);

		finishedGamesAdapter = new GameTableAdapter(getContext(), finishedGames, mUser);
		QkHeaderView gamesFinishedHeaderView = new QkHeaderView(getContext(), R.string.games_finished_games,
				(int) getResources().getDimension(R.dimen.qk_list_top_margin), true);
		gamesFinishedHeaderView.setClearButton(onClearClickListener);
		finishedGamesAdapter.setQkHeaderView(gamesFinishedHeaderView);
		finishedGamesAdapter.setOnGameTableClickListener(onGameClickListener);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);

		// The order in which adapters are added sets the order on screen: my turn, recommended,
		// waiting/active, finished.
		mergeAdapter = new MergeListAdapter();
		mergeAdapter.addAdapter(yourTurnGamesAdapter);
		mergeAdapter.addAdapter(recommendedOpponentsAdapter);
		mergeAdapter.addAdapter(activeGamesAdapter);
		mergeAdapter.addAdapter(finishedGamesAdapter);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLoggedInView = inflater.inflate(R.layout.logged_in_avatar_fragment, null, false);
		usernameText = (CustomFontTextView) mLoggedInView.findViewById(R.id.usernameText);

		cornerWrapper = (RelativeLayout) mLoggedInView.findViewById(R.id.cornerWrapper);
		userAvatar = (ImageView) mLoggedInView.findViewById(R.id.avatarImage);

		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			final TextView loggedInText = (TextView) mLoggedInView.findViewById(R.id.loggedInAsText);
			loggedInText.setText(mUser.getTagLine());
			usernameText.setTypeface(usernameText.getTypeface(), Typeface.BOLD);
		}

		// A negative right margin of one side margin pushes the corner wrapper past the header's
		// right edge.
		ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) cornerWrapper.getLayoutParams());
		layoutParams.setMargins(0, 0, -margin_size, 0);

		view = (ViewGroup) inflater.inflate(R.layout.brisatra_banner, null, false);

		ImageView facebookButton = (ImageView) view.findViewById(R.id.gametable_facebook_button);
		ImageView gametable_vk_button = (ImageView) view.findViewById(R.id.gametable_vk_button);
		ImageView twitterButton = (ImageView) view.findViewById(R.id.gametable_twitter_button);

		// The VK button is hidden unless VkHelper allows it; when shown, it opens the backend link
		// with "redirect=vk" in a browser.
		if (!VkHelper.shouldShowVk(this)) {
			gametable_vk_button.setVisibility(View.GONE);
		} else {
			gametable_vk_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String backendLink = String.format("%s/?redirect=vk", ProductHelper.getBackendLink(GameTableActivity.this));

					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(backendLink));
					startActivity(browserIntent);
				}
			});
		}

		switch (ProductHelper.getProduct(this)) {
		default:

			facebookButton.setContentDescription(getResources().getString(R.string.facebook_desc));
			twitterButton.setContentDescription(getResources().getString(R.string.twitter_desc));

			facebookButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String backendLink = String.format("%s/?redirect=facebook", ProductHelper.getBackendLink(GameTableActivity.this));

					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(backendLink));
					startActivity(browserIntent);
				}
			});

			twitterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String backendLink = String.format("%s/?redirect=twitter", ProductHelper.getBackendLink(GameTableActivity.this));
					Intent browserIntent = new Intent(Intent.ACTION_VIEW);
					browserIntent.setData(Uri.parse(backendLink));
					startActivity(browserIntent);
				}
			});

			FeoAutoFitTextView2 copyrightYearText = (FeoAutoFitTextView2) view.findViewById(R.id.gametable_copyright_year_text);

			copyrightYearText.setWidth((int) (screenWidth * 0.5f));
			copyrightYearText.setTextColor(0x80FFFFFF);
			copyrightYearText.setText(createCopyrightText());
			break;
		case 2:

			facebookButton.setVisibility(View.GONE);
			twitterButton.setVisibility(View.GONE);

			view.removeView(facebookButton);
			view.removeView(twitterButton);

			QkEnterpriseConfigurationHelper instance = QkEnterpriseConfigurationHelper.getInstance(this);
			ImageView imageView1 = (ImageView) view.findViewById(R.id.imageView1);
			instance.loadCompanyLogo(this, imageView1, false);

			imageView1.setMaxWidth(FeoGraphicsHelper.getWidth(this, R.drawable.gametable_feo_logo_bottom));

			break;
		}
		CustomFontTextView versionText = (CustomFontTextView) view.findViewById(R.id.version);
		ViewHelper.setAlpha(versionText, 0.5f);
		// The installed version name is appended to the label; if the package lookup fails a "?"
		// is appended instead, and staging builds show the label large and red.
		try {
			String packageName = getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
			versionText.setText(versionText.getText() + " " + pInfo.versionName);
			if (ProductHelper.isStaging(this)) {
				versionText.setTextColor(Color.RED);
				versionText.setShadowLayer(1, 2, 2, Color.argb(255, 255, 255, 255));
				versionText.setTextSize(30);
			}
		} catch (PackageManager.NameNotFoundException e) {
			versionText.setText(versionText.getText() + " ?");
		}

		// The header views are added before setAdapter, as older platform versions require.
		listView.addFooterView(view);
		listView.setClipChildren(false);

		tvViewWrapper = new LinearLayout(this);

		listView.addHeaderView(mLoggedInView);
		// Second header: it holds the TV button, so that button appears between the logged-in
		// header and the first section.
		listView.addHeaderView(tvViewWrapper);
		listView.setAdapter(mergeAdapter);

		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SoundHandler.getInstance(activity).playSound(activity, SoundHandler.SOUND_CELL_CLICK);
				showNewGameActivity();
			}
		});

		// A pull-to-refresh goes through the same decision as the refresh button in the action
		// bar.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				onManualRefresh();
			}
		});

	}

	/**
	 * Shows the first tutorial on the play button until it is seen, and the third tutorial only
	 * when the first is seen, the third is not, and at least one real my-turn game exists. All
	 * eight corner radii of the highlight are 37 dp, so the highlight has evenly rounded corners.
	 */
	private void initTutorial() {
		float dipToPixels = DpHelper.dipsToIntPixels(37, getContext());
		int arrowRadius = (int) dipToPixels;
		int[] radii = {arrowRadius, arrowRadius, arrowRadius, arrowRadius, arrowRadius, arrowRadius, arrowRadius, arrowRadius};
		if (!TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_TABLE_1, TutorialGameTable1.SEEN_TIME)) {
			tutorialGameTable1 = new TutorialGameTable1(getContext(), false, null);
			TutorialTarget targetView = new TutorialTarget(playButton, TutorialTarget.TargetViewType.ROUNDED_RECT, radii);
			tutorialGameTable1.addTargetView(targetView);
			tutorialGameTable1.insert();
			tutorialGameTable1.show();
			tutorialGameTable1.step();
		}

		boolean showTutorialStep3 = TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_TABLE_1, TutorialGameTable1.SEEN_TIME)
				&& !TutorialView.isSeen(getContext(), TutorialView.TUTORIAL_ID_GAME_TABLE_3, TutorialGameTable3.SEEN_TIME) && yourTurnGames.size() > 1;

		if (showTutorialStep3) {
			tutorialGameTable3 = new TutorialGameTable3(getContext(), false, null);
			tutorialGameTable3.insert();
			// Waits for the list's first layout, then removes the listener so the targeting runs
			// once. With two header views in front, list child 3 shows merge item 1 while the list
			// is at the top, so the tutorial is dropped unless that item is a game cell.
			listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					if (listView.getChildCount() > 3) {
						View targetView = listView.getChildAt(3);
						if (!(mergeAdapter.getItem(1) instanceof GameTableCell)) {
							tutorialGameTable3.removeAndClear();
							tutorialGameTable3 = null;
							return;
						}
						TutorialTarget target = new TutorialTarget(targetView, TutorialTarget.TargetViewType.ROUNDED_RECT, radii);
						tutorialGameTable3.addTargetView(target);

						tutorialGameTable3.show();
						tutorialGameTable3.step();

						// Showing the third tutorial ends guest status, so onResume will not call
						// initTutorial again.
						QkSettingsHelper.setIsGuestUser(GameTableActivity.this, false);
					} else {
						tutorialGameTable3.removeAndClear();
						tutorialGameTable3 = null;
					}
				}
			});
		}
	}

	/**
	 * With the bidding flag resource on, the banner's auto-refresh is turned off and a bid is
	 * fetched first; success adds the bid keywords before loading and failure loads without them.
	 * Otherwise the banner loads at once with auto-refresh on.
	 */
	private void loadBanner(String slotId) {
		if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
			mMoPubBannerWrapper.setAutoRefreshEnabled(false);
			mAdloader.loadAd(new DTBCallbackWrapper() {
				@Override
				public void onSuccess(DTBAdResponseWrapper adResponse) {
					mMoPubBannerWrapper.setKeywords(adResponse.getMoPubKeywords());
					mMoPubBannerWrapper.loadAd();
				}

				@Override
				public void onFailure(Object adError) {
					mMoPubBannerWrapper.loadAd();
				}
			});
		} else {
			mMoPubBannerWrapper.setAutoRefreshEnabled(true);
			mMoPubBannerWrapper.loadAd();
		}
	}

	/**
	 * Handles swipe, the refresh button and the first load from onCreate. A full refresh in mode
	 * "_m" runs when the helper's check against manualRefreshLimit allows it; otherwise only
	 * queued game ids are fetched, and with none queued the swipe spinner is just stopped.
	 */
	private void onManualRefresh() {
		if (qkSettingsHelper.isRecommendedOpponentsEnabled()) {
			this.recommendedHelper.refreshRecommendedOpponents(this.games, this.recommendedOpponentsCells, this.recommendedOpponentsAdapter);
		}

		boolean isTimeForFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, manualRefreshLimit);
		boolean hasGameToRefresh = QkSettingsHelper.hasGamesToRefresh(this);
		if (isTimeForFullRefresh) {
			refreshGames("_m");
		} else if (hasGameToRefresh) {
			refreshGamesInList();
		} else {
			FeoGraphicsHelper.showProgressDialog(getContext());
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Used for REFRESH_GAMES broadcasts: a full refresh in mode "_pt" when autoRefreshLimit allows
	 * it, a full refresh in mode "_p" when settings ask for one, and otherwise a partial refresh
	 * of queued ids.
	 */
	private void onPushRefresh() {
		boolean isTimeForFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, autoRefreshLimit);
		if (qkSettings.isRecommendedOpponentsEnabled()) {
			this.recommendedHelper.refreshRecommendedOpponents(this.games, this.recommendedOpponentsCells, this.recommendedOpponentsAdapter);
		}
		if (isTimeForFullRefresh) {
			refreshGames("_pt");
		} else if (QkSettingsHelper.shouldRefreshGames(this)) {
			refreshGames("_p");
		} else {
			refreshGamesInList();
		}
	}

	/**
	 * Runs on every resume with a fixed limit of 10 * 60 * 1000 = 600000 ms: a full refresh in
	 * mode "_t" when that allows it, "_p" when settings ask, a partial one when ids are queued,
	 * and nothing otherwise.
	 */
	private void onResumeRefresh() {
		final long tenMinutesInMilli = 10 * 60 * 1000;

		boolean isTimeForFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, tenMinutesInMilli);
		boolean hasGamesToRefresh = QkSettingsHelper.hasGamesToRefresh(this);
		if (isTimeForFullRefresh) {
			refreshGames("_t");
		} else if (QkSettingsHelper.shouldRefreshGames(this)) {
			refreshGames("_p");
		} else if (hasGamesToRefresh) {
			refreshGamesInList();
		}

		// Enterprise builds re-read the user so the tagline in the header reflects any change made
		// while the screen was away.
		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			mUser = mDatabaseHandler.getUser(mUser.getId());
			TextView loggedInText = (TextView) mLoggedInView.findViewById(R.id.loggedInAsText);
			loggedInText.setText(mUser.getTagLine());
		}

	}

	/**
	 * Asks before leaving the app; on yes, TvHelper receives the user id and TV token, which
	 * onTvClick makes sure exist before calling this.
	 */
	private void openTVView() {

		CustomDialog.Builder builder = new CustomDialog.Builder(GameTableActivity.this);

		CustomDialog build = builder
				.withTitle(R.string.itv_allow_tv_login_title)
				.withText(R.string.itv_leaving_app_mess)
				.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
					@Override
					public void onClick(@NonNull View v) {
						TvHelper.openItvApp(GameTableActivity.this, mUser.getId(), mUser.getTvToken());
					}
				}, true, false)
				.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), null, true, false).build();
		build.show();
	}

	/**
	 * Every full refresh passes through here. The shared refreshing flag makes overlapping
	 * triggers return at once; the flag is set before the request and cleared in onFinish, which
	 * runs on success and on error. Purchases are synced with the server before the request is
	 * sent.
	 */
	private void refreshGames(String refreshMode) {
		if (QkRefreshGametableHelper.getHandler().isRefreshing()) {
			return;
		}
		QkIapHelper.syncPurchasesToServer(this, mDatabaseHandler, null, null);
		swipeRefreshLayout.setRefreshing(true);

		QkRefreshGametableHelper.getHandler().setRefreshing();
		QkApiWrapper.getInstance(this).getActiveGames(refreshMode).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

			// Held on the callback because onApiSuccess reads the server's popup flag, but only
			// onFinish, after the spinner stops, acts on it.
			private boolean mShouldShowFacebookPopup = false;

			@Override
			protected void onApiSuccess(JSONObject response) {
				if (response != null) {
					mShouldShowFacebookPopup = response.optBoolean("show_fb_popup");
					QkSettingsHelper.clearGameRefreshID(mContext);

					QkGameIdTuple gameIdTuple = QkGaeJsonHelper.saveUserRequestActiveGames(GameTableActivity.this, response, mDatabaseHandler);
					if (gameIdTuple != null) {
						User user = mDatabaseHandler.getUser(gameIdTuple.getUid());

						// The games list is emptied and refilled in place, so this.games keeps
						// pointing at the same list object.
						games.clear();
						games.addAll(gameIdTuple.getGames());

						if (user != null) {
							mUser = user;
						}
					}
					// Settings are reloaded so that new refresh limits and promo actions apply
					// before the view is rebuilt with notifications.
					reloadSettings();
					QkGcmListenerService.clearNotifications(GameTableActivity.this.getContext());
					QkSettingsHelper.handleSuccessfullGamesReload(mContext);
					updateViewWithGames(games, true);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				QkRefreshGametableHelper.getHandler().setRefreshingDone();
				swipeRefreshLayout.setRefreshing(false);
				if (mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) {
					showFacebookFriendsOnLoginPopup();
				}
			}
		});
	}

	// Refreshes only the games stored in the game refresh list
	private void refreshGamesInList() {
		// Uses the same refreshing flag as refreshGames. A null refresh list sends no request, but
		// pending notifications are still cleared below.
		if (QkRefreshGametableHelper.getHandler().isRefreshing()) {
			return;
		}
		Activity activity = getContext();

		JSONArray gamesToRefresh = QkSettingsHelper.getGameRefreshList(activity);
		if (gamesToRefresh != null) {
			swipeRefreshLayout.setRefreshing(true);
			QkRefreshGametableHelper.getHandler().setRefreshing();
			QkApiWrapper.getInstance(this).getGames(gamesToRefresh).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

				@Override
				protected void onApiSuccess(JSONObject response) {
					// The returned games and coins are saved first, and the screen is then rebuilt
					// from the local database, so both refresh paths end in the same rendering
					// code.
					QkGaeJsonHelper.saveGames(GameTableActivity.this, response.optJSONArray("games"), mUser, mDatabaseHandler);
					QkGaeJsonHelper.saveCoins(response.optJSONObject("coins"), mUser, mDatabaseHandler);
					updateWithGamesFromLocalDb(true);
					QkSettingsHelper.clearGameRefreshID(GameTableActivity.this.getContext());
				}

				@Override
				protected void onFinish() {
					super.onFinish();
					QkRefreshGametableHelper.getHandler().setRefreshingDone();
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
		QkGcmListenerService.clearNotifications(activity);
	}

	/**
	 * Sorts every section, including the two notification queues so their dialogs come up in
	 * sorted order, then redraws. The recommended list is refreshed only when it already has
	 * cells.
	 */
	private void refreshListData() {

		Collections.sort(yourTurnGames, new SortByGameStateComparator());
		Collections.sort(activeGames, new SortByGameStateComparator());
		Collections.sort(finishedGames, new SortByGameStateComparator());
		Collections.sort(finishedNotifyGames, new SortByGameStateComparator());
		Collections.sort(inviteNotifyGames, new SortByGameStateComparator());

		yourTurnGamesAdapter.notifyDataSetChanged();
		if (qkSettings.isRecommendedOpponentsEnabled() && recommendedOpponentsCells.size() > 0 && recommendedOpponentsAdapter != null) {
			this.recommendedHelper.refreshRecommendedOpponents(this.games, this.recommendedOpponentsCells, this.recommendedOpponentsAdapter);
		}
		activeGamesAdapter.notifyDataSetChanged();
		finishedGamesAdapter.notifyDataSetChanged();
	}

	/**
	 * The registration service starts only when Play Services is available.
	 */
	private void registerForPushNotifications() {
		if (checkPlayServices()) {
			Intent i = new Intent(this, QkRegistrationIntentService.class);
			startService(i);
		}
	}

	/**
	 * Replaces qkSettings with a fresh copy from the database and copies the two refresh limits
	 * out of it.
	 */
	private void reloadSettings() {

		qkSettings = mDatabaseHandler.getSettings();
		this.manualRefreshLimit = qkSettings.getRefreshFrequency();
		this.autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
	}

	private void setCurrentUserGfx() {
		usernameText.setText(mUser.getName());
		int textSize = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.font_size_nickname);
		// The name is drawn at 1.3 times the themed nickname size, in raw pixels; for example, 20
		// px becomes 26 px.
		usernameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 1.3f * textSize);
		AvatarFactory.setAvatarForUser(activity, userAvatar, mUser, false, null);
	}

	private void showBannerProgressDialog() {
		// Skipped on a finishing activity. The dialog is created on the UI thread, and the timeout
		// is scheduled on the handler so the dialog cannot outlast BANNER_LIMIT.
		if (!isFinishing()) {
			final String loading = getResources().getString(R.string.general_loading);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = ProgressDialog.show(GameTableActivity.this, "", loading);
				}
			});
			handler.postDelayed(hideBannerRunnable, BANNER_LIMIT);
		}
	}

	/**
	 * Each of the three show methods leaves only its own kind of promo button visible and hides
	 * the other two.
	 */
	private void showButtonAboveStartNewGame() {
		if (tvButton != null) {
			tvButton.setVisibility(View.VISIBLE);
		}
		if (nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.GONE);
		}
		cornerWrapper.setVisibility(View.GONE);
	}

	/**
	 * The web corner is shown when an action is set and it is either not "fullscreen_promo" or its
	 * promo dialog exists and is ready; otherwise it is hidden. The first time it is shown,
	 * corner_shown is logged with the promo's action URL or the corner URL.
	 */
	private void showCornerButton() {
		PromoDialog promoDialog = PromoDialogHelper.getInstance().getPromoDialogById(qkSettingsHelper.getPromoID());

		if (tvButton != null) {
			tvButton.setVisibility(View.GONE);
		}
		if (corner != null) {
			if (qkSettingsHelper.getAction() != null &&
					(!qkSettingsHelper.getAction().equals("fullscreen_promo") ||
							(promoDialog != null && promoDialog.isReady()))) {
				boolean visited = getSharedPreferences("PREF_GAME_MODE", MODE_PRIVATE).getBoolean(KEY_CORNER_SHOWN, false);
				if (!visited) {
					getSharedPreferences("PREF_GAME_MODE", MODE_PRIVATE)
							.edit()
							.putBoolean(KEY_CORNER_SHOWN, true)
							.apply();
					BigQueryEventsHelper.logEvent(bqLogger, "corner_shown", null, qkSettingsHelper.getAction().equals("fullscreen_promo")
							? promoDialog.getActionUrl() : qkSettingsHelper.getCornerURL());
				}
				corner.setVisibility(View.VISIBLE);
			} else {
				corner.setVisibility(View.GONE);
			}
		}
		if (nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.GONE);
		}
		cornerWrapper.setVisibility(View.VISIBLE);
	}

	/**
	 * A finished monthly quiz gets its dialog once: it must want the dialog, not have timed out,
	 * be unseen, and have at least 18 questions; for example, one with 17 questions is skipped. It
	 * is marked seen right after showing.
	 */
	private void showDialogForFinishedQuizzes(List<QkMonthlyQuiz> quizzes) {
		for (QkMonthlyQuiz game : quizzes) {
			int ANSWERS_THRESHOLD = 18;
			if (game.getGameState() == GameState.FINISHED && game.shouldShowGameFinishedDialog() && !game.youTimedOut() && !QkSettingsHelper
					.hasSeenMonthlyQuizFinished(this, game.getId()) && game.getQuestions(this) != null
					&& game.getQuestions(this).size() >= ANSWERS_THRESHOLD) {
				GameFinishedDialog gameFinishedDialog = new GameFinishedDialog(getContext(), game, mDatabaseHandler, mUser, null);
				gameFinishedDialog.show();
				QkSettingsHelper.setHasSeenMonthlyQuizFinished(this, game.getId());
			}
		}

	}

	private void showFacebookFriendsOnLoginPopup() {
		// The delegator is kept in a field so that onActivityResult can pass results on to it.
		mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, mUser.getId());
		mFacebookPopupDelegator.showIfShould(this);
	}

	private void showNativeCornerButton() {
		if (tvButton != null) {
			tvButton.setVisibility(View.GONE);
		}
		if (nativeCornerButton != null) {
			nativeCornerButton.setVisibility(View.VISIBLE);
		}
		if (corner != null) {
			corner.setVisibility(View.GONE);
		}
		cornerWrapper.setVisibility(View.VISIBLE);
	}

	private void showNewGameActivity() {
		Intent i = new Intent(getContext(), NewGameActivity.class);
		Bundle extras = new Bundle();
		// The new-game screen receives the current recommended opponents and the user id.
		extras.putParcelableArrayList("key_recommended_opponents", recommendedHelper.getRecommendedOpponents());
		extras.putLong(DatabaseHandler.KEY_USER_ID, this.mUser.getId());
		i.putExtras(extras);
		startActivity(i);
	}

	private void showSettingsActivity() {
		Intent i = new Intent(this, SettingsActivity.class);
		i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
		startActivity(i);
	}

	private void showStatisticsActivity() {
		Intent i = new Intent(this, StatisticsMenuActivity.class);
		i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());

		startActivity(i);
	}

	/**
	 * Common rendering path for local and server data. A null list becomes an empty one, the
	 * sections are rebuilt and sorted, dialogs for finished monthly quizzes are shown, invite and
	 * finished dialogs follow only when asked, and the promo button and action bar are rebuilt
	 * every time.
	 */
	private void updateViewWithGames(List<Game> games, boolean showNotifications) {
		if (games == null) {
			games = new ArrayList<>();
		}
		this.games = games;

		divideGames();
		refreshListData();
		List<QkMonthlyQuiz> monthlyQuizList = new ArrayList<>();
		for (Game g : games) {
			if (g instanceof QkMonthlyQuiz) {
				monthlyQuizList.add((QkMonthlyQuiz) g);
			}
		}
		showDialogForFinishedQuizzes(monthlyQuizList);

		if (showNotifications) {
			handleInviteGames();
			handleFinishedGames();
		}
		addActionButton();
		initActionBar();
	}

	private void updateWithGamesFromLocalDb() {
		// Loads from local storage without raising invite or finished dialogs.
		updateWithGamesFromLocalDb(false);
	}

	/**
	 * Merges database games with monthly quizzes from their own store. A quiz is kept when the
	 * user has not given up, it is not cleared, and either its publish range has not ended or it
	 * has at least one answer; for example, a quiz that ended yesterday with 3 answers stays, and
	 * one with none is dropped.
	 */
	private void updateWithGamesFromLocalDb(boolean showNotifications) {
		List<QkMonthlyQuiz> monthlyQuizList = QkMonthlyQuiz.getAllWithoutQuestionsInGameTable(this);

		games = mDatabaseHandler.getGames(mUser);

		for (QkMonthlyQuiz game : monthlyQuizList) {
			if (game != null && (game.getAnswers() == null || !game.getAnswers().didGiveUp())) {
				if ((Calendar.getInstance().getTime().compareTo(game.getPublishedDaterange().getUpper()) <= 0
						|| (game.getAnswers() != null && game.getAnswers().getAnswers() != null && game.getAnswers().getAnswers().size() != 0))) {

					if (!game.isCleared()) {
						games.add(game);
					}
				}
			}
		}

		updateViewWithGames(games, showNotifications);
	}

	/**
	 * Finished games are marked cleared in the database and finished monthly quizzes are cleared
	 * and saved; the list is then rebuilt from local storage, where cleared quizzes are filtered
	 * out.
	 */
	@Override
	public void clearGames() {
		for (Game game : games) {
			if (game instanceof QkGame) {

				if (game.getGameState() == GameState.FINISHED) {
					mDatabaseHandler.setGameAsCleared((QkGame) game);
				}
			} else if (game instanceof QkMonthlyQuiz) {
				if (game.getGameState() == GameState.FINISHED) {
					((QkMonthlyQuiz) game).clear();
					((QkMonthlyQuiz) game).save(this);
				}
			}
		}
		updateWithGamesFromLocalDb();

	}

	/**
	 * Builds "<app name> - © <release year>/<two-digit current year> <company>" with English
	 * formatting, so the digits stay Western whatever the device locale.
	 */
	public String createCopyrightText() {
		String appName = getResources().getString(R.string.app_name);
		int releaseYear = getResources().getInteger(R.integer.release_year);
		String secondYear = new SimpleDateFormat("yy", Locale.ENGLISH).format(new Date());
		String company = getResources().getString(R.string.feo_media);

		String formatString = "%s - \u00a9 %d/%s %s";
		return String.format(Locale.ENGLISH, formatString, appName, releaseYear, secondYear, company);

	}

	/**
	 * Rebuilds the action bar each time updateViewWithGames runs. The statistics button gets a
	 * badge when any monthly quiz is the user's turn and its stats have not been seen. Buttons go
	 * in the order refresh (not on enterprise), statistics, settings.
	 */
	@Override
	public void initActionBar() {
		this.statisticsBtn = new ImageView(this);
		this.statisticsBtn.setImageResource(R.drawable.gametable_stats_selector);
		String statsDesc = getResources().getString(R.string.stats_stats);
		this.statisticsBtn.setContentDescription(statsDesc);

		this.statisticsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showStatisticsActivity();
			}
		});

		boolean monthlyQuizNotification = false;
		if (games != null) {
			for (Game game : games) {
				if (game instanceof QkMonthlyQuiz && game.getGameState() == GameState.MY_TURN && !QkSettingsHelper.hasSeenMonthlyQuizStats(this)) {
					monthlyQuizNotification = true;
					break;
				}
			}
		}
		if (monthlyQuizNotification) {
			this.statisticsBtn = new ImageViewNotificationWrapperHack(this, this.statisticsBtn);
			((ImageViewNotificationWrapperHack) this.statisticsBtn).addNotification();
		}

		ImageView settingsButton = new ImageView(this);
		settingsButton.setImageResource(R.drawable.gametable_settings_selector);
		String settingDesc = getResources().getString(R.string.settings_desc);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The logout receiver is registered on a settings click only while the field is
				// null; it listens for broadcasts whose action is SettingsActivity's class name.
				if (mLogOutSuccessfulBroadcastReceiver == null) {
					LocalBroadcastManager.getInstance(GameTableActivity.this)
							.registerReceiver(mLogOutSuccessfulBroadcastReceiver =
									new LogOutSuccessfulBroadcastReceiver(), new IntentFilter(SettingsActivity.class.getName()));
				}
				showSettingsActivity();
			}
		});
		settingsButton.setContentDescription(settingDesc);

		ArrayList<ImageView> extraMenuItems = new ArrayList<>();
		if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			ImageView refreshButton = new ImageView(this);
			refreshButton.setImageResource(R.drawable.actionbar_refresh_selector);
			refreshButton.setContentDescription(getResources().getString(R.string.refresh_desc));
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onManualRefresh();
				}
			});
			extraMenuItems.add(refreshButton);
		}
		extraMenuItems.add(statisticsBtn);
		extraMenuItems.add(settingsButton);
		generateActionBar(extraMenuItems);
	}

	@Override
	public void invitationAccepted() {
		updateWithGamesFromLocalDb();
	}

	@Override
	public void isShown(long gameId) {
		// Long.valueOf makes this call remove(Object) and not remove(int index), so the id is
		// matched by value and not used as a position.
		showingInviteDialogs.remove(Long.valueOf(gameId));

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookPopupDelegator != null) {
			mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		boolean tutorial1Active = tutorialGameTable1 != null && tutorialGameTable1.isActive();
		boolean tutorial3Active = tutorialGameTable3 != null && tutorialGameTable3.isActive();
		if (!tutorial1Active && !tutorial3Active) {
			super.onBackPressed();
		}
	}

	/**
	 * Sets up in order: locale, database, settings and loggers, the banner bid loader, refresh
	 * limits, and the user from the required user-id extra. Next come the invite-friend
	 * notification path, the cell lists and recommended helper, then initGUI, and finally either
	 * the friends popup or the first manual refresh.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (QkLanguageHelper.isUsingMultiLanguage(this)) {
			QkLanguageHelper.loadLocale(this);
		}
		activity = this;
		mDatabaseHandler = new DatabaseHandler(this);
		mDatabaseHandler.resetStack();
		qkSettingsHelper = mDatabaseHandler.getSettings();
		fbLogger = FacebookLoggerDelegateProvider.newLogger(this);
		bqLogger = BigQueryLoggerDelegateProvider.newLogger(this);

		mAmazonManager = BidProviderFactory.getInstance().getAmazonManager();
		mAdloader = mAmazonManager.getAdLoader(getApplicationContext());
		mAdloader.setAutoRefresh(30);
		mAdloader.setSize(AdLoaderWrapper.AdLoaderSize.BANNER, getString(R.string.amazon_banner_slot_id));
		reloadSettings();
		// When settings lack lifeline and coin data, or the starting coins are 0, the next refresh
		// is prepared as a full one.
		if (!qkSettings.hasLifelineAndCoinsData() || qkSettings.getStartingCoins() == 0) {
			QkRefreshGametableHelper.setPrepareFullRefresh(this);
		}

		final long userId = getIntent().getExtras().getLong(DatabaseHandler.KEY_USER_ID);
		mUser = mDatabaseHandler.getUser(userId);
		mUser.setFulmium(ProductHelper.isFulmium(this));
		mDatabaseHandler.saveUser(mUser);

		QkSettingsHelper.setCurrentUserId(this, mUser);

		// Opened from an invite-friend notification: logs the named event if present, opens game
		// mode selection for the opponent, and cancels that notification.
		if (getIntent().hasExtra(QkNotificationFactory.INTENT_KEY_INVITE_FACEBOOK_FRIEND)) {
			final User opponent = (User) getIntent().getParcelableExtra("opponent");

			if (getIntent().hasExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME)) {
				final String eventName = getIntent().getStringExtra(QkNotificationFactory.KEY_BIGQUERY_EVENT_NAME);
				BigQueryEventsHelper.logEvent(bqLogger, eventName, null, String.valueOf(opponent.getId()));

			}
			QkPermissionsHelper.openGameModeSelector(this, mUser, opponent, mDatabaseHandler);

			// Remove this notification
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(QkNotificationFactory.ID_FACEBOOK_INVITE_NOTIFICATION);
		}

		qkIapHelper = new QkIapHelper(this, mDatabaseHandler, getPubKey(), null);

		// These lists must exist before initGUI, whose adapters wrap them, and before any call to
		// divideGames.
		showingInviteDialogs = new ArrayList<>();
		this.recommendedOpponentsCells = new ArrayList<>();
		this.yourTurnGames = new ArrayList<>();
		this.activeGames = new ArrayList<>();
		this.finishedGames = new ArrayList<>();
		this.inviteNotifyGames = new ArrayList<>();
		this.finishedNotifyGames = new ArrayList<>();
		recommendedHelper = new RecommendedHelper(getContext(), mUser, mDatabaseHandler, qkSettingsHelper, this.recommendedOpponents,
				this.onSkipClickListener, onHideRecommendedClickListener, MAX_RECOMMENDED_OPPONENTS);

		initGUI();
		if (qkSettings.isRecommendedOpponentsEnabled()) {
			// When the recommendations arrive, the sections are rebuilt and redrawn; divideGames
			// accepts a still-null games list and then leaves every section empty apart from the
			// extra cell.
			recommendedHelper.loadRecommendedOppponents(this.games, new Runnable() {
				@Override
				public void run() {
					divideGames();
					refreshListData();
				}
			});
		}

		if (getIntent().getBooleanExtra(SHOW_FB_ON_LOGIN_POPUP, false) && !TutorialBubbleView.isShowing()) {
			showFacebookFriendsOnLoginPopup();
		} else {
			onManualRefresh();
		}
	}

	@Override
	protected void onDestroy() {
		if (mMoPubBannerWrapper != null) {
			mMoPubBannerWrapper.destroy();
		}
		if (mLogOutSuccessfulBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogOutSuccessfulBroadcastReceiver);
		}
		super.onDestroy();
		handler.removeCallbacks(hideBannerRunnable);
		mDatabaseHandler.close();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the old one so that onStart and later reads see its extras, such
		// as the inactive-player name.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The data receiver is registered in onResume and unregistered here, so refresh broadcasts
		// are only handled while the screen is in front; an IllegalArgumentException for a
		// receiver that is not registered is swallowed.
		try {
			if (dataUpdateReceiver != null) {
				unregisterReceiver(dataUpdateReceiver);
			}
		} catch (IllegalArgumentException e) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the version check asks for it, the app is restarted and this activity finishes.
		if (QkSettingsHelper.checkVersion(this)) {
			QkSettingsHelper.startApp(this);
			finish();
		}
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		IntentFilter intentFilter = new IntentFilter(REFRESH_GAMETABLE_INTENT);
		intentFilter.addAction(REFRESH_GAMES_INTENT);

		registerReceiver(dataUpdateReceiver, intentFilter);

		// The user is re-read on every resume, so changes made on other screens show up in the
		// header.
		mUser = mDatabaseHandler.getUser(mUser.getId());

		mDatabaseHandler.saveCurrentUser(mUser.getId(), QkSettingsHelper.getSelectedLanguage(this), this);
		setCurrentUserGfx();

		// Local data is drawn first, with dialogs, and the network refresh decided by
		// onResumeRefresh then updates it.
		updateWithGamesFromLocalDb(true);
		registerForPushNotifications();

		onResumeRefresh();
		// The tutorials run only for guest users; showing the third tutorial clears that status.
		if (QkSettingsHelper.isGuestUser(this)) {
			initTutorial();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Shows the inactive-player dialog once: the extra is removed after showing, so a later
		// onStart with the same intent does nothing.
		if (getIntent().hasExtra(INTENT_KEY_INACTIVE_PLAYER)) {
			new CustomDialog.Builder(this)
					.withTitle(getString(R.string.inactive_player_title))
					.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_cancel), null, true, false)
					.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(GameTableActivity.this, ShareActivity.class);
							i.putExtra(DatabaseHandler.KEY_USER_ID, mUser.getId());
							i.putExtra(INTENT_KEY_INACTIVE_PLAYER, true);
							startActivity(i);
						}
					}, true, false)
					.withText(String.format(getString(R.string.inactive_player_message), getIntent().getStringExtra(INTENT_KEY_INACTIVE_PLAYER)))
					.setCancelable(true).setShowClose(true)
					.build().show();
			getIntent().removeExtra(INTENT_KEY_INACTIVE_PLAYER);
		}
	}

	@Override
	public void onTvClick() {
		if (this.mUser.getTvToken() != null) {
			openTVView();
		} else {
			QkApiWrapper.getInstance(this).createTvUser().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
				@Override
				protected void onApiSuccess(JSONObject response) {
					long id = QkGaeJsonHelper.saveUserRequest(GameTableActivity.this, response, mDatabaseHandler);
					mUser = mDatabaseHandler.getUser(id);
					openTVView();
				}

			});
		}
	}

	/**
	 * For a set action other than "fullscreen_promo", "market" URLs open through ACTION_VIEW and
	 * any other URL opens in the in-app web activity. A null action or "fullscreen_promo" shows
	 * the promo dialog for the stored id, if one exists; each case logs corner_pressed.
	 */
	@Override
	public void onURLClick() {
		String cornerURL = qkSettings.getCornerURL();
		long promoID = qkSettings.getPromoID();

		if (qkSettingsHelper.getAction() != null && !qkSettingsHelper.getAction().equals("fullscreen_promo")) {
			Intent intent;
			if (cornerURL.startsWith("market")) {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(cornerURL));
			} else {
				intent = new Intent(this, QkWebActivity.class);
				intent.putExtra("KEY_URL", cornerURL);
			}
			BigQueryEventsHelper.logEvent(bqLogger, "corner_pressed", null, cornerURL);
			startActivity(intent);
		} else {
			PromoDialog dialog = PromoDialogHelper.getInstance().getPromoDialogById(promoID);
			if(dialog != null) {
				BigQueryEventsHelper.logEvent(bqLogger, "corner_pressed", null, dialog.getActionUrl());
				dialog.showPopup(this);
			}
		}

	}

	/**
	 * Hands the helper two actions: adding the opponent as a friend, which then refreshes
	 * recommendations, and opening game mode selection, which refreshes recommendations only when
	 * the selector reports true.
	 */
	public void showChallengeOpponentDialog(final User opponent) {
		Runnable runnableAddFriend = new Runnable() {
			@Override
			public void run() {
				mDatabaseHandler.addFriend(mUser, opponent);
				recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
			}
		};
		Runnable runnableOpenMode = new Runnable() {
			@Override
			public void run() {
				if (QkPermissionsHelper.openGameModeSelector(activity, mUser, opponent, mDatabaseHandler, true)) {
					recommendedHelper.refreshRecommendedOpponents(games, recommendedOpponentsCells, recommendedOpponentsAdapter);
				}
			}
		};
		this.recommendedHelper.showChallengeOpponentDialog(opponent, runnableAddFriend, runnableOpenMode);
	}

	/**
	 * Registered only between onResume and onPause for the two refresh actions.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(REFRESH_GAMETABLE_INTENT)) {
				refreshGames("_p");
			} else if (intent.getAction().equals(REFRESH_GAMES_INTENT)) {
				onPushRefresh();
			}
		}
	}

	/**
	 * Handles a single broadcast: it unregisters itself on receipt and finishes the activity when
	 * KEY_ACTION_FINISH is true.
	 */
	private final class LogOutSuccessfulBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
			if (intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
				GameTableActivity.this.finish();
			}
		}
	}
}
