/*
 * A blank view that measures to a fixed size, with width left plus right and height top plus
 * bottom, whatever the parent offers.
 */
package se.brisatra.quizkampen.adapters;

import android.content.Context;
import android.view.View;

public class QkPaddingView extends View
{
    int l, t, r, b;
    /**
     * Note the parameter order: left, top, bottom, right.
     */
    public QkPaddingView(Context context, int padLeft, int padTop, int padBottom, int padRight)
    {
        super(context);
        l = padLeft;
        t = padTop;
        r = padRight;
        b = padBottom;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(l+r, b+t);
    }
}
