/*
 * The constructor wraps the bitmap in a clamped shader that is set on one paint. onBoundsChange
 * computes the inset rectangle and a matrix that maps the bitmap onto it, and draw fills that
 * rectangle with the paint, rounded or oval. Until bounds are set the rectangle stays empty, so
 * nothing shows.
 */
package se.brisatra.quizkampen.act.game;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

/**
 * Draws a bitmap inside its bounds, inset by a margin, with rounded corners of the given radius,
 * or as an oval when oval is set.
 */
public class QkRoundedDrawable extends Drawable {

	private final Bitmap bitmap;
	private final float radius;
	private final int margin;
	private final boolean oval;
	private final Paint paint;
	private final BitmapShader shader;
	private final RectF rect = new RectF();

	public QkRoundedDrawable(Bitmap bitmap, int radius, int margin, boolean oval) {
		this.bitmap = bitmap;
		this.radius = radius;
		this.margin = margin;
		this.oval = oval;
		shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// With bounds 0,0,100,100 and margin 5, the drawn area is 5,5,95,95.
		rect.set(bounds.left + margin, bounds.top + margin, bounds.right - margin, bounds.bottom - margin);
		// The bitmap is stretched over the inset rectangle.
		Matrix matrix = new Matrix();
		// Width and height are scaled separately, so a 45x30 bitmap over a 90x90 area is scaled by
		// 2 and 3 and loses its aspect ratio; the translation then moves it to the area's top left
		// corner.
		matrix.setScale(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
		matrix.postTranslate(rect.left, rect.top);
		shader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(@NonNull Canvas canvas) {
		if (oval) {
			canvas.drawOval(rect, paint);
		} else {
			canvas.drawRoundRect(rect, radius, radius, paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// The intrinsic size is the bitmap's own and does not include the margin.
		return bitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return bitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent, because the rounded or oval corners leave pixels uncovered.
		return PixelFormat.TRANSLUCENT;
	}
}
