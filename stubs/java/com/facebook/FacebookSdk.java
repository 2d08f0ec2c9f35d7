// Stand-in for the Facebook SDK's entry point (FacebookSdk): reaches no Facebook server.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public interface InitializeCallback {
        void onInitialized();
    }

    private static Context sApplicationContext;

    private FacebookSdk() { }

    public static void setIsDebugEnabled(boolean enabled) {
        // The stand-in writes no debug log.
    }

    /**
     * Remembers the application and restores the access token saved by an earlier login.
     */
    public static synchronized void sdkInitialize(Context context, InitializeCallback callback) {
        sApplicationContext = context.getApplicationContext();
        AccessToken.loadCurrentAccessToken(sApplicationContext);
        if (callback != null) {
            callback.onInitialized();
        }
    }

    static synchronized Context getApplicationContext() {
        return sApplicationContext;
    }
}
