package se.brisatra.quizkampen.helpers;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels and scaled pixels to screen pixels.
 */
public class DpHelper {

	/**
	 * @return dips in pixels, rounded to the nearest whole pixel
	 */
	public static int asIntPixels(float dips, Context context) {
		return Math.round(dipsToFloatPixels(dips, context));
	}

	/**
	 * @return dips in pixels, rounded to the nearest whole pixel
	 */
	public static int dipsToIntPixels(float dips, Context context) {
		return asIntPixels(dips, context);
	}

	public static float dipsToFloatPixels(float dips, Context context) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, context.getResources().getDisplayMetrics());
	}

	/**
	 * @return scaled pixels (which follow the user's font size) in pixels, rounded
	 */
	public static int asIntPixelsFromSp(Context context, float sp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics()));
	}
}
