/*
 * Text button with shared styling: a selector background, centred white 18 sp text in the typeface
 * from BitmapLoader, and a GenericButtonTouchListener. It records its laid-out size in width and
 * height and dims to half opacity when disabled. The static helpers take the button as a
 * parameter; isInside tests screen coordinates against the button's on-screen rectangle.
 */
package se.brisatra.quizkampen.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import se.brisatra.util.BitmapLoader;
import se.brisatra.quizkampen.de.premium.R;

public class GenericButton extends TextView
{
	/**
	 * Filled in by onLayout from the layout bounds; both stay 0 until the first layout pass.
	 */
	int width;
	int height;
	
	static void computeBounds(GenericButton button)
	{
		int right = button.getRight() - button.getLeft();
		int bottom = button.getBottom() - button.getTop();
		new Rect(0, 0, right, bottom);
	}
	
	// Checks whether the given screen coordinates lie within the button
	static boolean isInside(GenericButton button, int x, int y)
	{
		int[] location = new int[2];
		button.getLocationOnScreen(location);
		int left = location[0];
		int top = location[1];
		int buttonWidth = button.getWidth();
		int buttonHeight = button.getHeight();
		// Edges are inclusive: a 100-pixel-wide button at left 20 accepts x from 20 through 120.
		return x >= left && x <= left + buttonWidth && y >= top && y <= top + buttonHeight;
	}
	
	public GenericButton(Context context)
	{
		super(context);
		setup();
	}
	
	public GenericButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// In edit mode the styling is skipped; the single-argument constructor always applies it.
		if(!isInEditMode())
			setup();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		width = right - left;
		height = bottom - top;
		
		super.onLayout(changed, left, top, right, bottom);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabled buttons show at 50% opacity; setAlpha exists only from Honeycomb on, so older
		// versions keep full opacity.
		float menuItemAlpha = enabled ? 1 : 0.5f;
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setAlpha(menuItemAlpha);
	}
	
	private void setup()
	{
		setBackgroundResource(R.drawable.generic_button_selector);
		setGravity(Gravity.CENTER);
		setTextSize(18.0f);
		setTextColor(Color.WHITE);
		setTypeface(BitmapLoader.getTypeface(getContext()));
		setOnTouchListener(new GenericButtonTouchListener(this));
	}
}
