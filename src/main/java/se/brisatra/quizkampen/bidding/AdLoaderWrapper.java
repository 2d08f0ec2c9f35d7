package se.brisatra.quizkampen.bidding;

/**
 * Loads header bids for an ad slot before the ad itself is requested.
 */
public interface AdLoaderWrapper {

    enum AdLoaderSize {
        BANNER, INTERSTITIAL
    }

    void setAutoRefresh(int millis);

    Object getUsedSize();

    void loadAd(DTBCallbackWrapper dtbCallbackWrapper);

    void setSize(AdLoaderSize adLoaderSize, String slotId);

    void forceRefresh();

    void destroy();
}
