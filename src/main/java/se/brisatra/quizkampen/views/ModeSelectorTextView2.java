/*
 * Makes a white, single-line, bold auto-fitting label with a soft black drop shadow, and reports a
 * measured width 5% wider than its parent class computes. The shadow offset and radius come from
 * the dip getters below, converted to pixels for the current screen density.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import se.brisatra.quizkampen.helpers.DpHelper;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;

public class ModeSelectorTextView2 extends FeoAutoFitTextView2 {
	
	private int bgColor;

	public ModeSelectorTextView2(Context context, int bgColor) {
		super(context);
		setGravity(Gravity.CENTER);
		
		setTextColor(Color.WHITE);
		setMaxLines(1);
		setBlackShadowLayer2();
		setTypeface(FeoGraphicsHelper.getBoldFont(context));
		this.bgColor = bgColor;
		// Forces software rendering on API 14 and later, so the shadow set above is drawn by the
		// software canvas; older versions skip the call.
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		}
			
	}
	
	/**
	 * Puts the shadow on the Paint directly rather than through the view's setShadowLayer, as
	 * setBlackShadowLayer2 does.
	 */
	private void setBlackShadowLayer() {
		float dx = 0;
		float dy = getBlackShadowDy();
		float r = getBlackShadowRadius();

		int shadowColor = Color.BLACK;
		// Stays black but drops to 30% opacity.
		shadowColor = FeoGraphicsHelper.adjustColorAlpha(shadowColor, 0.30f);
		getPaint().setShadowLayer(r, dx, dy, shadowColor);
	}
	
	private void setBlackShadowLayer2() {
		float dx = 0;
		float dy = getBlackShadowDy();
		float r = getBlackShadowRadius();

		int shadowColor = Color.BLACK;
		shadowColor = FeoGraphicsHelper.adjustColorAlpha(shadowColor, 0.30f);
		setShadowLayer(r, dx, dy, shadowColor);
	}
	
	public float getBlackShadowDx() {
		return DpHelper.dipsToFloatPixels(0f, getContext());
	}
	
	public float getBlackShadowDy() {
		return DpHelper.dipsToFloatPixels(2f, getContext());
	}
	
	public float getBlackShadowRadius() {
		return DpHelper.dipsToFloatPixels(0.5f, getContext());
	}
	

	/**
	 * Uses the background color as a shadow 1dp below the text, with the same radius as the black
	 * shadow.
	 */
	@SuppressWarnings("unused")
	private void setWhiteShadowLayer() {		
		float dx = 0;
		float dy = DpHelper.dipsToFloatPixels(1f, getContext());
		float r = getBlackShadowRadius();

		int shadowColor = bgColor;		
		getPaint().setShadowLayer(r,dx,dy, shadowColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Adds 5%, truncated, after the parent measure: 200 becomes 200 + 10 = 210, 15 becomes 15
		// + 0 = 15; height is left as measured.
		int finalWidth =width+(int)(width*0.05f);
		setMeasuredDimension(finalWidth, getMeasuredHeight());
	}
	
}
