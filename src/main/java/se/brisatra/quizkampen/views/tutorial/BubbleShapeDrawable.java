/*
 * Draws a white rounded speech bubble that fills the drawable's bounds, with a narrow tail hanging
 * below the bottom edge toward the left. The outline is built in onBoundsChange and only painted
 * in draw, so bounds must be set before the first draw. getPadding reports the tail height as
 * bottom padding, which keeps a host view's content inside the bubble body.
 */
package se.brisatra.quizkampen.views.tutorial;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class BubbleShapeDrawable extends Drawable {

	/**
	 * Corner radius as a fraction of the bounds width, not in pixels.
	 */
	private float radius;
	private Paint trianglePaint;
	private int triangleWidth;
	private int triangleHeight;
	private Path path;
	
	/**
	 * Tail points as fractions of the width: the base runs from x2 back to x1 along the bottom
	 * edge and the tip sits at x3, e.g. for width 300 the base spans 132 to 102 and the tip is at
	 * 96.
	 */
	float x1 = 0.34f, x2 = 0.44f, x3 = 0.32f;
	
	public BubbleShapeDrawable(float radius, int triangleWidth) {
		this.radius = radius;
        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(Color.WHITE);
		this.triangleWidth = triangleWidth;
		// The tail is square, so the given width is also its height and the bottom padding.
		this.triangleHeight = triangleWidth;
	}

	@Override
	public void draw(Canvas canvas) {
        canvas.drawPath(path, trianglePaint);
		
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	@Override
	public boolean getPadding(@NonNull Rect padding) {
		padding.set(0, 0, 0, triangleHeight);
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		
		int width = bounds.width();
		int height = bounds.height() - triangleHeight;
		
		// Scaled by width, then clamped so opposite corners never meet: radius 0.15, width 400,
		// body height 100 gives 60, then min(60, 200) = 60, then min(60, 50) = 50.
		int radiusScaled = (int) (radius * width);
		radiusScaled = Math.min(radiusScaled, width / 2);
		radiusScaled = Math.min(radiusScaled, height / 2);
		
		path = new Path();
    	path.moveTo(radiusScaled, 0);
    	path.lineTo(width - radiusScaled, 0);
    	
    	// Each quadTo uses the rectangle corner as its control point, which rounds that corner.
    	path.quadTo(width, 0, width, radiusScaled);
    	path.lineTo(width, height - radiusScaled);
    	path.quadTo(width, height, width - radiusScaled, height);
    	
    	// Tail below the bubble body
    	path.lineTo(width * x2, height);
    	path.lineTo(width * x3, height + triangleHeight);
    	path.lineTo(width * x1, height);
    	
    	path.lineTo(radiusScaled, height);
    	path.quadTo(0, height, 0, height - radiusScaled);
    	path.lineTo(0, radiusScaled);
    	path.quadTo(0, 0, radiusScaled, 0);
    	path.close();
	}

}
