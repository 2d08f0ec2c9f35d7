package se.brisatra.quizkampen.bidding;

import android.content.Context;
import android.view.View;

/**
 * Attaches the best AppNexus bid to an ad before it loads.
 */
public interface AppnexusManager {

    void initPriceCheck(Context contextForAds);

    void attachTopBidForInterstitial(Object interstitialAd, String uuid);

    void attachTopBidForBanner(View bannerAd, String uuid);

    void detachTopBidForInterstitial(Object interstitialAd);

    void detachTopBidForBanner(View bannerAd);
}
