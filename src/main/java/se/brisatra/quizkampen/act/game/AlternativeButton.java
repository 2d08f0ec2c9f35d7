/*
 * Draws and drives one answer button of a quiz round: a FrameLayout whose inner container stacks a
 * state-driven background, a pulsing guard overlay, an animated percentage bar with a speech
 * bubble, and the answer text. Callers load an answer with changeAlternative, reveal it with
 * lightUp or setCorrect and setWrong, and call resetButton before reusing the button for the next
 * question. The inner background view builds its correct, wrong and marked drawable states from
 * flags held by the outer button, so each flag change is followed by refreshDrawableState.
 * Blinking runs a worker thread that posts toggles back through a Handler, while shake and
 * setStats run view animations that report back through a listener and sound cues.
 */
package se.brisatra.quizkampen.act.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.modelinterfaces.Alternative;
import se.brisatra.quizkampen.sound.SoundHandler;
import se.brisatra.quizkampen.views.AnimationFactory;

/**
 * Represents a single button in the game containing the Alternative text.
 * Contains an inner view which has the textview and background of the button (@alternativeBackgroundView)
 * containing all the views in the game. (@AlternativePercentView and @AlternativeGuardView)
 */
public class AlternativeButton extends FrameLayout {

    /**
     * Custom drawable-state sets, merged into the background view's state so its selector drawable
     * can pick a look for each answer state.
     */
    private static final int[] STATE_CORRECT = { R.attr.state_correct };
    private static final int[] STATE_WRONG = { R.attr.state_wrong };
    private static final int[] STATE_MARKED = { R.attr.state_marked };
    private static final int[] STATE_GUARDED = { R.attr.state_guarded };
    private FrameLayout alternativeContainer;
    private TextView alternativeTextView;
    private AlternativeBackgroundView alternativeBackgroundView;
    private AlternativeGuardView alternativeGuardView;
    private AlternativePercentView alternativePercentView;
    /**
     * These two drive the background's drawable state, not the answer itself; isCorrect() reads
     * the Alternative instead, and toggleFlash flips this field while blinking.
     */
    private boolean isCorrect;
    private boolean isWrong;
    private Alternative alternative;
    /**
     * Checked by the blink thread before each sleep and again by every posted toggle, so clearing
     * it stops blinking.
     */
    private boolean shouldFlash;
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the view;
     * blink toggles run there rather than on the worker thread.
     */
    private Handler handler;
    private ImageView crackAnimationView;
    private AnimationDirection direction;
    private boolean isGuarded;
    /**
     * Blink phase: true while toggleFlash has switched the correct look off.
     */
    private boolean isFlashing;
    /**
     * Inset of the visible button face inside this view. Background and text get it as layout
     * margins, while the guard and percent views apply it themselves when sizing.
     */
    private Rect buttonMargin;
    /**
     * Set lazily on the first changeAlternative call to 1.5 times the percent text size, then
     * reused.
     */
    private Float mBigTextSize;
    /**
     * Also merged as the marked drawable state; resetButton clears it.
     */
    public boolean lifelineGuardedSelected;
    /**
     * Set by shake; when true, the end of the shake hides the container and notifies the listener.
     */
    public boolean lifeline5050Removed;
    /**
     * Together these pick the large flagged bubble over the small one in the percent view's
     * onDraw.
     */
    private boolean mIsOpponentAnswer;
    private boolean mShouldShowFlagOnStats;

    public AlternativeButton(
            final Context context,
            Rect buttonMargin,
            int circleRadius,
            int textSize,
            boolean shouldShowFlagOnStats) {
        super(context);
        mShouldShowFlagOnStats = shouldShowFlagOnStats;
        this.buttonMargin = buttonMargin;

        // Setup all views
        alternativeContainer = new FrameLayout(context);

        alternativeTextView = new TextView(context);
        alternativeTextView.setPadding(30, 2, 30, 2);

        FeoGraphicsHelper.addAlternativeButtonStyle(getContext(), alternativeTextView, textSize);
        alternativeTextView.setGravity(Gravity.CENTER);

        alternativeBackgroundView = new AlternativeBackgroundView(context);
        alternativeBackgroundView.setBackgroundColor(Color.TRANSPARENT);
        alternativeBackgroundView.setBackgroundResource(R.drawable.alternative_button_selector);

        // Background and text share these params, so both are inset by buttonMargin and the text
        // lies over the face.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT);
        flp.setMargins(buttonMargin.left, buttonMargin.top, buttonMargin.right, buttonMargin.bottom);
        flp.gravity = Gravity.TOP;

        // Add order sets drawing order: background at the bottom, then guard, percent bar and,
        // last and on top, the text.
        alternativeContainer.addView(alternativeBackgroundView, flp);

        // Guard and percent views fill the container with no margin and inset their own drawing by
        // buttonMargin, which lets the percent bubble reach into the margin above the face.
        FrameLayout.LayoutParams rlp = new FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.FILL_PARENT,
                android.view.ViewGroup.LayoutParams.FILL_PARENT);
        rlp.setMargins(0, 0, 0, 0);

        alternativeGuardView = new AlternativeGuardView(getContext());
        alternativeGuardView.setVisibility(View.GONE);
        alternativeContainer.addView(alternativeGuardView, rlp);

        alternativePercentView = new AlternativePercentView(getContext(), circleRadius);
        alternativePercentView.setVisibility(View.GONE);
        alternativePercentView.setPadding(0, 0, 0, 0);
        alternativeContainer.addView(alternativePercentView, rlp);

        alternativeContainer.addView(alternativeTextView, flp);

        addView(alternativeContainer, rlp);

        // The button starts hidden; shake's start callback makes it visible.
        setVisibility(View.GONE);

        handler = new Handler();
    }

    /**
     * Only the background view's clickability is toggled here, not this outer view's.
     */
    public void animateIn() {
        AnimationFactory.slideIn(this, this.getDirection(), 500);
        alternativeBackgroundView.setClickable(true);
    }

    public void animateOut() {
        // Stops any blink first so the worker thread stops posting toggles during the slide.
        stopBlinking();
        AnimationFactory.slideOut(this, this.getDirection(), 500);
        alternativeBackgroundView.setClickable(false);
    }

    public void changeAlternative(Alternative pAlternative, boolean isOpponentAnswer) {
        mIsOpponentAnswer = isOpponentAnswer;

        alternative = pAlternative;

        // On the first call only, the paint still holds originalTextSize from the percent view's
        // constructor, so circleRadius 40 gives 24 and a big size of 36.
        if (mBigTextSize == null) {
            mBigTextSize = alternativePercentView.mTextPaint.getTextSize() * 1.5f;
        }

        alternativePercentView.mTextPaint.setTextSize(alternativePercentView.originalTextSize);

        // Opponent answers get the big size. The width of "99%" measured next is treated as the
        // widest label and pulls the text left from the big bubble's right edge.
        alternativePercentView.mTextPaint.setTextSize(isOpponentAnswer ? mBigTextSize : alternativePercentView.originalTextSize);

        // Needed for correctly centering the text in big view
        alternativePercentView.textXOffset =
                (int) alternativePercentView.mTextPaint.measureText("99%");
        // Half of descent plus ascent, which is negative because ascent is negative; onDraw
        // subtracts half of it to push the baseline down into the bubble.
        alternativePercentView.textYOffset =
                (int) ((alternativePercentView.mTextPaint.descent() + alternativePercentView.mTextPaint
                        .ascent()) / 2);

        String alternativeText = alternative.getAlternative();

        alternativeTextView.setText(alternativeText);

        // The content description mirrors the answer text for accessibility services.
        alternativeBackgroundView.setContentDescription(alternativeText);
    }

    public void fadeOutStats() {
        // Only a visible stats view is faded, so a button without stats starts no animation.
        if (alternativePercentView.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationFactory.fadeOutAnimation(500, alternativePercentView);
            alternativePercentView.startAnimation(anim);
        }
    }

    public Alternative getAlternative() {
        return alternative;
    }

    public View getAlternativeBackgroundView() {
        return alternativeBackgroundView;
    }

    /**
     * Builds params for an overlay covering the button face: the background view's size, placed at
     * this view's left and top plus the caller's deltas plus the face margin. For example, left
     * 20, xDelta 5 and margin 8 give a left margin of 33. Before layout, width and height are 0.
     */
    public LayoutParams getAlternativeParams(int xDelta, int yDelta) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                alternativeBackgroundView.getWidth(), alternativeBackgroundView.getHeight());
        lp.setMargins(this.getLeft() + xDelta + buttonMargin.left,
                this.getTop() + yDelta + buttonMargin.top, 0, 0);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        return lp;
    }

    public int getButtonHeight() {
        return alternativeBackgroundView.getHeight();
    }

    public int getButtonWidth() {
        return alternativeBackgroundView.getWidth();
    }

    public ImageView getCrackAnimationView() {
        return crackAnimationView;
    }

    public AnimationDirection getDirection() {
        return direction;
    }

    /**
     * Reads the answer data, unlike the isCorrect field, so changeAlternative must have run first.
     */
    public boolean isCorrect() {
        return alternative.isCorrectAnswer();
    }

    public boolean isLifelineGuardedSelected() {
        return lifelineGuardedSelected;
    }

    public void lightUp() {
        // Reveal: sets the correct or wrong drawable state from the answer data.
        if (alternative.isCorrectAnswer()) {
            setCorrect();
        } else {
            setWrong();
        }
    }

    /**
     * Returns the button to a fresh question: flags and lifeline marks are cleared, stats are
     * hidden, and the container is shown again after a 50/50 shake may have made it INVISIBLE.
     */
    public void resetButton() {        
        shouldFlash = false;
        lifelineGuardedSelected = false;
        
        // Reseting values
        isWrong = false;
        isCorrect = false;
        
        isGuarded = false;

        // Refreshing after the flags are cleared makes the selector drop the correct, wrong and
        // marked states.
        alternativeBackgroundView.refreshDrawableState();

        alternativePercentView.setVisibility(View.GONE);
        alternativeBackgroundView.setVisibility(View.VISIBLE);

        alternativeContainer.setVisibility(View.VISIBLE);
        lifeline5050Removed = false;
    }

    public void setCorrect() {
        // Both flags are set together so this call never leaves the correct and wrong states
        // merged at once.
        isWrong = false;
        isCorrect = true;

        alternativeBackgroundView.refreshDrawableState();
    }

    public void setCrackAnimationView(ImageView crackAnimationView) {
        this.crackAnimationView = crackAnimationView;
    }

    /**
     * Sets direction which this button will animate to
     * 
     * @param pDirection
     *            AnimationDirection
     */
    public void setDirection(AnimationDirection pDirection) {
        direction = pDirection;
    }

    /**
     * Guarding makes the guard overlay visible and starts its pulse; unguarding hides it as GONE
     * and cancels the alpha animation.
     */
    public void setGuarded(boolean pGuarded) {
        isGuarded = pGuarded;

        if (pGuarded) {
            alternativeGuardView.startPulsing();
        } else {
            alternativeGuardView.stopPulsing();
        }

        alternativeBackgroundView.refreshDrawableState();

    }

    public void setLifelineGuardedSelected(boolean pGuarded) {
        lifelineGuardedSelected = pGuarded;

        // When selected, the guard overlay becomes INVISIBLE and the marked state shows instead.
        // Deselecting makes the overlay VISIBLE again without restarting its pulse.
        if (pGuarded) {
            alternativeGuardView.setVisibility(View.INVISIBLE);
        } else {
            alternativeGuardView.setVisibility(View.VISIBLE);
        }

        alternativeBackgroundView.refreshDrawableState();
    }

    @Override
    public void setPressed(boolean pPressed) {
        // Pressed and selected are forwarded so the selector on the background view reflects them.
        alternativeBackgroundView.setPressed(pPressed);
        super.setPressed(pPressed);
    }

    @Override
    public void setSelected(boolean pSelected) {
        alternativeBackgroundView.setSelected(pSelected);
        super.setSelected(pSelected);
    }

    /**
     * Shows the stats bar and starts its fill animation; pIdentifer picks the stop sound.
     */
    public void setStats(int pValue, int pPlayersCount, int pIdentifer) {
        alternativePercentView.setVisibility(View.VISIBLE);
        alternativePercentView.setStats(pValue, pPlayersCount, pIdentifer);
    }

    public void setWrong() {
        isWrong = true;
        isCorrect = false;

        alternativeBackgroundView.refreshDrawableState();
    }

    public void shake(
            final boolean lifeline5050Removed,
            ImageView pThunderAnimationView,
            final LifelineShakeAnimationListener l) {
        // Stored in the public field so callers can later see which buttons the 50/50 removed.
        this.lifeline5050Removed = lifeline5050Removed;
        setCrackAnimationView(pThunderAnimationView);
        
        // The repeat count below is 2100 divided by twice this resource's duration, truncated. A
        // 100 ms shake would give 10 repeats, so 11 plays.
        Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        
        // Keep shaking for about 2100 ms in total
        shakeAnimation.setRepeatCount((int) (2100f / (shakeAnimation.getDuration() * 2f)));
        
        // No fill-after, so the shake offset is not kept once it ends.
        shakeAnimation.setFillAfter(false); 
        shakeAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation pAnimation) {
                // Shaking is what reveals a hidden button, since the constructor leaves it GONE.
                setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation pAnimation) {

            }

            @Override
            public void onAnimationEnd(Animation pAnimation) {
                // Only buttons removed by the 50/50 act at the end: the container goes INVISIBLE
                // so the slot keeps its space, the params are reapplied to request a layout, the
                // finished animation is cleared, and the listener is told. Buttons kept in play
                // never call the listener.
                if (lifeline5050Removed) {
                    alternativeContainer.setVisibility(View.INVISIBLE);
                    setLayoutParams(getLayoutParams());
                    clearAnimation();
                    l.shakeFinished(AlternativeButton.this);
                }
            }
        });
        startAnimation(shakeAnimation);
    }

    public void startBlinking() {
        startBlinking(null);
    }

    /**
     * Blinks by flipping the correct look from a worker thread. Each step sleeps 200 ms, then
     * posts a toggle to the handler's thread, where shouldFlash is checked again so a stop between
     * the sleep and the run skips that toggle.
     */
    public void startBlinking(final Runnable pOnCompleteRunnable) {
        shouldFlash = true;
        isFlashing = false;
        Runnable r = new Runnable() {
            public void run() {
                // Nine toggles 200 ms apart take about 1800 ms. Each run starts from the correct
                // look and returns to it at the end.
                for (int i = 0; i < 9; i++) {
                    if (shouldFlash) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable() {
                            public void run() {
                                if (shouldFlash) {
                                    alternativeBackgroundView.toggleFlash();
                                }
                            }
                        });
                    } else {
                        break;
                    }

                }
                // Nine is odd, so isFlashing ends true and this last post flips it back; if
                // blinking was stopped, it is skipped.
                handler.post(new Runnable() {
                    public void run() {
                        if (shouldFlash && isFlashing) {
                            alternativeBackgroundView.toggleFlash();
                        }
                    }
                });
                
                // The completion runnable is posted whether or not blinking was stopped early,
                // after the final toggle has been queued.
                if (pOnCompleteRunnable != null) {
                    AlternativeButton.this.post(pOnCompleteRunnable);
                }
            }
        };
        new Thread(r).start();
    }

    public void stopBlinking() {
        // A running blink thread ends at its next loop check rather than at once.
        shouldFlash = false;
    }
    
    /**
     * Called for each removed button when its shake ends.
     */
    public interface LifelineShakeAnimationListener {
        void shakeFinished(AlternativeButton pAlternativeButton);
    };
    
    /**
     * Overlay drawn over the button face while the answer is guarded; its alpha swings from 190 to
     * 105 and back each second until stopPulsing.
     */
    public class AlternativeGuardView extends View {

        private Rect mBounds;
        private Rect rect;
        private NinePatchDrawable greenBackground;
        private ValueAnimator mAlphaAnimator;
        
        public AlternativeGuardView(Context context) {
            super(context);

            mBounds = new Rect();
            rect = new Rect();

            greenBackground = (NinePatchDrawable) getResources().getDrawable(
                    R.drawable.game_blue_button_bg);

            // In the constructor, width and height are still 0, so onSizeChanged recomputes the
            // bounds once the view is laid out.
            setSizes();
            
            mAlphaAnimator = ValueAnimator.ofInt(190, 105);
            mAlphaAnimator.setDuration(1000);
            mAlphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAlphaAnimator.setRepeatMode(ValueAnimator.REVERSE);
            // Each animation step only invalidates; onDraw reads the current value, so no alpha is
            // stored here.
            mAlphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    postInvalidate();
                }
            });
        }

        private void setSizes() {
            mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            // Inset by buttonMargin so the overlay matches the face the background view occupies
            // with the same margins.
            rect.set(buttonMargin.left + mBounds.left, buttonMargin.top + mBounds.top, mBounds.right - buttonMargin.right, mBounds.bottom - buttonMargin.bottom);
            
            greenBackground.setBounds(rect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int alpha = (Integer) mAlphaAnimator.getAnimatedValue();
            greenBackground.setAlpha(alpha);

            greenBackground.draw(canvas);
        }
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            setSizes();
        }
        
        public void startPulsing() {
            setVisibility(VISIBLE);
            mAlphaAnimator.start();
        }
        
        public void stopPulsing() {
            setVisibility(GONE);
            mAlphaAnimator.cancel();
        }
    }
    
    /**
     * Stats overlay: a bar that fills from the left to the answer's share of the width, and a
     * speech bubble with the percentage that rides along the bar's edge.
     */
    public class AlternativePercentView extends View {

        private Rect mBounds;

        private RectF clipRect;
        private Rect rect;

        private Drawable greenBackground;
        private Bitmap flag;
        private Bitmap arrow;
        private Drawable speechBubble;

        private Paint mCirclePaint;
        private Paint mTextPaint;
        private float originalTextSize;
        
        private ValueAnimator mWidthAnimator;

        private int percentValue;
        private String percentText;
        private float percentRatio;
        private int percentIndex;

        private int circleRadius;
        private int textXOffset;
        private int textYOffset;

        public AlternativePercentView(Context context, int circleRadius) {
            super(context);
            this.circleRadius = circleRadius;

            mBounds = new Rect();
            clipRect = new RectF();
            rect = new Rect();

            // The bar drawable depends on the product: one product gets one fill drawable, all
            // others another.
            greenBackground = getResources().getDrawable(
                    ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL ?
                            R.drawable.game_green_button_bg :
                                R.drawable.game_transparent_button_bg);
            speechBubble = getResources().getDrawable(R.drawable.bubble);

            flag = BitmapFactory.decodeResource(getResources(), R.drawable.flag_small);
            Bitmap tempArrow = BitmapFactory.decodeResource(getResources(), R.drawable.bubble_arrow);
            // The arrow is enlarged by 1.2, so a 20 by 15 bitmap becomes 24 by 18.
            arrow = Bitmap.createScaledBitmap(tempArrow, (int) (tempArrow.getWidth() * 1.2f), (int) (tempArrow.getHeight() * 1.2f), false);
            // Scales the flag so its height equals circleRadius: a 30 px flag with radius 40 gives
            // scale 0.75, a 40 px height, and its width divided by the same scale.
            float scale = (float) flag.getHeight() / circleRadius;
            flag = Bitmap.createScaledBitmap(flag, (int) (flag.getWidth() / scale), (int) (flag.getHeight() / scale), false);
 
            mCirclePaint = new Paint();
            mCirclePaint.setAntiAlias(true);
            mCirclePaint.setColor(Color.WHITE);

            mTextPaint = new Paint();
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setAntiAlias(true);

            // Text size is 0.6 of the circle radius, so 24 for radius 40; changeAlternative
            // switches between this and the big size.
            originalTextSize = circleRadius * 0.6f;
            mTextPaint.setTextSize(originalTextSize);

            // Setup font
            mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

            // Calculate how much we need to offset the text height wise so it has the correct bottom
            // margin
            textYOffset =
                    (int) ((mTextPaint.descent() + mTextPaint.ascent()) / 2);

            setSizes();
            
            // Runs from 0 to 1 with deceleration. setStats sets its duration, and each frame
            // triggers onDraw, which reads the fraction.
            mWidthAnimator = ValueAnimator.ofFloat(0,1);
            mWidthAnimator.setInterpolator(new DecelerateInterpolator());
            mWidthAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    postInvalidate();
                }
            });
            mWidthAnimator.addListener(new AnimatorListener() {
                public void onAnimationEnd(Animator animation) {
                    // Plays one of four stop sounds for identifiers 0 to 3; any other identifier
                    // plays none.
                    switch (percentIndex) {
                        case 0:
                            SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_PERCENT_STOP1);
                            break;
                        case 1:
                            SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_PERCENT_STOP2);
                            break;
                        case 2:
                            SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_PERCENT_STOP3);
                            break;
                        case 3:
                            SoundHandler.getInstance(getContext()).playSound(getContext(), SoundHandler.SOUND_LIFELINE_PERCENT_STOP4);
                            break;
                    }
                }
                
                @Override
                public void onAnimationStart(Animator pAnimator) {
                    
                }
                
                @Override
                public void onAnimationRepeat(Animator pAnimator) {
                    
                }
                
                @Override
                public void onAnimationCancel(Animator pAnimator) {
                    
                }
            });
        }

        private String formatPercentText(int pValue) {
            String pText = pValue + "%";
            return pText;
        }

        /**
         * Near the end, the exact stored text is shown. Before that, the count rounds: 55 at
         * fraction 0.5 gives 27.5, shown as 28%.
         */
        private String getPercentText(float animatedValue) {
            return (animatedValue >= 0.99f ? percentText : formatPercentText(Math.round(percentValue * animatedValue)));
        }

        /**
         * Called from the constructor at zero size and again from onSizeChanged, which supplies
         * the real bounds.
         */
        private void setSizes() {
            // Calculate bounds
            mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());

            // Offset correct inner rect in bounds
            rect.set(buttonMargin.left + mBounds.left, buttonMargin.top + mBounds.top, mBounds.right - buttonMargin.right, mBounds.bottom - buttonMargin.bottom);
            
            // Set correct bounds of the background green drawable
            greenBackground.setBounds(rect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            float animatedValue = mWidthAnimator.getAnimatedFraction();
            
            // Setup area which we are allowed to draw in
            // IMPORTANT multiplying by the percentRatio in order to make sure it's the correct value
            // e.g 55%
            float width = (mBounds.right * animatedValue) * percentRatio;
            // Bar width scales the full right edge by progress and ratio: right 400, ratio 0.55
            // and fraction 1 give 220, then the right margin is subtracted.
            clipRect.set(buttonMargin.left + mBounds.left, buttonMargin.top + mBounds.top, width - buttonMargin.right, mBounds.bottom - buttonMargin.bottom);

            // Clip region and draw
            int checkpoint = canvas.save();
            // Clipping the full-size drawable to the grown rect, with save and restore around it,
            // keeps the bubble and text drawn below unclipped.
            canvas.clipRect(clipRect);
            greenBackground.draw(canvas);
            canvas.restoreToCount(checkpoint);
            
            String pPercentText = getPercentText(animatedValue);
            
            // Modify bubble when close to the edge to prevent it for being drawn outside the view
            float initialRight = clipRect.left + arrow.getWidth();
            // initialRight is one arrow width past the bar's left edge; this limit keeps the arrow
            // one arrow width plus 18 px inside the right edge.
            float modifyLimit = mBounds.right - arrow.getWidth() - 18;

            float modifiedRight = initialRight;
            // The arrow follows the bar's edge, centred on it, but never starts before
            // initialRight or after the limit. An edge at 220 with a 24 px arrow gives 208.
            if (clipRect.right < initialRight) {
                modifiedRight = initialRight;
            } else if (clipRect.right > modifyLimit) {
                modifiedRight = modifyLimit;
            } else {
                modifiedRight = clipRect.right - arrow.getWidth() / 2f;
            }
            
            // Animation progress of the speech bubble, capped at the percent ratio
            float speechAnimatedValue =
                    Math.min(animatedValue, percentRatio);
            
            float speechBubbleAdd = Math.max(clipRect.right, 0);
            int startChange = mBounds.right - circleRadius * 4;
            int startChangeSmall = mBounds.right - circleRadius * 2;

            // The offset starts at minus one arrow width at progress 0 and grows by three arrow
            // widths per unit of progress: a 20 px arrow at 0.5 gives 10.
            int animatedValueForArrow = Math.round(-arrow.getWidth() + (arrow.getWidth() * speechAnimatedValue * 3));
            int speechBubbleStart =
                    Math.round(animatedValueForArrow + modifiedRight - speechAnimatedValue * circleRadius * 4);
            int speechBubbleStartSmall =
                    Math.round(animatedValueForArrow + modifiedRight - speechAnimatedValue * circleRadius * 2);
            
            // Bubbles never start left of initialRight minus one arrow width, which is the bar's
            // left edge, clipRect.left.
            speechBubbleStart = (int) (speechBubbleStart <= initialRight - arrow.getWidth() ? initialRight - arrow.getWidth() : speechBubbleStart);
            speechBubbleStartSmall = (int) (speechBubbleStartSmall <= initialRight - arrow.getWidth() ? initialRight - arrow.getWidth() : speechBubbleStartSmall);

            // Face top comes from the bar drawable's bounds, 10 px lower for products other than
            // 1.
            int buttonTop =
                    ProductHelper.getProduct(getContext()) == 1 ?
                            greenBackground.getBounds().top :
                            greenBackground.getBounds().top + 10;

            // For product 1 the bubble's bottom sits at the arrow's top; otherwise it sits 7 px
            // below, so the two overlap.
            int speechBubbleHeight =
                    ProductHelper.getProduct(getContext()) == 1 ?
                            buttonTop - arrow.getHeight() :
                            buttonTop + 7 - arrow.getHeight();
            
            // Bubble heights are 1.5 radii when small and 1.95 radii when big; radius 40 gives 60
            // and 78.
            float smallCirclePercent = circleRadius * 1.5f;
            float bigCirclePercent = smallCirclePercent * 1.3f;
                    
            // Draw speech bubble and text
            if (mIsOpponentAnswer && mShouldShowFlagOnStats) {
                // Big bubble for opponent answers when flags are enabled, 4 radii plus 20 px wide,
                // holding both the flag and the text.
                final int top = (int) (speechBubbleHeight - bigCirclePercent);
                // Work out how much the speech bubble is cut off at the top of the view
                int offsetFromTopOfView = top < 0? 0 : top;
                
                // Adjust the speech bubble so that the arrow still stays on the bottom of the button
                int difference = Math.abs(top - offsetFromTopOfView);
               
                // Worked clamp: a bottom of 50 and a height of 78 give top -28, so the bubble is
                // drawn from 0 with difference 28. Its bottom moves to 78, and the arrow below
                // moves down by the same 28 to stay attached.
                speechBubble.setBounds(speechBubbleStart - 10, offsetFromTopOfView, speechBubbleStart + circleRadius * 4 + 10, speechBubbleHeight + difference);
                speechBubble.draw(canvas);

                // The flag sits 5 px into the bubble, centred on a line at the bubble's height
                // divided by 2.2 from its top.
                canvas.drawBitmap(flag, speechBubbleStart + 5, offsetFromTopOfView + (bigCirclePercent / 2.2f - flag.getHeight() / 2f),
                        new Paint());
                
                // Drawing arrow for bubble, shifted by the cut off amount
                canvas.drawBitmap(arrow, modifiedRight, buttonTop - arrow.getHeight() + difference,
                        new Paint());

                // Text is centre-aligned, so its x lies half a "99%" width plus 5 px left of the
                // bubble's unpadded right end. The baseline is lowered from the bubble's middle by
                // half of textYOffset's magnitude.
                canvas.drawText(
                        pPercentText,
                        circleRadius * 4 + speechBubbleStart - textXOffset / 2
                                - 5,
                        offsetFromTopOfView + (bigCirclePercent / 2f - textYOffset / 2f),
                        mTextPaint);
            } else {
                final int top = (int) (speechBubbleHeight - smallCirclePercent);
                int offsetFromTopOfView = top < 0? 0 : top; 
                
                int difference = Math.abs(top - offsetFromTopOfView);
                
                // The small bubble is two radii wide, and the text below is centred at its start
                // plus one radius, its middle.
                speechBubble.setBounds(speechBubbleStartSmall, offsetFromTopOfView, speechBubbleStartSmall + circleRadius * 2, speechBubbleHeight + difference);
                speechBubble.draw(canvas);

                canvas.drawBitmap(arrow, modifiedRight, buttonTop - arrow.getHeight() + difference,
                        new Paint());

                canvas.drawText(pPercentText,
                        circleRadius + speechBubbleStartSmall, offsetFromTopOfView + (smallCirclePercent / 2f - textYOffset / 2f),
                        mTextPaint);
            }

        }
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            setSizes();
        }

        /**
         * Ratio is value over 100, so 55 gives 0.55. Duration is 2000 ms times value over player
         * count, so 55 of 100 takes 1100 ms.
         */
        public void setStats(int pValue, int pPlayersCount, int pIdentifer) {
            percentValue = pValue;

            percentText = formatPercentText(pValue);

            percentRatio = (float) pValue / 100f;

            percentIndex = pIdentifer;
            
            // Cancelled first so each call restarts the fill from 0, even while a run is in
            // progress.
            mWidthAnimator.cancel();
            mWidthAnimator.setDuration((int) (2000 * ((float) pValue / pPlayersCount)));
            mWidthAnimator.start();
        }
    }
    
    /**
     * Face of the button; its selector drawable reads the correct, wrong and marked states from
     * the outer button's flags.
     */
    public class AlternativeBackgroundView extends View {

        public AlternativeBackgroundView(Context context) {
            super(context);
        }

        /**
         * Blink step: switching on clears isCorrect so the correct state drops out, and switching
         * off sets it to true whatever it was before.
         */
        private void toggleFlash() {
            isFlashing = !isFlashing;
            if (isFlashing) {
                isCorrect = false;
              refreshDrawableState();
            } else {
                isCorrect = true;
                refreshDrawableState();
            }

        }

        @Override
        protected int[] onCreateDrawableState(int extraSpace) {
            // Reserves three extra slots, one for each state that can be merged below, since
            // mergeDrawableStates writes into the array's spare space.
            final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
            if (isCorrect) {
                mergeDrawableStates(drawableState, STATE_CORRECT);
            }
            if (isWrong) {
                mergeDrawableStates(drawableState, STATE_WRONG);
            }
            if (lifelineGuardedSelected) {
                mergeDrawableStates(drawableState, STATE_MARKED);
            }
            
            // Guard marker will be shown through inner view
            if (isGuarded) {
            }
            return drawableState;
        }
    }
}
