package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a rating as five stars, filled up to the rating (fractions fill part of a star). The
 * stars are as high as the view and sit at its start, or in its centre.
 */
public class StarsView extends View {

	private static final int STAR_COUNT = 5;

	private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path starPath = new Path();
	private float stars;
	private boolean center = true;

	public StarsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		filledPaint.setColor(Color.rgb(255, 196, 0));
		emptyPaint.setColor(Color.argb(90, 0, 0, 0));
	}

	public void setCenter(boolean center) {
		this.center = center;
		invalidate();
	}

	public void setStars(float stars) {
		this.stars = Math.max(0f, Math.min(STAR_COUNT, stars));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			height = (int) (20 * getResources().getDisplayMetrics().density);
		}
		setMeasuredDimension(resolveSize(height * STAR_COUNT, widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = getHeight();
		if (size <= 0) {
			return;
		}
		float left = center ? (getWidth() - size * STAR_COUNT) / 2f : 0f;
		for (int i = 0; i < STAR_COUNT; i++) {
			float x = left + i * size;
			buildStar(x, size);
			canvas.drawPath(starPath, emptyPaint);
			float fill = Math.max(0f, Math.min(1f, stars - i));
			if (fill > 0f) {
				canvas.save();
				canvas.clipRect(x, 0, x + size * fill, size);
				canvas.drawPath(starPath, filledPaint);
				canvas.restore();
			}
		}
	}

	/**
	 * A five-pointed star in the square of the given side whose left edge is at x.
	 */
	private void buildStar(float x, float size) {
		starPath.reset();
		float cx = x + size / 2f;
		float cy = size / 2f + size * 0.05f;
		float outer = size * 0.5f;
		float inner = outer * 0.4f;
		for (int p = 0; p < 10; p++) {
			double angle = Math.PI / 5 * p - Math.PI / 2;
			float r = p % 2 == 0 ? outer : inner;
			float px = cx + (float) (Math.cos(angle) * r);
			float py = cy + (float) (Math.sin(angle) * r);
			if (p == 0) {
				starPath.moveTo(px, py);
			} else {
				starPath.lineTo(px, py);
			}
		}
		starPath.close();
	}
}
