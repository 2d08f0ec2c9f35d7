/*
 * Builds a two-button game-mode picker (classic on top, lifeline below) over a square background
 * and shadow, all sized from the width passed to the constructor. The constructor stores that
 * width and the listener, then initSelector adds background, shadow, top and bottom buttons in
 * that order, so the two squares are drawn beneath the buttons. A tap animates everything out and,
 * when the background animation ends, reports the chosen mode to the listener. animateButtonsIn
 * plays the reverse entrance and schedules a sound on a shared background thread. clear drops the
 * listener and touch helpers so later touches and callbacks stop reaching them.
 */
package se.brisatra.quizkampen.act.newgame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.IdRes;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoAutoFitSameTextSize;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;
import se.brisatra.quizkampen.views.FeoShrinkTextOnTouchHelper;
import se.brisatra.quizkampen.views.FeoShrinkTouchListner;
import se.brisatra.quizkampen.views.ModeSelectorTextView2;
import se.brisatra.quizkampen.views.NotificationView;

public class ModeSelectorView extends RelativeLayout implements FeoShrinkTouchListner {
    /**
     * Given to the top button as its view id so the bottom button's BELOW rule can find it.
     */
    @IdRes private final int TOP_ID = 100;
    private final int ANIMATION_DURATION = 500;
    /**
     * Pressed titles shrink to this fraction of their fitted size, e.g. a 40px title becomes
     * (int)(40 × 0.85) = 34px.
     */
    private final float SHRINK_RATIO = 0.85f;


    private RelativeLayout topSelectorButton;
    private RelativeLayout bottomSelectorButton;

    private LinearLayout shadow;

    private LinearLayout bg;
    /**
     * Side of the square background and shadow, and the width of both buttons and the base for
     * every title, icon and margin size below.
     */
    private float selectorWidth;

    /**
     * Only the bottom helper gets this view as its FeoShrinkTouchListner, so only the bottom
     * button swaps the lightning icon through normalState and pressedState.
     */
    private FeoShrinkTextOnTouchHelper helperBottom = new FeoShrinkTextOnTouchHelper(this);
    private FeoShrinkTextOnTouchHelper helperTop = new FeoShrinkTextOnTouchHelper();

    private FeoAutoFitSameTextSize sameTextSize;

    private float titleFontSize;

    private ModeSelectorTextView2 topTitle;
    private ModeSelectorTextView2 bottomTitle;


    private LinearLayout lightning;
    /**
     * Two prebuilt layouts for the lightning icon, full size and 85% size, swapped on press
     * instead of being rebuilt per touch.
     */
    private RelativeLayout.LayoutParams lightningLpNormal;
    private RelativeLayout.LayoutParams lightningLpPressed;

    private ModeSelectorListner listener;

    /**
     * Static, so every instance shares one thread; it only runs the delayed entrance sound, off
     * the UI thread.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor();

    public ModeSelectorView(Context context, float selectorWidth, ModeSelectorListner listener) {
        super(context);

        this.selectorWidth = selectorWidth;
        this.listener = listener;

        initSelector(context);
    }

    /**
     * The background starts INVISIBLE and is only shown when animateButtonsIn starts its scale-in,
     * so it does not flash at full size first.
     */
    private void addBackground() {
        bg = new LinearLayout(getContext());

        RelativeLayout.LayoutParams bgLp = new RelativeLayout.LayoutParams(
                (int) selectorWidth, (int) selectorWidth);
        bgLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        bg.setLayoutParams(bgLp);

        bg.setVisibility(INVISIBLE);

        bg.setBackgroundResource(R.drawable.cat_bg);
        addView(bg);
    }

    private void addBottomSelector() {
        float ratio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_mode_2);

        // Keeps the button proportional to the game_mode_2 ratio: with a width of 600 and a ratio
        // of 2.0 the button is 300 tall.
        int height = (int) (selectorWidth / ratio);

        RelativeLayout.LayoutParams selectorLp = new RelativeLayout.LayoutParams((int) selectorWidth, height);

        bottomSelectorButton = new RelativeLayout(getContext());
        bottomSelectorButton.setBackgroundResource(R.drawable.mode_selector_bottom);
        bottomSelectorButton.setClickable(true);

        // Only valid because addTopSelector gives the top button TOP_ID; RelativeLayout resolves
        // the rule by sibling id when it lays out.
        selectorLp.addRule(RelativeLayout.BELOW, TOP_ID);

        selectorLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bottomTitle = new ModeSelectorTextView2(getContext(), Color.parseColor("#8aae27"));

        String text = getContext().getString(R.string.mode_select_lifeline);

        bottomTitle.setText(text);

        bottomTitle.setId(352677); //Arbitrary id so the icon can be placed below the title

        // The title's shadow values are reused for the icon's drop shadow so both are shaded
        // alike.
        int radius = (int) bottomTitle.getBlackShadowRadius();
        int dx = (int) bottomTitle.getBlackShadowDx();
        int dy = (int) bottomTitle.getBlackShadowDy();

        Bitmap newIcon = FeoGraphicsHelper.dropShadowOnBitmap(getContext(),
                R.drawable.game_mode_2_icon,
                radius, 0.35f, dx, dy);

        int margin = DpHelper.asIntPixels(5, getContext());


        lightning = new LinearLayout(getContext());


        // The ratio comes from the shadowed bitmap, so any size change the shadow brings is part
        // of it.
        float iconRatio = (float) newIcon.getWidth() / (float) newIcon.getHeight();

        // The icon is 8% of the selector width and its height follows that ratio: width 600 gives
        // 48px, and a 40×20 bitmap (ratio 2) gives 24px.
        int iconWidth = (int) (selectorWidth * 0.08f);

        int iconHeight = (int) (iconWidth / iconRatio);

        lightning.setBackgroundDrawable(new BitmapDrawable(newIcon));
        lightning.setId(315635);


        lightningLpNormal =  new RelativeLayout.LayoutParams(iconWidth, iconHeight);
        lightningLpNormal.setMargins(0, margin, 0, 0);
        // Anchored under the title by id, which is why the title got an id earlier.
        lightningLpNormal.addRule(RelativeLayout.BELOW, bottomTitle.getId());

        lightningLpNormal.addRule(RelativeLayout.CENTER_HORIZONTAL);

        bottomSelectorButton.addView(lightning, lightningLpNormal);

         // Same rules and margin as the normal layout but 85% size: 48×24 becomes (int)40.8 ×
         // (int)20.4 = 40×20, so the icon shrinks in place under the title.
         lightningLpPressed =
                 new RelativeLayout.LayoutParams((int) (iconWidth * 0.85f), (int) (iconHeight * 0.85f));
         lightningLpPressed.setMargins(0, margin, 0, 0);
         lightningLpPressed.addRule(RelativeLayout.BELOW, bottomTitle.getId());

         lightningLpPressed.addRule(RelativeLayout.CENTER_HORIZONTAL);


        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(getTitleWidth(), getTitleHeight());
        textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Top margin is a fixed fraction of the button height: a 300px button gives (int)36.36 =
        // 36px.
        textLp.setMargins(0, (int) (height * 0.121212125f), 0, 0);


        bottomSelectorButton.addView(bottomTitle, textLp);

        bottomSelectorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomButtonClicked();
            }
        });

        bottomSelectorButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // After clear() the helper is null; returning false leaves the touch unconsumed so
                // the button's own handling runs.
                if (helperBottom == null) {
                    return false;
                }

                // Uses the size computed for the title as the normal size and 85% of it as the
                // pressed size, with zero for both trailing arguments.
                int textSize = bottomTitle.calculatedTextSize;

                int shrinkSize = (int) (textSize * SHRINK_RATIO);

                return helperBottom.handleTouch(bottomSelectorButton, bottomTitle, motionEvent,
                        shrinkSize, textSize, 0, 0);
            }
        });


        // The new-mode badge is added only when the settings helper asks for it.
        if (QkSettingsHelper.shouldShowNewGameModeNotfication(getContext())) {
            NotificationView notfication = new NotificationView(getContext());
            RelativeLayout.LayoutParams notfocationLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            notfocationLp.addRule(RelativeLayout.BELOW, bottomTitle.getId());

            int align = RelativeLayout.RIGHT_OF;

            // From API 17 END_OF follows the layout direction by itself; older versions pick
            // LEFT_OF or RIGHT_OF from an explicit RTL check, so the badge always sits after the
            // icon in reading order.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                align = RelativeLayout.END_OF;
            } else {
                boolean isRTL = FeoGraphicsHelper.isRTL(getContext());

                if (isRTL) {
                    align = RelativeLayout.LEFT_OF;
                } else {
                    align = RelativeLayout.RIGHT_OF;
                }
            }

            // Relies on the lightning id so the badge lines up beside the icon, below the title.
            notfocationLp.addRule(align, lightning.getId());


            notfocationLp.setMargins(0, DpHelper.asIntPixels(2, getContext()), 0, 0);

            bottomSelectorButton.addView(notfication, notfocationLp);
        }

        addView(bottomSelectorButton, selectorLp);
    }

    /**
     * Same square and centring as the background; it stays INVISIBLE until the background's
     * fade-in ends in animateButtonsIn.
     */
    private void addShadow() {
        shadow = new LinearLayout(getContext());

        RelativeLayout.LayoutParams shadowLp =
                new RelativeLayout.LayoutParams((int) selectorWidth, (int) selectorWidth);
        shadowLp.addRule(RelativeLayout.CENTER_IN_PARENT);

        shadow.setLayoutParams(shadowLp);

        shadow.setBackgroundResource(R.drawable.cat_shadows);

        shadow.setVisibility(INVISIBLE);

        addView(shadow);
    }

    private void addTopSelector() {

        float ratio = FeoGraphicsHelper.getAspectRatio(getContext(), R.drawable.game_mode_1);

        // Same sizing as the bottom button, from the game_mode_1 ratio.
        int height = (int) (selectorWidth / ratio);

        RelativeLayout.LayoutParams selectorLp = new RelativeLayout.LayoutParams((int) selectorWidth, height);

        topSelectorButton = new RelativeLayout(getContext());

        selectorLp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        topSelectorButton.setBackgroundResource(R.drawable.mode_selector_top);
        topSelectorButton.setClickable(true);
        topSelectorButton.setId(TOP_ID); //So the bottom selector can be placed below this one.

        topTitle = new ModeSelectorTextView2(getContext(), Color.parseColor("#5987ac"));

        String text = getContext().getString(R.string.mode_select_classic);

        topTitle.setText(text);

        RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(getTitleWidth(), getTitleHeight());
        textLp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The title sits at the button's bottom, raised by a fraction of its height: 300px gives
        // (int)47.93 = 47px.
        textLp.setMargins(0, 0, 0, (int) (height * 0.15977961f));

        topSelectorButton.addView(topTitle, textLp);
        topSelectorButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                topButtonClicked();
            }
        });

        topSelectorButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (helperTop == null) {
                   return false;
                }

               int textSize = topTitle.calculatedTextSize;

                int shrinkSize = (int) (textSize * SHRINK_RATIO);

                // Unlike the bottom helper, this one has no state listener, so only the title text
                // shrinks on press.
                boolean isDone = helperTop.handleTouch(topSelectorButton, topTitle, motionEvent,
                        shrinkSize, textSize, 0, 0);

                return isDone;
            }
        });
        addView(topSelectorButton, selectorLp);
    }

    /**
     * listener.selected() fires at once, before any animation; the mode-specific callback comes
     * later through onDone when the background's animation set ends.
     */
    private void animateButtonsOut(Animation.AnimationListener onDone) {

        listener.selected();

        Animation topAnim = AnimationFactory.outToTopAnimation(ANIMATION_DURATION, null);
        topAnim.setStartOffset(100);
        // fillAfter keeps the buttons at their off-screen end position instead of snapping back
        // when the animation finishes.
        topAnim.setFillAfter(true);
        topSelectorButton.startAnimation(topAnim);

        Animation bottomAnim = AnimationFactory.outToBottomAnimation(ANIMATION_DURATION, null);
        bottomAnim.setStartOffset(100);
        bottomAnim.setFillAfter(true);
        bottomSelectorButton.startAnimation(bottomAnim);

        Animation in = AnimationFactory.scaleOutAnimation(ANIMATION_DURATION, null);
        in.setFillAfter(true);

        Animation fadeIn = AnimationFactory.fadeOutAnimation(ANIMATION_DURATION, 0);

        // false means each child keeps its own interpolator; scale and fade run together after the
        // same 100ms offset as the buttons.
        AnimationSet set = new AnimationSet(false);
        set.addAnimation(in);
        set.addAnimation(fadeIn);
        set.setStartOffset(100);
        set.setAnimationListener(onDone);
        set.setFillAfter(true);


        bg.startAnimation(set);

        // No start offset and only 250ms, so the shadow is gone before the background finishes
        // shrinking.
        Animation shadowFadeOut = AnimationFactory.fadeOutAnimation(250, 0);
        shadowFadeOut.setFillAfter(true);
        shadow.startAnimation(shadowFadeOut);
    }

    /**
     * Click listeners are removed right after the exit starts, so a second tap cannot start
     * another exit or a second mode callback.
     */
    private void bottomButtonClicked() {
        animateButtonsOut(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs only when the background animation set ends, after the exit animation has
                // played.
                listener.lifelineModeSelected();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        removeClickListners();
    }

    private int getTitleHeight() {
        // A fifth of the title width: width 600 gives 90px tall and, below, 330px wide titles.
        return  (int) (selectorWidth * 0.15f);
    }

    private int getTitleWidth() {
        return  (int) (selectorWidth * 0.55f);
    }

    private void initSelector(Context context){

        addBackground();

        addShadow();

        addTopSelector();

        addBottomSelector();

        // Built last because it needs both titles; it keeps the two titles at one shared text
        // size.
        sameTextSize = new FeoAutoFitSameTextSize(topTitle, bottomTitle);
    }

    private void removeClickListners() {
        topSelectorButton.setOnClickListener(null);
        bottomSelectorButton.setOnClickListener(null);
    }

    private void topButtonClicked() {
        animateButtonsOut(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.classicModeSelected();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        removeClickListners();
    }

    public void animateButtonsIn(){


        Animation topAnim = AnimationFactory.inFromTopAnimation(ANIMATION_DURATION, null);
        topSelectorButton.startAnimation(topAnim);

        Animation bottomAnim = AnimationFactory.inFromBottomAnimation(ANIMATION_DURATION, null);
        bottomSelectorButton.startAnimation(bottomAnim);

        // The start listener on this scale-in both reveals the hidden background and schedules the
        // sound 190ms later on the shared worker.
        Animation in = AnimationFactory.scaleInAnimation(ANIMATION_DURATION, null);

        Animation.AnimationListener onFadeInDone = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_CATBOOM);
                    }
                };

                bg.setVisibility(VISIBLE);
                // The sound runs on the worker thread, not the UI thread.
                worker.schedule(task, 190, TimeUnit.MILLISECONDS);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        in.setAnimationListener(onFadeInDone);
        Animation fadeIn = AnimationFactory.fadeInAnimation(ANIMATION_DURATION, 0);

        AnimationSet set = new AnimationSet(false);
        set.addAnimation(in);
        set.addAnimation(fadeIn);

        bg.startAnimation(set);

        Animation.AnimationListener catListner = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The shadow is made visible when the background fade-in ends, which is when its
                // own delayed fade-in begins.
                shadow.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };

        fadeIn.setAnimationListener(catListner);

        Animation fadeInShadow = AnimationFactory.fadeInAnimation(500, 0);
        // Delayed by the full entrance duration so the shadow fades in only after the background
        // has finished scaling and fading in.
        fadeInShadow.setStartOffset(ANIMATION_DURATION);
        shadow.startAnimation(fadeInShadow);
    }

    /**
     * After this, touch callbacks and listener calls no longer reach the old objects. Both
     * touch handlers check for null and stop consuming touches.
     */
    public void clear() {
        // The listener and both helpers are nulled so touches and mode callbacks stop reaching
        // them; sameTextSize.clear() is left to release whatever that helper holds.
        lightning = null;

        listener = null;

        helperBottom = null;
        helperTop = null;

        sameTextSize.clear();
    }

    @Override
    public void normalState() {
        // Called through the bottom helper on release to restore the full-size icon layout.
        lightning.setLayoutParams(lightningLpNormal);

    }

    @Override
    public void pressedState() {
        // Called through the bottom helper on press to swap in the 85% icon layout, matching the
        // shrunken title.
        lightning.setLayoutParams(lightningLpPressed);
    }


}
