/*
 * Asks the server to reset the password for an entered email. The button is enabled while the
 * field holds any character. A click either routes through the base class's language selection
 * with request code 12, which calls reset from onActivityResult on an OK result, or resets at
 * once. The success handler does nothing, leaving any other reply to the callback base class.
 */
package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;

public class ForgotPasswordActivity extends QkActivity implements View.OnClickListener, TextWatcher {
    private EditText emailEditText;

    private TextView resetPasswordButton;

    private Activity getContext() {
        return this;
    }

    private void reset() {
        // Lower-cased with the English locale, as CreateUserActivity does when an account is
        // created, so both send the same form of an address.
        String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH);

        QkApiWrapper.getInstance(this).resetPassword(email).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {

            @Override
            protected void onApiSuccess(JSONObject result) {

            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        String emailFieldValue = emailEditText.getText().toString();

        // No trim is applied here, so a single space enables the button.
        if (emailFieldValue.length() > 0) {
            resetPasswordButton.setEnabled(true);
        } else {
            resetPasswordButton.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 12 && resultCode == RESULT_OK) {
            reset();
        }
    }

    @Override
    public void onClick(View v) {
        String text = resetPasswordButton.getText().toString();

        // The false argument differs from account creation; a false return resets at once.
        if (!startSelectLanguageActivity(12, text, false)) {
            reset();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QkBackgroundActivity.setBackgroundWithPattern(this);
        setContentView(R.layout.forgot_password);

        emailEditText = (EditText) findViewById(R.id.emailEditText);
        resetPasswordButton = (TextView) findViewById(R.id.resetPasswordButton);

        emailEditText.addTextChangedListener(this);
        resetPasswordButton.setOnClickListener(this);
        // Disabled at start since the field is empty and the watcher only fires on edits.
        resetPasswordButton.setEnabled(false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
