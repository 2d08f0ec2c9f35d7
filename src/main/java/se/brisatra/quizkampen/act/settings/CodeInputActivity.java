/*
 * Lets the user submit a promotional code typed into a text field, and saves the user and settings
 * objects from the server's reply to the local database. The click listener is attached only when
 * both views exist in the layout. On success, two flags from settings are copied into the user
 * JSON before the User is built, and dismissing an error dialog closes the screen.
 */
package se.brisatra.quizkampen.act.settings;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.models.User;

public class CodeInputActivity extends QkBackgroundActivity {
	private void initButtonListener() {
		View submit = findViewById(R.id.submit_button);
		final TextView codeView = (TextView) findViewById(R.id.code_edit_text);
		// If either view is missing from the layout, the submit button gets no listener and does
		// nothing.
		if(submit != null && codeView != null) {
			submit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					QkApiWrapper
							.getInstance(CodeInputActivity.this)
							.postPromotionalCode(codeView.getText())
							.enqueue(new QkErrorTriggersDialogCallback(CodeInputActivity.this) {
								@Override
								protected void onApiSuccess(@NonNull JSONObject data) {
									DatabaseHandler handler = new DatabaseHandler(CodeInputActivity.this);
									JSONObject userJson = data.optJSONObject("user");
									JSONObject settingJson = data.optJSONObject("settings");
									// Both objects are required; if either is absent, nothing is
									// saved.
									if(userJson != null && settingJson != null) {
										boolean isFeo = settingJson.optBoolean("feo");
										boolean isFulmium = settingJson.optBoolean("fulmium");
										//Adding this to the user json to create a user.
										try {
											// The flags are copied into the user JSON so that
											// userFromJson builds them into the User; optBoolean
											// yields false for a missing key, and a failed put is
											// only logged.
											userJson.put("feo", isFeo);
											userJson.put("fulmium", isFulmium);
										} catch (JSONException e) {
											Log.e(CodeInputActivity.class.getCanonicalName(), e.getClass().getName(), e);
										}
										User user = QkGaeJsonHelper.userFromJson(userJson);
										// Settings are stored under the parsed user's id before
										// the user itself is saved.
										handler.saveSettings(QkGaeJsonHelper.createSettings(CodeInputActivity.this, settingJson, user.getId()));
										user.fromServer = true;
										handler.saveUser(user);
									}
								}

								@Override
								protected void onErrorDialogDismissed() {
									// Dismissing any error dialog ends the activity instead of
									// letting the user retry.
									supportFinishAfterTransition();
								}
							});
				}
			});
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_code_input);
		initButtonListener();
	}
}
