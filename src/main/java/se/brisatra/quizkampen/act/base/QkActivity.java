/*
 * Base activity that puts every subclass layout in a vertical container under a toolbar, applies
 * the saved font-size theme and locale, and runs a license check with delayed retries. onCreate
 * applies the theme before super.onCreate and builds an outer FrameLayout holding a vertical
 * LinearLayout. setUpToolbar puts the toolbar at index 0 of that layout, and the setContentView
 * overrides append subclass views below it. onStart builds a license checker and starts a check;
 * onStop cancels pending retries and destroys the checker, so a new check runs on each start.
 */
package se.brisatra.quizkampen.act.base;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.LicenseFlaker;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.lang.reflect.Method;
import java.util.Locale;

import se.brisatra.quizkampen.act.login.SelectLanguageCarouselActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkIapHelper;
import se.brisatra.quizkampen.helpers.QkLanguageHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.deviceinfo.DeviceInfoHelper;
import se.brisatra.quizkampen.helpers.flurry.FlurryDelegateProvider;
import se.brisatra.quizkampen.notifications.QkNotificationFactory;

public class QkActivity extends AppCompatActivity {

    /**
     * Created in onStart only when a public key is found and set to null in onStop, so
     * doLicenseCheck does nothing while the activity is stopped.
     */
    private LicenseChecker licenseChecker;
    private Toolbar mToolbar;
    public int screenHeight;
    /**
     * Set once by getMetrics in onCreate; screenHeight excludes an estimated 25dp status bar.
     */
    public int screenWidth;
    protected QkIapHelper qkIapHelper;
    private FrameLayout mMotherFrame;
    /**
     * Vertical LinearLayout that gets the toolbar first and then every view passed to
     * setContentView.
     */
    private ViewGroup mContentRoot;
    private ViewGroup mCustomToolbarView;
    private Handler handler = new Handler();
    /**
     * Blocks overlapping checks; each of the three callbacks clears it.
     */
    private boolean isDoingLicenseCheck = false;
    /**
     * Counts retries after dontAllow; it is not reset anywhere here, so the limit covers the whole
     * activity instance, across stops and starts.
     */
    private int licenseRetries = 0;
    protected static String TAG = "LicenseChecker";

    /**
     * -1 means no size has been recorded yet, which tells checkFontSize not to restart.
     */
    public int fontSize;

    /**
     * Allows five retries at most: runs one to five raise the counter to 1 through 5 and each
     * starts a check, while a sixth run reaches 6 and does nothing.
     */
    private final Runnable licenseRetryRunnable = new Runnable() {
        @Override
        public void run() {
            licenseRetries++;
            if (licenseRetries <= 5) {
                doLicenseCheck();
            }
        }
    };


    /**
     * Returns whether the chooser was launched, so a caller can go on directly when it is false.
     */
    protected boolean startSelectLanguageActivity(final int requestCode, String buttonText, boolean isRegistering) {

        boolean show = shouldShowLanguageChooser(this);

        if (show) {
            Intent i = new Intent(this, SelectLanguageCarouselActivity.class);
            i.putExtra("KEY_BUTTON_TEXT", buttonText);
            i.putExtra(SelectLanguageCarouselActivity.KEY_IS_REGISTERING, isRegistering);
            startActivityForResult(i, requestCode);
        }

        return show;

    }

    /**
     * Product 0 follows the multi-language setting, product 1 shows the chooser for any country
     * code other than "us", and any other product id never shows it.
     */
    private static boolean shouldShowLanguageChooser(@NonNull Context context) {

        boolean show = false;
        int productId = ProductHelper.getProduct(context);

        if (productId == 0) {

            show = QkLanguageHelper.isUsingMultiLanguage(context);

        } else if (productId == 1) {

            // Lowercases the country code and strips underscores and hyphens, so "US" becomes
            // "us".
            String currentCountry = Locale.getDefault().getCountry().toLowerCase(Locale.ENGLISH).replace("_", "").replace("-", "");

            /* USA is the exception: no language chooser there.*/
            if (!currentCountry.contentEquals("us") || currentCountry.contains("enca") || currentCountry.contains("frca") || currentCountry.contains("mx")) {
                show = true;
            }
        }

        return show;

    }

    /**
     * Treats the top edge of the window's visible frame as the status bar height.
     */
    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        return rectangle.top;
    }

    /**
     * Clears the stored signed data through the same preferences wrapper that signToPref writes
     * to.
     */
    public void clearLicenseCache() {
        LicenseFlaker.clearSign(this);
    }

    public ViewGroup getCustomToolbarView() {
        return mCustomToolbarView;
    }

    /**
     * On the first start fontSize is -1, so the size is only recorded. On later starts a changed
     * setting restarts the activity, so loadStyle applies the new theme.
     */
    private void checkFontSize() {
        if (fontSize != -1 && QkSettingsHelper.getFontSize(this) != fontSize) {
            Log.d("yo", "Restarting activity due to font change");
            this.restartActivity();
        }
        fontSize = QkSettingsHelper.getFontSize(this);
    }

    private void bindLicenseChecker() {
        Log.d(TAG, "bindLicenseChecker: Creating mChecker");
        String base64PublicKey = getPubKey();
        if (!TextUtils.isEmpty(base64PublicKey)) {
            AESObfuscator aesObfuscator = LicenseFlaker.obf(this);

            ServerManagedPolicy slpPolicy = new ServerManagedPolicy(this, aesObfuscator);

            licenseChecker = new LicenseChecker(this, slpPolicy, base64PublicKey);
        }
    }

    /**
     * Does nothing when there is no checker or when a check is still waiting for its callback.
     */
    public void doLicenseCheck() {
        if (licenseChecker != null && !isDoingLicenseCheck) {
            Log.d(TAG, "Doing license check");
            isDoingLicenseCheck = true;
            licenseChecker.checkAccess(licenseCallback);
        }
    }

    /**
     * Every outcome clears the pending flag so a later doLicenseCheck can run; only dontAllow
     * schedules a retry, and only while the activity is not finishing.
     */
    final LicenseCheckerCallback licenseCallback = new LicenseCheckerCallback() {

        public void allow(int policyReason) {
            isDoingLicenseCheck = false;
            if (!isFinishing()) {
                Log.d(TAG, "Allow: valid license.");
            }
        }

        public void dontAllow(int policyReason) {
            isDoingLicenseCheck = false;
            if (!isFinishing()) {

                Log.d(TAG, "Dont allow: Invalid license.");

                // Retries after 5000 ms; onStop removes this callback, so no retry fires while the
                // activity is stopped.
                handler.postDelayed(licenseRetryRunnable, 5000);
            }

        }

        @Override
        public void applicationError(int errorCode) {
            isDoingLicenseCheck = false;
            if (!isFinishing()) {
                Log.d(TAG, "ApplicationError: errorCode=" + errorCode);
            }

        }
    };

    /**
     * Chooses the premium or lite key, taken from the language bundle in multi-language mode and
     * from string resources otherwise.
     */
    protected String getPubKey() {
        String base64PublicKey;
        if (QkLanguageHelper.isUsingMultiLanguage(this)) {
            base64PublicKey = QkSettingsHelper.isPremiumApp(this) ? QkLanguageHelper.getLanguageBundle(this).getPPubKey() : QkLanguageHelper.getLanguageBundle(this).getLPubKey();
        } else {
            base64PublicKey = QkSettingsHelper.isPremiumApp(this) ? getString(R.string.android_hp_id) : getString(R.string.android_lp_id);
        }
        return base64PublicKey;
    }

    public QkIapHelper getQkIapHelper() {
        return qkIapHelper;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // On Lollipop and later the window draws the system bar backgrounds itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Metrics and the font style are set before super.onCreate, so the style is in the theme
        // before any view is inflated.
        getMetrics();

        loadStyle();

        // Marks the size as unrecorded, so the first onStart records it without restarting.
        fontSize = -1;

        super.onCreate(savedInstanceState);

        loadLocale();

        mMotherFrame = new FrameLayout(this);
        mMotherFrame.setId(android.R.id.content);

        mContentRoot = new LinearLayout(this);
        ((LinearLayout)mContentRoot).setOrientation(LinearLayout.VERTICAL);

        mMotherFrame.addView(mContentRoot);

        // Calls the superclass directly, because the overrides below send every setContentView
        // into mContentRoot instead.
        super.setContentView(mMotherFrame);

        // Must run after mContentRoot exists, because the toolbar is inserted into it.
        setUpToolbar();

        // The action bar starts hidden; subclasses can override hideActionbar or call
        // doShowActionbar.
        hideActionbar();

        DeviceInfoHelper.getInstance(this).getAdId();

    }

    private void setUpToolbar() {
        // Inflates only once, at index 0, so the toolbar stays above content added later.
        if (mToolbar == null) {
            LayoutInflater inflater = getLayoutInflater();
            mToolbar = (Toolbar)inflater.inflate(R.layout.toolbar, (ViewGroup)findViewById(R.id.actionBar));

            mToolbar.setContentInsetsAbsolute(0, 0);

            mContentRoot.addView(mToolbar, 0);

            // A NoClassDefFoundError here is ignored, leaving the toolbar in the layout without
            // action bar support.
            try {
                setSupportActionBar(mToolbar);
            } catch(NoClassDefFoundError e) {}
        }
    }

    /**
     * Clicking the view hides the soft keyboard when some view has focus, then moves focus to the
     * clicked view.
     */
    protected void hideKeyboardOnClick(View viewToDisappear) {
        viewToDisappear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                View v = getWindow().getCurrentFocus();
                if (inputManager != null) {
                    if (v != null) {
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        view.requestFocus();
                    }
                }
            }
        });
    }

    /**
     * This will disable the slide up down animation for this ActionBar programmatically.
     * @param actionBar the ActionBar the set isShowHideAnimationEnabled false
     */
    public static void disableShowHideAnimation(@Nullable ActionBar actionBar) {

        // Reflection finds the method on the concrete class; any exception is swallowed, so the
        // call has no effect where the method is absent.
        if (actionBar != null) {
            /* Hack to avoid slideup and down animation for actionbar*/
            try {
                Class cls = actionBar.getClass();
                Method m = cls.getDeclaredMethod("setShowHideAnimationEnabled", boolean.class);
                m.invoke(actionBar, false);
            } catch (Exception e) {
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // qkIapHelper is never assigned in this class, so it is closed only when set elsewhere.
        if(qkIapHelper != null)
            qkIapHelper.close();

    }

    @Override
    protected void onStart() {
        super.onStart();
        String flurryId = getString(R.string.android_setting_flurry_id);

        // Starts the analytics session that onStop ends.
        FlurryDelegateProvider.getDelegate().onStartSession(this, flurryId);

        // Checks font size before the license work, since a restart makes the later steps
        // pointless.
        checkFontSize();

        // Builds a new checker on each start, to match onStop destroying it.
        bindLicenseChecker();

        doLicenseCheck();

    }

    protected void doHideActionbar() {
        // The animation is only disabled below Ice Cream Sandwich; hide is called in every case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            disableShowHideAnimation(getSupportActionBar());
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    protected void hideActionbar() {
        doHideActionbar();
    }

    protected void doShowActionbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // All three overrides append rather than replace, so calling setContentView twice stacks
        // both views under the toolbar.
        mContentRoot.addView(view, params);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflates without attaching so the layout gets params from mContentRoot, then adds it
        // explicitly.
        mContentRoot.addView(LayoutInflater.from(this).inflate(layoutResID, mContentRoot, false));
    }

    @Override
    public void setContentView(View view) {
        mContentRoot.addView(view);
    }

    /**
     * Swaps out any previous custom view; mToolbar must already exist, which onCreate ensures.
     */
    public void setCustomToolbarView(View view) {
        if (mCustomToolbarView != null) {
            mToolbar.removeView(mCustomToolbarView);
        }
        mCustomToolbarView = (ViewGroup)view;
        mToolbar.addView(view);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryDelegateProvider.getDelegate().onEndSession(this);
        // Cancelling the pending retry stops it from running and raising the retry counter while
        // the activity is stopped.
        handler.removeCallbacks(licenseRetryRunnable);
        if (licenseChecker != null) {
            licenseChecker.onDestroy();
        }
        licenseChecker = null;
    }

    protected void loadLocale() {
        QkLanguageHelper.handleLocale(this);
    }

    /**
     * Size 1 maps to medium, 2 to large, and any other value keeps the small style.
     */
    protected void loadStyle() {
        int theme = R.style.FontStyle_Small;
        switch (QkSettingsHelper.getFontSize(this)) {
            case 1:
                theme = R.style.FontStyle_Medium;
                break;
            case 2:
                theme = R.style.FontStyle_Large;
                break;
        }
        getTheme().applyStyle(theme, true);
    }

    private void getMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Leave room for a 25dp status bar, rounded to whole pixels
        Resources r = getResources();
        // At density 2.0 this gives 25 * 2 + 0.5 = 50.5, truncated to 50 px, so a 1920 px tall
        // display gives screenHeight 1870.
        int px = (int) (25.0f * r.getDisplayMetrics().density + 0.5f);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels - px;
    }

    public void restartActivity() {
        // Honeycomb and later recreate in place; older versions finish and relaunch with the same
        // intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.recreate();
        } else {
            final Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    protected void insertBanner(View view) {
        // The banner is 50dp tall at the bottom of the outer FrameLayout, so it overlays the
        // content instead of shrinking it.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DpHelper.asIntPixels(50, this));
        params.gravity = Gravity.BOTTOM;
        mMotherFrame.addView(view, params);
    }

    protected void insertViewIntoRoot(View view) {
        // Added to the outer frame, so it is drawn on top of the toolbar and content.
        mMotherFrame.addView(view);
    }


    public static class CloseNotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the close-notification action cancels the monthly quiz invite; other actions
            // are ignored.
            if (intent.getAction().equals(QkNotificationFactory.INTENT_KEY_CLOSE_NOTIFICATION)) {
                NotificationManager nMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(QkNotificationFactory.ID_INVITE_TO_MONTHLY_QUIZ);
            }

        }
    }
}
