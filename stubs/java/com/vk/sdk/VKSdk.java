// Stand-in for the VK SDK's VKSdk: every login signs in the stand-in's own VK identity below.
package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.api.VKError;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class VKSdk {

    /**
     * The identity every login signs in. The stand-in game server seeds a player with this VK id.
     */
    public static final String USER_ID = "20000001";
    public static final String EMAIL = "frida.vk@example.com";

    private static final int REQUEST_CODE_LOGIN = 0x6b76;
    private static final String PREFS = "com.vk.sdk.StandIn";
    private static final String KEY_USER_ID = "user_id";

    private static Context sApplicationContext;
    private static VKAccessToken sCurrent;

    /**
     * Remembers the application and restores the token saved by an earlier login.
     */
    public static synchronized void initialize(Context context) {
        sApplicationContext = context.getApplicationContext();
        String userId = sApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER_ID, null);
        sCurrent = userId == null ? null : new VKAccessToken(userId, EMAIL);
    }

    public static synchronized boolean isLoggedIn() {
        return sCurrent != null;
    }

    static synchronized VKAccessToken currentToken() {
        return sCurrent;
    }

    /**
     * The authorisation screen is not shown: it answers at once that the user signed in, through
     * the activity's onActivityResult (on the main looper) like the real one.
     */
    public static void login(final Activity activity, String... scope) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    method.setAccessible(true);
                    method.invoke(activity, REQUEST_CODE_LOGIN, Activity.RESULT_OK, new Intent());
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    public static void logout() {
        setCurrent(null);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data, VKCallback<VKAccessToken> callback) {
        if (requestCode != REQUEST_CODE_LOGIN) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            VKAccessToken token = new VKAccessToken(USER_ID, EMAIL);
            setCurrent(token);
            callback.onResult(token);
        } else {
            callback.onError(new VKError());
        }
        return true;
    }

    private static void setCurrent(VKAccessToken token) {
        VKAccessToken old;
        synchronized (VKSdk.class) {
            old = sCurrent;
            sCurrent = token;
            if (sApplicationContext != null) {
                sApplicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                        .putString(KEY_USER_ID, token == null ? null : token.userId).apply();
            }
        }
        VKAccessTokenTracker.notifyTracking(old, token);
    }
}
