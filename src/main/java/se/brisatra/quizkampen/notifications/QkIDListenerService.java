package se.brisatra.quizkampen.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class QkIDListenerService extends InstanceIDListenerService {

    /**
     * Called when the InstanceID token is refreshed; starts the registration
     * service to fetch and register the new token.
     */
    @Override
    public void onTokenRefresh() {

        // Token fetching runs in the IntentService's background thread, not in this callback.
        Intent i = new Intent(this, QkRegistrationIntentService.class);
        startService(i);
    }
}
