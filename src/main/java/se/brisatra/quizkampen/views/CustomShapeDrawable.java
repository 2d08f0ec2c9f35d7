/*
 * Shape drawable that fills its shape with a fixed color given at construction, using its own copy
 * of the drawable's paint.
 */
package se.brisatra.quizkampen.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

public class CustomShapeDrawable extends ShapeDrawable
{
    private final Paint fillpaint;

    public CustomShapeDrawable(Shape s, int color) {
        super(s);
        fillpaint = new Paint(this.getPaint());
        fillpaint.setColor(color);
    }

    @Override protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // The paint passed in is ignored, so later changes to getPaint(), such as a new color, do
        // not change the fill.
        shape.draw(canvas, fillpaint);
    }
}
