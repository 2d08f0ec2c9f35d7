/*
 * A floating speech bubble holds a centred, auto-fitting black label and is placed over the
 * activity's decor view by translating it relative to a target point. The caller sets the target
 * with setTarget, then insert attaches the bubble. Once it is laid out, onSizeChanged places it
 * vertically above the target. setCenterX places it horizontally, clamping at the left edge and
 * fading the background's triangle as it does. hide fades the bubble to transparent and, when the
 * fade ends, posts removeRunnable to detach it.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.FeoAutoFitTextView2;

public class TutorialFloatingBubble extends FrameLayout
{
    /**
     * Size last reported by onSizeChanged; both stay 0 until the first layout, so positioning done
     * before then uses a zero size.
     */
    private int width = 0, height = 0;
    /**
     * Last translation applied to the bubble, with x in slot 0 and y in slot 1.
     */
    private int[] location = new int[2];

    /**
     * Anchor point, with x in slot 0 and y in slot 1. setY reads it on every size change, so it
     * must be set before the bubble is laid out.
     */
    private int[] target;



    public TutorialFloatingBubble(Context context, String text, int barWidth, int barHeight)
    {
        super(context);

        FeoAutoFitTextView2 textView = new FeoAutoFitTextView2(context);
        textView.setTypeface(FeoGraphicsHelper.getRegularFont(context));
        textView.setGravity(Gravity.CENTER);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        textView.setMaxLines(2);
        textView.setMaxSize(FeoGraphicsHelper.getStyledAttributePixelSize(getContext(), R.attr.font_size_large));

        // Padding is 5% of the bar width on each side; for example, a 400 px bar gives 20 px.
        int margin = (int) (0.05f * (float) barWidth);
        textView.setPadding(margin, margin, margin, margin);
        // The label is fixed at barWidth by barHeight and centred, and these sizes replace the
        // wrap-content values passed here.
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        frameLayoutParams.gravity = Gravity.CENTER;
        frameLayoutParams.width = barWidth;
        frameLayoutParams.height = barHeight;
        addView(textView, frameLayoutParams);

        int triangleHeight = (int) getResources().getDimension(R.dimen.qk_tut_triangle_height);
        setBackgroundDrawable(new BubbleShapeDrawable2(0.3f, triangleHeight));
    }

    public void hide()
    {
        // Fades alpha to 0 over 500 ms; the bubble is detached only from the end callback.
        ViewPropertyAnimator.animate(this).setDuration(500).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {
                // A detached view has no handler, and in that case the bubble is not removed here.
                Handler handler = getHandler();
                if (handler != null)
                {
                    handler.post(removeRunnable);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }

            @Override
            public void onAnimationStart(Animator animator)
            {

            }
        }).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0);
    }

    public void insert()
    {
        // getContext must be an Activity, or the cast fails; the bubble is added to the decor view
        // at its left edge, and translation then moves it.
        FrameLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.LEFT;
        TutorialView.insertViewToFrame((Activity) getContext(), this, params);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Vertical placement depends on the new height, so it is recomputed on every size change.
        setY();
    }

    public void remove()
    {
        TutorialView.removeViewFromFrame((Activity) getContext(), this);
    }

    /**
     * Centres the bubble on x, measured from target[0]. If the left half of the bubble would cross
     * that origin, the bubble is held at the origin and the triangle fades out. For example, with
     * width 200, target[0] 30 and x 150, translateX is 150 - 100 = 50 and the bubble is placed at
     * 80.
     */
    public void setCenterX(int x)
    {
        float small = (float) width / 2f;
        int translateX = (int) ((float) x - small);

        // prevent translation to go to the left
        if (translateX <= 0)
        {
            // The fade grows at twice the overshoot relative to half the width. With width 200: x
            // 80 gives translateX -20, percentage 0.4 and triangle 0.6; x 50 or less gives 0.
            float percentage = Math.abs((float) (translateX*2) / small);
            float fadePercentage = 1f - percentage;
            ((BubbleShapeDrawable2) getBackground()).fadeTriangle(Math.max(0f,fadePercentage));

            translateX = 0;
        }
        else
        {
            ((BubbleShapeDrawable2) getBackground()).fadeTriangle(1f);
        }
        // The bubble is placed relative to target[0].
        location[0] = Math.max(translateX, 0) + target[0];


        ViewHelper.setTranslationX(TutorialFloatingBubble.this, location[0]);
    }

    public void setTarget(int[] target)
    {
        this.target = target;
    }

    public void setY()
    {
        // Puts the bubble's bottom edge on target[1] and then lowers it by 10% of its height; for
        // example, height 100 and target[1] 500 give 400 + 10 = 410.
        int translateY = target[1] - height;
        int normalize = (int) (height * 0.1f); // slightly bring it down for 'prettyness'
        location[1] = translateY + normalize;
        ViewHelper.setTranslationY(TutorialFloatingBubble.this, location[1]);
    }

    /**
     * Posted from hide's end callback, so the detach runs through the view's handler.
     */
    final Runnable removeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            remove();
        }
    };
}
