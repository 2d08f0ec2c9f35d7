// Stand-in for the Facebook SDK's LoginManager: every login signs in the stand-in's own identity (GraphRequest.ME_ID).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;

import java.util.Collection;

public class LoginManager {

    private static final int REQUEST_CODE_LOGIN = 0xface;

    private static LoginManager sInstance;

    private LoginManager() { }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE_LOGIN, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    AccessToken.setCurrentAccessToken(new AccessToken(GraphRequest.ME_ID));
                    callback.onSuccess(new LoginResult());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The login screen is not shown: it answers at once that the user signed in, through the
     * activity's onActivityResult like the real one.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        CallbackManager.deliverResult(activity, REQUEST_CODE_LOGIN, Activity.RESULT_OK, new Intent());
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
