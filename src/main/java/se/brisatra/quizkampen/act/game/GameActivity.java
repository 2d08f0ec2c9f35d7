/*
 * Runs the screen for one game or monthly quiz. It loads the game from the local database or from
 * the server, then swaps between three full-screen views (status, category choice and answering)
 * each time the current view reports that it has animated off screen. The game, the user and the
 * database handler are shared by all views and by the network callbacks, which replace the game
 * and redraw the status view when they finish. A refresh broadcast either redraws at once on the
 * status screen or sets a flag that onResume or the round upload acts on later. Between rounds it
 * may show an interstitial ad or a premium upsell popup whose decline button unlocks after a
 * countdown.
 */
package se.brisatra.quizkampen.act.game;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mopub.mobileads.WidespacePermissionCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.bidding.AdLoaderWrapper;
import se.brisatra.quizkampen.bidding.AmazonManager;
import se.brisatra.quizkampen.bidding.AppnexusManager;
import se.brisatra.quizkampen.bidding.BidProviderFactory;
import se.brisatra.quizkampen.bidding.DTBAdResponseWrapper;
import se.brisatra.quizkampen.bidding.DTBCallbackWrapper;
import se.brisatra.quizkampen.connection.callback.QkErrorAgnosticCallback;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.callback.QkGsonCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.connection.common.QkGameIdTuple;
import se.brisatra.quizkampen.connection.common.QkRefreshGametableHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.GameFinishedDialog;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.helpers.facebook.FacebookOnLoginPopupDialogDelegator;
import se.brisatra.quizkampen.modelinterfaces.Game;
import se.brisatra.quizkampen.models.GameResult;
import se.brisatra.quizkampen.models.QkGame;
import se.brisatra.quizkampen.models.User;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuiz;
import se.brisatra.quizkampen.models.monthlyquiz.QkMonthlyQuizQuestion;
import se.brisatra.quizkampen.models.monthlyquiz.QkMontlyQuizWrapper;
import se.brisatra.quizkampen.notifications.QkGcmListenerService;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.ImageShrinkTitleButton2;
import se.brisatra.quizkampen.views.PremiumPlayIntent;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.AbstractMoPubViewWrapper;
import se.brisatra.quizkampen.views.mopub.InterstitialWrapperAdListener;
import se.brisatra.quizkampen.views.mopub.MoPubErrorCodeWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubInterstitialWrapper;
import se.brisatra.quizkampen.views.mopub.MoPubViewWrapper;
import se.brisatra.quizkampen.views.tutorial.TutorialBubbleView;

public class GameActivity extends QkBackgroundActivity implements GameActivityActionListner, BragCallback, QkIapHelper.IabListener {
    /**
     * Extra key names. openChatActivity puts the game id under KEY_GAME_ID and onCreate reads
     * KEY_NOTIFICATION_ID. This activity reads its own game and user ids under the DatabaseHandler
     * keys instead.
     */
    public static String KEY_GAME_ID = "KEY_GAME_ID";
    public static String KEY_USER_ID = "KEY_USER_ID";
    public static String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    public static final String KEY_OPPONENT_ID = "opponent_id";
    public static final String KEY_BRAG = "brag";
    private static final int QUESTION_AMOUNT = 3;
    /**
     * These view ids are also the case labels in viewAnimatedOffScreen, so they must stay
     * compile-time constants, which a final int with a constant initialiser is. currentViewId
     * holds the id of the screen on show.
     */
    private final int chooseViewId = 500;
    private final int gameStatusViewId = 600;
    private final int answerQuestionViewId = 700;
    private final int ANIMATION_DURATION = 1000;
    private final int ANIMATION_DURATION_SHORT = 500;
    private LinearLayout scoreDots;
    private QkSettingsHelper qkSettings;
    private int currentViewId;
    private DatabaseHandler dbHandler;
    private AnswerQuestionView ansView;
    private AbstractMoPubViewWrapper mMoPubBannerWrapper;
    private AbstractMoPubInterstitialWrapper mInterstitialWrapper;
    private GameStatusView statusView;
    private CleanableView chooseCategoryView;
    private Handler handler;
    /**
     * Opens the premium purchase screen from the upsell popup's buy button.
     */
    private View.OnClickListener buy_premium_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PremiumPlayIntent intent = new PremiumPlayIntent(getContext());
            getContext().startActivity(intent);
        }
    };
    private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Runs on the UI thread. It closes the popup, then destroys the banner, whose view had
            // been moved into the popup, and builds a fresh one with initBanner. Any exception
            // from destroying or rebuilding is ignored.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pw != null && pw.isShowing()) {
                        pw.dismiss();
                    }
                    pw = null;
                    try {
                        if (mMoPubBannerWrapper != null) {
                            mMoPubBannerWrapper.destroy();
                        }
                        initBanner();
                    } catch (Exception e) {
                    }
                }
            });
        }
    };
    /**
     * The upsell popup, or null when none has been built or it was closed through the cancel
     * button or onTakeoverDismissed.
     */
    private PopupWindow pw;
    private DataUpdateReceiver dataUpdateReceiver;
    private ChatButton chatBtn;
    private Game game;
    private long gameId;
    private Class<?> gameType;
    private long userId;
    private User user;
    private ViewGroup currentViewGroup;
    /**
     * Set when a refresh broadcast arrives while a screen other than the status view is shown.
     * onResume and updateGame's onFinish act on it, and gameLoaded, refreshGamesInList,
     * onPushRefresh and updateActiveGames clear it.
     */
    private boolean shouldRefresh;
    /**
     * Records which broadcast came last: true for the games action, false for the game-table
     * action. onPushRefresh reads it to choose between a partial and a full reload.
     */
    private boolean isShortPush;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Milliseconds of the last manual reload that went through; 0 means none yet. refreshLimit is
     * the minimum gap in ms between manual reloads, and autoRefreshLimit is the age after which a
     * push forces a full reload. reloadSettings replaces both defaults in onCreate.
     */
    private long lastRefreshTime = 0;
    private long refreshLimit = 10000;
    private long autoRefreshLimit = 0;
    /**
     * Read from the intent. The first status view that finishes layout with a game present takes a
     * screenshot and opens the brag screen, then resets this flag so that happens only once.
     */
    private boolean wantsToBrag;
    private AdLoaderWrapper mAdloader;

    /*
     * Tracking and settings
     */
    private double splashFrequency;
    /**
     * Chances between 0 and 1 that showPopup tries an interstitial: lifeline-mode games use
     * lifelineAdFrequency, all others use splashFrequency. feoSeconds holds milliseconds, because
     * reloadSettings multiplies the setting by 1000; it is the step of the decline-button
     * countdown.
     */
    private double lifelineAdFrequency;
    private int feoSeconds;

    /*
    * Round status animation
     */
    private RoundStatusView roundStatusView;
    private FacebookOnLoginPopupDialogDelegator mFacebookPopupDelegator;
    /**
     * Work that needs a game. initActionBar and onCreate add to it while game is null, and
     * gameLoaded runs it and empties it once a game is set.
     */
    List<Runnable> onGameLoaded = new ArrayList<>();
    /**
     * Filled by setUpRoundStatusView. animateScoreDots passes dotVerticalMargin to slideToView as
     * the offset, so the sliding panel stops on the score dots row.
     */
    private int actualRowHeight;
    private int dotMargin;
    private int dotVerticalMargin;
    private @BragActivity.BragMode int mBragMode;

    /**
     * Created only by addCmoControls. It stays null otherwise, which is why the interstitial
     * listener checks it before appending log text.
     */
    TextView mAdLogView;
    /**
     * Set in initiatePopupWindow when a banner exists. It holds the banner inside the popup and is
     * resized by onNoAdReceivedFromWidespace and onTakeoverDismissed.
     */
    RelativeLayout mBannerWrapper;
    /**
     * Counts the interstitials shown in this activity. The dismiss handler destroys and drops the
     * wrapper only while this count is below six.
     */
    int nShownInterstitals;

    private AmazonManager mAmazonManager;
    private AppnexusManager mAppnexusManager;

    /**
     * Adds an ad test panel above the content view: a 400dp wrapper holding a load button and a
     * show button, each 100dp tall, and a 200dp scrolling log of interstitial reports. The panel
     * is built only on API 14 and up; below that nothing is attached. viewAnimatedOffScreen
     * removes it by its cmo_controls id when the status view leaves.
     */
    @SuppressLint("SetTextI18n")
    private void addCmoControls() {
        final LinearLayout cmoControlsWrapper = new LinearLayout(this);
        cmoControlsWrapper.setId(R.id.cmo_controls);
        cmoControlsWrapper.setOrientation(LinearLayout.VERTICAL);
        final Button showAd = new Button(this);
        final Button loadAd = new Button(this);
        ViewGroup parentLayout = (ViewGroup) findViewById(android.R.id.content);

        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(100, this));

        showAd.setBackgroundColor(Color.GREEN);
        showAd.setText("Show interstitial");

        mAdLogView = new TextView(this);
        mAdLogView.setMovementMethod(ScrollingMovementMethod.getInstance());
        mAdLogView.setBackgroundColor(Color.WHITE);
        mAdLogView.setTextColor(Color.BLACK);
        mAdLogView.setTextSize(12);
        mAdLogView.setVerticalScrollBarEnabled(true);
        mAdLogView.setGravity(Gravity.BOTTOM);
        mAdLogView.setPadding(12, 0, 12, 0);
        // Starts with the last report of an existing wrapper, or with empty text when no wrapper
        // exists yet.
        mAdLogView.setText(mInterstitialWrapper == null ? "" : mInterstitialWrapper.getLastReport());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Every text change fades the log to transparent over 500 ms and back to opaque over
            // another 500 ms, so each appended report flashes.
            mAdLogView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        mAdLogView.animate().alpha(0.0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    mAdLogView.animate().alpha(1.0f).setDuration(500).start();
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

            LinearLayout.LayoutParams logLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(200, this));

            // Goes through showPopUp, so the interstitial is only tried with the game mode's
            // frequency and is not forced. With no wrapper the button only shows a toast.
            showAd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (mInterstitialWrapper != null) {
                        showPopUp();
                    } else {
                        Toast.makeText(GameActivity.this, "There's no interstitial loaded", Toast.LENGTH_LONG).show();
                    }
                }
            });

            loadAd.setBackgroundColor(Color.BLUE);
            loadAd.setText("Load interstitial");
            loadAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Because this panel only exists when isCmo holds, loadInterstitial always
                    // builds a new wrapper here. With bidding enabled, the loader is also
                    // force-refreshed after the load starts.
                    if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
                        loadInterstitial();
                        mAdloader.forceRefresh();
                    } else {
                        loadInterstitial();
                    }
                }
            });

            cmoControlsWrapper.addView(loadAd, btnLayoutParams);
            cmoControlsWrapper.addView(showAd, btnLayoutParams);
            cmoControlsWrapper.addView(mAdLogView, logLayoutParams);

            LinearLayout.LayoutParams wrapperParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(400, this));
            parentLayout.addView(cmoControlsWrapper, wrapperParams);
        }
    }

    /**
     * Lets each of the three screen views release its resources and drops the reference, so the
     * sync and query callbacks stop reaching views that are gone. setAsCurrentView calls this
     * before adding a new view, so the field for the new view must be assigned after that call.
     */
    private void clearUpViews() {
        if (ansView != null) {
            ansView.clearView();
            ansView = null;
        }
        if (statusView != null) {
            statusView.clearView();
            statusView = null;
        }
        if (chooseCategoryView != null) {
            chooseCategoryView.cleanView();
            chooseCategoryView = null;
        }
    }

    /**
     * Runs once the answer view has left. A game that is not readyForUpdate goes through
     * updateGame, which redraws the status view when the request ends. Otherwise the game is saved
     * locally and the status view is shown at once.
     */
    private void continueGameAfterInterstitial() {
        handleKindle();
        if (!game.readyForUpdate()) {
            updateGame(true);
        } else {
            saveCurrentGame();
            showGameStatusView(true);
        }

        // Leaving the status view removed the ad test panel, so it is added again here when isCmo
        // holds.
        if (QkHelper.isCmo()) {
            addCmoControls();
        }
    }

    private void gameLoaded() {
        // The work queued until a game is set (toolbar, banner, finished dialog) runs once, for a
        // game from the database or from the server alike. It runs before the status view is
        // built, so a finished dialog shown here is marked seen and the view shows no second one.
        if (game != null) {
            for (Runnable runnable : onGameLoaded) {
                runnable.run();
            }
            onGameLoaded.clear();
        }

        if (isTestQuestionGame()) {
            supportFinishAfterTransition();
        } else {
            // Lifeline-mode games get their sound set loaded before the first status view is
            // drawn.
            if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
                SoundHandler.getInstance(this).initLifelineSounds();
            }
            // Any refresh deferred by a broadcast is dropped at this point, right before the
            // status view is drawn.
            shouldRefresh = false;
            showGameStatusView(false);
        }
    }

    private boolean isTestQuestionGame() {
        return false;
    }

    /**
     * Attaches the top bid to the interstitial delegate, then reads back the wrapper's keyword
     * string and keeps the highest price among entries shaped
     * pb_<digits><letters>:<digits>.<digits>. For keywords "pb_12ab:0.75,pb_34cd:1.20" the matches
     * give 0.75 and then 1.20, so the result is that string paired with 1.2. With null or empty
     * keywords the price stays 0.
     */
    private Pair<String, Float> getAppnexusTopBid(String bidKey) {
        mAppnexusManager.attachTopBidForInterstitial(mInterstitialWrapper.getDelegate(), bidKey);

        float fBestPrice = 0f;
        String sTargeting = mInterstitialWrapper.getKeywords();
        if (sTargeting != null && sTargeting.length() > 0) {
            Pattern patMember = Pattern.compile("pb_\\d+[a-z]+:\\d+\\.\\d+");
            Matcher matcher = patMember.matcher(sTargeting);
            while (matcher.find()) {
                String sTarget = sTargeting.substring(matcher.start(), matcher.end());

                String[] split = sTarget.split(":");
                if (split.length != 0) {
                    float fPrice = Float.parseFloat(split[1]);
                    if (fPrice > fBestPrice) {
                        fBestPrice = fPrice;
                    }
                }
            }

            return new Pair<>(sTargeting, fBestPrice);
        } else {
            return new Pair<>(sTargeting, fBestPrice);
        }
    }

    /**
     * Builds and starts a banner that refreshes itself, but only when ads are allowed for this
     * user. The banner view is not placed here; initiatePopupWindow moves it into the popup's
     * banner slot.
     */
    private void initBanner() {
        if (QkSettingsHelper.shouldShowAds(GameActivity.this, user)) {
            mMoPubBannerWrapper = new MoPubViewWrapper((Activity) GameActivity.this);

            int bannerId = QkHelper.isCmo() ? R.string.mopub_banner_id_android_cmo : R.string.mopub_banner_id_android;
            String bannerIdString = getString(bannerId);

            mMoPubBannerWrapper.setAdUnitId(bannerIdString);
            mMoPubBannerWrapper.setAutoRefreshEnabled(true);
            mMoPubBannerWrapper.loadAd();
        }
    }

    /**
     * Builds the full-screen upsell popup: a banner slot, a decline button, a purchase button
     * showing the store price, and three images sized from the screen width. The decline button
     * starts disabled and showing 5, and a worker thread counts it down. Any exception while
     * building is printed, and the popup may then be left unshown.
     */
    private void initiatePopupWindow() {
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.popup_window, (ViewGroup) findViewById(R.id.popup_view));


            layout.setBackgroundColor(getBackgroundColorInt(this));


            layout.getRootView().setId(android.R.id.content);

            if (mMoPubBannerWrapper != null) {
                mBannerWrapper = (RelativeLayout) layout.findViewById(R.id.banner_wrapper);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);


                // A ready takeover interstitial is told it is shown, and the slot keeps its layout
                // height. In every other case the slot is set to 50dp.
                if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {
                    if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {
                        mInterstitialWrapper.onInterstitialShown();
                    }
                } else {
                    mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, this);
                }
                // The banner view may still sit in an earlier popup. A view can have only one
                // parent, so it is detached before being added here.
                ViewHelper.removeFromParent(mMoPubBannerWrapper.getView());
                mBannerWrapper.addView(mMoPubBannerWrapper.getView(), layoutParams);
            }

            // The popup covers the whole screen and takes focus. Closing it puts the screen mode
            // back through handleKindle.
            pw = new PopupWindow(layout, screenWidth, screenHeight, true);
            pw.setAnimationStyle(R.style.AnimationPopup);
            pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    handleKindle();
                }
            });


            //--------Buttons--------//

            RelativeLayout buttons = (RelativeLayout) layout.findViewById(R.id.popup_button_wrapper);
            RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) buttons.getLayoutParams();

            // Margins scale with the screen. On a 1080×1920 screen the bottom margin is 48px and
            // the side margins are 27px; the decline button is 216px wide and the purchase button
            // 486px.
            int buttonMargins = (int)(screenHeight * 0.025f);
            int lineMargins = (int)(screenWidth * 0.025f);
            buttonParams.setMargins(lineMargins, 0, lineMargins, buttonMargins);
            buttons.setLayoutParams(buttonParams);

            int buttonWidth = (int)(screenWidth * 0.2f);
            String noBtnTitle = getString(R.string.general_no_thanks);

            final ImageShrinkTitleButton2 imageTitleButton = new ImageShrinkTitleButton2(getContext(),noBtnTitle,null, buttonWidth,R.drawable.premium_button_no_selector,R.drawable.premium_button_no_up, false);
            imageTitleButton.addRedStyle();
            imageTitleButton.setOnClickListener(cancel_button_click_listener);
            // The countdown starts at 5. The thread below sets it to 4, 3, 2 and 1, then enables
            // the button with its real title.
            imageTitleButton.setTitleText("5");
            imageTitleButton.setEnabled(false);
            buttons.addView(imageTitleButton,new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT) {{
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                setMargins((int)(0.01f*screenWidth), 0, 0, 0);
            }});

            String buyBtnTitle = getString(R.string.upgrade_premium_desc);
            String buyBtnPrice = String.format("(%s)", qkSettings.getPrice(this));
            buttonWidth = (int)(screenWidth * 0.45f);

            ImageShrinkTitleButton2 buyButton = new ImageShrinkTitleButton2(getContext(),buyBtnTitle,buyBtnPrice,buttonWidth,
                    R.drawable.premium_upgrade_button_selector,
                    R.drawable.premium_upgrade_button_up,
                    true);
            buyButton.addGreenStyle();
            buyButton.setOnClickListener(buy_premium_click_listener);
            buttons.addView(buyButton , new RelativeLayout.LayoutParams(buttonWidth, RelativeLayout.LayoutParams.WRAP_CONTENT) {{
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                addRule(RelativeLayout.CENTER_HORIZONTAL);
            }});

            //--------END: Buttons--------//

            //--------View related to bitmaps--------//

            ImageView bigLogo = (ImageView)layout.findViewById(R.id.premium_big_logo);
            // The logo takes 60% of the screen width, and its height is that width divided by the
            // drawable's getAspectRatio; FIT_XY fills that box. A 1080px screen and a ratio of 2
            // give 648×324 with a 32px bottom margin.
            float imgWidth = screenWidth * 0.6f;
            float imWidthApectRatio = 1f/FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.premium_toplogo);
            float imgHeight = imgWidth * imWidthApectRatio;
            bigLogo.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams)bigLogo.getLayoutParams();
            imgParams.width =(int)imgWidth;
            imgParams.height =(int)imgHeight;
            int itemMargins = (int)(imgHeight * 0.1f);
            imgParams.setMargins(0, 0, 0, itemMargins);
            bigLogo.setLayoutParams(imgParams);

            ImageView description = (ImageView)layout.findViewById(R.id.premium_description);
            // The description uses 80% and the bottom logo 20% of the width, with the same height
            // rule. FIT_CENTER keeps the description's own proportions inside its box.
            imgWidth = screenWidth * 0.8f;
            float descriptionAspectRatio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.premium_texts);
            imgHeight = imgWidth/descriptionAspectRatio;
            description.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imgParams = (RelativeLayout.LayoutParams)description.getLayoutParams();
            imgParams.width =(int)imgWidth;
            imgParams.height =(int)imgHeight;
            description.setLayoutParams(imgParams);

            imgWidth = screenWidth * 0.2f;
            imWidthApectRatio = 1f/FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.gametable_feo_logo_bottom);
            imgHeight = imgWidth * imWidthApectRatio;
            ImageView feo_logo = (ImageView)layout.findViewById(R.id.premium_feo_logo);
            feo_logo.setScaleType(ImageView.ScaleType.FIT_XY);
            imgParams = (RelativeLayout.LayoutParams)feo_logo.getLayoutParams();
            imgParams.width =(int)imgWidth;
            imgParams.height =(int)imgHeight;
            feo_logo.setLayoutParams(imgParams);

            pw.showAtLocation(layout, Gravity.BOTTOM, 0, 0);

            // Makes five passes. Each pass sleeps feoSeconds ms off the main thread, then posts
            // the new label through handler. With feoSeconds at 1500, the labels read 4, 3, 2 and
            // 1 at 1.5 s steps, and the button is enabled after 7.5 s.
            final Runnable theRunnable = new Runnable() {
                @Override
                public void run() {
                    for (int i = 4; i >= 0; i--) {
                        try {
                            Thread.sleep(feoSeconds);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final int finalI = i;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalI == 0) {
                                    imageTitleButton.setEnabled(true);
                                    imageTitleButton.setTitleText(getString(R.string.general_no_thanks));
                                } else {
                                    String title = "" + finalI;
                                    imageTitleButton.setTitleText(title);
                                }

                            }
                        });
                    }
                }
            };
            Thread thread = new Thread(theRunnable);
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the game from the server, replaces game with the result and calls gameLoaded.
     * Monthly quizzes use their own endpoint and model. All other games use loadGame with
     * refresh_code, which callers pass as "_f" on start and "_m" on manual reload.
     */
    private void loadGame(long game_id, String refresh_code) {
        // This is decided before the request, from the state at call time. It is true when no game
        // exists or the game has no questions. On a failed load, that case closes the activity;
        // every other case continues with gameLoaded().
        boolean popOnFailure = game == null || !game.isHaveQuestions();
        // Shows the pull-to-refresh spinner while the request is out. The regular-game callback's
        // onFinish hides it again.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        if (gameType != null && QkMonthlyQuiz.class.isAssignableFrom(gameType)) {
            QkApiWrapper.getInstance(this).getQuiz(String.valueOf(game_id)).enqueue(new QkGsonCallback<QkMontlyQuizWrapper>(this, QkMontlyQuizWrapper.class) {

                @Override
                protected void onApiError(JSONObject errorObject) {
                    super.onApiError(errorObject);
                }

                @Override
                protected void onApiSuccess(QkMontlyQuizWrapper quizWrapper) {
                    QkMonthlyQuiz quizFromServer = quizWrapper.getQuiz();
                    if (game != null) {
                        QkMonthlyQuiz stateFromDb = (QkMonthlyQuiz) game;
                        // The device may hold more answers than the server has seen, and in that
                        // case the local answer list is kept. With 7 local answers and 5 from the
                        // server the 7 are kept; with 5 local and 7 from the server, the server
                        // copy stands.
                        if (stateFromDb.getMonthlyQuizAnswers().size() > quizFromServer.getMonthlyQuizAnswers().size()) {
                            quizFromServer.getAnswers().setAnswers(stateFromDb.getMonthlyQuizAnswers());
                        }
                    }
                    quizFromServer.setOpponentName(getString(R.string.monthly_quiz_country));
                    // Saved as an update when the quiz is already stored and as a new record
                    // otherwise, before it becomes the current game.
                    quizFromServer.save(GameActivity.this, quizFromServer.isInDatabase(GameActivity.this));
                    game = quizFromServer;
                    gameLoaded();
                }
            });
        } else {
            QkApiWrapper.getInstance(this).loadGame(game_id, refresh_code).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject result) {
                    JSONObject json_game = result.optJSONObject("game");

                    // Builds the model from the game object in the response; optJSONObject gives
                    // null when the key is absent.
                    game = QkGaeJsonHelper.gameFromJson(GameActivity.this, json_game, dbHandler, user);

                    gameLoaded();
                }

                // Called when the request fails. If the activity is not finishing, an error dialog
                // is built and shown on the UI thread. Its OK button either closes the screen or
                // continues with the game already held, following popOnFailure.
                public void onFailure(Throwable t) {
                    if (!isFinishing()) {
                        final CustomDialog connectionErrorDialog = new CustomDialog.Builder(GameActivity.this)
                                .withTitle(getString(R.string.error_oops_title))
                                .withText(getString(R.string.error_oops_mess))
                                .addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(@NonNull View view) {
                                        if (popOnFailure) {
                                            finish();
                                        } else {
                                            gameLoaded();
                                        }
                                    }
                                }, true, false)
                                .build();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                connectionErrorDialog.show();
                            }
                        });
                    }
                }


                @Override
                public void onFinish() {
                    super.onFinish();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            });
        }

    }

    /**
     * Prefers the stored copy: a local game that has questions is shown at once, with no request.
     * A missing game, or one without questions, is fetched with "_f", and loadGame then closes the
     * activity if that fetch fails.
     */
    private void loadGameOnStart(long gameId) {
        loadLocalGame();
        if (game != null && game.isHaveQuestions() && !isTestQuestionGame()) {
            gameLoaded();
        } else {
            loadGame(gameId, "_f");
        }
    }

    /**
     * Builds a new interstitial only when none exists, or every time when isCmo holds so the test
     * panel can load repeatedly; otherwise the existing wrapper is kept. The listener logs to the
     * panel, counts shows, restores the screen mode on dismissal and drops the wrapper afterwards.
     */
    private void loadInterstitial() {
        if (mInterstitialWrapper == null || QkHelper.isCmo()) {
            int interstitialId = QkHelper.isCmo() ? R.string.mopub_fullscreen_id_android_cmo : R.string.mopub_fullscreen_id_android;
            String interstitialIdString = getString(interstitialId);
            mInterstitialWrapper = new MoPubInterstitialWrapper(this, interstitialIdString);
            mInterstitialWrapper.setInterstitialAdListener(new InterstitialWrapperAdListener() {
                @Override
                protected void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
                    if (mAdLogView != null) {
                        mAdLogView.append("\n\n" + new SimpleDateFormat("hh:mm:ss", Locale.ENGLISH).format(new Date()) + " SUCCESSFUL INTERSTITIAL LOAD:\n" + interstitialWrapper.getLastReport());
                    }

                    if (mInterstitialWrapper != null) {
                    }
                }

                @Override
                protected void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
                    Log.i("INTERSTITIAL SHOWN", interstitialWrapper.getDelegate().getClass().getCanonicalName());
                    nShownInterstitals++;
                }

                @Override
                protected void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper) {
                    handleKindle();

                    // Dropping the wrapper lets the next loadInterstitial build and load a fresh
                    // one. From the sixth show on, the dismissed wrapper is kept, and unless isCmo
                    // holds no new one is built.
                    if (nShownInterstitals < 6) {
                        mInterstitialWrapper.destroy();
                        mInterstitialWrapper = null;
                    }
                }

                @Override
                protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
                    super.onInterstitialFailed(interstitialWrapper, errorCode);
                    Log.e("INTERSTITIAL FAILED", String.valueOf(errorCode.getCode()));

                    if (mAdLogView != null) {
                        mAdLogView.append("\n\n" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date()) + " INTERSTITIAL FAILED TO LOAD: " + errorCode.getCode().name());
                    }
                }
            });

            // Passes the screen size to the ad adapters as local extras.
            HashMap<String, Object> localExtras = new HashMap<>();
            localExtras.put("screenWidth", screenWidth);
            localExtras.put("screenHeight", screenHeight);

            mInterstitialWrapper.setLocalExtras(localExtras);

            loadInterstitial(interstitialIdString);
        }
    }

    /**
     * With bidding enabled, the bid request runs first and its keywords go onto the wrapper before
     * it loads; a failed bid still loads, just without keywords. Both callbacks check the wrapper,
     * because the dismiss handler may have cleared it while the bid was pending.
     */
    private void loadInterstitial(String preloadedMopubId) {
        if (getResources().getBoolean(R.bool.amazon_bidding_enabled)) {
            mAdloader.loadAd(new DTBCallbackWrapper() {
                @Override
                public void onSuccess(final DTBAdResponseWrapper dtbAdResponse) {
                    if (mInterstitialWrapper != null) {
                        dtbAdResponse.getPricePoints(mAdloader.getUsedSize());

                        mInterstitialWrapper.setKeywords(dtbAdResponse.getMoPubKeywords());

                        mInterstitialWrapper.load();
                    }
                }

                @Override
                public void onFailure(Object adError) {
                    if (mInterstitialWrapper != null) {
                        mInterstitialWrapper.load();
                    }
                }
            });
        } else {
            mInterstitialWrapper.load();
        }
    }

    /**
     * Reads the ids and type from the intent again and replaces game with the stored copy. QkGame
     * types, and unknown or missing types, use getGameWithQuestions; monthly quizzes use
     * QkMonthlyQuiz.getSingle. game may become null when nothing is stored.
     */
    private void loadLocalGame() {
        gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
        userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        gameType = (Class<?>) getIntent().getSerializableExtra("game_type");
        if (gameType != null && QkGame.class.isAssignableFrom(gameType)) {
            game = dbHandler.getGameWithQuestions(gameId, userId);
        } else if (gameType != null && QkMonthlyQuiz.class.isAssignableFrom(gameType)) {
            game = QkMonthlyQuiz.getSingle(this, gameId);
        } else {
            game = dbHandler.getGameWithQuestions(gameId, userId);
        }

    }

    /**
     * Limits manual reloads to one per refreshLimit ms. With 10000, the first call
     * (lastRefreshTime 0) goes through. A call 4000 ms later is refused: the spinner stops and a
     * progress dialog is shown. A call 12000 ms later goes through. A game in sync state is sent
     * again through reloadView; otherwise it is fetched with loadGame.
     */
    private void onManualReload() {
        long lastRefreshDiff = 0;
        if (lastRefreshTime != 0) {
            lastRefreshDiff = System.currentTimeMillis() - lastRefreshTime;
        }

        if (lastRefreshDiff == 0
                || lastRefreshDiff > refreshLimit) {
            lastRefreshTime = System.currentTimeMillis();
            if (game.isInSyncstate()) {
                reloadView();
            } else {
                loadGame(game.getId(), "_m");
            }
        } else {
            if (!isFinishing()) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                FeoGraphicsHelper.showProgressDialog(getContext());
            }
        }
    }

    /**
     * Chooses how to react to a refresh broadcast. A short push that comes soon after a full
     * refresh reloads only the games queued for refresh, or just redraws when none are queued. A
     * game-table push, or any push more than autoRefreshLimit after the last full refresh, reloads
     * all active games. waitToStart becomes the status view's fromAnimation flag.
     */
    private void onPushRefresh(boolean waitToStart) {
        boolean doFullRefresh = QkRefreshGametableHelper.moreTimeSinceLastFullRefresh(this, autoRefreshLimit);
        boolean haveGamesToRefresh = QkSettingsHelper.hasGamesToRefresh(this);
        if (!doFullRefresh && isShortPush) {
            if (haveGamesToRefresh) {
                refreshGamesInList(waitToStart);
            } else {
                showGameStatusView(waitToStart);
                shouldRefresh = false;
            }
        } else {
            updateActiveGames(waitToStart, "_pt");
        }
    }

    /**
     * Writes the current game to local storage for user; game must be set.
     */
    private void saveCurrentGame() {
        game.saveGame(this, user);
    }

    /**
     * Opens the chat with the opponent, passing the opponent, user and game ids.
     */
    private void openChatActivity() {
        Intent chatIntent = new Intent(this, ChatActivity.class);
        chatIntent.putExtra(KEY_OPPONENT_ID, game.getOpponent().getId());
        chatIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
        chatIntent.putExtra(KEY_GAME_ID, game.getId());
        startActivity(chatIntent);
    }

    /**
     * Reloads only the games returned by getGameRefreshList. The shared handler's refreshing flag,
     * set before the request, keeps this and updateActiveGames from running at the same time. On
     * success, games and coins are stored, the current game is read again from the database and
     * redrawn, and the list is cleared. Once the refreshing check passes, notifications are
     * cleared even when the list is null and no request is sent.
     */
    private void refreshGamesInList(final boolean waitToStart) {
        if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
            final Activity context = getContext();
            JSONArray refreshArr = QkSettingsHelper.getGameRefreshList(context);
            if (refreshArr != null) {
                QkRefreshGametableHelper.getHandler().setRefreshing();
                QkApiWrapper.getInstance(this).getGames(refreshArr).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                    @Override
                    protected void onApiSuccess(JSONObject result) {
                        QkGaeJsonHelper.saveGames(GameActivity.this, result.optJSONArray("games"), user, dbHandler);
                        QkGaeJsonHelper.saveCoins(result.optJSONObject("coins"), user, dbHandler);
                        loadLocalGame();
                        showGameStatusView(waitToStart);
                        shouldRefresh = false;
                        QkSettingsHelper.clearGameRefreshID(getContext());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        super.onFailure(t);
                        QkSettingsHelper.handleFailedGamesReload(mContext);
                    }

                    @Override
                    protected void onApiError(JSONObject errorObject) {
                        super.onApiError(errorObject);
                        QkSettingsHelper.handleFailedGamesReload(mContext);
                    }

                });
            }
            QkGcmListenerService.clearNotifications(context);
        }
    }

    /**
     * Copies the stored settings into fields; feoSeconds is turned into ms, so a setting of 1.5
     * gives 1500. It needs dbHandler, so onCreate calls it after creating the handler.
     */
    private void reloadSettings() {
        qkSettings = dbHandler.getSettings();
        refreshLimit = qkSettings.getRefreshFrequency();
        autoRefreshLimit = qkSettings.getAutoFullRefreshFreq();
        splashFrequency = qkSettings.getSplashFrequency();
        lifelineAdFrequency = qkSettings.getLifelineAdFrequency();
        feoSeconds = (int) (1000.0 * qkSettings.getFeoSeconds());
    }

    /**
     * Replaces the shown screen. The old tree loses its drawable callbacks and its children, the
     * three view fields are cleared, and child is added with MATCH_PARENT. currentViewId changes
     * before the add, so any code that reads it afterwards sees the new screen.
     */
    private void setAsCurrentView(final ViewGroup child, int id) {
        unbindDrawables(currentViewGroup);
        clearUpViews();
        currentViewId = id;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // A one-shot listener that runs after the first layout. With the MATCH_PARENT params given
        // here the height reads -1, which is not above screenHeight, so the child is pinned to
        // screenHeight. If its height has been set above screenHeight by then, it gets its
        // measured height plus the toolbar height instead.
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 on; older versions use the
                // deprecated name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    child.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                if (child.getLayoutParams().height > screenHeight) {
                    child.getLayoutParams().height = (child.getHeight() + getToolbar().getHeight());
                } else {
                    child.getLayoutParams().height = screenHeight;
                }
                child.requestLayout();
            }

        });

        currentViewGroup.addView(child, params);
    }

    /**
     * Image questions are turned off when the game's own flag says so or when TalkBack is on. For
     * PRODUCT_PIXDUEL, TalkBack is ignored and only the game flag counts.
     */
    private void setImageQuestionDisabled() {
        boolean disableImageQuestion = game.isImageQuestionDisabled();
        boolean isUsingTalkBackEnabled = QkHelper.isUsingTalkBack(this);

        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
            isUsingTalkBackEnabled = false;
        }

        boolean shouldBeDisabled = disableImageQuestion || isUsingTalkBackEnabled;

        game.isImageQuestionDisabled(shouldBeDisabled);
    }

    /**
     * Creates the login popup delegator for this user and shows it if the delegator decides to.
     * The delegator is kept so that onActivityResult can pass results to it.
     */
    private void showFacebookFriendsOnLoginPopup() {
        mFacebookPopupDelegator = FacebookOnLoginPopupDialogDelegator.newInstance(this, user.getId());
        mFacebookPopupDelegator.showIfShould(this);
    }

    /**
     * Chooses the ad chance by game mode: lifeline games use lifelineAdFrequency and all others
     * use splashFrequency.
     */
    private void showPopUp() {
        if (game.getMode() == QkGame.GAME_MODE_LIFELINES) {
            showPopup(lifelineAdFrequency);
        } else {
            showPopup(splashFrequency);
        }

    }

    /**
     * Draws a number in [0,1). When it is below adFrequency and an interstitial is ready, that ad
     * is shown. The upsell popup then opens, unless the ad shown was not a takeover; when no ad
     * was shown, the popup always opens. With 0.3, a draw of 0.12 and a ready takeover, both
     * appear; a draw of 0.5 shows only the popup.
     */
    private void showPopup(double adFrequency) {
        Random rand = new Random();
        double randomDouble = rand.nextDouble();
        boolean openPopupWindow = true;
        if (randomDouble < adFrequency && mInterstitialWrapper != null && mInterstitialWrapper.isReady()) {
            openPopupWindow = mInterstitialWrapper.isTakeover();
            mInterstitialWrapper.show();
        }

        if (openPopupWindow) {
            initiatePopupWindow();
        }
    }

    /**
     * Moves fromView vertically, over 500 ms with an overshoot, by the gap between the two views'
     * screen positions minus offsetPx, then runs doAfterAnimation. The overshoot tension drops as
     * the distance grows: fromY 300, toY 900, offset 12 and screenHeight 1920 give posDiff 588 and
     * tension 1.3 − 0.306 ≈ 0.99. Only the drawing is moved; the layout position stays.
     */
    private void slideToView(View fromView, final View toView, int offsetPx, final Runnable doAfterAnimation) {
        int[] oldLocation = new int[2];
        fromView.getLocationOnScreen(oldLocation);
        int fromY = oldLocation[1];

        int[] newLocation = new int[2];
        toView.getLocationOnScreen(newLocation);
        int toY = newLocation[1];

        float posDiff = toY - fromY - offsetPx;
        float sfFactor = 1.3f - posDiff / screenHeight;

        Animation a = new TranslateAnimation(0, 0, 0, posDiff);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                doAfterAnimation.run();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        a.setInterpolator(new OvershootInterpolator(sfFactor));

        a.setDuration(500);

        fromView.startAnimation(a);
    }

    /**
     * Walks the tree depth first, clearing each background drawable's callback so the drawable no
     * longer points at its view, then removes the children. AdapterView children are left alone
     * because AdapterView.removeAllViews throws UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    unbindDrawables(((ViewGroup) view).getChildAt(i));
                }
                if (!(view instanceof AdapterView)) {
                    ((ViewGroup) view).removeAllViews();
                }

            }
        }
    }

    /**
     * Reloads all active games for the user, guarded by the same shared refreshing flag as
     * refreshGamesInList. On success, the stored user is replaced when the response names one,
     * notifications are cleared, the game is read again and the settings are reloaded. onFinish
     * redraws the status view, first reading the game from storage if it is still null.
     */
    private void updateActiveGames(final boolean showGameStatusView, String refresh_code) {
        if (!QkRefreshGametableHelper.getHandler().isRefreshing()) {
            QkRefreshGametableHelper.getHandler().setRefreshing();
            QkApiWrapper.getInstance(this).getActiveGames(refresh_code).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                private boolean mShouldShowFacebookPopup = false;

                @Override
                protected void onApiError(JSONObject errorObject) {
                    super.onApiError(errorObject);
                    QkSettingsHelper.handleFailedGamesReload(mContext);
                }

                @Override
                protected void onApiSuccess(JSONObject jsonObject) {
                    QkGameIdTuple gameIdTuple = QkGaeJsonHelper.saveUserRequestActiveGames(GameActivity.this, jsonObject, dbHandler);
                    // A null tuple, or a uid with no stored user, keeps the current user.
                    User loadedUser = gameIdTuple != null ? dbHandler.getUser(gameIdTuple.getUid()) : null;
                    if (loadedUser != null) {
                        user = loadedUser;
                    }

                    QkGcmListenerService.clearNotifications(getContext());
                    loadLocalGame();
                    reloadSettings();
                    shouldRefresh = false;
                    QkSettingsHelper.handleSuccessfullGamesReload(GameActivity.this);
                }

                @Override
                public void onFailure(Throwable t) {
                    super.onFailure(t);
                    QkSettingsHelper.handleFailedGamesReload(mContext);
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    QkApiWrapper.getInstance(GameActivity.this).cancelProgressDialog();
                    if (game == null) {
                        loadLocalGame();
                    }
                    showGameStatusView(showGameStatusView);
                    if (mShouldShowFacebookPopup && !TutorialBubbleView.isShowing()) {
                        showFacebookFriendsOnLoginPopup();
                    }
                }
            });
        }
    }

    /**
     * Shows the unread marker from the game. Before initActionBar has built the button, this does
     * nothing.
     */
    private void updateChatBtnState() {
        if (chatBtn != null) {
            chatBtn.setHaveNewMessages(game.isHaveUnreadMessages());
        }
    }

    /**
     * Plays the end-of-round hand-off. The round status panel, laid over the new status view,
     * slides onto the latest row of score dots and is then replaced by them. The view is padded by
     * the toolbar height during the animation, and the padding is removed at the end. Both
     * branches null roundStatusView, so the next round builds a new one.
     */
    public void animateScoreDots(final GameStatusView view) {
        view.setPadding(0, getToolbar().getHeight(), 0, 0);
        GameStatusTable statusTable = null;
        // If there are several GameStatusTable children, the last one is kept.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof GameStatusTable) {
                statusTable = (GameStatusTable) view.getChildAt(i);
            }
        }
        scoreDots = statusTable.getLatestScoreDots(60);

        if (scoreDots != null) {
            // The dots stay hidden until the panel lands on them, so the same row never shows
            // twice.
            scoreDots.setVisibility(View.INVISIBLE);

            scoreDots.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        scoreDots.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        scoreDots.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    Handler handler = new Handler(Looper.getMainLooper());
                    // Waits 600 ms after the first layout, then hides the opponent info and slides
                    // the panel, stopping dotVerticalMargin short of the dots row's top.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            roundStatusView.getOpponentInfoView().setVisibility(View.GONE);
                            slideToView(roundStatusView, scoreDots, dotVerticalMargin, new Runnable() {
                                @Override
                                public void run() {
                                    roundStatusView.setVisibility(View.GONE);
                                    scoreDots.setVisibility(View.VISIBLE);

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // animateToolbar shows the bar only if the status view
                                            // is still current, since the user may have moved on
                                            // during the animation.
                                            animateToolbar(gameStatusViewId);
                                            view.setPadding(0, 0, 0, 0);
                                            roundStatusView = null;
                                        }
                                    }, 30);
                                }
                            });
                        }
                    }, 600);
                }
            });
        } else {
            // With no dots row there is no slide: the panel is dropped and the toolbar shown at
            // once.
            roundStatusView.setVisibility(View.GONE);
            doShowActionbar();
            view.setPadding(0, 0, 0, 0);
            roundStatusView = null;
        }
    }

    /**
     * Shows the toolbar only when viewId is the screen on show, so a late call from a screen that
     * has already been replaced has no effect.
     */
    public void animateToolbar(final int viewId) {
        if (viewId == currentViewId) {
            doShowActionbar();
        }
    }

    /**
     * Saves a screenshot of the window, limited to the vertical span of the content group, and
     * opens the brag screen with it. Mode 0 also passes the user id and the opponent's name. A
     * NullPointerException along the way is logged, and then no screen opens. Nothing happens for
     * PRODUCT_QUIZKAMPEN_ENTERPRISE.
     */
    @Override
    public void brag(@BragActivity.BragMode int message) {
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            View v1 = getWindow().getDecorView();

            int[] location = new int[2];
            currentViewGroup.getLocationInWindow(location);

            int screenOffsetY = location[1];
            int displayHeight = currentViewGroup.getHeight();

            try {
                String filePath = FeoGraphicsHelper.saveViewAsImage(v1, this, screenOffsetY, displayHeight);

                Intent bragIntent = new Intent(this, BragActivity.class);
                bragIntent.putExtra("KEY_SCREENSHOT", filePath);
                bragIntent.putExtra(BragActivity.KEY_BRAG_MODE, message);
                if (message == 0) {
                    bragIntent.putExtra(DatabaseHandler.KEY_USER_ID, user.getId());
                    bragIntent.putExtra("opponent", game.getOpponent().getName());
                }
                startActivity(bragIntent);
            } catch (NullPointerException npe) {
                Log.e(GameActivity.class.getName(), "brag()", npe);
            }
        }
    }

    public AnswerQuestionView getAnsView() {
        return ansView;
    }

    public AbstractMoPubViewWrapper getBannerWrapper() {
        return mMoPubBannerWrapper;
    }

    public Activity getContext() {
        return this;
    }

    public AbstractMoPubInterstitialWrapper getInterstitialWrapper() {
        return mInterstitialWrapper;
    }

    public RoundStatusView getRoundStatusView() {
        return roundStatusView;
    }

    /**
     * Preloads an interstitial when ads are shown to this user, so one may be ready when the
     * answer view leaves and showPopup makes its draw.
     */
    public void handleInterstitial() {
        if (QkSettingsHelper.shouldShowAds(this, user)) {
            loadInterstitial();
        }
    }

    /**
     * On devices that isKindleFire reports, leaves full-screen mode. It is called when popups and
     * ads close and before the status view comes back.
     */
    public void handleKindle() {
        if (isKindleFire()) {
            setRegularScreen();
        }
    }

    /**
     * Builds the toolbar buttons: refresh (not for the enterprise product), then shop (mode 1
     * games without fulmium), then chat. The work needs game, so while game is null it is queued
     * in onGameLoaded. Either way the views are built on the UI thread.
     */
    @Override
    public void initActionBar() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        chatBtn = new ChatButton(GameActivity.this);
                        updateChatBtnState();
                        chatBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Messages are fetched first. Only on success are the unread flags
                                // cleared in the database and in the game, the game saved and the
                                // chat opened.
                                QkApiWrapper.getInstance(GameActivity.this).getMessages().enqueue(new QkErrorAgnosticCallback(GameActivity.this) {
                                    @Override
                                    protected void onApiSuccess(JSONObject result) {
                                        dbHandler.updateUnreadMessages(user.getId(), game.getOpponent().getId());
                                        game.setHaveUnreadMessages(false);
                                        saveCurrentGame();
                                        openChatActivity();
                                    }
                                });
                            }
                        });

                        // The chat button is still added to the toolbar, but it is hidden when the
                        // opponent is not human.
                        if (game.getOpponent().isNotHuman()) {
                            chatBtn.setVisibility(View.GONE);
                        }

                        ImageView shopView = new ImageView(GameActivity.this);
                        shopView.setImageResource(R.drawable.actionbar_shop_selector);
                        shopView.setContentDescription(getResources().getString(R.string.lifeline_store_title));
                        shopView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The coin store lives on the status view, so on any other screen
                                // the tap does nothing.
                                if (statusView != null) {
                                    statusView.openCoinsStore();
                                }
                            }
                        });

                        // The toolbar shows views in the order they are added here.
                        List<ImageView> toolbarViews = new ArrayList<>();
                        if (ProductHelper.getProduct(GameActivity.this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
                            String refreshDesc = getResources().getString(R.string.refresh_desc);
                            ImageView refreshView = new ImageView(GameActivity.this);
                            refreshView.setImageResource(R.drawable.actionbar_refresh_selector);
                            refreshView.setContentDescription(refreshDesc);
                            refreshView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    onManualReload();
                                }
                            });
                            toolbarViews.add(refreshView);
                        }

                        if (game.getMode() == 1 && !ProductHelper.isFulmium(GameActivity.this)) {
                            toolbarViews.add(shopView);
                        }
                        toolbarViews.add(chatBtn);
                        generateActionBar(toolbarViews);

                        if (game instanceof QkMonthlyQuiz) {
                            ImageView crownBtn = new ImageView(GameActivity.this);
                            QkMonthlyQuizQuestion mQuestion = ((QkMonthlyQuiz) game).getQuestions(GameActivity.this).get(0);
                            mQuestion.getCategory().setQuestionCardBack(GameActivity.this, crownBtn, "");
                        }
                    }
                });
            }
        };
        if (game == null) {
            onGameLoaded.add(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * The purchase helper sees the result first. A result it handles reaches neither super nor the
     * login popup delegator.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (qkIapHelper != null) {

            handled = qkIapHelper.handleActivityResult(requestCode, resultCode, data);
        }
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        if (!handled && mFacebookPopupDelegator != null) {
            mFacebookPopupDelegator.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is offered first to the game, then to the answer view, then to the status view; either
     * view returning true stops it there. Otherwise the views are released and the activity
     * leaves, falling back to supportFinishAfterTransition if super throws IllegalStateException.
     */
    @Override
    public void onBackPressed() {
        if (game != null) {
            game.onBackPressed(ansView);
        }
        if (ansView == null || !ansView.onBackPressed()) {
            if (statusView == null || !statusView.onBackPressed()) {
                clearUpViews();
                try {
                    super.onBackPressed();
                } catch (IllegalStateException e) {
                    supportFinishAfterTransition();
                }
            }
        }

    }

    /**
     * Sets up, in this order: the interstitial bid loader, a main-thread handler, the database,
     * purchases and settings; then it reads the intent. The unsynced coin cache is updated before
     * the user is read, so the user object carries current coins. The content group is created
     * before loading starts, because every screen is added to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAmazonManager = BidProviderFactory.getInstance().getAmazonManager();
        mAdloader = mAmazonManager.getAdLoader(getApplicationContext());
        mAdloader.setSize(AdLoaderWrapper.AdLoaderSize.INTERSTITIAL, getString(R.string.amazon_interstitial_slot_id));

        // Created in onCreate, so it posts to the main thread. The countdown thread and
        // viewAnimatedOffScreen rely on it.
        handler = new Handler();

        dbHandler = new DatabaseHandler(this);

        qkIapHelper = new QkIapHelper(this, dbHandler, getPubKey(), this);

        reloadSettings();

        gameId = getIntent().getLongExtra(DatabaseHandler.KEY_GAME_ID, 0);
        userId = getIntent().getLongExtra(DatabaseHandler.KEY_USER_ID, 0);
        gameType = (Class<?>) getIntent().getSerializableExtra("game_type");

        // A positive id cancels that notification and logs the press event with the user and quiz
        // ids.
        int notificationId = getIntent().getIntExtra(KEY_NOTIFICATION_ID, 0);
        if (notificationId > 0) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(notificationId);
            Bundle params = new Bundle();
            params.putLong("user_id", userId);
            params.putLong("quiz_id", gameId);
            FacebookLoggerDelegateProvider.newLogger(this).logEvent("EVENT_INVITE_TO_MQ_PUSH_PRESSED", params);
        }
        // Exact class match here, unlike the subtype checks used elsewhere.
        if (QkMonthlyQuiz.class.equals(gameType)) {
            QkSettingsHelper.setHasSeenMonthlyQuiz(this, gameId);
        }

        wantsToBrag = getIntent().getBooleanExtra(GameActivity.KEY_BRAG, false);
        mBragMode = getIntent().getIntExtra(BragActivity.KEY_BRAG_MODE, 0);

        // Updates the cache before getUser reads the user.
        dbHandler.updateUnsyncedCoinsCache(userId);
        user = dbHandler.getUser(userId);

        currentViewGroup = new LinearLayout(this);
        currentViewGroup.setId(android.R.id.content);
        setContentView(currentViewGroup);

        // Added before loadGameOnStart; gameLoaded runs the queue.
        onGameLoaded.add(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initBanner();
                        if (QkHelper.isCmo()) {
                            addCmoControls();
                        }

                        if (game.shouldShowGameFinishedDialog()) {
                            // This activity is passed as the brag callback only for a win;
                            // otherwise the callback is null.
                            GameFinishedDialog dialog = new GameFinishedDialog(getContext(), game, dbHandler, user, game.getGameResult() == GameResult.WIN ? GameActivity.this : null);
                            dialog.show();
                        }
                    }
                });
            }
        });

        loadGameOnStart(gameId);
    }

    /**
     * Releases the ad objects and screen views before super, and closes the database after super
     * returns.
     */
    @Override
    protected void onDestroy() {
        if (mMoPubBannerWrapper != null) {
            mMoPubBannerWrapper.destroy();
        }
        if (mInterstitialWrapper != null) {
            mInterstitialWrapper.destroy();
        }
        if (mAdloader != null) {
            mAdloader.destroy();
        }
        clearUpViews();
        super.onDestroy();
        dbHandler.close();
    }

    /**
     * While the popup is open, repeats the banner placement from initiatePopupWindow. A ready
     * takeover interstitial is told it is shown; otherwise the slot is set to 50dp. The banner
     * view is then moved into the slot.
     */
    public void onNoAdReceivedFromWidespace() {
        if (pw != null && pw.isShowing()) {
            if (mMoPubBannerWrapper != null) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

                if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {
                    if (mInterstitialWrapper.isReady() && mInterstitialWrapper.isTakeover()) {
                        mInterstitialWrapper.onInterstitialShown();
                    }
                } else {
                    mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, this);
                }
                ViewHelper.removeFromParent(mMoPubBannerWrapper.getView());
                mBannerWrapper.addView(mMoPubBannerWrapper.getView(), layoutParams);
            }
        }
    }

    /**
     * Pairs with onResume: the receiver is registered there and removed here, so broadcasts arrive
     * only while this screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (dataUpdateReceiver != null) {
            unregisterReceiver(dataUpdateReceiver);
        }
    }

    /**
     * Passes permission results to the ad SDK callback, and then to the status view's play button
     * when that view exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WidespacePermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (statusView != null) {
            statusView.getPlayGameButton().onPermissionsAccepted();
        }
    }

    /**
     * Creates the receiver once and registers it for both refresh actions. If checkVersion returns
     * true, the app is restarted and this activity finished.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (dataUpdateReceiver == null)
            dataUpdateReceiver = new DataUpdateReceiver();
        updateChatBtnState();
        IntentFilter intentFilter = new IntentFilter("se.brisatra.quizkampen.REFRESH_GAMETABLE");
        intentFilter.addAction("se.brisatra.quizkampen.REFRESH_GAMES");
        registerReceiver(dataUpdateReceiver, intentFilter);

        // A refresh deferred while another screen was up runs now, but only when the status screen
        // is current.
        if (shouldRefresh && currentViewId == gameStatusViewId) {
            updateActiveGames(false, "_p");
        }

        if (QkSettingsHelper.checkVersion(this)) {
            QkSettingsHelper.startApp(this);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Gives the banner slot its 50dp height back and closes the popup.
     */
    public void onTakeoverDismissed() {
        if (mBannerWrapper != null) {
            mBannerWrapper.getLayoutParams().height = DpHelper.asIntPixels(50, this);
        }

        if (pw != null && pw.isShowing()) {
            pw.dismiss();
            pw = null;
        }
    }

    /**
     * Purchase and sync events go to whichever of the two views currently exists; the sync
     * callbacks below follow the same pattern.
     */
    @Override
    public void queryDone() {
        if (statusView != null) {
            statusView.queryDone();
        }
        if (ansView != null) {
            ansView.queryDone();
        }
    }

    /**
     * Goes through updateGame, so a reload sends the local state to the server before redrawing.
     */
    @Override
    public void reloadView() {
        updateGame(false);
    }

    /**
     * Redraws from the database with no request.
     */
    public void reloadViewLocal() {
        loadLocalGame();
        showGameStatusView(false);
    }

    /**
     * Marks the game as needing sync and stores it, so the answers given so far survive until the
     * upload.
     */
    @Override
    public void saveanswers() {
        game.setNeedsSyncing(true);
        saveCurrentGame();
    }

    /**
     * Sizes the rows so that all rounds fit in the middle 60% of the screen height. For 1080×1920
     * and 6 rounds, the reserve is 384 and rows are 1152/6=192 tall. With a row ratio of 5 they
     * are 960 wide, under the 1026 cap, so dotMargin is (1080−960)/2=60 and dotVerticalMargin is
     * 60×0.2=12. With ratio 6 the width of 1152 is capped to 1026, the height becomes 171, and
     * both margins are 27.
     */
    public void setUpRoundStatusView() {
        int maxWidth = (int) (screenWidth * 0.95);
        int horizontalPadding = (int) (screenHeight * 0.2);
        int availableHeight = screenHeight - horizontalPadding * 2;
        int rowHeight = availableHeight / game.getRounds().size();
        float rowWidthRatio = GameStatusRowView.getAspectRatio(this);
        int rowWidth = (int) ((float) rowHeight * rowWidthRatio);

        float ratioMultiplier = 0.2f;
        if (rowWidth > maxWidth) {
            rowWidth = maxWidth;
            rowHeight = (int) ((float) rowWidth / rowWidthRatio);
            ratioMultiplier = 1f;
        }
        actualRowHeight = rowHeight;
        dotMargin = (int) ((screenWidth - rowWidth) / 2f);
        dotVerticalMargin = (int) ((float) dotMargin * ratioMultiplier);

        QkRound currentRound = game.getCurrentRound();
        int currentRoundNbr = currentRound.getRoundNbr();
        QkQuestionSet chosenQuestionSet = currentRound.getChosenQuestionSet();
        // Reused as the panel's side padding: dotMargin plus 5% of the row height, 60+9=69 in the
        // first example. The inner row is 55% of the row height, 105 of 192, and its width follows
        // the score dot's ratio.
        horizontalPadding = dotMargin + (int) ((float) rowHeight * 0.05);
        int rowWOview = (int) ((float) rowHeight * 0.55f);
        float dotAspectRatio = ScoreDot.getAspectRatio(this);
        int rowWidthOview = (int) ((float) rowWOview * dotAspectRatio);
        roundStatusView = new RoundStatusView(GameActivity.this, game.getMode(), chosenQuestionSet.getQuestions().size(), rowHeight, actualRowHeight, rowWidth, game.getOpponent(), currentRoundNbr, rowWidthOview, rowWOview);
        roundStatusView.setPadding(horizontalPadding, dotVerticalMargin, horizontalPadding, dotVerticalMargin);
        roundStatusView.setVisibility(View.GONE);
    }

    /**
     * Hides the toolbar, preloads an interstitial and sets the image-question flag before building
     * the view. The round status panel is prepared only once a question set has been chosen.
     * ansView is assigned after setAsCurrentView, whose clearUpViews would otherwise null it.
     */
    public void showAnswerQuestionView() {
        doHideActionbar();
        if (isKindleFire()) {
            setFullScreen();
        }
        handleInterstitial();
        setImageQuestionDisabled();
        if (game.getCurrentRound().getChosenQuestionSet() != null) {
            setUpRoundStatusView();
        }

        AnswerQuestionView view = new AnswerQuestionView(GameActivity.this, screenWidth, screenHeight, this, game, user, dbHandler, qkSettings, qkIapHelper, roundStatusView);
        view.setId(answerQuestionViewId);
        setAsCurrentView(view, answerQuestionViewId);
        this.ansView = view;
    }

    /**
     * Uses the circular picker, except for the enterprise product, which gets the linear picker
     * animated in when it is created.
     */
    public void showChooseCategoryView() {
        doHideActionbar();

        View view;
        if (ProductHelper.getProduct(this) != ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            view = new CircularChooseCategoryView(GameActivity.this, screenWidth, screenHeight, this, game.getCurrentRound(), game.getOpponent());
        } else {
            view = new LinearChooseCategoryView(GameActivity.this, screenWidth, screenHeight, game.getOpponent().getName(), game.getCurrentRound());
            ((LinearChooseCategoryView) view).animateViewsIn();
        }

        view.setId(chooseViewId);
        setAsCurrentView((ViewGroup) view, chooseViewId);
        this.chooseCategoryView = (CleanableView) view;
    }

    /**
     * Builds the status screen as nested layers: the status view inside a FrameLayout, inside a
     * ScrollView, inside a new SwipeRefreshLayout. When coming from the answer screen with a round
     * panel, the panel is moved on top of the new view and animated onto the score dots; otherwise
     * the toolbar is shown directly.
     */
    public void showGameStatusView(boolean fromAnimation) {
        final FrameLayout cointainerLayout = new FrameLayout(this);
        final GameStatusView view = new GameStatusView(GameActivity.this, screenWidth, screenHeight, this, fromAnimation, game, user, dbHandler, qkSettings, qkIapHelper);
        view.setId(gameStatusViewId);

        // currentViewId is read before setAsCurrentView changes it; that is how the answer screen
        // is detected.
        if (roundStatusView != null && currentViewId == answerQuestionViewId) {
            // The panel still belongs to the answer view's tree, so it must be detached before it
            // can join the container.
            ViewGroup parent = (ViewGroup) roundStatusView.getParent();
            parent.removeView(roundStatusView);
            cointainerLayout.addView(roundStatusView);
            animateScoreDots(view);
        } else {
            doShowActionbar();
        }
        cointainerLayout.addView(view);
        if (roundStatusView != null) {
            roundStatusView.bringToFront();
        }

        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setFillViewport(true);
        scrollView.addView(cointainerLayout);

        // The old swipe layout loses its listener and its spinner, so a late gesture on it cannot
        // start a reload.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }

        SwipeRefreshLayout swipeLayoutNew = new SwipeRefreshLayout(getContext());

        swipeLayoutNew.addView(scrollView);

        setAsCurrentView(swipeLayoutNew, gameStatusViewId);

        updateChatBtnState();
        // These fields are assigned after setAsCurrentView, whose clearUpViews would otherwise
        // null statusView.
        statusView = view;
        swipeRefreshLayout = swipeLayoutNew;

        // Once the view has a layout and a game exists, a pending brag runs 100 ms later. The
        // listener stays attached through layouts that happen while game is null.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (game != null && getContext() != null) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int waitTime = 100;
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (game != null && getContext() != null) {
                                if (wantsToBrag) {
                                    wantsToBrag = false;
                                    brag(mBragMode);
                                }
                            }
                        }
                    }, waitTime);
                }
            }
        });

        swipeLayoutNew.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onManualReload();
            }
        });
    }

    @Override
    public void syncError() {
        if (statusView != null) {
            statusView.syncError();
        }
        if (ansView != null) {
            ansView.syncError();
        }
    }

    @Override
    public void syncFailure() {
        if (statusView != null) {
            statusView.syncFailure();
        }
        if (ansView != null) {
            ansView.syncFailure();
        }
    }

    @Override
    public void syncedPurchase() {
        if (statusView != null) {
            statusView.syncedPurchase();
        }
        if (ansView != null) {
            ansView.syncedPurchase();
        }
    }

    /**
     * Sends local progress to the server, then redraws. A regular game is saved and its round
     * uploaded; on success the coins, the unsynced count and the game are replaced from the
     * response. A monthly quiz is sent as its answer list, the server copy replaces the game, and
     * onFinish redraws and shows the finished dialog when it is due.
     */
    public void updateGame(boolean fromAnimation) {
        if (game instanceof QkGame) {
            saveCurrentGame();
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
            QkApiWrapper.getInstance(this).uploadRound((QkGame) game, user).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

                @Override
                protected void onApiSuccess(JSONObject result) {
                    QkGaeJsonHelper.saveCoins(result.optJSONObject("coins"), user, dbHandler);
                    QkGame newGameState = QkGaeJsonHelper.gameFromUpdateGameRequest(GameActivity.this, result, dbHandler, user);
                    long unsyncedCoins = dbHandler.getUserCoinsUnsynced(user.getId());
                    user.setUnsyncedCoins(unsyncedCoins);
                    game = newGameState;
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // A broadcast that arrived while the player was answering is handled here,
                    // after the upload, instead of a plain redraw.
                    if (shouldRefresh) {
                        onPushRefresh(fromAnimation);
                    } else {
                        showGameStatusView(fromAnimation);
                    }

                }
            });
        } else {
            QkMonthlyQuiz theQuiz = (QkMonthlyQuiz) game;
            // At exactly 18 answers, the quiz is marked as needing sync and stored before the
            // request, so the flag stays set unless the success path below clears it.
            if (theQuiz.getMonthlyQuizAnswers().size() == 18) {
                theQuiz.setNeedsSync(true);
                theQuiz.save(this, true);
            }
            QkApiWrapper.getInstance(this).postQuizAnswers(game.getStringId(), theQuiz.getAnswers()).enqueue(new QkGsonCallback<QkMontlyQuizWrapper>(GameActivity.this, QkMontlyQuizWrapper.class) {
                @Override
                protected void onApiSuccess(QkMontlyQuizWrapper quizWrapper) {
                    final QkMonthlyQuiz newGameState = quizWrapper.getQuiz();
                    newGameState.setOpponentName(getString(R.string.monthly_quiz_country));
                    // The server copy is stored with needsSync turned off.
                    newGameState.setNeedsSync(false);
                    newGameState.save(GameActivity.this, true);
                    game = newGameState;
                }

                @Override
                protected void onFinish() {
                    super.onFinish();
                    showGameStatusView(fromAnimation);
                    if (game.shouldShowGameFinishedDialog()) {
                        GameFinishedDialog dialog = new GameFinishedDialog(getContext(), game, dbHandler, user, game.getGameResult() == GameResult.WIN ? GameActivity.this : null);
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Each screen reports here when its exit animation is done. The switch runs later through
     * handler, so the caller's animation callback returns before its view is torn down. Category
     * choice leads to answering; the status view leads to category choice or straight to
     * answering; the answer view may show an ad and then continues the game.
     */
    @Override
    public void viewAnimatedOffScreen(View view) {
        final int viewId = view.getId();
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (viewId) {
                    case chooseViewId:
                        showAnswerQuestionView();
                        break;
                    case gameStatusViewId:
                        if (QkHelper.isCmo()) {
                            ViewGroup parentLayout = (ViewGroup) findViewById(android.R.id.content);
                            LinearLayout cmoControlsWrapper = (LinearLayout) findViewById(R.id.cmo_controls);
                            parentLayout.removeView(cmoControlsWrapper);
                        }

                        if (game.shouldChooseCategoryState()) {
                            showChooseCategoryView();
                        } else {
                            showAnswerQuestionView();
                        }
                        break;
                    case answerQuestionViewId:
                        if (QkSettingsHelper.shouldShowAds(GameActivity.this, user)) {
                            float adFrequency = dbHandler.getSettings().getAdFrequency();
                            // Turns the frequency into a round period: 0.25 gives every 4th round,
                            // 0.3 rounds 3.33 down to 3, and 0 turns the popup off. The popup
                            // appears when getLastPlayedRound is a multiple of the period, for
                            // example rounds 3 and 6 with a period of 3.
                            int adRoundPeriodic = adFrequency != 0.0F ? Math.round(1 / dbHandler.getSettings().getAdFrequency()) : 0;
                            final int currentRound = game.getLastPlayedRound();

                            if (adRoundPeriodic != 0 && (currentRound % adRoundPeriodic == 0)) {
                                showPopUp();
                            }
                        }

                        continueGameAfterInterstitial();
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Handles the two refresh broadcasts registered in onResume. The game-table action sets
     * isShortPush to false and the games action sets it to true. On the status screen the refresh
     * starts now; on any other screen it is deferred through shouldRefresh. Other actions are
     * ignored.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean doUpdate = false;
            if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMETABLE")) {
                doUpdate = true;
                isShortPush = false;
            } else if (intent.getAction().equals("se.brisatra.quizkampen.REFRESH_GAMES")) {
                doUpdate = true;
                isShortPush = true;
            }
            if (doUpdate) {
                if (currentViewId == gameStatusViewId) {
                    onPushRefresh(false);
                } else {
                    shouldRefresh = true;
                }
            }
        }
    }
}
