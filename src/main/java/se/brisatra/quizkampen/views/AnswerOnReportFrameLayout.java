/*
 * Builds one answer bubble for a report row: a text view capped at three centered lines, on a
 * background colored by whether the answer was correct, timed out or wrong, plus an optional
 * triangle tail at the bottom-left or bottom-right. The constructor fixes the pointing direction.
 * init then styles the text view and copies the background color into the tail paint before adding
 * the view. onDraw paints the tail in the margin left free beside the text view, whose background
 * corner on that side is square so the two shapes meet. The tail appears only from the second draw
 * on, once its Y values are stored.
 */
package se.brisatra.quizkampen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import se.brisatra.quizkampen.act.game.QkUserAnswer;
import se.brisatra.quizkampen.act.game.QkUserAnswerState;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.ViewHelper;

@SuppressLint("ViewConstructor")
public class AnswerOnReportFrameLayout extends FrameLayout
{
    /**
     * Marks ints meant to be one of POINT_LEFT, POINT_RIGHT or POINT_NONE; it is a plain marker
     * with no value check, so any int is accepted.
     */
    public @interface PointTowards {}

    public static final int POINT_LEFT = -1;
    public static final int POINT_RIGHT = -2;
    public static final int POINT_NONE = -3;

    /**
     * Added as raw pixels with no density scaling.
     */
    private static final int CORRECT_ANSWER_SIDE_PADDING_PX = 20;
    /**
     * Horizontal size of the tail; its base sits this many pixels plus 10 in from the pointing
     * edge, so for POINT_LEFT the base is at x 30 and the tip at x 0.
     */
    private static final int TRIANGLE_SIDE_PIXELS = 20;
    /**
     * Shared by the background's rounded corners and the CornerPathEffect that rounds the tail's
     * corners, so both shapes curve alike.
     */
    private static final int ROUNDED_CORNER_RADIUS = 10;

    private final Path mRoundPath = new Path();
    private final Paint mRoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final PathEffect mRoundedCornerEffect = new CornerPathEffect(ROUNDED_CORNER_RADIUS);
    private final TextView mTextView;
    @PointTowards
    private final int mPointTowards;
    /**
     * Tail corner coordinates in pixels; the X values are recomputed on every draw from the width,
     * while the Y values stay 0 until the first draw and act as the signal that the tail may be
     * drawn.
     */
    private float mTriangleCorner1X;
    private float mTriangleCorner1Y;
    private float mTriangleCorner2X;
    private float mTriangleCorner2Y;
    private float mTriangleCorner3X;
    private float mTriangleCorner3Y;
    /**
     * Set by initBackground and read by initDrawingTools, so the tail matches the bubble color
     * only while that order is kept.
     */
    @ColorInt
    private int mBackgroundColor;

    public AnswerOnReportFrameLayout(@NonNull Context context, QkUserAnswer answer, @PointTowards int pointTowards)
    {
        super(context);
        mPointTowards = pointTowards;
        // mTextView is typed as TextView but always holds a FeoAutoFitTextView2, which keeps the
        // casts in init, setOnSizeChangedListener and setTextSize valid.
        mTextView = new FeoAutoFitTextView2(context);
        init(context, answer);
    }

    private void init(@NonNull Context context, QkUserAnswer answer)
    {
        // The maximum size below is 18 scaled by densityDpi/160 in integer math, e.g. 54 pixels at
        // 480 dpi.
        mTextView.setMaxLines(3);
        mTextView.setGravity(Gravity.CENTER);
        ((FeoAutoFitTextView2)mTextView).setMaxSize(18 *
                getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        // initBackground must run before initDrawingTools, which copies mBackgroundColor into the
        // tail paint; swapped, the tail would be drawn with color 0.
        initBackground(answer);
        initStyle(context);
        initDrawingTools();
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        // The 20-pixel margin on the pointing side leaves room for the tail beside the text view's
        // background; POINT_NONE gets no margin.
        if(mPointTowards == POINT_LEFT) params.leftMargin += CORRECT_ANSWER_SIDE_PADDING_PX;
        else if(mPointTowards == POINT_RIGHT) params.rightMargin += CORRECT_ANSWER_SIDE_PADDING_PX;
        addView(mTextView, params);
        // measure(0, 0) passes UNSPECIFIED specs, so a measured size exists before the first
        // layout pass.
        measure(0, 0);
        // A FrameLayout skips onDraw while willNotDraw is set, so drawing is turned on only when a
        // tail is needed.
        setWillNotDraw(mPointTowards == POINT_NONE);
    }

    private void initBackground(QkUserAnswer answer)
    {
        // RoundRectShape takes radii in top-left, top-right, bottom-right, bottom-left order; the
        // bottom-right pair is 0 for POINT_RIGHT and the bottom-left pair is 0 for POINT_LEFT,
        // squaring the corner the tail attaches to.
        final float[] outerRadii = new float[]{ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS,
                ROUNDED_CORNER_RADIUS, ROUNDED_CORNER_RADIUS,
                (mPointTowards == POINT_RIGHT) ? 0 : ROUNDED_CORNER_RADIUS, (mPointTowards == POINT_RIGHT) ? 0 :
                ROUNDED_CORNER_RADIUS, (mPointTowards == POINT_LEFT) ? 0 : ROUNDED_CORNER_RADIUS,
                (mPointTowards == POINT_LEFT) ? 0 : ROUNDED_CORNER_RADIUS};
        final RoundRectShape r = new RoundRectShape(outerRadii, null, null);
        final ShapeDrawable d = new ShapeDrawable(r);
        // Correct wins over the timed-out state; any other incorrect answer gets the wrong-answer
        // color.
        mBackgroundColor = ContextCompat.getColor(getContext(),
                answer.isCorrect() ? R.color.score_dot_correct_answer_background :
                        answer.getState() == QkUserAnswerState.TIMED_OUT ?
                                R.color.score_dot_timed_out_answer_background :
                                R.color.score_dot_wrong_answer_background);
        d.getPaint().setColor(mBackgroundColor);
        ViewHelper.setBackgroundCompat(mTextView, d);
    }

    private void initDrawingTools()
    {
        mRoundPaint.setColor(mBackgroundColor);
        mRoundPaint.setPathEffect(mRoundedCornerEffect);
    }

    private void initStyle(@NonNull Context context)
    {
        FeoGraphicsHelper.addMiguelStyle1(mTextView);
        if(ProductHelper.getProduct(context) == ProductHelper.PRODUCT_PIXDUEL)
        {
            mTextView.setTextColor(Color.WHITE);
        }
        // Resets to the default normal typeface, so any typeface the style helper above set is
        // replaced.
        mTextView.setTypeface(null, Typeface.NORMAL);
        // Adds 20 raw pixels of inner padding on each side to the layout's own padding, keeping
        // text off the rounded edges.
        mTextView.setPadding(getPaddingLeft() + CORRECT_ANSWER_SIDE_PADDING_PX, getPaddingTop(),
                getPaddingRight() + CORRECT_ANSWER_SIDE_PADDING_PX, getPaddingBottom());
    }

    /**
     * Returns the inner text view's current size in pixels, which can differ from the maximum
     * passed to setTextSize.
     */
    public float getTextSize()
    {
        return mTextView.getTextSize();
    }

    @Override protected void onDraw(@NonNull Canvas canvas)
    {
        super.onDraw(canvas);
        // Draws a small triangle that indicates whom the report row is referred to
        if(mPointTowards == POINT_LEFT)
        {
            // Left tail: base vertical edge at x 30, tip at x 0.
            mTriangleCorner1X = TRIANGLE_SIDE_PIXELS + 10;
            mTriangleCorner2X = 0;
            mTriangleCorner3X = TRIANGLE_SIDE_PIXELS + 10;
        }
        else if(mPointTowards == POINT_RIGHT)
        {
            // Right tail mirrors the left one; for a width of 200 the base is at x 170 and the tip
            // at x 200.
            mTriangleCorner1X = (float)(getMeasuredWidth() - TRIANGLE_SIDE_PIXELS - 10);
            mTriangleCorner2X = getMeasuredWidth();
            mTriangleCorner3X = (float)(getMeasuredWidth() - TRIANGLE_SIDE_PIXELS - 10);
        }

        // On the first draw the Y values are still 0, so this pass only stores them and asks for
        // the next draw, which shows the triangle. For a height of 60, corner 1 gets Y 30 and
        // corners 2 and 3 get Y 60.
        if(mTriangleCorner1Y != 0 && mTriangleCorner2Y != 0 && mTriangleCorner3Y != 0)
        {
            boolean outsideView = this.getMeasuredHeight() > mTriangleCorner1Y ||
                    this.getMeasuredHeight() > mTriangleCorner2Y ||
                    this.getMeasuredHeight() > mTriangleCorner3Y;

            if(mPointTowards != POINT_NONE && outsideView)
            {
                // Y values are refreshed from the current height on each draw, so a bubble that
                // has grown since the first draw still gets a tail reaching its bottom edge.
                mTriangleCorner1Y = this.getMeasuredHeight() / 2;
                mTriangleCorner2Y = this.getMeasuredHeight();
                mTriangleCorner3Y = this.getMeasuredHeight();
                mRoundPath.reset();
                mRoundPath.moveTo(mTriangleCorner1X, mTriangleCorner1Y);
                mRoundPath.lineTo(mTriangleCorner2X, mTriangleCorner2Y);
                mRoundPath.lineTo(mTriangleCorner3X, mTriangleCorner3Y);
                mRoundPath.close();
                canvas.drawPath(mRoundPath, mRoundPaint);
            }
        }
        else
        {
            mTriangleCorner1Y = Math.max(mTriangleCorner1Y, this.getMeasuredHeight()) / 2;
            mTriangleCorner2Y = Math.max(mTriangleCorner2Y, this.getMeasuredHeight());
            mTriangleCorner3Y = Math.max(mTriangleCorner3Y, this.getMeasuredHeight());
            invalidate();
        }
    }

    public void setAnswer(@Nullable CharSequence answer)
    {
        mTextView.setText(answer);
    }

    public void setOnSizeChangedListener(@Nullable FeoAutoFitTextView2.TextSizeListener listener)
    {
        // A null listener is ignored rather than clearing an earlier one.
        if(listener == null) return;
        ((FeoAutoFitTextView2)mTextView).setTextSizeListener(listener);
    }

    /**
     * Passes the value to setMaxSize unchanged, with no density scaling, unlike the 18-based
     * default set in init.
     */
    public void setTextSize(int textSize)
    {
        ((FeoAutoFitTextView2)mTextView).setMaxSize(textSize);
    }
}
