package se.brisatra.quizkampen.act.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import se.brisatra.quizkampen.act.base.QkActivity;
import se.brisatra.quizkampen.act.base.QkBackgroundActivity;
import se.brisatra.quizkampen.act.gametable.GameTableActivity;
import se.brisatra.quizkampen.act.newgame.FacebookFriend;
import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.connection.callback.QkErrorDialogAgnosticErrorTriggersDialogCallback;
import se.brisatra.quizkampen.connection.client.QkApiWrapper;
import se.brisatra.quizkampen.connection.common.QkGaeJsonHelper;
import se.brisatra.quizkampen.database.DatabaseHandler;
import se.brisatra.quizkampen.facebook.QkFacebookListener;
import se.brisatra.quizkampen.helpers.ProductHelper;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;
import se.brisatra.quizkampen.helpers.facebook.FacebookHelper;

/**
 * The launcher. A logged-in player (a stored settings row) goes straight to the game table, and
 * product 2 to the PIN login. Everyone else gets the start screen: quick start with a name, log
 * in, create an account, or connect with Facebook. The login screens open the game table
 * themselves and answer result code 1, which closes this screen.
 */
public class MainActivity extends QkActivity implements View.OnClickListener, QkFacebookListener {

	/**
	 * Extra of the local broadcast PinInputActivity sends, under its class name as action, when
	 * the PIN login succeeded: this screen then closes.
	 */
	public static final String KEY_ACTION_FINISH = MainActivity.class.getName() + ".KEY_ACTION_FINISH";

	private static final int REQUEST_LOGIN = 1;
	private static final int RESULT_LOGGED_IN = 1;

	private FacebookHelper mFacebookHelper;
	private BroadcastReceiver mPinFinishReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		QkSettingsHelper settings = new DatabaseHandler(this).getSettings();
		if (settings != null) {
			Intent intent = new Intent(this, GameTableActivity.class);
			intent.putExtra(DatabaseHandler.KEY_USER_ID, settings.getCurrentUserID());
			startActivity(intent);
			finish();
			return;
		}

		if (ProductHelper.getProduct(this) == ProductHelper.PRODUCT_QUIZKAMPEN_ENTERPRISE) {
			mPinFinishReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getBooleanExtra(KEY_ACTION_FINISH, false)) {
						finish();
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(mPinFinishReceiver, new IntentFilter(PinInputActivity.class.getName()));
			startActivityForResult(new Intent(this, PinInputActivity.class), REQUEST_LOGIN);
			return;
		}

		QkBackgroundActivity.setBackgroundWithPattern(this);
		setContentView(R.layout.activity_main);
		findViewById(R.id.quickStartButton).setOnClickListener(this);
		findViewById(R.id.loginButton).setOnClickListener(this);
		findViewById(R.id.createAccountButton).setOnClickListener(this);
		findViewById(R.id.facebookButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.quickStartButton) {
			startActivityForResult(new Intent(this, NewGameTableUserActivity.class), REQUEST_LOGIN);
		} else if (id == R.id.loginButton) {
			startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
		} else if (id == R.id.createAccountButton) {
			startActivityForResult(new Intent(this, CreateUserActivity.class), REQUEST_LOGIN);
		} else if (id == R.id.facebookButton) {
			mFacebookHelper = new FacebookHelper(this);
			mFacebookHelper.login(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mFacebookHelper != null) {
			mFacebookHelper.onActivityResult(requestCode, resultCode, data);
		}
		// A login screen answers 1 once it has opened the game table. The PIN login is this
		// screen's only content, so leaving it in any way closes this screen too.
		if (requestCode == REQUEST_LOGIN && (resultCode == RESULT_LOGGED_IN || mPinFinishReceiver != null)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (mPinFinishReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mPinFinishReceiver);
		}
		super.onDestroy();
	}

	/**
	 * Logs in the player of this Facebook account, or, when the server knows no such player, asks
	 * for a name for a new account tied to it.
	 */
	@Override
	public void facebookLoginSucceeded(final String facebookId, String token, String name, final String email) {
		QkApiWrapper.getInstance(this).loginUsingFacebook(facebookId, token)
				.enqueue(new QkErrorDialogAgnosticErrorTriggersDialogCallback(this) {
			@Override
			protected void onApiSuccess(JSONObject response) {
				if (response.optBoolean("logged_in")) {
					long userId = QkGaeJsonHelper.saveUserRequest(MainActivity.this, response, new DatabaseHandler(MainActivity.this));
					Intent intent = new Intent(MainActivity.this, GameTableActivity.class);
					intent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
					intent.putExtra(GameTableActivity.SHOW_FB_ON_LOGIN_POPUP, response.optBoolean("show_fb_popup"));
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(MainActivity.this, ChooseUserNameActivity.class);
					intent.putExtra(ChooseUserNameActivity.KEY_FACEBOOK_ID, facebookId);
					intent.putExtra(ChooseUserNameActivity.KEY_EMAIL, email);
					startActivityForResult(intent, REQUEST_LOGIN);
				}
			}
		});
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void connectionError() {
	}

	@Override
	public void fetchUserInfoStart() {
	}

	@Override
	public void fetchUserInfoFinished() {
	}

	@Override
	public void friendListReceived(List<String> ids, Map<String, String> idNameMap, List<FacebookFriend> friendList) {
	}

	/**
	 * Opens the game table for a player who has just logged in or finished the welcome screens.
	 */
	public static class GameTableLauncher {

		/**
		 * Broadcast to close the welcome screens that lead to the game table.
		 */
		public static final String ACTION_FINISH = GameTableLauncher.class.getName() + ".ACTION_FINISH";

		/**
		 * @param finishWelcomeFlow  broadcast ACTION_FINISH, which closes the welcome screens
		 * @param showFbOnLoginPopup let the game table show the Facebook friends popup
		 * @param finishCaller       close the calling activity
		 */
		public static void launchGameTableActivity(Context context, long userId, boolean finishWelcomeFlow,
		                                           boolean showFbOnLoginPopup, boolean finishCaller) {
			Intent intent = new Intent(context, GameTableActivity.class);
			intent.putExtra(DatabaseHandler.KEY_USER_ID, userId);
			intent.putExtra(GameTableActivity.SHOW_FB_ON_LOGIN_POPUP, showFbOnLoginPopup);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);

			if (finishWelcomeFlow) {
				context.sendBroadcast(new Intent(ACTION_FINISH).setPackage(context.getPackageName()));
			}
			if (finishCaller && context instanceof Activity) {
				((Activity) context).finish();
			}
		}
	}
}
