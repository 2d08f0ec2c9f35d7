/*
 * Builds and shows a modal popup as its own application window: a dimmed full-screen container
 * holds a fixed-width vertical panel with a header (title, plus an optional close button or
 * countdown), a body view and an optional row of buttons. The Builder collects title, body,
 * buttons and a parallel list of dismiss actions, validates them and constructs the dialog. The
 * constructor at once creates the overlay, the animations and the views, and adds the still-hidden
 * container to the window manager. show() then makes it visible and plays the in-animation after a
 * delay; dismiss() plays the out-animation, whose end removes the window and may run the dismiss
 * listener. The back key and taps outside the panel cancel it, or wiggle it when it is not
 * cancelable.
 */
package se.brisatra.quizkampen.dialogs.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IntDef;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class CustomDialog {
    /**
     * Peak rotation, in degrees, of the wiggle that the highlight animation plays when a
     * non-cancelable dialog is cancelled.
     */
    private static final float ANIMATION_HIGHLIGHT_DEGREES = 0.5f;
    private static final long ANIMATION_HIGHLIGHT_DURATION_MILLIS = 100L;
    private static final long ANIMATION_IN_DURATION_MILLIS = 300L;
    private static final long ANIMATION_OUT_DURATION_MILLIS = 150L;
    /**
     * Button height as a fraction of the per-button width cap computed in addButtons, not of the
     * actual button width.
     */
    private static final double BUTTON_ASPECT_RATIO = 0.33d;
    private static final float DIM_AMOUNT_PER_1 = 0.8f;
    /**
     * Fraction of the panel width used as the per-button width cap; two buttons together may take
     * up to twice this.
     */
    private static final double MAX_BUTTON_WIDTH_RATIO = 0.41d;
    public static final int MAX_CUSTOM_DIALOG_WIDTH_PIXELS = 850;
    /**
     * Panel width is this fraction of the shorter screen side, capped at
     * MAX_CUSTOM_DIALOG_WIDTH_PIXELS; initOverlay has a worked example.
     */
    public static final float WIDTH_ON_SCREEN_PER_1_OF_DEVICE_WIDTH = 0.76f;
    private final Runnable mDismissListener;
    @SuppressWarnings("FieldCanBeLocal")
    private final boolean isCancelable;
    private final boolean isShowClose;
    private final boolean isCloseRunDismiss;
    private final View mBody;
    private final List<CustomDialogButton> mButtons;
    /**
     * Parallel to mButtons: the entry at index i says whether button i dismisses the dialog and
     * whether that dismissal runs mDismissListener.
     */
    private final List<DismissAction> mDismissActions;
    private final CharSequence mTitle;
    private final boolean isCenterTitleInHeader;
    @Nullable
    private final View.OnClickListener mCloseListener;
    private final Context mContext;
    /**
     * Minimum time the dialog stays up before a dismiss takes effect; it is 0 unless show(long)
     * sets it, and a negative value makes dismiss do nothing.
     */
    private long mDismissAfterMillis;
    private ImageView mCloseButton;
    private FeoAutoFitTextView2 mCountdownText;
    private Runnable mCountDownRunnable;
    private boolean mIsDismissed;
    /**
     * Set only by show(long); otherwise it stays 0, which makes the computed dismiss delay
     * negative, so the delay is clamped to 0.
     */
    private long mShowTimestamp;
    private boolean isHighlightPlaying;
    /**
     * Written by dismiss and read when the out-animation ends, so the last dismiss call before the
     * animation finishes decides whether mDismissListener runs.
     */
    private boolean isRunDismissListener;
    private Animation mHighlightAnimation;
    private Animation mInAnimation;
    private Animation mOutAnimation;
    /**
     * Pixel width of the panel, set in initOverlay and used for the header height and the button
     * sizes.
     */
    private int mPopupWidth;
    /**
     * Full-screen FrameLayout added to the window manager; it catches the back key and outside
     * taps, while mDialog is the centered vertical panel inside it.
     */
    private ViewGroup mContainer;
    private ViewGroup mDialog;
    private boolean mShouldSlideIn;

    private CustomDialog(@NonNull Context context, boolean isCancelable, boolean isCloseRunDismiss, boolean isShowClose, boolean isCenterTitleInHeader, boolean shouldSlideIn, @NonNull CharSequence title, @NonNull View body, @Nullable View.OnClickListener closeListener, @Nullable Runnable dismissListener, @NonNull List<CustomDialogButton> buttons, @NonNull List<DismissAction> dismissActions) {
        mContext = context;
        mDismissListener = dismissListener;
        this.isCancelable = isCancelable;
        this.isShowClose = isShowClose;
        this.isCloseRunDismiss = isCloseRunDismiss;
        mShouldSlideIn = shouldSlideIn;
        mCloseListener = closeListener;
        mTitle = title;
        this.isCenterTitleInHeader = isCenterTitleInHeader;
        mBody = body;
        mButtons = buttons;
        mDismissActions = dismissActions;

        // init runs last so that every field it reads has already been assigned.
        init();
    }

    private void addBody() {
        // -1 is MATCH_PARENT for both sides; the body is added after the header, so it sits below
        // it in the vertical panel.
        mDialog.addView(mBody, new LinearLayout.LayoutParams(-1, -1));
    }

    @SuppressLint("InlinedApi")
    private void addButtons() {
        // Returns without a panel background when the body has none, or when its background is not
        // a PaintDrawable and there are no buttons; the Builder rejects a non-PaintDrawable body
        // that has buttons, so the cast below holds.
        if (mBody.getBackground() == null || (!(mBody.getBackground() instanceof PaintDrawable) && mButtons.isEmpty())) {
            return;
        }
        // The panel background reuses the body's paint color, so the body and the button area look
        // like one surface.
        int bodyColor = ((PaintDrawable) mBody.getBackground()).getPaint().getColor();
        float r1 = 50.0f;
        float r2 = 50.0f;
        float r3 = 50.0f;
        float r4 = 50.0f;
        float r5 = 5.0f;
        float r6 = 5.0f;
        float r7 = 5.0f;
        float r8 = 5.0f;
        // RoundRectShape takes x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so the top corners get radius 50 and the bottom corners 5.
        float[] cornerArray = {r1, r2, r3, r4, r5, r6, r7, r8};
        RoundRectShape customDialogShape = new RoundRectShape(cornerArray, null, null);
        Drawable customDialogBackground = new ShapeDrawable(customDialogShape);
        ((ShapeDrawable) customDialogBackground).getPaint().setColor(bodyColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mDialog.setBackground(customDialogBackground);
        } else {
            mDialog.setBackgroundDrawable(customDialogBackground);
        }
        if (mButtons.isEmpty()) {
            // Without buttons, the body's own background is cleared so the rounded panel
            // background shows through it instead.
            mBody.setBackgroundColor(0);
        } else {
            ViewGroup buttonContainer = new LinearLayout(mContext);
            // Example: an 820 px panel gives a cap of 336 px; one or two buttons are each 336 px
            // wide, three are 224 px, and every button is 110 px tall.
            int popupWidth = (int) (((double) mPopupWidth) * MAX_BUTTON_WIDTH_RATIO);
            int buttonWidth = Math.min((popupWidth * 2) / mButtons.size(), popupWidth);
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -1);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, (int) (((double) popupWidth) * BUTTON_ASPECT_RATIO));
            int topMargin = (int) mContext.getResources().getDimension(R.dimen.qk_top_margin);
            int sideMargin = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin);
            // Each button gets the side margin on both sides; containerParams is freshly created,
            // so its own margins are all 0.
            buttonParams.setMargins(containerParams.leftMargin + sideMargin, containerParams.topMargin, containerParams.rightMargin + sideMargin, containerParams.bottomMargin);
            int buttonCount = mButtons.size();
            for (int i = 0; i < buttonCount; i++) {
                final CustomDialogButton button = mButtons.get(i);
                final int finalI = i;
                // This handler replaces any listener the button had: it calls the caller's
                // listener first, then looks up the dismiss action at the same index.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(@NonNull View v) {
                        if (button.mClickListener != null) {
                            button.mClickListener.onClick(v);
                        }
                        DismissAction action = mDismissActions.get(finalI);
                        if (action.first) {
                            dismiss(action.second);
                        }
                    }
                });
                buttonContainer.addView(button, buttonParams);
            }
            buttonContainer.setPadding(buttonContainer.getPaddingLeft(), buttonContainer.getPaddingTop() + topMargin, buttonContainer.getPaddingRight(), buttonContainer.getPaddingBottom() + topMargin);
            ((LinearLayout) buttonContainer).setGravity(17);
            mDialog.addView(buttonContainer, containerParams);
        }
    }

    /**
     * Creates a square close button and a countdown text at the end of the header; the countdown
     * starts hidden, and showWithCountDown swaps the two.
     */
    private void addCloseButton(@NonNull final ViewGroup header) {
        mCloseButton = new ImageView(mContext);
        mCountdownText = new FeoAutoFitTextView2(mContext);

        // Height stays 0 until the first layout pass sets both sides to the header height and asks
        // for a new layout. The countdown text shares this params object, so it gets the same
        // square size.
        final LinearLayout.LayoutParams closeButtonLayoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 0);

        final ViewTreeObserver viewTreeObserver = header.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean isExecuted = false;

            @Override
            public void onGlobalLayout() {
                // The flag keeps the body from running twice if another layout pass arrives before
                // the removal takes effect.
                if (!isExecuted) {
                    isExecuted = true;
                    ViewTreeObserver usedViewTreeObserver;
                    // The observer captured earlier can be replaced once the view is attached, so
                    // a dead one is swapped for the header's current observer before the listener
                    // is removed.
                    if (viewTreeObserver.isAlive()) {
                        usedViewTreeObserver = viewTreeObserver;
                    } else {
                        usedViewTreeObserver = header.getViewTreeObserver();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        usedViewTreeObserver.removeOnGlobalLayoutListener(this);
                    } else {
                        usedViewTreeObserver.removeGlobalOnLayoutListener(this);
                    }
                    // Square close button as tall as the header
                    closeButtonLayoutParams.width = header.getLayoutParams().height;
                    closeButtonLayoutParams.height = header.getLayoutParams().height;
                    header.requestLayout();
                }
            }
        });

        closeButtonLayoutParams.gravity = Gravity.END;

        Drawable selectorDrawable = ContextCompat.getDrawable(mContext, R.drawable.popup_close_selector);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                if (mCloseListener != null) {
                    mCloseListener.onClick(v);
                }
                // Runs after the caller's listener; isCloseRunDismiss only decides whether the
                // dismiss listener runs, and the dismiss itself happens either way.
                dismiss(isCloseRunDismiss);
            }
        });
        mCloseButton.setScaleType(ImageView.ScaleType.FIT_XY);
        mCloseButton.setImageDrawable(selectorDrawable);
        mCloseButton.setClickable(true);

        // 5 dp converted to pixels for the current screen density.
        int padding = DpHelper.asIntPixels(5.0f, mContext);

        // Countdown text
        FeoGraphicsHelper.addMiguelStyle1(mCountdownText);
        mCountdownText.setPadding(padding,padding,padding,padding);
        mCountdownText.setVisibility(View.GONE);

        header.addView(mCloseButton, closeButtonLayoutParams);
        header.addView(mCountdownText, closeButtonLayoutParams);
    }

    /**
     * Adds the single-line title to the header: with a close button it is start-aligned with side
     * margins and later narrowed, and without one it is centered with half a side margin of
     * padding.
     */
    private void addTitle(@NonNull final ViewGroup header) {
        final FeoAutoFitTextView2 title = new FeoAutoFitTextView2(mContext);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Resources resources = mContext.getResources();
        final TypedValue shadowTypedValue = new TypedValue();

        title.setText(mTitle);

        // A start-aligned title shares the header with the square close button, so its width must
        // leave room for that button.
        if (!isCenterTitleInHeader) {
            final ViewTreeObserver viewTreeObserver = header.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private boolean isExecuted = false;

                @Override
                public void onGlobalLayout() {
                    if (!isExecuted) {
                        isExecuted = true;
                        ViewTreeObserver usedViewTreeObserver;
                        if (viewTreeObserver.isAlive()) {
                            usedViewTreeObserver = viewTreeObserver;
                        } else {
                            usedViewTreeObserver = header.getViewTreeObserver();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            usedViewTreeObserver.removeOnGlobalLayoutListener(this);
                        } else {
                            usedViewTreeObserver.removeGlobalOnLayoutListener(this);
                        }
                        // Title width is the panel width minus the close button width (equal to
                        // the header height) minus margins on both sides, e.g. 820 - 100 - 2 * 24
                        // = 672 px; the header and panel layout params are both set by the time
                        // layout happens.
                        title.getLayoutParams().width = mDialog.getLayoutParams().width - header.getLayoutParams().height - ((LinearLayout.LayoutParams) title.getLayoutParams()).leftMargin * 2;
                    }
                }
            });
        } else {
            int padding = (int) (mContext.getResources().getDimension(R.dimen.qk_side_margin))/2;
            title.setPadding(padding, title.getPaddingTop(), padding, title.getPaddingBottom());
        }

        title.setMaxLines(1);

        if (!isCenterTitleInHeader) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                titleParams.setMarginStart((int) resources.getDimension(R.dimen.qk_side_margin) + titleParams.getMarginStart());
                titleParams.setMarginEnd((int) resources.getDimension(R.dimen.qk_side_margin) + titleParams.getMarginEnd());
            } else {
                titleParams.setMargins((int) resources.getDimension(R.dimen.qk_side_margin) + titleParams.leftMargin, titleParams.topMargin, (int) resources.getDimension(R.dimen.qk_side_margin) + titleParams.rightMargin, titleParams.bottomMargin);
            }
        }
        // Top margin is half of qk_top_margin and the bottom margin is 1.4 times that; e.g. a 20
        // px dimension gives 10 px on top and 14 px below.
        int topMargin = ((int) resources.getDimension(R.dimen.qk_top_margin)) / 2 + titleParams.topMargin;
        titleParams.bottomMargin = (int) ((double) topMargin * 1.4d);
        titleParams.setMargins(titleParams.leftMargin, topMargin, titleParams.rightMargin, titleParams.bottomMargin);

        title.setTextColor(ContextCompat.getColor(mContext, R.color.popup_title));
        int shadowColor = ContextCompat.getColor(mContext, R.color.popup_title_shadow);
        resources.getValue(R.dimen.on_login_facebook_popup_title_shadow_alpha, shadowTypedValue, true);
        // The shadow alpha resource is a fraction from 0 to 1 scaled to 0..255, e.g. 0.5 gives
        // 127, combined with the RGB of the shadow color.
        title.setShadowLayer(1.0f, 2.0f, 2.0f, Color.argb((int) (shadowTypedValue.getFloat() * 255.0f), Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        title.setGravity((isCenterTitleInHeader ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !isCenterTitleInHeader) {
            title.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        // Called after gravity and alignment are set, so it can adjust them for right-to-left
        // layouts.
        FeoGraphicsHelper.adaptGravityToRtl(title);
        titleParams.gravity = isCenterTitleInHeader?Gravity.CENTER:(Gravity.START | Gravity.CENTER_VERTICAL);
        header.addView(title, titleParams);

    }

    private void animateHighlight() {
        // Skips a new wiggle while one is still running, so repeated taps do not restart it.
        if (!isHighlightPlaying) {
            mDialog.startAnimation(mHighlightAnimation);
        }
    }

    /**
     * Entry point for the back key and outside taps: only a cancelable dialog is dismissed,
     * otherwise the panel wiggles.
     */
    private void cancel(boolean runDismissListener) {
        if (isCancelable) {
            dismiss(runDismissListener);
        } else {
            animateHighlight();
        }
    }

    /**
     * Builds the horizontal header (title, then the optional close button, then a 1 px white
     * border) and appends it to the panel with a height derived from the panel width.
     */
    private void inflateHeader() {
        ViewGroup header = new LinearLayout(mContext);
        ((LinearLayout) header).setOrientation(LinearLayout.HORIZONTAL);

        Drawable stateMask = FeoGraphicsHelper.getMaskDrawable(mContext, R.drawable.popup_title_alpha, R.drawable.popup_title, QkBackgroundActivity.getActionbarBackgroundColorInt(mContext));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            header.setBackground(stateMask);
        } else {
            header.setBackgroundDrawable(stateMask);
        }

        View border = new View(mContext);
        LinearLayout.LayoutParams borderLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);

        addTitle(header);
        if (isShowClose) {
            addCloseButton(header);
        }

        border.setBackgroundColor(Color.WHITE);
        borderLayoutParams.gravity = Gravity.BOTTOM;
        header.addView(border, borderLayoutParams);
        // The header height keeps the title image's aspect ratio at the panel width, so it scales
        // with the panel.
        mDialog.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (mPopupWidth / FeoGraphicsHelper.getAspectRatio(mContext, R.drawable.popup_title))));
    }

    /**
     * Order matters: initOverlay creates mContainer, mDialog and mPopupWidth, which the later
     * steps use, and the header, body and buttons are appended top to bottom in that order.
     */
    private void init() {
        initOverlay();
        initAnimations();
        inflateHeader();
        addBody();
        addButtons();
    }

    private void initAnimations() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A hardware layer for the animations; it is released again when the out-animation
            // ends.
            mContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        if (mShouldSlideIn) {
            // Slide mode moves the panel down from one full panel height above its place, and back
            // up on dismiss; otherwise it scales from nothing and back to nothing around its
            // center.
            mInAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
            mOutAnimation = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
        } else {
            mInAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
            mOutAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        }
        // The overshoot makes the panel pass slightly beyond its final size or position before
        // settling.
        mInAnimation.setInterpolator(new OvershootInterpolator());
        mInAnimation.setDuration(ANIMATION_IN_DURATION_MILLIS);
        mInAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                // Let the countdown begin when the in-animation is over.
                if(mCountDownRunnable != null)
                    new Thread(mCountDownRunnable).start();
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });
        mOutAnimation.setInterpolator(new AnticipateInterpolator());
        mOutAnimation.setDuration(ANIMATION_OUT_DURATION_MILLIS);
        mOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(@NonNull Animation animation) {
                // A reply that finished the activity first took the overlay away with its window.
                if (mContainer.getWindowToken() != null) {
                    ((WindowManager) mDialog.getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(mContainer);
                }
                // The listener runs only when the dismiss that started this animation asked for
                // it.
                if (isRunDismissListener && mDismissListener != null) {
                    mDismissListener.run();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                // From here isDismissed returns true until show is called again.
                mIsDismissed = true;
            }

            public void onAnimationRepeat(Animation animation) {}

            public void onAnimationStart(Animation animation) {}
        });
        // false means each child keeps its own interpolator; the two rotations run together around
        // the panel center and each reverses once, giving a short wiggle of about 200 ms.
        mHighlightAnimation = new AnimationSet(false);
        mHighlightAnimation.setRepeatCount(1);
        Animation toRight = new RotateAnimation(-ANIMATION_HIGHLIGHT_DEGREES, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        Animation toLeft = new RotateAnimation(0.0f, ANIMATION_HIGHLIGHT_DEGREES, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
        toRight.setInterpolator(new AnticipateOvershootInterpolator());
        toLeft.setInterpolator(new AnticipateOvershootInterpolator());
        toRight.setDuration(ANIMATION_HIGHLIGHT_DURATION_MILLIS);
        toLeft.setDuration(ANIMATION_HIGHLIGHT_DURATION_MILLIS);
        toRight.setRepeatCount(1);
        toLeft.setRepeatCount(1);
        toRight.setRepeatMode(Animation.REVERSE);
        toLeft.setRepeatMode(Animation.REVERSE);
        ((AnimationSet) mHighlightAnimation).addAnimation(toRight);
        ((AnimationSet) mHighlightAnimation).addAnimation(toLeft);
        mHighlightAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(@NonNull Animation animation) {
                // The flag lets animateHighlight ignore requests while a wiggle is playing.
                isHighlightPlaying = false;
            }

            @Override
            public void onAnimationRepeat(@NonNull Animation animation) {}

            @Override
            public void onAnimationStart(@NonNull Animation animation) {
                isHighlightPlaying = true;
            }
        });
    }

    /**
     * Creates the dimmed full-screen container and the centered panel, computes the panel width,
     * and adds the still-hidden container to the window manager right away.
     */
    private void initOverlay() {
        Point screenSize = new Point();

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A translucent application window that dims what lies behind it, by the DIM_AMOUNT_PER_1
        // set below.
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_DIM_BEHIND, PixelFormat.TRANSLUCENT);
        mContainer = new FrameLayout(mContext) {
            // Every key event is consumed so nothing reaches the window behind; only releasing the
            // back key cancels.
            public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    cancel(true);
                }
                return true;
            }
        };

        mContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, @NonNull MotionEvent event) {
                Rect rect = new Rect();
                mDialog.getHitRect(rect);
                // Only touches outside the panel's bounds count, and only on release; every touch
                // returns true so none pass through.
                if (!rect.contains((int) event.getX(), (int) event.getY())) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        cancel(true);
                    }
                }
                return true;
            }
        });
        mDialog = new LinearLayout(mContext);

        // Hidden until show posts its runnable, even though the window is added now.
        mContainer.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }
        // Example: a 1080 x 1920 screen gives 1080 * 0.76 = 820 px, while a 1440 x 2560 screen
        // gives 1094 px, capped to 850.
        mPopupWidth = (int) Math.min(((float) Math.min(screenSize.x, screenSize.y)) * WIDTH_ON_SCREEN_PER_1_OF_DEVICE_WIDTH, MAX_CUSTOM_DIALOG_WIDTH_PIXELS);

        ViewGroup.LayoutParams dialogParams;
        FrameLayout.LayoutParams dialogLayoutParams = (FrameLayout.LayoutParams) (dialogParams = new FrameLayout.LayoutParams(mPopupWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialogLayoutParams.gravity = Gravity.CENTER;
        mContainer.addView(mDialog, dialogParams);
        windowParams.dimAmount = DIM_AMOUNT_PER_1;
        ((LinearLayout) mDialog).setOrientation(LinearLayout.VERTICAL);

        // For a finishing activity no window is added, and a dismiss is requested instead.
        if (mContext instanceof Activity && (((Activity) mContext).isFinishing())) {
            // The activity already died! let's not crash
            dismiss(true);
        } else {
            try {
                ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).addView(mContainer, windowParams);
            } catch (WindowManager.BadTokenException e) {
                // BadTokenException means the window could not be added; it is logged and the
                // container stays unattached.
                Log.e(CustomDialog.class.getCanonicalName(), "A callback in the background has triggered showing a dialog, but the app is not in foreground so it can't be shown.");
            }
        }
    }

    /**
     * Plays the out-animation, delayed so the dialog has been up for at least mDismissAfterMillis;
     * e.g. show(2000) followed by dismiss 500 ms later waits 1500 ms, and after plain show() the
     * delay is 0.
     */
    public void dismiss(boolean runDismissListener) {
        if (mDismissAfterMillis >= 0) {
            isRunDismissListener = runDismissListener;
            ViewGroup viewGroup = mContainer;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    mDialog.startAnimation(mOutAnimation);
                }
            };
            // Wait until the dialog has been shown for at least mDismissAfterMillis
            viewGroup.postDelayed(runnable, Math.max(0, mDismissAfterMillis - (System.currentTimeMillis() - mShowTimestamp)));
        }
    }

    public boolean isDismissed() {
        return mIsDismissed;
    }

    /**
     * Must be called on the UI thread; it hides the soft keyboard, then after
     * ANIMATION_IN_DURATION_MILLIS makes the container visible and starts the in-animation.
     */
    public void show() {
        mIsDismissed = false;
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalArgumentException("This method must be run on the UI thread");
        }
        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mDialog.getWindowToken(), 0);
        ViewGroup viewGroup = mContainer;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mContainer.setVisibility(View.VISIBLE);
                mDialog.startAnimation(mInAnimation);
            }
        };
        viewGroup.postDelayed(runnable, ANIMATION_IN_DURATION_MILLIS);
    }

    /**
     * Records the show time that dismiss measures mDismissAfterMillis against.
     */
    public void show(long dismissAfterMillis) {
        this.mDismissAfterMillis = dismissAfterMillis;
        mShowTimestamp = System.currentTimeMillis();
        show();
    }

    /**
     * Replaces the close button with a countdown of whole seconds that starts when the
     * in-animation ends, and brings the close button back at zero; values of 0 or less just show
     * the dialog. The close button and countdown text exist only when the header was built with a
     * close button.
     */
    public void showWithCountDown( final int countDownSeconds ){
        // Bound to the calling thread's looper, which show requires to be the UI thread; the
        // worker thread posts its view updates through it.
        final Handler handler = new Handler();

        if(countDownSeconds > 0){

            mCloseButton.setVisibility(View.GONE);
            mCountdownText.setVisibility(View.VISIBLE);
            mCountdownText.setText(String.valueOf(countDownSeconds));

            mCountDownRunnable = new Runnable() {
                public void run() {

                    // Example with 3: the text shows 3, then 2 after one second and 1 after two,
                    // and after three seconds it hides and the close button returns.
                    for(int i=countDownSeconds -1; i>=0; i--){
                        try {
                            Thread.sleep(1000);
                        }catch(InterruptedException e){
                            // An interrupted sleep is logged, and the loop goes on with the next
                            // number.
                            e.printStackTrace();
                        }
                        final int finalI = i;
                        handler.post(new Runnable() {
                            public void run() {
                                if (finalI == 0) {
                                    mCountdownText.setVisibility(View.GONE);
                                    mCloseButton.setVisibility(View.VISIBLE);
                                } else {
                                    mCountdownText.setText(String.valueOf(finalI));
                                }
                            }
                        });
                    }
                }
            };
        }
        this.show();
    }

    /**
     * Collects the settings; build validates them and constructs the dialog, which already adds
     * its window.
     */
    public static class Builder {

        @SuppressWarnings("UnusedDeclaration")
        @IntDef({ACTION_NEGATIVE, ACTION_POSITIVE})
        public @interface ButtonAction {
        }

        /**
         * A NEGATIVE button gets the red selector and a POSITIVE button the green one.
         */
        public static final int ACTION_NEGATIVE = 1;
        public static final int ACTION_POSITIVE = 0;
        private final Context mContext;
        private final List<DismissAction> mDismissActions;
        private final List<CustomDialogButton> mButtons;
        private boolean isCancelable;
        /**
         * Defaults to true: dismissing with the close button runs the dismiss listener unless
         * setCloseListener says otherwise.
         */
        private boolean isCloseRunDismiss = true;
        private boolean isShowClose;
        private Runnable mDismissListener;
        private View.OnClickListener mCloseListener;
        private boolean shouldSlideIn;
        private CharSequence mTitle;
        private View mBody;

        public Builder(@NonNull Context context) {
            mButtons = new ArrayList<>(2);
            mDismissActions = new ArrayList<>(2);
            mContext = context;
        }

        /**
         * Requires a title, a body, equally long button and dismiss-action lists, and a
         * PaintDrawable body background whenever buttons exist, since addButtons reads that color.
         */
        private void checkConfiguration() {
            if (mTitle == null) {
                configurationError();
            }
            if (mBody == null) {
                configurationError();
            }
            if (mButtons.size() != mDismissActions.size()) {
                configurationError();
            }
            if (!(mBody.getBackground() instanceof PaintDrawable) && !mButtons.isEmpty()) {
                configurationError();
            }
        }

        @Contract("->fail")
        private void configurationError() {
            throw new IllegalStateException("Illegal dialog configuration");
        }

        /**
         * Appends a button and its dismiss action at the same index; a button that runs the
         * dismiss listener must also dismiss, otherwise an IllegalStateException is thrown.
         */
        public Builder addButton(@ButtonAction int action, @NonNull CharSequence text, @Nullable View.OnClickListener onClickListener, boolean dismissesDialog, boolean runsDismissListener) {
            if (!dismissesDialog && runsDismissListener) {
                configurationError();
            }
            int listPosition = mButtons.size();
            CustomDialogButton button = new CustomDialogButton(mContext, text, onClickListener, action);
            mButtons.add(listPosition, button);
            mDismissActions.add(listPosition, new DismissAction(dismissesDialog, runsDismissListener));
            return this;
        }

        @NonNull
        public CustomDialog build() {
            checkConfiguration();
            // The title is centered exactly when no close button is shown.
            return new CustomDialog(mContext, isCancelable, isCloseRunDismiss, isShowClose, !isShowClose, shouldSlideIn, mTitle, mBody, mCloseListener, mDismissListener, mButtons, mDismissActions);
        }

        public Builder setCancelable(boolean cancelable) {
            isCancelable = cancelable;
            return this;
        }

        /**
         * @param listener        The listener to be registered to the close button
         * @param dismissEnabled  Whether the dismiss listener runs when the close button dismisses the dialog
         * @return This instance of the {@link Builder}
         */
        public Builder setCloseListener(@NonNull View.OnClickListener listener, boolean dismissEnabled) {
            mCloseListener = listener;
            isCloseRunDismiss = dismissEnabled;
            return this;
        }

        public Builder setDismissListener(@NonNull Runnable runnable) {
            mDismissListener = runnable;
            return this;
        }

        /**
         * Also sets cancelable to the opposite value, so a later setCancelable call overrides that
         * part.
         */
        public Builder setShowClose(boolean showClose) {
            isShowClose = showClose;
            isCancelable = !isShowClose;
            return this;
        }

        public Builder shouldSlideIn() {
            shouldSlideIn = true;
            return this;
        }

        /**
         * Inflates the layout against a throwaway FrameLayout so its root layout attributes are
         * read, without attaching it.
         */
        public Builder withBody(@LayoutRes int bodyId) {
            @SuppressWarnings("ConstantConditions") ViewGroup wrapper = new FrameLayout(mContext);
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return withBody(((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(bodyId, wrapper, false));
        }

        public Builder withBody(@NonNull View body) {
            mBody = body;
            return this;
        }

        public Builder withText(@StringRes int bodyId) {
            return withText(mContext.getString(bodyId));
        }

        /**
         * Wraps the text in a padded, centered TextView whose PaintDrawable background meets the
         * check that buttons require.
         */
        public Builder withText(@NonNull CharSequence bodyText) {
            PaintDrawable background = new PaintDrawable(ContextCompat.getColor(mContext, R.color.custom_popup_default_background));
            TextView body = new TextView(mContext);
            @SuppressWarnings("ConstantConditions") int padding = (int) mContext.getResources().getDimension(R.dimen.qk_side_margin);
            int paddingTop = (int) mContext.getResources().getDimension(R.dimen.qk_top_margin);
            body.setPadding(padding, paddingTop, padding, paddingTop);
            body.setText(bodyText);
            body.setTypeface(FeoGraphicsHelper.getDefaultFont(mContext));
            body.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(R.dimen.qk_small_text_size));
            body.setTextColor(ContextCompat.getColor(mContext, R.color.game_finished_dialog_dark_text));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                body.setBackground(background);
            } else {
                body.setBackgroundDrawable(background);
            }
            body.setGravity(Gravity.CENTER);
            return withBody(body);
        }

        public Builder withTitle(@StringRes int titlePartsId) {
            return withTitle(mContext.getResources().getString(titlePartsId));
        }

        public Builder withTitle(@NonNull CharSequence title) {
            mTitle = title;
            return this;
        }
    }

    @SuppressLint("ViewConstructor")
    private static class CustomDialogButton extends FeoAutoFitTextView2 implements Comparable<CustomDialogButton> {
        @Builder.ButtonAction
        private final int mButtonAction;
        @Nullable
        private final View.OnClickListener mClickListener;

        private CustomDialogButton(@NonNull Context context, @NonNull CharSequence text, @Nullable View.OnClickListener onClickListener, @Builder.ButtonAction int buttonAction) {
            super(context);
            mButtonAction = buttonAction;
            mClickListener = onClickListener;
            initText(text);
            initBackground(mButtonAction);
        }

        /**
         * Only the two ButtonAction values are accepted; any other value throws
         * IllegalArgumentException.
         */
        private void initBackground(@Builder.ButtonAction int buttonAction) {
            Context context = getContext();
            Drawable bgDrawable;
            switch (buttonAction) {
                case Builder.ACTION_POSITIVE:
                    bgDrawable = ContextCompat.getDrawable(context, R.drawable.popup_green_button_selector);
                    break;
                case Builder.ACTION_NEGATIVE:
                    bgDrawable = ContextCompat.getDrawable(context, R.drawable.popup_red_button_selector);
                    break;
                default:
                    throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", buttonAction));
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(bgDrawable);
            } else {
                //noinspection deprecation
                setBackgroundDrawable(bgDrawable);
            }
        }

        private void initText(@NonNull CharSequence text) {
            Context context = getContext();
            Resources resources = context.getResources();
            final TypedValue shadowTypedValue = new TypedValue();
            int padding = (int) (context.getResources().getDimension(R.dimen.qk_side_margin) * 2 / 3);
            int paddingTop = (int) (context.getResources().getDimension(R.dimen.qk_top_margin) * 2 / 3);
            int shadowColor = ContextCompat.getColor(getContext(), R.color.popup_title_shadow);
            // Uppercased with the locale of the current resource configuration.
            setText(text.toString().toUpperCase(context.getResources().getConfiguration().locale));
            setTextColor(Color.WHITE);
            setGravity(Gravity.CENTER);
            setPadding(padding, paddingTop, padding, paddingTop);
            resources.getValue(R.dimen.popup_button_text_shadow_alpha, shadowTypedValue, true);
            setShadowLayer(1.0f, 2.0f, 2.0f, Color.argb((int) (shadowTypedValue.getFloat() * 255.0f), Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor)));
        }

        @SuppressWarnings("SuspiciousNameCombination")
        @Override
        public int compareTo(@Nullable CustomDialogButton another) {
            int result = -1;
            if (another != null) {
                switch (mButtonAction) {
                    case Builder.ACTION_POSITIVE:
                        result = another.mButtonAction == Builder.ACTION_NEGATIVE ? 1 : -1;
                        break;
                    case Builder.ACTION_NEGATIVE:
                        break;
                    default:
                        throw new IllegalArgumentException(String.format(Locale.ENGLISH, "Unrecognized button action: %d", mButtonAction));
                }
            }
            return result;
        }
    }

    /**
     * first says whether the button dismisses the dialog, second whether that dismissal runs the
     * dismiss listener.
     */
    private static class DismissAction extends Pair<Boolean, Boolean> {
        private DismissAction(boolean dismissesDialog, boolean runsDismissListener) {
            super(dismissesDialog, runsDismissListener);
        }
    }
}
