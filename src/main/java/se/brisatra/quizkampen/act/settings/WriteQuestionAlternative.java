/*
 * An answer field that caps its text: reaching the length limit truncates the text, disables the
 * field and shows a dialog, and dismissing the dialog enables the field again. The hint is hidden
 * while the field has focus and restored when focus leaves.
 */
package se.brisatra.quizkampen.act.settings;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.views.MultilineNoNewlineTextView;

public class WriteQuestionAlternative extends MultilineNoNewlineTextView implements TextWatcher {
	/**
	 * Reaching this length truncates to one less: typing the 30th character leaves 29.
	 */
	private static final int MAX_LENGTH_ALTERNATIVE = 30;
	/**
	 * Captured at construction, so leaving the field restores this value even if the hint was
	 * changed later.
	 */
	private String hintString;
	
	public WriteQuestionAlternative(Context context) {
		super(context);
		initHint();
	}
	
	public WriteQuestionAlternative(Context context, AttributeSet attrs) {
		super(context, attrs);
		initHint();
	}
	
	public WriteQuestionAlternative(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHint();
	}

	private void initHint() {
		setTextWatcher();
		// Save the hint string for further use
		hintString = (String) getHint();
	}

	private void setTextWatcher() {
		addTextChangedListener(this);
		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override public void onFocusChange(final View v, final boolean hasFocus) {
				if(hasFocus) setHint("");
				else setHint(hintString);
			}
		});
	}
	
	@Override public void afterTextChanged(final Editable s) {
		// Do smart stuff to make sure alternatives aren't too long
		if(s.length() >= MAX_LENGTH_ALTERNATIVE) {
			// Make sure we won't send too long alternative
			if(isEnabled()) {
				setText(s.subSequence(0, MAX_LENGTH_ALTERNATIVE - 1));
				setEnabled(false);
				setSelectionAtEnd();
				final Context     context           = getContext();
				final CustomDialog writeTooLongDialog = new CustomDialog.Builder(context)
						.withTitle(R.string.write_too_long_title)
						.withText(R.string.write_alternative_too_long_mess)
						.addButton(CustomDialog.Builder.ACTION_POSITIVE, context.getText(R.string.general_ok), new OnClickListener() {
							@Override public void onClick(@NonNull final View v) {
								setSelectionAtEnd();
							}
						}, true, true)
						.setDismissListener(new Runnable() {
							@Override public void run() {
								// Runs however the dialog is dismissed, so the field is never left
								// disabled.
								setEnabled(true);
							}
						})
						.build();
				// The dialog is shown on the UI thread when the context is an Activity, and
				// directly otherwise.
				if(context instanceof Activity) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override public void run() {
							writeTooLongDialog.show();
						}
					});
				} else {
					writeTooLongDialog.show();
				}
			}
		}

	}
	
	@Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
	
	@Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

	public void setSelectionAtEnd() {
		setSelection(getText().length());
	}
}
