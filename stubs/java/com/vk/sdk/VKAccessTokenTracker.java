// Stand-in for the VK SDK's VKAccessTokenTracker: told by VKSdk when the current token changes.
package com.vk.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class VKAccessTokenTracker {

    private static final List<VKAccessTokenTracker> sTracking = new CopyOnWriteArrayList<>();

    public abstract void onVKAccessTokenChanged(VKAccessToken oldToken, VKAccessToken newToken);

    public void startTracking() {
        if (!sTracking.contains(this)) {
            sTracking.add(this);
        }
    }

    static void notifyTracking(VKAccessToken oldToken, VKAccessToken newToken) {
        for (VKAccessTokenTracker tracker : sTracking) {
            tracker.onVKAccessTokenChanged(oldToken, newToken);
        }
    }
}
