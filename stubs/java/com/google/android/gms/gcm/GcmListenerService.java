// Stand-in for Google Play services' GcmListenerService: a push arrives as a start of this service whose extras are the message.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    /**
     * The extras of the starting intent are the message; "from" names the sender. A
     * "message_type" of "deleted_messages" says that pending messages were dropped instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            Bundle data = new Bundle(intent.getExtras());
            if ("deleted_messages".equals(data.getString("message_type"))) {
                onDeletedMessages();
            } else {
                String from = data.getString("from");
                data.remove("from");
                onMessageReceived(from, data);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) { }

    public void onDeletedMessages() { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
