/*
 * Login screen. The login button is enabled only while both the username and password fields hold
 * text. Pressing it hands the credentials to AccountService.login with a LoginCallback. A key
 * listener is also set on the password field. openGameTable starts GameTableActivity with the user
 * id extra, sets result 1 and finishes, so this screen leaves the back stack.
 */
package se.brisatra.quizkampen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import se.brisatra.quizkampen.data.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.network.AccountService;
import se.brisatra.quizkampen.views.GenericButton;

public class LoginActivity extends AbstractActivity implements TextWatcher, View.OnClickListener {

    Context context;

    EditText usernameEdit;
    EditText passwordEdit;
    private String username;
    private DatabaseHelper database;
    private GenericButton loginButton;

    // Opens the game table for the logged in user and closes the login screen
    void openGameTable(long userId) {
        Intent intent = new Intent(this, GameTableActivity.class);
        intent.putExtra(DatabaseHelper.EXTRA_USER_ID, userId);
        startActivity(intent);
        // Result 1 is returned to whatever screen started the login.
        setResult(1);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_screen);

        // Shared screen setup from BaseActivity, applied even though this class extends
        // AbstractActivity.
        BaseActivity.setUpScreen(this);

        loginButton = (GenericButton) findViewById(R.id.loginImageButton);
        GenericButton forgotPasswordButton = (GenericButton) findViewById(R.id.forgotPasswordImageButton);

        usernameEdit = (EditText) findViewById(R.id.usernameEditText);
        passwordEdit = (EditText) findViewById(R.id.passwordEditText);

        database = new DatabaseHelper(this);
        context = this;

        // One watcher serves both fields, so either edit rechecks both.
        usernameEdit.addTextChangedListener(this);
        passwordEdit.addTextChangedListener(this);

        passwordEdit.setOnKeyListener(new EnterKeyListener(this));
        loginButton.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(new ForgotPasswordListener(this));

        // Starts disabled because both fields start empty and afterTextChanged runs only after an
        // edit.
        loginButton.setEnabled(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    final void attemptLogin() {
        // The username is kept in a field, while the password stays local to this call.
        username = usernameEdit.getText().toString();
        String password = passwordEdit.getText().toString();

        // The login runs through AccountService, and LoginCallback receives the outcome.
        AccountService.getInstance(this).login(this, username, password, database, new LoginCallback(this));
    }

    @Override
    public void onClick(View v) {
        attemptLogin();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are rechecked on every edit. Example: clearing the password disables the
        // button even while a username is present.
        if (usernameEdit.getText().toString().length() > 0 && passwordEdit.getText().toString().length() > 0) {
            loginButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
        }
    }
}
