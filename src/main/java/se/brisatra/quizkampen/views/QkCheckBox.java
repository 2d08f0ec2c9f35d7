/*
 * On platforms before JELLY_BEAN_MR1, each side's compound padding is widened by the view's plain
 * padding on that side, scaled by screen density. On newer versions the parent values are returned
 * unchanged.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class QkCheckBox extends CheckBox {
	public QkCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getCompoundPaddingLeft()
	{
		int padding = super.getCompoundPaddingLeft();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final float scale = getResources().getDisplayMetrics().density;
			// Rounded to nearest: padding 10 at density 2 gives (int)(20.5) = 20 extra pixels.
			padding += (int) ( getPaddingLeft() * scale + 0.5f);
		}
		return padding;
	}
	
	public int getCompoundPaddingRight()
	{
		int padding = super.getCompoundPaddingRight();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final float scale = getResources().getDisplayMetrics().density;
			padding += (int) ( getPaddingRight() * scale + 0.5f);
		}
		return padding;
	}
}
