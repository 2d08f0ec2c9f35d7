/*
 * Scales the button to 90% on touch down and back to full size on up or cancel, through the
 * nineoldandroids ViewHelper.
 */
package se.brisatra.quizkampen.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;

import com.nineoldandroids.view.ViewHelper;

/**
 * A button that shrinks a little while it is pressed.
 */
public class ShrinkButton extends Button {

	private static final float PRESSED_SCALE = 0.9f;

	public ShrinkButton(Context context) {
		super(context);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressedScale(PRESSED_SCALE);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressedScale(1f);
				break;
		}
		// Passing every event on keeps Button's own press and click handling.
		return super.onTouchEvent(event);
	}

	private void setPressedScale(float scale) {
		ViewHelper.setScaleX(this, scale);
		ViewHelper.setScaleY(this, scale);
	}
}
