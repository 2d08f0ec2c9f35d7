/*
 * Registers a new account from a username, an optional email and a password. The create button is
 * enabled only while the username and password fields are non-empty. A click either hands off to
 * the base class's language selection, which resumes sending through onActivityResult, or sends
 * straight away. sendUser posts the details and, when the reply says logged_in, stores the user
 * locally and opens GameTableActivity with the new user's key, finishing this screen.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.AbstractFacebookLoggerDelegate;
import se.brisatra.quizkampen.helpers.facebook.FacebookLoggerDelegateProvider;
import se.brisatra.quizkampen.views.AutoFitButton;

public class CreateUserActivity extends QkActivity implements View.OnClickListener,
        TextWatcher {
    AutoFitButton imageButton;
    EditText usernameEditText;
    EditText emailEditText;
    EditText pwdEditText;
    private ArrayList<EditText> noneEmptyTextFields;
    private DatabaseHandler dbHandler;
    private AbstractFacebookLoggerDelegate logger;
    private QkSettingsHelper qkSettingsHelper;

    /**
     * ANDs a non-empty check over each listed field, so one empty field disables the button.
     * Spaces count as content, so a username of only spaces enables the button yet is sent as an
     * empty string after trimming.
     */
    private boolean isFieldsNoneEmpty() {
        boolean empty = true;
        for (EditText e : noneEmptyTextFields) {
            String str = e.getText().toString();
            empty = empty && str.length() > 0;
        }
        return empty;
    }

    /**
     * Hands the stored user key to the game table, returns result code 1 to the caller and closes
     * this screen.
     */
    private void login(long key) {
        Intent intent = new Intent(CreateUserActivity.this,
                GameTableActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, key);
        startActivity(intent);
        setResult(1);
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (isFieldsNoneEmpty()) {
            imageButton.setEnabled(true);
        } else {
            imageButton.setEnabled(false);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 is the one onClick passes to the language selection; only an OK result
        // sends the account, so cancelling there sends nothing.
        if (requestCode == 12
                && resultCode == RESULT_OK) {
            sendUser();
        }
    }

    @Override
    public void onClick(View v) {
        String text = imageButton.getText().toString();

        // A false return sends the account at once; otherwise sending waits for onActivityResult
        // with code 12.
        if (!startSelectLanguageActivity(12, text, true)) {
            sendUser();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QkBackgroundActivity.setBackgroundWithPattern(this);
        setContentView(R.layout.new_account);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.createUserContainer);
        hideKeyboardOnClick(mainLayout);

        logger = FacebookLoggerDelegateProvider.newLogger(this);

        imageButton = (AutoFitButton) findViewById(R.id.createAccountImageButton);
        usernameEditText = (EditText) findViewById(R.id.usernameEditText);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        pwdEditText = (EditText) findViewById(R.id.passwordEditText);

        String res_label = getResources().getString(R.string.general_email);
        String res_optional = getResources().getString(R.string.general_optional);
        // Builds the email label as the localized label followed by the localized optional marker
        // in parentheses.
        String label = String.format("%s (%s)", res_label, res_optional);
        TextView emailTextView = (TextView) findViewById(R.id.emailText);
        emailTextView.setText(label);

        dbHandler = new DatabaseHandler(this);
        qkSettingsHelper = dbHandler.getSettings();

        imageButton.setOnClickListener(this);
        imageButton.setEnabled(false);
        usernameEditText.addTextChangedListener(this);
        pwdEditText.addTextChangedListener(this);
        // Email gets the watcher but is left out of this list, so editing it only re-runs the
        // check without affecting the outcome.
        noneEmptyTextFields = new ArrayList<EditText>();
        noneEmptyTextFields.add(usernameEditText);
        emailEditText.addTextChangedListener(this);
        noneEmptyTextFields.add(pwdEditText);
    }

    @Override
    protected void onDestroy() {
        // Closes the handler opened in onCreate, which sendUser's callback uses to store the user.
        if (dbHandler != null) dbHandler.close();
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void sendUser() {
        String username = usernameEditText.getText().toString().trim();
        // Lower-casing with a fixed English locale avoids locale-specific rules such as the
        // Turkish dotless i.
        String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH);
        // The password is sent as typed, without trimming.
        String pwd = pwdEditText.getText().toString();

        // An empty email becomes null before it is passed to createUser.
        if (email.equals("")) {
            email = null;
        }

        QkApiWrapper.getInstance(this).createUser(this, username, email, pwd)
                .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
            @Override
            protected void onApiSuccess(JSONObject result) {
                if (result.has("logged_in") && result.optBoolean("logged_in")) {
                    long key = QkGaeJsonHelper.saveUserRequest(CreateUserActivity.this,
                            result, dbHandler);
                    login(key);
                }
            }

        });
    }

}
