/*
 * Callbacks for an interstitial wrapper's ad. Subclasses must handle loaded, shown and dismissed,
 * while a failure by default only logs the error code's name, so a listener need not handle
 * failures.
 */
package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;
import android.util.Log;

/**
 * Told about the life of the ad of an interstitial wrapper.
 */
public abstract class InterstitialWrapperAdListener {

    protected abstract void onInterstitialLoaded(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper);

    protected abstract void onInterstitialShown(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper);

    protected abstract void onInterstitialDismissed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper);

    protected void onInterstitialFailed(@NonNull AbstractMoPubInterstitialWrapper interstitialWrapper, @NonNull MoPubErrorCodeWrapper errorCode) {
        // getCode is non-null, so name() is called without a check.
        Log.i("Interstitial", "no interstitial: " + errorCode.getCode().name());
    }
}
