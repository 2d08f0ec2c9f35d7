/*
 * Base activity that themes its screens from a stored background setting and builds a custom
 * toolbar with a logo and buttons. Launches go through a gate that records the pending Intent and
 * its time, and onActivityResult clears it. Within four seconds of a launch whose result has not
 * come back, a different Intent is refused unless it carries the force extra. onStart paints the
 * window and toolbar, and onStop swaps in a plain color and empties the custom action bar. The two
 * generateActionBar overloads place buttons in mActionBar, then remove the logo so setActionbarBG
 * rebuilds it on the next layout pass, sized around them.
 */
package se.brisatra.quizkampen.act.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.login.PinInputActivity;
import se.brisatra.quizkampen.adapters.QkColorHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkEnterpriseConfigurationHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;
import se.brisatra.quizkampen.views.CustomShapeDrawable;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

/**
 * Subclasses must let onCreate run before calling generateActionBar, since mActionBar is only
 * created there.
 */
public abstract class QkBackgroundActivity extends QkActivity {
    /**
     * Intent most recently let through the launch gate; it is compared by identity, not equals,
     * and onActivityResult resets it to null.
     */
    private Intent mActivityStarted = null;
    /**
     * Wall-clock time in milliseconds of the last accepted launch, read by shouldOpenActivity.
     */
    private long lastStartActivity = 0;
    /**
     * Extra key whose presence alone, whatever its value, makes startActivity(Intent) skip the
     * throttle.
     */
    public static final String INTENT_FORCE_OPEN = "force";

    // Throttles activity launches to at most one per four seconds
    public boolean shouldOpenActivity(Context context) {
        // The comparison is strictly greater than, so a launch at 10000 ms followed by one at
        // 14000 ms is refused, and one at 14001 ms is allowed.
        return (System.currentTimeMillis() - lastStartActivity) > 4000;
    }

    @Override
    public void startActivity(Intent intent) {
        // The launch passes if it is forced, if four seconds have passed, if no earlier launch is
        // awaiting its result, or if this is the very same Intent object again. A different Intent
        // sent within four seconds while an earlier one is pending is dropped with no error.
        if (intent.hasExtra(INTENT_FORCE_OPEN) || shouldOpenActivity(this) || mActivityStarted == null || mActivityStarted == intent) {
            mActivityStarted = intent;
            lastStartActivity = System.currentTimeMillis();
            // Request code 0 makes the platform deliver a result, so onActivityResult runs and
            // clears mActivityStarted when the launched screen finishes. This call goes to the
            // parent directly, so the check in this class's startActivityForResult is not applied
            // a second time.
            super.startActivityForResult(intent, 0);
        }
    }

    public static boolean isKindleFire() {
        boolean bo = false;
        try {
            // Matches the manufacturer exactly and the model either exactly or by its two-letter
            // prefix; all comparisons are case-sensitive.
            if (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF"))) {
                bo = true;
            } else {
                bo = false;
            }

        } catch (Exception exception) {
            Log.e(QkBackgroundActivity.class.getName(), "isKindleFire()", exception);
        }

        return bo;
    }

    public void forceStart(Intent intent) {
        // The extra is written into the caller's Intent, so it is also delivered to the launched
        // activity and forces any later reuse of that Intent.
        intent.putExtra(INTENT_FORCE_OPEN, true);
        this.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle bundle) {
        // Unlike startActivity(Intent), this overload neither consults the throttle nor records
        // the launch. On API 16 and above it starts for result with code 0 and the options bundle;
        // below that nothing is started.
        if (Build.VERSION.SDK_INT >= 16) {
            super.startActivityForResult(intent, 0, bundle);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Same gate as startActivity(Intent) but without the force extra, so forceStart has no
        // effect on launches made through this method.
        if (shouldOpenActivity(this) || mActivityStarted == null || mActivityStarted == intent) {
            // State is recorded before the launch, so a different Intent sent in the same instant
            // is already blocked.
            lastStartActivity = System.currentTimeMillis();
            mActivityStarted = intent;
            super.startActivityForResult(intent, requestCode);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Clearing the pending Intent reopens the gate at once, even inside the four-second
        // window.
        mActivityStarted = null;
        super.onActivityResult(requestCode, responseCode, intent);
    }

    public void initActionBar() {
        // Inflates standard_actionbar as the custom view, which onCreate made visible. Nothing
        // happens when the theme provides no support action bar.
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setCustomView(R.layout.standard_actionbar);
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Title, logo and home icon are hidden so that only the custom view shows.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Toolbar container that generateActionBar fills and onStart installs through
        // setCustomToolbarView.
        mActionBar = new RelativeLayout(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs each time the options menu is built, re-inflating the custom view and repainting
        // the bar.
        initActionBar();
        setActionbarBG();
        return super.onCreateOptionsMenu(menu);
    }

    public static int getActionbarBackgroundColorInt(@NonNull Context context){
        // The static color lookups map the stored background index from QkSettingsHelper through
        // QkColorHelper, so their results follow the current setting.
        return QkColorHelper.getActionbarColor(QkSettingsHelper.getBackgroundInt(context), context);
    }
    public static int getBackgroundColorInt(Activity activity){
        return QkColorHelper.getBackgroundColor(QkSettingsHelper.getBackgroundInt(activity), activity);
    }
    /**
     * Instance hooks used by setActionbarBG() and setBackgroundWithPattern(), which a subclass can
     * override to theme one screen differently. setBackgroundWithoutPattern() and the static
     * helpers read the setting directly and bypass these overrides.
     */
    protected int getActionbarBgInt(Activity activity){
        return getActionbarBackgroundColorInt(activity);
    }
    protected int getBgInt(Activity activity){
        return getBackgroundColorInt(activity);
    }

    public static int getInactiveCellPressedColor(Activity activity){
        return QkColorHelper.getInactiveCellPressedColor(QkSettingsHelper.getBackgroundInt(activity), activity);
    }

    public static int getInactiveCellColor(Activity activity){
        return QkColorHelper.getInactiveCellNormalColor(QkSettingsHelper.getBackgroundInt(activity), activity);
    }

    public static int getActiveCellPressedColor(Activity activity){
        return QkColorHelper.getActiveCellPressedColor(QkSettingsHelper.getBackgroundInt(activity), activity);
    }

    public static int getActiveCellColor(Activity activity){
        return QkColorHelper.getActiveCellNormalColor(QkSettingsHelper.getBackgroundInt(activity), activity);
    }

    public static void setBackgroundWithPattern(Activity activity) {
        setBackgroundWithPattern(activity,getBackgroundColorInt(activity));
    }

    public static void setBackgroundWithPattern(Activity activity, int bgColor) {
        CustomShapeDrawable shapeDrawable = new CustomShapeDrawable(new RectShape(), bgColor);

        // PRODUCT_PIXDUEL gets only the solid color here; its moving clouds come from the
        // container built in setContentView.
        if (ProductHelper.getProduct(activity) == ProductHelper.PRODUCT_PIXDUEL) {
            Window window = activity.getWindow();
            window.setBackgroundDrawable(shapeDrawable);
        } else {
            // In a LayerDrawable, index 0 is drawn first, so the bg pattern lies on top and the
            // color shows only where the pattern is transparent.
            Drawable[] layers = new Drawable[2];
            layers[0] = shapeDrawable;
            layers[1] = activity.getResources().getDrawable(R.drawable.bg);

            LayerDrawable layerDrawable = new LayerDrawable(layers);
            activity.getWindow().setBackgroundDrawable(layerDrawable);
        }
    }

    protected void setBackgroundWithPattern() {
        // Goes through getBgInt so that a subclass override of the color applies.
        setBackgroundWithPattern(this, getBgInt(this));
    }

    protected void setBackgroundWithoutPattern() {
        int bgColor = getBackgroundColorInt(this);
        CustomShapeDrawable shapeDrawable = new CustomShapeDrawable(new RectShape(), bgColor);

        getWindow().setBackgroundDrawable(shapeDrawable);
    }

    protected void setBackgroundWithoutPattern(int backgroundInt) {

        // backgroundInt is a background setting index, the same kind of value
        // QkSettingsHelper.getBackgroundInt returns, not a color; QkColorHelper turns it into one.
        int bgColor = QkColorHelper.getBackgroundColor(backgroundInt, this);
        CustomShapeDrawable shapeDrawable = new CustomShapeDrawable(new RectShape(), bgColor);

        getWindow().setBackgroundDrawable(shapeDrawable);
    }

    /**
     * Replaces the window background with a plain color
     */
    private void setEmtpyBg() {
        // Same color source as the patterned background but without the pattern layer, leaving the
        // stopped window with a single ColorDrawable.
        int bgColor = getBgInt(this);
        ColorDrawable colorDrawable = new ColorDrawable(bgColor);
        getWindow().setBackgroundDrawable(colorDrawable);
    }

    public void setFullScreen(){
        // FLAG_FULLSCREEN hides the status bar for this window; setRegularScreen clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    public void setRegularScreen(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clears the custom action bar view
     */
    private void setEmptyActionBar() {
        // This assumes the custom view is a RelativeLayout; a view of any other type makes the
        // cast throw.
        RelativeLayout view = getSupportActionBar() == null ? null : (RelativeLayout) getSupportActionBar().getCustomView();

        if (view != null) {
            // The view keeps its place in the action bar, and only its children and background are
            // cleared; onStart sets it up again.
            view.removeAllViews();
            view.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * setX and setY need API 11, which is why setContentView checks for Honeycomb before calling
     * this.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ViewGroup generateAnimatedBackgroundCloudsContainer(@NonNull View realContent) {
        FrameLayout cloudContainer = new FrameLayout(this);
        FrameLayout.LayoutParams cloudContainerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout.LayoutParams childParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Hack: give this internal FrameLayout the content id
        cloudContainer.setId(android.R.id.content);

        // Create all clouds
        ImageView background = new ImageView(this);
        ImageView[] cloudViews = new ImageView[6];
        // Six clouds are spread down the screen in seven bands: with a height of 1400, yDiff is
        // 200, so cloud i sits at y = i * 200, from 200 to 1200.
        float yDiff = screenHeight / (cloudViews.length + 1);
        final Resources resources = getResources();

        for (int i = 1; i <= cloudViews.length; i++) {
            cloudViews[i - 1] = new ImageView(this);
            // Looks up animation_cloud1 to animation_cloud6 by name at run time. getIdentifier
            // returns 0 when no drawable has that name, and animation_cloud2 is used in its place.
            int clouds = resources.getIdentifier(
                    "animation_cloud" + i, "drawable", getPackageName()
            );
            if (clouds == 0) {
                clouds = R.drawable.animation_cloud2;
            }
            cloudViews[i - 1].setImageDrawable(resources.getDrawable(clouds));
            cloudViews[i - 1].setScaleType(ScaleType.FIT_CENTER);
            // Even-numbered clouds start at the left edge and odd ones at mid-screen, so
            // neighbouring clouds are offset.
            if (i % 2 == 0) {
                cloudViews[i - 1].setX(0);
            } else {
                cloudViews[i - 1].setX(screenWidth / 2);
            }
            cloudViews[i - 1].setY(i * yDiff);

            // Create animation
            TranslateAnimation anim = new TranslateAnimation(-screenWidth, screenWidth, 0, 0);
            // Each cloud drifts from one screen width left of its start to one screen width right
            // of it in 60 seconds, at constant speed, repeating without end (a count of -1 means
            // infinite).
            anim.setDuration(60 * 1000);
            anim.setRepeatMode(TranslateAnimation.RESTART);
            anim.setRepeatCount(-1);
            anim.setInterpolator(new LinearInterpolator());
            cloudViews[i - 1].setAnimation(anim);
            // Start times are staggered by three seconds per cloud, from 3 s for the first to 18 s
            // for the sixth. setAnimation keeps this start time, while startAnimation would reset
            // it to the first frame.
            anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + i * 3000);

            // Add it to view
            cloudContainer.addView(cloudViews[i - 1], childParams);
        }

        // Create background
        background.setImageDrawable(getResources().getDrawable(R.drawable.animation_bg));
        background.setScaleType(ScaleType.FIT_CENTER);
        // The image is twice the screen size in each direction and is offset by half a screen, so
        // it reaches half a screen beyond each edge.
        background.setX(-screenWidth / 2);
        background.setY(-screenHeight / 2);

        // Start rotation animation
        RotateAnimation animation = new RotateAnimation(0, 360, Animation.ABSOLUTE, screenWidth, Animation.ABSOLUTE, screenHeight);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(-1);
        animation.setDuration(50 * 1000);
        background.startAnimation(animation);

        // Add background to layout
        cloudContainer.addView(background, new FrameLayout.LayoutParams(screenWidth * 2, screenHeight * 2));

        // Finally add the real content
        cloudContainer.addView(realContent, cloudContainerParams);

        return cloudContainer;
    }

    @Override
    public void setContentView(int layoutResId) {
        // Workaround to get a rootview to put animated clouds on
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL) {
            // This frame serves only as the parent for inflation, so the XML root's layout
            // attributes are read as FrameLayout params. With attachToRoot false, the inflated
            // view is not added to the frame, and the frame is then dropped.
            FrameLayout cloudContainer = new FrameLayout(this);
            cloudContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            // Routes through setContentView(View), which adds the cloud container on Honeycomb and
            // above.
            setContentView(LayoutInflater.from(this).inflate(layoutResId, cloudContainer, false));
        } else {
            super.setContentView(layoutResId);
        }
    }
    @Override
    public void setContentView(View content) {
        // Below Honeycomb the content is set without the clouds, because the cloud builder needs
        // setX and setY.
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setContentView(generateAnimatedBackgroundCloudsContainer(content));
        } else {
            super.setContentView(content);
        }
    }
    @Override
    public void setContentView(View content, android.view.ViewGroup.LayoutParams layoutParams) {
        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_PIXDUEL && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The caller's params go to the cloud container, while the content inside it is always
            // stretched to MATCH_PARENT.
            super.setContentView(generateAnimatedBackgroundCloudsContainer(content), layoutParams);
        } else {
            super.setContentView(content, layoutParams);
        }
    }
    @Override
    protected void hideActionbar() {

    }


    /**
     * Total measured width of the enterprise icons from the last generateActionBar(List) call; the
     * company name width in setActionbarBG is reduced by twice this value.
     */
    private int minusLogoWidth;

    @Override
    protected void onStart() {
        super.onStart();

        // initActionBar is repeated only when a custom view is already installed.
        RelativeLayout view = getSupportActionBar() == null ? null : (RelativeLayout) getSupportActionBar().getCustomView();
        if (view != null) {
            initActionBar();
        }

        // setActionbarBG only registers a layout listener, which runs on a later layout pass,
        // after setCustomToolbarView below has already been called.
        setActionbarBG();
        setBackgroundWithPattern();
        setCustomToolbarView(mActionBar);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // While the screen is hidden, the window keeps one ColorDrawable instead of the pattern;
        // onStart restores the pattern.
        setEmtpyBg();
        // If we reuse the actionbar
        setEmptyActionBar();
    }

    /**
     * Holder built by the last generateActionBar(List) call, null until then; its width caps the
     * logo width in setActionbarBG.
     */
    private LinearLayout mButtonHolder;
    private ViewGroup mActionBar;

    public void setActionbarBG() {
        setActionbarBG(getActionbarBgInt(this));

    }

    protected void setActionbarBG(int color) {
        // getToolbar may return null, in which case nothing is changed, including the status bar
        // color.
        final ViewGroup actionView = getToolbar();
        if (actionView != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // Setting the status bar color needs API 21; QkColorHelper.darker derives that
                // color from the bar color.
                getWindow().setStatusBarColor(QkColorHelper.darker(color, 0.6f));
            }

            // The topbar drawable is drawn over the solid color, in the same layering as the
            // window background.
            final Drawable[] layers = new Drawable[2];
            layers[0] = new CustomShapeDrawable(new RectShape(), color);
            layers[1] = getResources().getDrawable(R.drawable.topbar);

            LayerDrawable layerDrawable = new LayerDrawable(layers);

            actionView.setBackgroundDrawable(layerDrawable);

            // A logo is created only when none exists, which is why both generateActionBar
            // overloads remove the old logo before calling back here.
            if (actionView.findViewById(R.id.toolbar_logo) == null) {
                // The toolbar has no size until layout, so the logo is sized and added from a
                // listener that runs on the next layout pass.
                actionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                        // The listener removes itself first so that it runs only once.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            actionView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            actionView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        // Several calls made before one layout pass can queue several listeners;
                        // the first adds the logo, and the rest return here.
                        if (actionView.findViewById(R.id.toolbar_logo) != null) {
                            return;
                        }
                        final Context context = QkBackgroundActivity.this;
                        // For example, a 168 px toolbar gives a logo height of 100 (100.8
                        // truncated). With an aspect ratio of 3.0 and a density of 3, the width is
                        // 300 + 75 = 375 px.
                        int logoHeight = (int) (actionView.getHeight() * 0.6);
                        int logoWidth = (int) (FeoGraphicsHelper.getAspectRatio(context, R.drawable.logo_top_logo) * logoHeight) + DpHelper.asIntPixels(25, QkBackgroundActivity.this);
                        if (mButtonHolder != null) {
                            // If the buttons leave less room than that, the width becomes the free
                            // space minus 15dp: on a 1080 px bar with an 800 px holder, 280 px is
                            // free and 375 is cut to 280 - 45 = 235.
                            int rem = actionView.getWidth() - mButtonHolder.getWidth();
                            if (logoWidth > rem) {
                                logoWidth = rem -DpHelper.asIntPixels(15, QkBackgroundActivity.this);
                            }
                        }

                        ViewGroup.LayoutParams params;

                        final View view;
                        final boolean isEnterprise = ProductHelper.getProduct(context) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;
                        // PinInputActivity shows the logo across the full width,
                        // PRODUCT_QUIZKAMPEN_ENTERPRISE shows text, and all other cases get the
                        // sized logo at the start edge; only that last branch uses logoWidth.
                        if (QkBackgroundActivity.this instanceof PinInputActivity) {
                            view = new ImageView(QkBackgroundActivity.this);
                            ((ImageView)view).setImageResource(R.drawable.logo_top_logo);
                            ((ImageView)view).setScaleType(ImageView.ScaleType.FIT_CENTER);
                            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, logoHeight);
                        } else if (isEnterprise) {
                            FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(QkBackgroundActivity.this);
                            view = textView;
                            textView.setSingleLine();
                            QkEnterpriseConfigurationHelper enterpriseHelper = QkEnterpriseConfigurationHelper.getInstance(context);
                            // The text view is handed to loadCompanyName, which supplies its text.
                            enterpriseHelper.loadCompanyName(QkBackgroundActivity.this, textView);
                            // Room for the icons is left on both sides: a 1080 px bar with 200 px
                            // of icons and 15dp = 45 px leaves 1080 - 400 - 45 = 635 px.
                            // minusLogoWidth stays 0 until an enterprise generateActionBar(List)
                            // call has measured icons.
                            int width = actionView.getWidth() - minusLogoWidth*2 - DpHelper.asIntPixels(15, QkBackgroundActivity.this);
                            params = new RelativeLayout.LayoutParams(width, logoHeight);
                            textView.setGravity(Gravity.CENTER);
                            // A marquee with a repeat limit of -1 scrolls a long name without end,
                            // in a single line that may scroll sideways.
                            textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                            textView.setMarqueeRepeatLimit(-1);
                            textView.setHorizontallyScrolling(true);
                        } else {
                            ImageView image = new ImageView(QkBackgroundActivity.this);
                            view = image;
                            // The image is drawn 3dp lower than its laid-out position.
                            view.setTranslationY(DpHelper.asIntPixels(3,QkBackgroundActivity.this));
                            image.setImageResource(R.drawable.logo_top_logo);
                            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            params = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
                            // ALIGN_PARENT_START exists from API 17 on; older versions use the
                            // left edge.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_START);
                            } else {
                                ((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            }
                            int margin = (int) QkBackgroundActivity.this.getResources().getDimension(R.dimen.qk_side_margin);

                            ViewHelper.setMarginCompat(QkBackgroundActivity.this, (RelativeLayout.LayoutParams) params, margin, 0, margin, 0);
                        }
                        ((RelativeLayout.LayoutParams)params).addRule(isEnterprise ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.CENTER_VERTICAL);

                        view.setId(R.id.toolbar_logo);
                        // With no custom toolbar view, the logo is not added, and this listener,
                        // already removed, does not try again.
                        if (getCustomToolbarView() != null) {
                            if (isEnterprise)
                                ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
                            getCustomToolbarView().addView(view, params);
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds a text button to the right side of the custom action bar.
     *
     * @param listener
     */
    public void generateActionBar(String text, OnClickListener listener) {
        // Themed toolbar padding, used as the button's right margin.
        final int padding = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_padding);

        View buttonView = null;
        // Only direct children of mActionBar are searched. Removing the old text button makes a
        // repeat call replace it rather than add a second one.
        for (int i = 0; i < mActionBar.getChildCount(); i++) {
            View v = mActionBar.getChildAt(i);
            if (v.getId() == R.id.actionbar_text_button) {
                buttonView = v;
                break;
            }
        }

        if (buttonView != null)
            mActionBar.removeView(buttonView);

        TextView textview = new TextView(this);
        textview.setTextColor(getResources().getColor(android.R.color.white));
        textview.setTypeface(FeoGraphicsHelper.getBoldFont(this));
        textview.setText(text);

        textview.setOnClickListener(listener);
        textview.setGravity(Gravity.CENTER);
        textview.setId(R.id.actionbar_text_button);

        int height = 0;

        // The bar height comes from the theme's actionBarSize; if that attribute does not resolve,
        // the height stays 0.
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        // mActionBar is sized as a Toolbar child: full width and action-bar height.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, height);
        mActionBar.setLayoutParams(params);

        int imageHeight = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_icon_height);

        View logoView = findViewById(R.id.toolbar_logo);
        int logoBg = 0;

        if (logoView != null) {
            logoBg = logoView.getPaddingLeft();
        }


        // The button box is twice the icon height wide and one icon height tall, pinned right and
        // centred vertically.
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(imageHeight * 2, imageHeight);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relParams.setMargins(0, 0, padding, 0);

        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            // The logo's left padding grows by padding, and its right padding takes the old left
            // value; an old value of 10 with padding 30 gives 40 on the left and 10 on the right.
            if (logoView != null)
            logoView.setPadding(logoBg + padding, 0, logoBg, 0);
        }
        mActionBar.addView(textview, relParams);
        ViewGroup viewGroup = getToolbar();

        // Removing the logo lets setActionbarBG build a new one at the next layout pass, sized for
        // the bar as it is now.
        View logo = viewGroup.findViewById(R.id.toolbar_logo);
        if (logo != null) {
            ViewGroup parent = (ViewGroup) logo.getParent();
            parent.removeView(logo);
            setActionbarBG();
        }
    }

    private View getSpacerView() {
        View view = new View(this);
        // A zero-size view with weight 1 takes all spare width in a horizontal LinearLayout,
        // pushing the views after it to the far end.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,0);
        params.weight = 1;
        view.setLayoutParams(params);
        return view;
    }

    public void generateActionBar(List<ImageView> imageButtons) {
        final int padding = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_padding);

        View buttonView = null;
        // Same search by id as in the text overload, so a repeat call replaces the holder.
        for (int i = 0; i < mActionBar.getChildCount(); i++) {
            View v = mActionBar.getChildAt(i);
            if (v.getId() == R.id.actionbar_button_holder) {
                buttonView = v;
                break;
            }
        }

        if (buttonView != null) {
            mActionBar.removeView(buttonView);
        }

        // Create a holder for all buttons
        mButtonHolder = new LinearLayout(this);
        mButtonHolder.setBackgroundColor(Color.TRANSPARENT);
        mButtonHolder.setOrientation(LinearLayout.HORIZONTAL);
        mButtonHolder.setId(R.id.actionbar_button_holder);

        RelativeLayout.LayoutParams holderParams = null;
        final boolean isEnterprise = ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE;


        // An enterprise holder spans the whole bar so the spacer can split buttons between both
        // ends; otherwise the holder wraps its buttons and sits at the end edge.
        if (isEnterprise) {
            holderParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            holderParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            holderParams.addRule(RelativeLayout.CENTER_VERTICAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                holderParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            else {
                holderParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
        // This gives the enterprise holder vertical centring as well.
        holderParams.addRule(RelativeLayout.CENTER_VERTICAL);

        mButtonHolder.setPadding(padding, 0, padding, 0);


        int height = 0;

        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            height = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, height);
        mActionBar.setLayoutParams(params);

        int imageSize = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_icon_width);
        int imageHeight = FeoGraphicsHelper.getStyledAttributePixelSize(this, R.attr.topbar_icon_height);

        // Each button gets the themed icon width and height, centred vertically at the end.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(imageSize, imageHeight);
        buttonParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;

        View logoView = findViewById(R.id.toolbar_logo);
        // Starts from the logo's current left padding; in enterprise mode, each measured icon
        // width is added to it.
        int logoBg = 0;

        if (logoView != null) {
            logoBg = logoView.getPaddingLeft();
        }
        minusLogoWidth = 0;
        // Add each button
        for (ImageView view : imageButtons) {

            // For wrapper views, the wrapper's frameLayout field is added to the holder, not the
            // ImageView itself.
            if (view instanceof GameTableActivity.ImageViewNotificationWrapperHack) {
                GameTableActivity.ImageViewNotificationWrapperHack button = (GameTableActivity.ImageViewNotificationWrapperHack) view;
                button.setScaleType(ImageView.ScaleType.FIT_CENTER);
                button.setClickable(true);
                if(isEnterprise) {
                    CharSequence contentDescription = view.getContentDescription();
                    // The settings button, found by a content description equal to settings_desc,
                    // is inserted at index 0 ahead of the spacer. It sits at the start, and every
                    // other button lands after the spacer at the end. The holder loses its end
                    // padding.
                    if (!TextUtils.isEmpty(contentDescription) && (contentDescription.toString().contentEquals(getString(R.string.settings_desc)))) {
                        mButtonHolder.setPadding(padding, 0, 0, 0);
                        mButtonHolder.addView(getSpacerView(),0);
                        mButtonHolder.addView(button.frameLayout, 0, buttonParams);
                    } else {
                        mButtonHolder.addView(button.frameLayout, buttonParams);
                    }
                } else {
                    mButtonHolder.addView(button.frameLayout, buttonParams);
                }
            }
            else {
                if (isEnterprise) {
                    CharSequence contentDescription = view.getContentDescription();
                    // A plain settings image goes directly into mActionBar with LinearLayout
                    // params, while the spacer still goes into the holder at index 0.
                    if (!TextUtils.isEmpty(contentDescription) && (contentDescription.toString().contentEquals(getString(R.string.settings_desc)))) {
                        mButtonHolder.setPadding(padding, 0, 0, 0);
                        mButtonHolder.addView(getSpacerView(),0);
                        mActionBar.addView(view, buttonParams);
                    } else {
                        view.setClickable(true);
                        mButtonHolder.addView(view, buttonParams);
                    }
                } else {
                    view.setClickable(true);
                    mButtonHolder.addView(view, buttonParams);
                }
            }

            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if(isEnterprise){
                // measure(0, 0) asks for size with no constraints, giving the icon's natural
                // width. minusLogoWidth is reset before the loop, so it sums the icons of this
                // call only.
                view.measure(0,0);
                // With the logo's left padding at 0 and two 100 px icons, logoBg and
                // minusLogoWidth both reach 200.
                logoBg += view.getMeasuredWidth();
                minusLogoWidth += view.getMeasuredWidth();
            }
        }

        if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
            // Continuing the example with a padding of 30, the logo gets 230 px on the left and
            // 200 px on the right.
            if (logoView != null)
                logoView.setPadding(logoBg + padding, 0, logoBg, 0);
        }
        mActionBar.addView(mButtonHolder, holderParams);
        ViewGroup viewGroup = getToolbar();
        // As in the text overload, the logo is rebuilt so that its width accounts for the new
        // mButtonHolder width.
        View logo = viewGroup.findViewById(R.id.toolbar_logo);
        if (logo != null) {
            ViewGroup parent = (ViewGroup) logo.getParent();
            parent.removeView(logo);
            setActionbarBG();
        }
    }

}
