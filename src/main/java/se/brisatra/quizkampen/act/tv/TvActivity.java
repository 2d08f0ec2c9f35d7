/*
 * Answers ACTION_SEND intents from another app according to their MIME type. For
 * application/get_tv it asks the user whether to share the login, and on yes it returns the
 * current user's id and TV token as the activity result, first asking the server to create a TV
 * user if the stored user has no token. For application/give_tv it reads an id and a token, but it
 * only launches this app and returns RESULT_PENDING_LOGIN, which is also what either path does
 * when no local settings exist. Any other intent finishes at once.
 */
package se.brisatra.quizkampen.act.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;
import se.brisatra.quizkampen.models.User;

public class TvActivity extends Activity {
	
	private DatabaseHandler dbHandler;
	private static String KEY_USER_ID = "feoUserId";
	private static String KEY_TV_TOKEN = "feoTvToken";
	/**
	 * 104 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell that the
	 * user must first sign in within the app.
	 */
	private static int RESULT_PENDING_LOGIN = 104;
	
	private void askPermission() {
		
		new CustomDialog.Builder(this)
			.withTitle(R.string.itv_allow_tv_login_title)
			.withText(R.string.itv_allow_tv_login_mess)
			.addButton(CustomDialog.Builder.ACTION_POSITIVE, getString(R.string.general_yes), new View.OnClickListener() {
				
				@Override
				public void onClick(@NonNull View v) {
					giveToken();
				}
			}, true, false)
			.addButton(CustomDialog.Builder.ACTION_NEGATIVE, getString(R.string.general_no), new View.OnClickListener() {
				
				@Override
				public void onClick(@NonNull View v) {
					// Finishing without setResult leaves the caller with RESULT_CANCELED.
					finish();
				}
			}, true, false)
			.build()
			.show();
		
	}
	
	private void finish(User user) {
		
		Intent intent = new Intent();
		// The extras use the same keys that the give_tv path reads in onCreate.
		intent.putExtra(KEY_USER_ID, user.getId());
		intent.putExtra(KEY_TV_TOKEN, user.getTvToken());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void finishAndOpenApp() {
		startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
		setResult(RESULT_PENDING_LOGIN);
		finish();
	}
	
	private void genereateToken(final DatabaseHandler dbHandler) {
		QkApiWrapper.getInstance(this).createTvUser().enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			
			@Override
			protected void onApiSuccess(JSONObject serverData) {
				// The returned row id is used to read the saved user back, and that user is
				// returned with its new token.
				long userId = QkGaeJsonHelper.saveUserRequest(TvActivity.this, serverData, dbHandler);
				finish(dbHandler.getUser(userId));
			}
		});
	}
	
	private void giveToken() {
		
		long currentUserID = dbHandler.getSettings().getCurrentUserID();
		
		User u = dbHandler.getUser(currentUserID);
		
		// A user without a token gets one from the server, and the reply is stored before the
		// result is returned.
		if (u.getTvToken() == null) {
			
			genereateToken(dbHandler);
			
		} else {
			
			finish(u);
			
		}
		
	}
	
	private void handleTokenRequest() {
		
		dbHandler = new DatabaseHandler(this);
		
		// Without stored settings there is no current user id to read, so the app is opened
		// instead.
		if (dbHandler.getSettings() == null) {
			finishAndOpenApp();
			return;
		} else {
			askPermission();
		}
		
	}
	
	private void login(long feoUserId, String feoTvToken) {
		DatabaseHandler handler = new DatabaseHandler(this);
		
		if (handler.getSettings() == null) {
			finishAndOpenApp();
			return;
		} else {
			// The passed user id and token are not used yet
			finishAndOpenApp();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		String action = intent.getAction();
	    String type = intent.getType();
	
	    // Both branches need ACTION_SEND, and the MIME type then picks the request.
	    if (Intent.ACTION_SEND.equals(action) && type.equals("application/get_tv")) {
	    	handleTokenRequest();
	    } else if (Intent.ACTION_SEND.equals(action) && type.equals("application/give_tv")) {
	    	
	    	// A missing user id reads as 0.
	    	long feoUserId = intent.getLongExtra(KEY_USER_ID, 0);
	    	String feoTvToken = intent.getStringExtra(KEY_TV_TOKEN);
	    	
	    	login(feoUserId, feoTvToken);
	    	
	    } else {
	    	finish();
	    }
	}

}
