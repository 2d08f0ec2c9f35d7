/*
 * Meets the bidding interface with empty methods, so price checks and attaching or detaching top
 * bids on banners and interstitials have no effect.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;
import android.view.View;

/**
 * No-op implementation of the {@link AppnexusManager}.
 * Doesn't do anything.
 */
public class AppnexusManagerImpl implements AppnexusManager {

    @Override
    public void initPriceCheck(Context contextForAds) {}

    /**
     * The ad object and uuid are both ignored.
     */
    @Override
    public void attachTopBidForInterstitial(Object interstitialAd, String uuid) {}

    @Override
    public void attachTopBidForBanner(View bannerAd, String uuid) {}

    @Override
    public void detachTopBidForInterstitial(Object interstitialAd) {}

    @Override
    public void detachTopBidForBanner(View bannerAd) {}
}
