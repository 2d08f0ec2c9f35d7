/*
 * A clickable, centered, white-text button that shrinks its text to 90 percent while a finger is
 * down on it. It restores the size on release, on cancel, or when the finger slides outside its
 * screen bounds. Styling, background and extra padding are applied in onAttachedToWindow rather
 * than in the constructors, so setThemed must be called before attach to pick the themed cell
 * background over the generic selector. Disabling the button also halves its opacity.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;

import se.brisatra.quizkampen.adapters.QkCellHelper;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class AutoFitButton extends FeoAutoFitTextView2
{
    /**
     * Scale for the pressed text size, e.g. 40 pixels becomes 36 while pressed.
     */
    private static final float PRESSED_PADDING_FACTOR = 0.9f;
    /**
     * Text size saved on ACTION_DOWN and restored when the press ends; -1 until the first press.
     */
    private float mRegularTextSize = -1;
    private boolean isThemed;
    private boolean mPaddingAdded;

    public AutoFitButton(@NonNull Context context)
    {
        this(context, null);
    }

    public AutoFitButton(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Runs on every attach, so setThemed only takes effect if it is called before the view is
     * attached. The first attach also adds the side and top padding on top of the current padding.
     */
    private void init(@NonNull Context context)
    {
        setTextColor(Color.WHITE);
        FeoGraphicsHelper.addBlueStyle(this);
        setTypeface(FeoGraphicsHelper.getBoldFont(getContext()));
        if(isThemed)
        {
            QkCellHelper.setBg(this, QkCellHelper.QkCellType.ROUND_1_2_3_4, null, 0);
        }
        else
        {
            setBackgroundResource(R.drawable.generic_button_selector);
        }
        setGravity(Gravity.CENTER);
        setClickable(true);
        final Resources res = context.getResources();
        int sidePaddingPixels = (int)res.getDimension(R.dimen.qk_side_margin);
        int topPaddingPixels = (int)res.getDimension(R.dimen.qk_autofitbutton_top_padding);
        initTextSize(sidePaddingPixels, topPaddingPixels);
    }

    private void initTextSize(int sidePaddingPixels, int topPaddingPixels)
    {
        // Without this flag every re-attach would stack the padding again, e.g. a 16-pixel side
        // margin would become 32 pixels after a second attach.
        if(mPaddingAdded)
        {
            return;
        }
        mPaddingAdded = true;
        setPadding(getPaddingLeft() + sidePaddingPixels, getPaddingTop() + topPaddingPixels,
                getPaddingRight() + sidePaddingPixels, getPaddingBottom() + topPaddingPixels);
    }

    /**
     * Compares raw screen coordinates against the view's on-screen rectangle, edges included, so
     * it must be given getRawX/getRawY values rather than view-local positions.
     */
    private boolean isHit(int x, int y)
    {
        final int[] location = new int[2];
        this.getLocationOnScreen(location);
        final int viewX = location[0];
        final int viewY = location[1];
        final int w = this.getWidth();
        final int h = this.getHeight();
        return (x >= viewX && x <= viewX + w && y >= viewY && y <= viewY + h);
    }

    private void setTextSizeIdle()
    {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mRegularTextSize);
    }

    private void setTextSizePressed()
    {
        // Saves the current size first so setTextSizeIdle can restore it exactly.
        mRegularTextSize = getTextSize();
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mRegularTextSize * PRESSED_PADDING_FACTOR);
    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        init(getContext());
    }

    @Override public boolean onTouchEvent(@NonNull MotionEvent event)
    {
        // ACTION_DOWN starts every gesture, so the size is saved before any restoring action runs;
        // the event still goes to the superclass afterwards for click handling.
        final int action = event.getAction();
        if(action == MotionEvent.ACTION_DOWN)
        {
            setTextSizePressed();
        }
        else if((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL) ||
                ((action == MotionEvent.ACTION_MOVE) && !isHit((int)event.getRawX(), (int)event.getRawY())))
        {
            setTextSizeIdle();
        }
        return super.onTouchEvent(event);
    }

    @Override public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        float alpha = enabled ? 1.0f : 0.5f;
        // View.setAlpha exists only from API 11, so older devices keep full opacity when disabled.
        if(Build.VERSION.SDK_INT >= 11)
            setAlpha(alpha);
    }

    public void setThemed(boolean isThemed)
    {
        this.isThemed = isThemed;
    }
}
