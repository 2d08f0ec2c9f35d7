/*
 * Binds a KeyboardView in the activity to the PIN key layout and forwards its key events. The
 * delete key code becomes onDeleteKeyPress, and every other key code is cast to a char for
 * onNumberPress. It also keeps the system soft input hidden for the window, and each registered
 * field handles touches with its input type briefly switched off, so it takes focus and cursor
 * without raising the system keyboard.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import se.brisatra.quizkampen.base.R;

class PinInputKeyboard implements KeyboardView.OnKeyboardActionListener {

	interface OnActionKeyListener {
		void onDeleteKeyPress();

		void onNumberPress(char value);
	}

	/**
	 * Not final so that destroy can set it to null; the constructor uses it to find the view and
	 * to set the window's soft input mode.
	 */
	private Activity mActivity;

	private final KeyboardView mKeyboardView;

	private OnActionKeyListener mOnActionKeyListener;

	PinInputKeyboard(@NonNull final Activity activity, @IdRes final int keyboardViewId) {
		mActivity = activity;
		mKeyboardView = (KeyboardView) mActivity.findViewById(keyboardViewId);

		// handle defaults
		mKeyboardView.setKeyboard(new Keyboard(mActivity, R.xml.pin_input_layout));
		mKeyboardView.setOnKeyboardActionListener(PinInputKeyboard.this);
		mKeyboardView.setPreviewEnabled(false);

		// Keeps the system keyboard hidden for this window, so this view is the only way to enter
		// digits.
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	void destroy() {
		mActivity = null;
	}

	boolean isShowing() {
		// True only when the view is VISIBLE; both INVISIBLE and GONE count as not showing.
		return View.VISIBLE == mKeyboardView.getVisibility();
	}

	@Override
	public void onKey(final int primaryCode, final int[] keyCodes) {
		switch (primaryCode) {
			case Keyboard.KEYCODE_DELETE :
				if (null != mOnActionKeyListener) {
					mOnActionKeyListener.onDeleteKeyPress();
				}
				break;
			default :
				if (null != mOnActionKeyListener) {
					// The key code itself is used as the character, so layout keys must carry
					// character codes; for example, code 55 gives '7'.
					mOnActionKeyListener.onNumberPress((char) primaryCode);
				}
		}
	}

	@Override
	public void onPress(final int primaryCode) {}

	@Override
	public void onRelease(final int primaryCode) {}

	@Override
	public void onText(final CharSequence text) {}

	void registerInputSource(@NonNull final EditText editText) {
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(@NonNull final View view, @NonNull final MotionEvent motionEvent) {
				EditText edittext = (EditText) view;
				int inType = edittext.getInputType();       // Backup the input type
				edittext.setInputType(InputType.TYPE_NULL); // Disable standard keyboard
				edittext.onTouchEvent(motionEvent);               // Call native handler
				edittext.setInputType(inType);              // Restore input type
				// Returning true consumes the touch after it has been handled above, so the field
				// does not process it a second time with its normal input type.
				return true;
			}
		});
	}

	void setOnActionKeyListener(@Nullable final OnActionKeyListener onActionKeyListener) {
		mOnActionKeyListener = onActionKeyListener;
	}

	@Override
	public void swipeDown() {}

	@Override
	public void swipeLeft() {}

	@Override
	public void swipeRight() {}

	@Override
	public void swipeUp() {}

}
