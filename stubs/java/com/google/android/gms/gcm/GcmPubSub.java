// Stand-in for Google Play services' GcmPubSub: there is no push server to hold topic subscriptions.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class GcmPubSub {

    private GcmPubSub() { }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub();
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic or token: " + topic);
        }
    }
}
