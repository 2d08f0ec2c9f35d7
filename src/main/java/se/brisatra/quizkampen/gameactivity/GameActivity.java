/*
 * Runs one quiz game between the player and an opponent by swapping a single content container
 * among a game table, a fullscreen game view and a brag view, each tagged with a numeric view id
 * (600, 700, 500). onCreate reads the player and game from the local database and either builds
 * the table at once or first asks AccountService to load the game. Turn submits, manual refreshes
 * and push handling also go through AccountService, each with a listener object built around this
 * activity. The static helpers take the activity as an argument and work on its package-visible
 * fields, so the listener and click classes can drive it. A refresh receiver is registered in
 * onResume and unregistered in onPause, and ads are created only when the preferences allow them.
 */
package se.brisatra.quizkampen.gameactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.applovin.sdk.AppLovinSdk;
import com.crittercism.app.Crittercism;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.InterstitialAdListener;
import com.mopub.mobileads.MoPubView;

import java.util.ArrayList;
import java.util.Random;

import org.json.simple.JSONArray;

import se.brisatra.util.BitmapLoader;
import se.brisatra.quizkampen.BragActivity;
import se.brisatra.quizkampen.BaseActivity;
import se.brisatra.quizkampen.GameViewCallback;
import se.brisatra.quizkampen.service.AccountService;
import se.brisatra.quizkampen.service.SyncReason;
import se.brisatra.quizkampen.service.TimeOutChecker;
import se.brisatra.quizkampen.chat.ChatActivity;
import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.model.Game;
import se.brisatra.quizkampen.model.GameState;
import se.brisatra.quizkampen.model.PreferenceHelper;
import se.brisatra.quizkampen.model.User;
import se.brisatra.quizkampen.premium.GCMIntentService;
import se.brisatra.quizkampen.views.BragView;
import se.brisatra.quizkampen.views.ChatButton;
import se.brisatra.quizkampen.views.FullscreenGameView;
import se.brisatra.quizkampen.views.GameTableView;

public class GameActivity extends BaseActivity
        implements GameViewCallback, InterstitialAdListener {

    /**
     * Intent extra key under which the game id is passed on to the chat screen.
     */
    public static String GAME_ID_EXTRA = "KEY_GAME_ID";
    /**
     * Created in onCreate; onViewClicked posts click handling through it so the work runs after
     * the current touch event.
     */
    Handler handler;
    private ViewGroup contentLayout;
    /**
     * Id of the view now in the content container: 500 brag, 600 game table, 700 fullscreen game.
     */
    int currentViewId;
    Game game;
    User player;
    DatabaseHelper database;
    private ChatButton chatButton;
    PopupWindow premiumPopup;
    /**
     * Reset to false whenever setupContentView rebuilds the layout; onResume only acts on it while
     * the game table is showing.
     */
    boolean pushPending;
    private RefreshReceiver refreshReceiver;
    MoPubView bannerAd;
    MoPubInterstitial interstitialAd;
    private FullscreenGameView gameView;
    /**
     * Read by processPendingPushes; when false, pending pushes are not replayed and a full game
     * refresh is asked for instead.
     */
    boolean syncEnabled;
    /**
     * Time of the last accepted manual refresh in epoch milliseconds; 0 means no refresh yet,
     * which lets the first one through.
     */
    long lastClickTime = 0L;
    /**
     * Minimum gap between manual refreshes in milliseconds; the 10000 default is replaced from
     * preferences in each onResume.
     */
    long refreshInterval = 10000L;
    /**
     * Loaded from preferences in onResume and handed to TimeOutChecker to decide whether pushes
     * can still be trusted.
     */
    long lastSyncTime = 0L;
    View.OnClickListener buyPremiumClickListener = new BuyPremiumClickListener(this);
    View.OnClickListener declinePremiumClickListener = new DeclinePremiumClickListener(this);

    /**
     * Clears the activity's popup reference and returns null, so a caller can null its own
     * reference in the same assignment.
     */
    static PopupWindow clearPremiumPopup(GameActivity activity, PopupWindow window) {
        activity.premiumPopup = null;
        return null;
    }

    /**
     * Handles pending push notifications, or requests a full update if the last sync timed out.
     */
    static void processPendingPushes(GameActivity activity, boolean displaySyncAnimation) {
        // Both checks are read up front; a timed-out sync or disabled sync skips the push replay
        // entirely.
        boolean timedOut = TimeOutChecker.isTimedOut(activity, activity.lastSyncTime);
        boolean hasPushes = PreferenceHelper.hasPendingNotifications(activity);
        if (!timedOut && activity.syncEnabled) {
            // Pushes are held back while another request runs, and stay stored until a later call,
            // since the clear below is inside this branch.
            if (hasPushes && !TimeOutChecker.getInstance().isRequestRunning()) {
                JSONArray pushes = PreferenceHelper.getPendingNotifications(activity);
                if (pushes != null) {
                    AccountService.getInstance(activity)
                            .handlePushes(activity.player, pushes, activity.database, activity,
                                    new PushUpdateListener(activity, displaySyncAnimation));
                }
                // Runs even when the stored list came back null, so an unreadable set of pending
                // pushes is dropped rather than retried.
                GCMIntentService.clearPendingNotifications(activity);
            }
        } else {
            // requestGameUpdate itself does nothing while a request is already running.
            activity.requestGameUpdate(displaySyncAnimation, SyncReason.PUSH_TIME_OUT);
        }
    }

    static void showChatView(GameActivity activity) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("opponent_id", activity.game.getOpponent().getId());
        intent.putExtra(DatabaseHelper.CACHE_PLAYER_ID, activity.player.getId());
        intent.putExtra(GAME_ID_EXTRA, activity.game.getId());
        activity.startActivity(intent);
    }

    /**
     * Refreshes the game, unless the last refresh happened within the refresh interval.
     */
    static void refreshGame(GameActivity activity) {
        long elapsed;
        // Example: interval 10000, last click 4000 ms ago gives elapsed 4000, so a wait message is
        // shown; 12000 ms ago proceeds; a lastClickTime of 0 gives elapsed 0, which also proceeds.
        if (activity.lastClickTime != 0L) {
            elapsed = System.currentTimeMillis() - activity.lastClickTime;
        } else {
            elapsed = 0L;
        }
        if (elapsed != 0L && elapsed <= activity.refreshInterval) {
            if (!activity.isFinishing()) {
                BitmapLoader.showWaitMessage(activity);
            }
        } else {
            // The time is stamped before the request, so further taps within the interval are
            // refused even while this one is in flight.
            activity.lastClickTime = System.currentTimeMillis();
            // A turn still marked pending is submitted again instead of reloading, so the local
            // answers are not replaced by the server copy.
            if (activity.game.isTurnPending()) {
                activity.submitTurn(false);
            } else {
                activity.loadGame(activity.game.getId(), SyncReason.MANUAL);
            }
        }
    }

    /**
     * Shows the interstitial with the configured probability, otherwise the premium popup.
     */
    static void showAd(GameActivity activity) {
        // nextDouble is in [0, 1), so a probability of 0.3 shows the interstitial on about 30% of
        // calls, and only when it is loaded; otherwise the premium popup is shown.
        if (new Random().nextDouble() < activity.database.getPreferences().getInterstitialProbability()
                && activity.interstitialAd != null && activity.interstitialAd.isReady()) {
            activity.interstitialAd.show();
        } else {
            try {
                View popupView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.popup_window, (ViewGroup) activity.findViewById(R.id.popup_linearlayout));
                if (activity.bannerAd != null) {
                    ((LinearLayout) popupView.findViewById(R.id.banner_wrapper))
                            .addView(activity.bannerAd, new LinearLayout.LayoutParams(-1, -2));
                }
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25.0F, activity.getResources().getDisplayMetrics());
                // The popup covers the whole screen and is focusable, so it takes touches until
                // dismissed.
                activity.premiumPopup = new PopupWindow(popupView, activity.screenWidth, activity.screenHeight, true);
                activity.premiumPopup.setAnimationStyle(R.style.AnimationPopup);
                activity.premiumPopup.setOnDismissListener(new PopupDismissListener(activity));
                FrameLayout declineButton = (FrameLayout) popupView.findViewById(R.id.premium_button_no);
                declineButton.setOnClickListener(activity.declinePremiumClickListener);
                TextView declineText = (TextView) popupView.findViewById(R.id.premium_button_text);
                declineText.setTextColor(-1);
                // The decline button starts disabled and turns on only when the countdown thread
                // finishes.
                declineButton.setEnabled(false);
                ImageView declineBlank = (ImageView) popupView.findViewById(R.id.premium_button_no_blank);
                ImageView declineWithText = (ImageView) popupView.findViewById(R.id.premium_button_no_with_text);
                ((ImageView) popupView.findViewById(R.id.buy_premium_btn)).setOnClickListener(activity.buyPremiumClickListener);
                // 80 is Gravity.BOTTOM, anchoring the popup to the bottom of the window.
                activity.premiumPopup.showAtLocation(popupView, 80, 0, 0);
                // the decline button is enabled after the configured delay
                int delayMillis = (int) (1000.0 * activity.database.getPreferences().getPremiumButtonDelay());
                PremiumButtonCountdown countdown = new PremiumButtonCountdown(activity, delayMillis, declineButton,
                        declineText, declineBlank, declineWithText);
                new Thread(countdown).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is created once and reused across resume and pause cycles.
        if (refreshReceiver == null) {
            refreshReceiver = new RefreshReceiver(this, (byte) 0);
        }

        updateChatButton();

        PreferenceHelper prefs = database.getPreferences();
        refreshInterval = prefs.getRefreshInterval();
        lastSyncTime = prefs.getLastSyncTime();
        IntentFilter filter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
        filter.addAction("se.brisatra.quizkampen.REFRESH_GAMES");
        registerReceiver(refreshReceiver, filter);

        // A push that arrived while paused triggers a silent update, but only if the game table is
        // the current view.
        if (pushPending && currentViewId == 600) {
            requestGameUpdate(false, SyncReason.PUSH);
        }

        // An exit requested elsewhere is consumed here so the flag does not close the next game
        // screen too.
        if (PreferenceHelper.isExitRequested(this)) {
            PreferenceHelper.clearExitRequest(this);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must pair with the registration in onResume; unregistering a receiver that was never
        // registered throws.
        if (refreshReceiver != null) {
            unregisterReceiver(refreshReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (interstitialAd != null) {
            interstitialAd.destroy();
        }

        // Ads and the fullscreen view are torn down before super.onDestroy; the database is closed
        // last because earlier steps may still read it.
        releaseGameView();

        super.onDestroy();
        database.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialize();

        AppLovinSdk.a(this);

        handler = new Handler();

        // The database must exist before the player and game lookups below.
        database = new DatabaseHelper(this);
        long playerId;

        // retrieve ids from intent
        long intentGameId = getIntent().getLongExtra(DatabaseHelper.KEY_ROWID, 0L);
        // Both ids default to 0 when the extra is missing.
        playerId = getIntent().getLongExtra(DatabaseHelper.CACHE_PLAYER_ID, 0L);

        player = database.getUser(playerId);

        // retrieve game from database
        game = database.getGame(intentGameId, player.getId());


        // load game from server
        if (!game.isFullyLoaded()) {
            // Load game from service.
            loadGame(intentGameId, SyncReason.FIRST);
        }
        // game is already fully loaded
        else {
            setupContentView();
        }

        // Ads are loaded in the background now so they are ready when showAd runs later.
        if (PreferenceHelper.shouldShowAds(this, player)) {
            bannerAd = new MoPubView(this);
            bannerAd.setAdUnitId(getString(R.string.mopub_banner_id_android));
            bannerAd.loadAd();

            interstitialAd = new MoPubInterstitial(this, getString(R.string.mopub_fullscreen_id_android));
            interstitialAd.setInterstitialAdListener(this);
            interstitialAd.load();
        }
    }

    /**
     * Detaches each background drawable's callback and then empties every group, depth first, so
     * old views can be released when a new screen replaces them.
     */
    private void clearViewTree(View v) {
        if (v != null && v.getBackground() != null) {
            Drawable bg = v.getBackground();
            bg.setCallback(null);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                clearViewTree(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }

    /**
     * Adds the refresh and chat buttons to the action bar.
     */
    @Override
    public final void initActionItems() {
        // The chat button is assigned before updateChatButton, which skips its work while the
        // field is null.
        chatButton = new ChatButton(this);
        updateChatButton();
        ImageView sync = new ImageView(this);
        sync.setImageResource(R.drawable.actionbar_refresh_selector);

        chatButton.setOnClickListener(new ChatClickListener(this));

        // Hidden with INVISIBLE rather than GONE, so the refresh icon keeps its place in the
        // action bar.
        if (game.getOpponent().isChatDisabled()) {
            chatButton.setVisibility(View.INVISIBLE);
        }
        sync.setContentDescription(getResources().getString(R.string.refresh_desc));
        sync.setOnClickListener(new RefreshClickListener(this));

        ArrayList<ImageView> views = new ArrayList<>();
        views.add(sync);
        views.add(chatButton);
        setActionItems(views);
    }

    /**
     * Setup the layout of this activity
     */
    final void setupContentView() {

        // A freshly built layout already shows the latest state, so any pushed update flag is
        // cleared.
        pushPending = false;

        contentLayout = new LinearLayout(this);
        setContentView(contentLayout);


        showGameTable(false);
    }

    private void loadGame(long gameId, SyncReason reason) {
        // Captured before the request so the listener knows whether the game had been only partly
        // loaded.
        boolean reloadNeeded = !game.isFullyLoaded();
        AccountService.getInstance(this).loadGame(gameId, this, database,
                player, reason, new GameLoadListener(this, reloadNeeded));
    }

    private void releaseGameView() {
        if (gameView != null) {
            gameView.releaseViews();
            gameView = null;
        }
    }

    /**
     * Any previous screen, including a fullscreen game view, is cleared and released before the
     * new one fills the container.
     */
    private void showView(ViewGroup view, int viewId) {
        clearViewTree(contentLayout);

        releaseGameView();

        currentViewId = viewId;
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        contentLayout.addView(view, p);
    }

    /**
     * Show the brag view
     */
    public final void showBragView() {
        getSupportActionBar().hide();
        BragView bv = new BragView(this, screenWidth, screenHeight, this, game.getGameState(), game.getOpponent());
        bv.setId(500);
        showView(bv, 500);
    }

    /**
     * Exits the fullscreen view
     */
    public final void exitFullscreen() {
        // Only removes the flag when fullscreen mode is enabled, mirroring showFullscreenGame.
        if (isFullscreenEnabled()) {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Show the fullscreen game view
     */
    public final void showFullscreenGame() {
        getSupportActionBar().hide();

        int fullScreenFlag = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (isFullscreenEnabled()) {
            getWindow().addFlags(fullScreenFlag);
        }

        GameState gc = game.getGameState();
        FullscreenGameView fs = new FullscreenGameView(
                this, screenWidth, screenHeight, this, gc, game.getOpponent());
        fs.setId(700);
        showView(fs, 700);
        // Assigned after showView, because showView releases whatever gameView holds; doing it
        // earlier would release this new view at once.
        gameView = fs;
    }

    private void updateChatButton() {
        if (chatButton != null) {
            chatButton.setHasNewMessages(game.hasNewChatMessages());
        }
    }

    /**
     * Show the game table view
     */
    public final void showGameTable(boolean scrollToWord) {
        getSupportActionBar().show();
        GameTableView gtv = new GameTableView(this, screenWidth, screenHeight, this, scrollToWord, game, player, database);
        gtv.setId(600);
        // The table is wrapped in a scroll view that fills the screen even when the table is
        // shorter.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.addView(gtv);
        showView(sv, 600);
        updateChatButton();
    }

    public final Activity getActivity() {
        return this;
    }

    final void saveGame() {
        database.saveGame(game);
    }

    /**
     * Submit the current game round to the server
     */
    public final void submitTurn(final boolean scrollToTop) {
        // The turn is marked pending and saved before the network call, so a failed or interrupted
        // submit is retried by the next refresh.
        game.setTurnPending(true);
        saveGame();
        AccountService.getInstance(this).submitTurn(game, player,
                this, database, new SubmitTurnListener(this, scrollToTop));
    }

    public final void onViewClicked(View view) {
        final int id = view.getId();

        handler.post(new ViewClickRunnable(this, id));
    }

    /**
     * Handles when back key is pressed
     */
    @Override
    public void onBackPressed() {
        releaseGameView();
        super.onBackPressed();
    }

    public final void resumeGame() {
        submitTurn(false);
    }

    public final void reloadGameTable() {
        // Reread from the database so the table shows whatever a sync wrote since this object was
        // loaded.
        game = database.getGame(game.getId(), player.getId());
        showGameTable(false);
    }


    private void requestGameUpdate(boolean displaySyncAnimation, SyncReason reason) {
        // Skipped silently while any request is running, so rapid pushes do not stack refreshes.
        if (!TimeOutChecker.getInstance().isRequestRunning()) {
            AccountService.getInstance(this).refreshGames(player, database,
                    this, reason, new GameUpdateListener(this, displaySyncAnimation));
        }
    }

    public final void markTurnSeen() {
        game.setTurnPending(true);
        database.saveGame(game);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial moPubInterstitial) {

    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial moPubInterstitial, MoPubErrorCode moPubErrorCode) {

    }

    @Override
    public void onInterstitialShown(MoPubInterstitial moPubInterstitial) {

    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial moPubInterstitial) {

    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial moPubInterstitial) {
        // Restores the window flags that showFullscreenGame may have set before the ad appeared.
        exitFullscreen();
    }

    @Override
    public final void shareScreenshot() {
        View targetView = getWindow().getDecorView();
        // Decor height minus content height is the space above the content, such as status and
        // action bars; 1920 minus 1700 gives 220.
        int imageHeightOffset = targetView.getHeight() - contentLayout.getHeight();

        try {
            String screenshotLocation = BitmapLoader.saveScreenshot(targetView, this, imageHeightOffset);
            Intent brag = new Intent(this, BragActivity.class);
            brag.putExtra("KEY_SCREENSHOT", screenshotLocation);
            brag.putExtra(DatabaseHelper.CACHE_PLAYER_ID, player.getId());
            startActivity(brag);
        } catch (NullPointerException npe) {
            if (PreferenceHelper.isCrashReportingEnabled(this)) {
                Crittercism.logHandledException(npe);
            }
        }
    }
}
