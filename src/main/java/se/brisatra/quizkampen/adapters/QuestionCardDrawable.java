/*
 * Fills its bounds with a rounded rectangle painted by a linear gradient that runs from color1 at
 * (0,0) to color2 at (width,height). Because onBoundsChange builds the rectangle and the shader,
 * bounds must be set before draw runs.
 */
package se.brisatra.quizkampen.adapters;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class QuestionCardDrawable extends Drawable
{
    private int radius;
    private int color1, color2;
    private Paint paint;
    private RectF rect;

    public QuestionCardDrawable(int radius, int color1, int color2)
    {
        this.radius = radius;
        this.color1 = color1;
        this.color2 = color2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader set in onBoundsChange replaces this white color.
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas c)
    {
        c.drawRoundRect(rect, radius, radius, paint);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        super.onBoundsChange(bounds);

        int x = bounds.width();
        int y = bounds.height();

        // The rectangle follows the bounds' offset, but the gradient starts at the canvas origin.
        rect = new RectF(bounds);

        LinearGradient gradient = new LinearGradient(0, 0, x, y, color1, color2,
                Shader.TileMode.CLAMP);

        paint.setShader(gradient);
    }

    @Override
    public void setAlpha(int alpha)
    {
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
    }
}
