/*
 * A transparent container that centres a flag image and draws its content scaled about its own
 * centre; CarouselAdapter changes that factor while the pager scrolls.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class CarouselItemLayout extends RelativeLayout {
    /**
     * Fixed id that CarouselAdapter uses to find this layout inside a page's view.
     */
    public static final int itemId = 123;
    private float scale;

    public CarouselItemLayout(Context context, int resId, float scale, int width) {
        super(context);
        init(context, resId, scale, width);
    }

    private void init(Context context, int resId, float scale, int width) {
        ImageView v = new ImageView(context);
        // The image gets the given pixel width and the full parent height (-1 is MATCH_PARENT).
        LayoutParams params = new LayoutParams(width, -1);
        params.setMargins(0, 0, 0, 0);
        params.addRule(CENTER_IN_PARENT);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setImageResource(resId);
        addView(v, params);
        setId(itemId);
        setBackgroundColor(Color.TRANSPARENT);
        this.scale = scale;
    }

    @Override
    protected void onDraw(Canvas c) {
        int width = getWidth();
        int height = getHeight();
        // Scaling around the midpoint keeps the flag centred; for example, 0.5 in a 300x200 view
        // shrinks it toward (150, 100).
        c.scale(scale, scale, width / 2, height / 2);
        super.onDraw(c);
    }

    public void setScaleBoth(float scale) {
        this.scale = scale;
        invalidate();
    }

}
