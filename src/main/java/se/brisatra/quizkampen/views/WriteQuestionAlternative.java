/*
 * Editable text field that caps its text length and shows a one-time warning dialog when the cap
 * is reached. It listens to its own text changes and installs a WriteQuestionFocusListener for
 * focus changes. Its initial hint is kept in hint. tooLongShown stops the warning from reopening
 * until resetTooLongShown clears it.
 */
package se.brisatra.quizkampen.views;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import se.brisatra.quizkampen.de.premium.R;

public class WriteQuestionAlternative extends EditText implements TextWatcher
{
	String hint;
	/**
	 * Set when the length warning is shown; while true, further long input is neither cut nor
	 * warned about.
	 */
	boolean tooLongShown;
	
	static boolean resetTooLongShown(WriteQuestionAlternative alternative, boolean shown)
	{
		// Always clears the flag and returns false, whatever value is passed in.
		alternative.tooLongShown = false;
		return false;
	}
	
	public WriteQuestionAlternative(Context context)
	{
		super(context);
		setupListeners(); hint = (String)getHint();
	}
	
	public WriteQuestionAlternative(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupListeners();
		// Read after super so a hint supplied through the attributes is already set.
		hint = (String)getHint();
	}
	
	public WriteQuestionAlternative(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupListeners();
		hint = (String)getHint();
	}
	
	private void setupListeners()
	{
		addTextChangedListener(this);
		setOnFocusChangeListener(new WriteQuestionFocusListener(this));
	}
	
	public final void moveCursorToEnd()
	{
		final int textLength = getText().length();
	    // Puts the caret after the last character; text of length 5 gives a selection of 5 to 5.
	    setSelection( textLength, textLength );
	}

	@Override
	public void afterTextChanged(Editable paramEditable) {}

	@Override
	public void beforeTextChanged(CharSequence paramCharSequence,
			int paramInt1, int paramInt2, int paramInt3) {}

	@Override
	public void onTextChanged(CharSequence cs, int paramInt1, int paramInt2,
			int paramInt3)
	{
		final int maxLength = 30;
		
		// At 30 or more characters, with no warning yet shown, the text is cut to its first 29;
		// typing a 30th character leaves 29.
		if(cs.length() >= maxLength && !tooLongShown)
		{
			// setText triggers onTextChanged again, but the 29-character text fails the length
			// check, so there is no recursion.
			setText(cs.subSequence(0, maxLength - 1));
			String title = getContext().getString(R.string.write_too_long_title);
			String message = getContext().getString(R.string.write_alternative_too_long_mess);
			AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
			dialog.setTitle(title);
			dialog.setMessage(message);
			String btnLabel = getContext().getString(R.string.general_ok);
			// Set before the dialog appears so later edits in this view do not open more dialogs.
			tooLongShown = true;
			dialog.setButton(AlertDialog.BUTTON_NEUTRAL, btnLabel, new TooLongDialogButtonListener(this));
		    // Replacing the text moves the caret away from the end, so it is put back there before
		    // the dialog shows.
		    moveCursorToEnd();
			dialog.show();
		}
	}
}
