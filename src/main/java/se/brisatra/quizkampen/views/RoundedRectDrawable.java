/*
 * A Drawable that paints either a circle fitted to its bounds or a rounded rectangle whose corner
 * size is a fraction of the height. Both shapes are computed in onBoundsChange, which therefore
 * has to run before draw.
 */
package se.brisatra.quizkampen.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

public class RoundedRectDrawable extends Drawable {

	private Path trianglePath;

	Paint trianglePaint;

	private float radius;
	private boolean circle;
	private int padding;

	/**
	 * Half of the shorter side; it keeps its previous value when the bounds become empty.
	 */
	private float circleRadius;


	public RoundedRectDrawable(float radius, int color, int padding, boolean circle)
	{
		this.radius = radius;
		this.padding = padding;

		this.circle = circle;

		trianglePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		trianglePaint.setColor(color);

	}

	@Override
	public void draw(Canvas canvas)
	{
		if(circle)
			canvas.drawCircle(getBounds().exactCenterX(), getBounds().exactCenterY(), circleRadius, trianglePaint);
		else
			canvas.drawPath(trianglePath, trianglePaint);

	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
	
	/**
	 * Reports the same padding on every side; a view using this as its background insets its
	 * content by that amount.
	 */
	@Override
	public boolean getPadding(@NonNull Rect padding)
	{
		padding.set(this.padding, this.padding, this.padding, this.padding);
		return true;
	}

	@Override
	protected void onBoundsChange(Rect bounds)
	{
		super.onBoundsChange(bounds);
		
		int width = bounds.width();
		int height = bounds.height();

		if(width > 0 && height > 0)
		{
			if(width < height)
				circleRadius = width / 2.0f;
			else
				circleRadius = height / 2.0f;
				
		}

		// radius is a fraction of the height: 0.25 with a height of 80 gives 20 px corners, each
		// drawn as a quadratic curve with its control point on the corner.
		int cornerRadius = (int)(radius * height);

		trianglePath = new Path();
		trianglePath.moveTo(cornerRadius, 0);
		trianglePath.lineTo(width - cornerRadius, 0);
		trianglePath.quadTo(width, 0, width, cornerRadius);
		trianglePath.lineTo(width, height - cornerRadius);
		trianglePath.quadTo(width, height, width - cornerRadius, height);
		trianglePath.lineTo(cornerRadius, height);
		trianglePath.quadTo(0, height, 0, height - cornerRadius);
		trianglePath.lineTo(0, cornerRadius);
		trianglePath.quadTo(0, 0, cornerRadius, 0);
		trianglePath.close();
		
	}
}
