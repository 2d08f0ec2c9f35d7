/*
 * Draws the same white rounded bubble as a body path, plus a separate small triangle centred under
 * its bottom edge. Each shape has its own paint, so fadeTriangle can change only the triangle's
 * alpha and redraw while the body stays opaque. Both paths are rebuilt in onBoundsChange, so
 * bounds must be set before draw. The triangle height is reported as bottom padding so content
 * stays inside the body.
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

public class BubbleShapeDrawable2 extends Drawable {

	private float radius;
	private Paint trianglePaint;
	/**
	 * Paint for the triangle only; fadeTriangle changes its alpha.
	 */
	private Paint trianglePaint2;
	private int triangleWidth;
	private int triangleHeight;
	private Path path;
	private Path path2;
	private boolean fadingOut = false;
	
	/**
	 * The parameter is the triangle height; the base is made equal to it.
	 */
	public BubbleShapeDrawable2(float radius, int triangleHeight) {
		this.radius = radius;
        trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint.setColor(Color.WHITE);
        trianglePaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        trianglePaint2.setColor(Color.WHITE);
		this.triangleHeight = triangleHeight;
		this.triangleWidth = triangleHeight;
	}

	@Override
	public void draw(Canvas canvas) {
        // The body is drawn first, so the triangle is painted over the shared bottom edge.
        canvas.drawPath(path, trianglePaint);
        canvas.drawPath(path2, trianglePaint2);
		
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
		
		// Here the radius scales with body height: radius 0.5, height 80, width 300 gives 40,
		// which survives both clamps and makes pill-shaped ends.
		int radiusScaled = (int) (radius * height);
		radiusScaled = Math.min(radiusScaled, width / 2);
		radiusScaled = Math.min(radiusScaled, height / 2);
		
		path = new Path();
    	path.moveTo(radiusScaled, 0);
    	path.lineTo(width - radiusScaled, 0);
    	
    	path.quadTo(width, 0, width, radiusScaled);
    	path.lineTo(width, height - radiusScaled);
    	path.quadTo(width, height, width - radiusScaled, height);
    	
    	path.lineTo(radiusScaled, height);
    	path.quadTo(0, height, 0, height - radiusScaled);
    	path.lineTo(0, radiusScaled);
    	path.quadTo(0, 0, radiusScaled, 0);
    	path.close();

    	
    	path2 = new Path();
    	// Integer division centres the base: width 301 and triangle width 21 give a base from 140
    	// to 160 with the tip at 150.
    	path2.moveTo(width / 2 - triangleWidth / 2, height);
    	path2.lineTo(width / 2, height + triangleHeight);
    	path2.lineTo(width / 2 + triangleWidth / 2, height);
    	path2.close();
	}
	
	/**
	 * Takes alpha from 0 to 1 and maps it to 0 to 255, e.g. 0.5 becomes 127; invalidateSelf asks
	 * the host to redraw.
	 */
	public void fadeTriangle(float alpha) {
		trianglePaint2.setAlpha((int )(alpha * 255));
		invalidateSelf();
	}

}
