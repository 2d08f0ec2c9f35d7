/*
 * Draws two drawables stacked in the same bounds. The base layer is tinted with one colour and the
 * top layer is drawn over it unchanged. The intrinsic size comes from the base, and every bounds
 * change is passed on to both layers.
 */
package se.brisatra.quizkampen.adapters;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AlphaDrawable extends Drawable {
	private Drawable	base;
	private Drawable	top;
	private int			width, height;
	
	public AlphaDrawable(Drawable base, Drawable top, int filter) {
		this.top = top;
		// mutate() gives the base its own state, so the tint set below does not spread to other
		// drawables loaded from the same resource. SRC_ATOP paints the colour only where the base
		// has pixels, so the base keeps its shape and alpha.
		this.base = base.mutate();
		this.base.setColorFilter(new PorterDuffColorFilter(filter, PorterDuff.Mode.SRC_ATOP));
		width = base.getIntrinsicWidth();
		height = base.getIntrinsicHeight();
	}
	
	@Override
	public void draw(Canvas canvas) {
		base.draw(canvas);
		top.draw(canvas);
	}
	
	@Override
	public int getIntrinsicHeight() {
		return height;
	}
	
	@Override
	public int getIntrinsicWidth() {
		return width;
	}
	
	@Override
	public int getOpacity() {
		return Drawable.resolveOpacity(base.getOpacity(), top.getOpacity());
	}
	
	@Override
	protected void onBoundsChange(Rect bounds) {
		base.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		top.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}
	
	@Override
	public void setAlpha(int alpha) {
	}
	
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
