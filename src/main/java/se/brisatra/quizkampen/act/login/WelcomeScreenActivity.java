/*
 * Shows the welcome step for a stored user. onCreate loads the user named by the user_id extra
 * from the local database, and the name and tagline fields are prefilled from it. The tagline is
 * trimmed to TAGLINE_MAX_LENGTH_CHARACTERS as it is edited. The Next button sends both values to
 * the server; on success the returned user is saved and CreateAvatarActivity opens in welcome-flow
 * mode. This activity does not finish when moving on; it closes when the ACTION_FINISH broadcast
 * arrives, through the receiver registered in onCreate and unregistered in onDestroy.
 */
package se.brisatra.quizkampen.act.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.settings.CreateAvatarActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;

public class WelcomeScreenActivity extends QkBackgroundActivity {
    public static final String KEY_USER_ID = "user_id";
    private static final int DEFAULT_TAGLINE_MAX_LENGTH_CHARACTERS = 25;

    /**
     * Public and not final, so other code can change the limit. The watcher reads it on every
     * edit, so a new value applies to the next change.
     */
    public static int TAGLINE_MAX_LENGTH_CHARACTERS = DEFAULT_TAGLINE_MAX_LENGTH_CHARACTERS;

    private User mUser;
    private DatabaseHandler mDatabaseHandler;
    private BroadcastReceiver mFinishReceiver;

    private void initUI(@NonNull CharSequence name, @NonNull CharSequence tagline) {
        TextView mainText = (TextView) findViewById(R.id.welcome_title);
        final TextView namePrompt = (TextView) findViewById(R.id.usernameEditText);
        final TextView taglinePrompt = (TextView) findViewById(R.id.taglineEditText);
        View nextButton = findViewById(R.id.next);

        if (taglinePrompt != null) {
            taglinePrompt.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(@NonNull Editable editable) {
                    // With the limit at 25, pasting 30 characters deletes indices 25 to 29. The
                    // replace runs this watcher again, but the length is then 25, which is not
                    // over the limit, so it stops there.
                    if (editable.length() > TAGLINE_MAX_LENGTH_CHARACTERS) {
                        editable.replace(TAGLINE_MAX_LENGTH_CHARACTERS, editable.length(), "");
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
            });
            taglinePrompt.setText(tagline);
        }
        // Next is wired only when both input fields exist in the layout.
        if (nextButton != null && namePrompt != null && taglinePrompt != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    requestSettingsUpdate(namePrompt.getText().toString(), taglinePrompt.getText().toString());
                }
            });
        }
        if (mainText != null) {
            mainText.setText(getString(R.string.welcome_screen_title_template, name));
            mainText.setTypeface(null, Typeface.BOLD);
            // getTextSize returns pixels, so setting the size in pixels doubles it exactly; for
            // example, 20 px becomes 40 px.
            mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainText.getTextSize() * 2.0f);
            mainText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The title takes focus, so it holds the initial focus rather than an input field.
            mainText.setFocusable(true);
            mainText.requestFocus();
        }
    }

    private void moveToStepTwo(final long userId) {
        Intent intent = new Intent(this, CreateAvatarActivity.class);
        Bundle args = new Bundle();
        args.putBoolean(CreateAvatarActivity.KEY_IS_IN_WELCOME_FLOW, true);
        // Uses DatabaseHandler's key rather than this class's KEY_USER_ID for the id handed to the
        // next screen.
        args.putLong(DatabaseHandler.KEY_USER_ID, userId);
        intent.putExtras(args);
        startActivity(intent);
    }

    private void requestSettingsUpdate(@NonNull String username, @Nullable String tagline) {
        QkApiWrapper apiWrapper = QkApiWrapper.getInstance(this);
        // Only name and tagline are passed; the other four settings arguments are null. Only
        // success is handled here; failures are left to the callback's base class.
        apiWrapper.updateUserSettings(this, username, null, null, null, null, tagline)
            .enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
                @Override
                protected void onApiSuccess(@NonNull JSONObject responseBody) {
                    // The response is stored locally, and the saved user's id is forwarded to the
                    // avatar step.
                    final long userId = QkGaeJsonHelper.saveUserRequest(WelcomeScreenActivity.this, responseBody, mDatabaseHandler);
                        moveToStepTwo(userId);
                }
            });
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_screen);

        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.GameTableLauncher.ACTION_FINISH);
        mFinishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(mFinishReceiver, filter);

        mDatabaseHandler = new DatabaseHandler(this);
        // A missing key makes getLong return 0, and a null user leaves both fields empty. The
        // launching intent must carry extras, or getExtras() returns null.
        mUser = mDatabaseHandler.getUser(getIntent().getExtras().getLong(KEY_USER_ID));
        final CharSequence name = mUser == null ? "" : mUser.getName();
        final CharSequence tagline = mUser == null ? "" : mUser.getTagLine();
        initUI(name, tagline);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mFinishReceiver);
        super.onDestroy();
    }

}
