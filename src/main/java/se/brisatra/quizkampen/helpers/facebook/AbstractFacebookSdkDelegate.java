package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;

import com.facebook.FacebookSdk;

/**
 * Starts the Facebook SDK. Get one from {@link FacebookSdkDelegateProvider#getDelegate()}.
 */
public abstract class AbstractFacebookSdkDelegate {

    public abstract void sdkInitialize(Context applicationContext, FacebookSdk.InitializeCallback initializeCallback);
}
