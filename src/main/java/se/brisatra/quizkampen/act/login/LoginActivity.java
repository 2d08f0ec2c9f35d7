/*
 * Shows the username and password login screen and turns a successful server login into an opened
 * game table. The button stays disabled until both fields hold text (afterTextChanged). A click on
 * it, or Enter in the password field, reaches logIn through handleLogin. logIn sends both field
 * values through QkApiWrapper, and a response with logged_in true is stored via dbHandler and
 * handed to login, which starts GameTableActivity, sets result 1 and finishes. dbHandler is opened
 * in onCreate and closed in onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.helpers.FeoGraphicsHelper;
import se.brisatra.quizkampen.views.AutoFitButton;

public class LoginActivity extends QkActivity implements View.OnClickListener, TextWatcher
{
	EditText usernameEditText, passwordEditText;
	private AutoFitButton imageButton;

	/**
	 * Holds this activity so the anonymous forgot-password listener can build its Intent, where
	 * this would mean the listener.
	 */
	private Context activity;

	private DatabaseHandler dbHandler;

	@Override
	public void onClick(View view)
	{
		handleLogin();
	}

	private void handleLogin()
	{
		logIn();
	}

	private void logIn()
	{
		String username = usernameEditText.getText().toString();
		String password = passwordEditText.getText().toString();

		// The request runs asynchronously; only onApiSuccess is overridden here, so failures are
		// left to the callback base class.
		QkApiWrapper.getInstance(this).login(this, username, password).enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this)
		{
			@Override
			protected void onApiSuccess(JSONObject response)
			{
				// A response without logged_in, or with it false, does nothing, so the user stays
				// on this screen with the fields intact.
				if (response.has("logged_in") && response.optBoolean("logged_in") == true)
				{
					// saveUserRequest stores the user from the response and returns its local id,
					// which login passes on as KEY_USER_ID.
					long userId = QkGaeJsonHelper.saveUserRequest(LoginActivity.this, response, dbHandler);
					login(userId, response.optBoolean("show_fb_popup"));
				}
			}
		});
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		// Length counts raw characters, so a single space is enough; for example, username "a"
		// with an empty password keeps the button disabled.
		if (usernameEditText.getText().toString().length() > 0 && passwordEditText.getText().toString().length() > 0) imageButton.setEnabled(true);
		else
			imageButton.setEnabled(false);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 12:
				// Request code 12 returning RESULT_OK reruns logIn with whatever the fields hold
				// now; other codes and results are ignored.
				if (resultCode == RESULT_OK)
				{
					logIn();
				}
				break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_screen);

		ViewGroup decorView = (ViewGroup) this.getWindow().getDecorView();
		hideKeyboardOnClick(decorView.getChildAt(0));

		QkBackgroundActivity.setBackgroundWithPattern(this);

		imageButton = (AutoFitButton) findViewById(R.id.loginImageButton);
		TextView forgotPasswordButton = (TextView) findViewById(R.id.forgotPasswordImageButton);
		FeoGraphicsHelper.addBlueStyle(forgotPasswordButton);

		usernameEditText = (EditText) findViewById(R.id.usernameEditText);
		passwordEditText = (EditText) findViewById(R.id.passwordEditText);

		dbHandler = new DatabaseHandler(this);

		activity = this;

		usernameEditText.addTextChangedListener(this);
		passwordEditText.addTextChangedListener(this);

		passwordEditText.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key-down half of Enter is handled, and it is consumed even when a field
				// is empty, so Enter then neither logs in nor reaches the field.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					if (usernameEditText.getText().toString().length() > 0 && passwordEditText.getText().toString().length() > 0) handleLogin();
					return true;
				}
				return false;
			}
		});

		imageButton.setOnClickListener(this);
		forgotPasswordButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent intent = new Intent(activity, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

		// Both fields start empty, so the button starts disabled until afterTextChanged sees text
		// in both.
		imageButton.setEnabled(false);
	}

	private void login(long userId, boolean showFbOnLoginPopup)
	{
		Intent gameTableActivity = new Intent(this, GameTableActivity.class);
		gameTableActivity.putExtra(DatabaseHandler.KEY_USER_ID, userId);
		gameTableActivity.putExtra(GameTableActivity.SHOW_FB_ON_LOGIN_POPUP, showFbOnLoginPopup);

		startActivity(gameTableActivity);
		setResult(1);
		finish();
	}

	@Override
	protected void onDestroy()
	{
		if (dbHandler != null) dbHandler.close();
		super.onDestroy();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
