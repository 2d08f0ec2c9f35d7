/*
 * Keeps one process-wide factory that creates each bidding manager on first request and hands back
 * that same instance on later calls.
 */
package se.brisatra.quizkampen.bidding;

/**
 * Class that creates and caches Managers for ad bidding.
 */
public class BidProviderFactory {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static BidProviderFactory sInstance = new BidProviderFactory();

    private AmazonManager mAmazonManager;
    private AppnexusManager mAppnexusManager;

    private BidProviderFactory() {}

    public static BidProviderFactory getInstance() {
        return sInstance;
    }

    public AmazonManager getAmazonManager() {
        if (mAmazonManager != null) {
            return mAmazonManager;
        }

        // Only no-op implementations are created here, so every manager returned does nothing.
        mAmazonManager = new AmazonManagerImpl();

        return mAmazonManager;
    }

    public AppnexusManager getAppnexusManager() {
        if (mAppnexusManager != null) {
            return mAppnexusManager;
        }

        mAppnexusManager = new AppnexusManagerImpl();

        return mAppnexusManager;
    }
}
