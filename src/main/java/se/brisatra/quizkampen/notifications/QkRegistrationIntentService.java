package se.brisatra.quizkampen.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import se.brisatra.quizkampen.connection.client.QkAbstractApiClient;
import se.brisatra.quizkampen.helpers.QkSettingsHelper;

/**
 * IntentService handles one intent at a time on a worker thread, so the blocking getToken call
 * stays off the main thread.
 */
public class QkRegistrationIntentService extends IntentService {

	public static final String PREF_KEY_SENT_TOKEN_TO_SERVER = "sentTokenToServer";

	private static final String TAG = QkRegistrationIntentService.class.getName();

	/**
	 * Topics for the app.
	 */
	private static final String[] TOPICS = {"global"};

	public QkRegistrationIntentService() {
		super(TAG);
	}

	/**
	 * Stores the registration ID for the current user, if one is logged in, and hands it on for registration.
	 */
	private boolean sendRegistrationToServer(final String regId) {

		Log.i(TAG, "Registering device");

		long userId = QkSettingsHelper.getCurrentUserId(QkRegistrationIntentService.this);
		// With no logged-in user (id 0 or less), nothing is stored. True is still returned, so the
		// sent flag gets set anyway.
		if (userId > 0) {
			QkSettingsHelper.setRegId(this, userId, regId);
			QkSettingsHelper.handleRegId(this, userId);
		}

		return true;
	}

	/**
	 * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
	 *
	 * @param token GCM token
	 * @throws IOException if unable to reach the GCM PubSub service
	 */
	private void subscribeTopics(String token) throws IOException {
		GcmPubSub pubSub = GcmPubSub.getInstance(this);
		for (String topic : TOPICS) {
			pubSub.subscribe(token, "/topics/" + topic, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean sentTokenToServer = false;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			// May block on the network and throw IOException. The catch below then clears the sent
			// flag.
			String regId = instanceID.getToken(QkAbstractApiClient.SENDER_ID, "GCM", null);

			// Register this RegId on the server unless that was already done
			if (!sharedPreferences.getBoolean(PREF_KEY_SENT_TOKEN_TO_SERVER, false)) {
				sentTokenToServer = sendRegistrationToServer(regId);
			} else {
				sentTokenToServer = true;
			}
			
			// Topic subscription repeats on every run once the flag is set, including runs where
			// sending was skipped.
			if (sentTokenToServer) {
				sharedPreferences.edit().putBoolean(PREF_KEY_SENT_TOKEN_TO_SERVER, true).apply();

				// Subscribe to any topics of interest
				subscribeTopics(regId);
			}

		} catch (Exception e) {
			Log.e(TAG, "Failed to complete token refresh", e);
			// Clearing the flag makes the next run register again
			sharedPreferences.edit().putBoolean(PREF_KEY_SENT_TOKEN_TO_SERVER, false).apply();
		}
	}

}
