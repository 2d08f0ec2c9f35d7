/*
 * Lets a user who signed in through Facebook or VK pick a username, and creates the account.
 * onCreate reads the social id and email from the launching intent, and the button stays disabled
 * until the name holds a non-blank character. A click sends the trimmed name with the social id
 * and that SDK's current access token. When the reply says logged_in, the user is stored locally,
 * GameTableActivity opens with the new user's key, and this activity finishes.
 */
package se.brisatra.quizkampen.act.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.vk.sdk.VKAccessToken;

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
import se.brisatra.quizkampen.views.AutoFitButton;

public class ChooseUserNameActivity extends QkActivity implements
        View.OnClickListener, TextWatcher {

    public static final String KEY_EMAIL = "email";
    public static final String KEY_FACEBOOK_ID = "facebook_id";
    public static final String KEY_VK_ID = "vk_id";
    private AutoFitButton changeNameBtn;
    private DatabaseHandler dbHandler;
    private String email;
    private EditText nameEditText;
    private QkSettingsHelper qkSettingsHelper;
    private String facebookId;
    private String vkId;

    /**
     * Passes the stored user key to the game table, returns result code 1 (RESULT_FIRST_USER) to
     * the caller and closes this screen.
     */
    private void login(long key) {
        Intent intent = new Intent(ChooseUserNameActivity.this,
                GameTableActivity.class);
        intent.putExtra(DatabaseHandler.KEY_USER_ID, key);
        startActivity(intent);
        setResult(1);
        finish();
    }

    @Override
    public void afterTextChanged(Editable s) {
        String nameFieldValue = nameEditText.getText().toString();

        // The button is enabled only while the field holds at least one non-space character.
        if (nameFieldValue.trim().length() > 0)
            changeNameBtn.setEnabled(true);
        else
            changeNameBtn.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    protected void onDestroy() {
        // Closes the handler opened in onCreate, which the reply callbacks use to store the user.
        if (dbHandler != null) dbHandler.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Trimmed the same way as the button check, so the name sent matches what enabled the
        // button.
        String username = nameEditText.getText().toString().trim();

        // A Facebook id decides the route; without one, the VK branch runs, whatever vkId holds.
        if (facebookId != null) { // facebook
            QkApiWrapper.getInstance(this).createUser(this, username, email, facebookId, null, AccessToken.getCurrentAccessToken().getToken())
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject result) {
                    // A reply without logged_in, or with it false, leaves the user on this screen.
                    if (result.has("logged_in") && result.optBoolean("logged_in")) {
                        long key = QkGaeJsonHelper.saveUserRequest(ChooseUserNameActivity.this,
                                result, dbHandler);

                        login(key);
                    }
                }
            });
        } else {    //vk.com

            // Same request as the Facebook branch, but keyed by the VK id and the VK SDK's current
            // token.
            QkApiWrapper.getInstance(this).createUserByVkId(this, username, email, vkId, null, VKAccessToken.currentToken().accessToken)
                    .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(JSONObject result) {
                    if (result.has("logged_in") && result.optBoolean("logged_in")) {
                        long key = QkGaeJsonHelper.saveUserRequest(ChooseUserNameActivity.this,
                                result, dbHandler);

                        login(key);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QkBackgroundActivity.setBackgroundWithPattern(this);
        setContentView(R.layout.choose_username);

        dbHandler = new DatabaseHandler(this);

        qkSettingsHelper = dbHandler.getSettings();

        nameEditText = (EditText) findViewById(R.id.usernameEditText);
        changeNameBtn = (AutoFitButton) findViewById(R.id.resetPasswordButton);

        changeNameBtn.setOnClickListener(this);

        nameEditText.addTextChangedListener(this);

        Intent intent = getIntent();

        Bundle extras = intent.getExtras();

        // getExtras is dereferenced directly, so the launching intent must carry extras; a missing
        // key gives null.
        facebookId = extras.getString(KEY_FACEBOOK_ID);
        vkId = intent.getStringExtra(KEY_VK_ID);
        email = extras.getString(KEY_EMAIL);

        // Starts disabled because the field begins empty and the watcher only runs on edits.
        changeNameBtn.setEnabled(false);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

}
