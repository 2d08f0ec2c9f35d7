/*
 * Lets a user choose a user name before entering the game table. The Facebook id and the email
 * arrive as intent extras and are sent with the chosen name to AccountService, which reports back
 * through a UserNameCallback. The text watcher enables the submit button only while the trimmed
 * field is not empty. openGameTable opens the game table for a player id, returns result code 1 to
 * the caller and closes this screen.
 */
package se.brisatra.quizkampen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.service.AccountService;
import se.brisatra.quizkampen.views.GenericButton;

public class ChooseUserNameActivity extends Activity implements TextWatcher,
        View.OnClickListener {

    private GenericButton resetPasswordButton;
    private EditText usernameField;
    private DatabaseHelper dataHelper;
    private String email, facebookId;

    /**
     * The activity is passed in explicitly because the method is static. The result is set before
     * finish so that the calling activity receives code 1 when this one closes.
     */
    static void openGameTable(ChooseUserNameActivity activity, long playerId) {
        Intent intent = new Intent(activity, GameTableActivity.class);
        intent.putExtra(DatabaseHelper.EXTRA_ID, playerId);
        activity.startActivity(intent);
        activity.setResult(1);
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseActivity.applyTheme(this);
        setContentView(R.layout.choose_username);
        dataHelper = new DatabaseHelper(this);
        usernameField = (EditText) findViewById(R.id.usernameEditText);
        // In this screen the field resetPasswordButton is the button that submits the chosen name
        // through onClick.
        resetPasswordButton = (GenericButton) findViewById(R.id.resetPasswordButton);
        resetPasswordButton.setOnClickListener(this);
        usernameField.addTextChangedListener(this);
        // getExtras() is used without a check, so this activity needs an intent that carries
        // extras.
        facebookId = getIntent().getExtras().getString("facebook_id");
        email = getIntent().getExtras().getString("email");
        getIntent().getExtras().getString("gender");
        // The button stays disabled until the field holds at least one non-space character.
        resetPasswordButton.setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Surrounding spaces are trimmed before sending.
        String desiredUserName = usernameField.getText().toString().trim();
        // The last argument is null, and the outcome is handled by the UserNameCallback, not here.
        AccountService.getInstance(ChooseUserNameActivity.this).setUserName(ChooseUserNameActivity.this, dataHelper, new UserNameCallback(ChooseUserNameActivity.this), desiredUserName, email, facebookId, null);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The length is checked after trimming, so whitespace alone keeps the button disabled.
        if (usernameField.getText().toString().trim().length() > 0) {
            resetPasswordButton.setEnabled(true);
        } else {
            resetPasswordButton.setEnabled(false);
        }
    }
}
