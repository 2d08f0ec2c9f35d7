package se.brisatra.quizkampen.views.mopub;

import android.support.annotation.NonNull;

/**
 * Told when the ad of a banner wrapper has loaded or failed.
 */
public interface BannerWrapperAdListener {

    void onBannerLoaded(@NonNull AbstractMoPubViewWrapper banner);

    void onBannerFailed(@NonNull AbstractMoPubViewWrapper banner, @NonNull MoPubErrorCodeWrapper errorCode);
}
