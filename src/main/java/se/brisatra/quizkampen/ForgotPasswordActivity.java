/*
 * Lets the user ask for a password reset by email. The reset button is enabled only while the
 * email field is non-empty, and a click passes the field's text to resetPassword on the service
 * returned by AccountService.getService.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.server.AccountService;
import se.brisatra.quizkampen.server.PasswordService;
import se.brisatra.quizkampen.views.GenericButton;

/**
 * Activity for sending new password to user
 */
public class ForgotPasswordActivity extends Activity implements TextWatcher, View.OnClickListener {

	private EditText emailText;
	private GenericButton resetButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseActivity.configureWindow(this);
		
		setContentView(R.layout.forgot_password);
		
		emailText = (EditText)findViewById(R.id.emailEditText);
		resetButton = (GenericButton)findViewById(R.id.resetPasswordButton);
		
        emailText.addTextChangedListener(this);
        resetButton.setOnClickListener(this);
        // The button starts disabled and is re-evaluated by afterTextChanged on each edit.
        resetButton.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		// The text is passed untrimmed.
		String email = emailText.getText().toString();
		
		PasswordService passwordService = AccountService.getService(this);
		Activity activity = this;
		ResetPasswordNotifier callback = new ResetPasswordNotifier(this);
		
		passwordService.resetPassword(activity, email);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		String email = emailText.getText().toString();
		
		// Any non-empty text enables the button, including text made only of spaces.
		if (email.length() > 0) {
			resetButton.setEnabled(true);
		}
		else {
			resetButton.setEnabled(false);
		}
	}
}
