/*
 * Starts the Facebook SDK with debug logging turned off, passing the caller's initialize callback
 * through.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.FacebookSdk;

/* default */ final class FacebookSdkDelegate extends AbstractFacebookSdkDelegate {

    /* default */ FacebookSdkDelegate() { }

    @Override
    public void sdkInitialize(@NonNull final Context applicationContext, final FacebookSdk
                                      .InitializeCallback initializeCallback) {
        // The debug flag is set before initialization so it applies from the start.
        FacebookSdk.setIsDebugEnabled(false);
        FacebookSdk.sdkInitialize(applicationContext, initializeCallback);
    }
}
