package se.brisatra.quizkampen.views;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

/**
 * Draws the spanned text with a shadow (radius, offsets and colour as in Paint.setShadowLayer).
 */
public class ShadowSpan extends CharacterStyle {

	private final float radius;
	private final float dx;
	private final float dy;
	private final int color;

	public ShadowSpan(float radius, float dx, float dy, int color) {
		this.radius = radius;
		this.dx = dx;
		this.dy = dy;
		this.color = color;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setShadowLayer(radius, dx, dy, color);
	}
}
