/*
 * A sign-up screen that collects a username, an email and a password and passes them to the
 * account service's createUser, with the outcome delivered to an AccountCreatedCallback rather
 * than returned. The create button is enabled only while every field in inputFields is non-empty;
 * that list is built in onCreate and holds the username plus either the password (when
 * AccountService.hasPasswordLogin is true) or the email (when the password field is hidden).
 * openGameTable opens the game table for the new user id, sets result 1 and finishes this screen.
 */
package se.brisatra.quizkampen;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import se.brisatra.quizkampen.database.DatabaseHelper;
import se.brisatra.quizkampen.de.premium.R;
import se.brisatra.quizkampen.server.AccountService;
import se.brisatra.quizkampen.server.PasswordService;
import se.brisatra.quizkampen.views.GenericButton;

public class CreateUserActivity extends AbstractActivity implements TextWatcher,
																	View.OnClickListener
{
    private EditText usernameText;
    private EditText emailText;
    private EditText passwordText;
    private GenericButton createButton;
    
    private DatabaseHelper database;

    /**
     * Fields that must all be non-empty before the create button is enabled; it always holds
     * exactly two entries once onCreate has run.
     */
    private ArrayList<EditText> inputFields;
    
    /**
     * Opens the game table for the created user and closes this activity
     */
    static void openGameTable(CreateUserActivity activity, long userId)
    {
        // The user id travels as an extra under the same key other screens read with
        // getExtras().getLong.
        Intent intent = new Intent(activity, GameTableActivity.class);
        intent.putExtra(DatabaseHelper.EXTRA_USER_ID, userId);
        activity.startActivity(intent);
        // Result code 1 is set before finish so the screen that started this one receives it in
        // onActivityResult.
        activity.setResult(1);
        activity.finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BaseActivity.configureWindow(this);
        
        setContentView(R.layout.new_account);
        
        createButton = (GenericButton)findViewById(R.id.createAccountImageButton);
        usernameText = (EditText)findViewById(R.id.usernameEditText);
        emailText = (EditText)findViewById(R.id.emailEditText);
        
        String email = getResources().getString(R.string.general_email);
        String optional = getResources().getString(R.string.general_optional);
        
        // Builds the hint from two resources, for example "Email" and "optional" give "Email
        // (optional)".
        email = String.format("%s (%s)", email, optional);
        
        // email is not optional, drop the hint suffix
        if (AccountService.isEmailRequired(this)) {
        	email = getResources().getString(R.string.general_email);
        }
        
        emailText.setHint(email);
        passwordText = (EditText)findViewById(R.id.passwordEditText);
        database = new DatabaseHelper(this);
        
        createButton.setOnClickListener(this);
        // The button starts disabled; afterTextChanged re-evaluates it on every edit of a watched
        // field.
        createButton.setEnabled(false);
        
        usernameText.addTextChangedListener(this);
        passwordText.addTextChangedListener(this);
        
        inputFields = new ArrayList<EditText>();
        inputFields.add(usernameText);
        
        // The email field is watched even when it is not required, but it only affects the button
        // if it was added to inputFields below.
        emailText.addTextChangedListener(this);
        
        if (AccountService.hasPasswordLogin(this)) {
        	inputFields.add(passwordText);
        }
        else {	// hide password, require email
        	passwordText.setVisibility(View.GONE);
        	inputFields.add(emailText);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }
    
	@Override
	public void onClick(View v)
	{
    	// Only the username is trimmed; an empty email is turned into null so the service receives
    	// null when no email was typed.
    	String username = usernameText.getText().toString().trim();
    	String email = emailText.getText().toString();
    	String password = passwordText.getText().toString();

    	if (email.equals("")) {
    		email = null;
    	}
    	
    	PasswordService accountService = AccountService.getService(this);
    	
    	accountService.createUser(this, database, new AccountCreatedCallback(this), username, email, password);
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
		// Starts true and is ANDed with each field's non-empty test, so one empty field disables
		// the button: username "ann" with an empty password gives false.
		boolean enabled = true;
		
		for (EditText current : inputFields) {
			String text = current.getText().toString();
			enabled = (enabled && text.length() > 0);
		}
		
		if (enabled) {
			createButton.setEnabled(true);
		}
		else {
			createButton.setEnabled(false);
		}
	}
}
