/*
 * Exposes the shared login popup dialog to callers through two calls only: forwarding activity
 * results and showing it after a delay. newInstance rebinds the shared dialog at once, which
 * rebuilds it and, for linked users, already starts a login.
 */
package se.brisatra.quizkampen.helpers.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

public class FacebookOnLoginPopupDialogDelegator {

    private final FacebookOnLoginPopupDialog mDelegate;

    private FacebookOnLoginPopupDialogDelegator(@NonNull final FacebookOnLoginPopupDialog delegate) {
        mDelegate = delegate;
    }

    /**
     * Each delegator is new, but they all wrap the same static dialog instance, now bound to this
     * activity and user.
     */
    public static FacebookOnLoginPopupDialogDelegator newInstance(@NonNull final Activity activity,
                                                                  final long userId) {
        return new FacebookOnLoginPopupDialogDelegator(
                FacebookOnLoginPopupDialog.getInstance(activity, userId));
    }

    public void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
        // Must be called from the hosting activity's onActivityResult so the Facebook login can
        // finish.
        mDelegate.onActivityResult(requestCode, resultCode, data);
    }

    public void showIfShould(@NonNull final Context applicationContext) {
        // Waits 500 ms on the main looper before the product check runs and the dialog is possibly
        // shown; the context is used only for that check.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                mDelegate.showIfShould(applicationContext);
            }
        }, 500);
    }
}
