// Stand-in for the Facebook SDK's AccessToken: the token of the stand-in's signed-in identity.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

    private static final String PREFS = "com.facebook.AccessTokenManager.SharedPreferences";
    private static final String KEY_USER_ID = "user_id";

    private static AccessToken sCurrent;

    private final String mUserId;
    private final String mToken;

    public AccessToken(String userId) {
        mUserId = userId;
        mToken = "standin-fb-token-" + userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    /**
     * Sets (or with null clears) the current token; it is kept in the preferences of the
     * application given to FacebookSdk.sdkInitialize, so it outlives the process like the real one.
     */
    public static synchronized void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
        Context context = FacebookSdk.getApplicationContext();
        if (context != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
            if (token == null) {
                editor.remove(KEY_USER_ID);
            } else {
                editor.putString(KEY_USER_ID, token.mUserId);
            }
            editor.apply();
        }
    }

    static synchronized void loadCurrentAccessToken(Context context) {
        String userId = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER_ID, null);
        sCurrent = userId == null ? null : new AccessToken(userId);
    }

    public String getToken() {
        return mToken;
    }

    String getUserId() {
        return mUserId;
    }
}
