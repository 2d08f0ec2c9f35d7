package se.brisatra.quizkampen.views.mopub;

import java.util.Map;

/**
 * The app's full-screen ad: loaded ahead, then shown between rounds.
 */
public abstract class AbstractMoPubInterstitialWrapper {

    public abstract void setInterstitialAdListener(InterstitialWrapperAdListener listener);

    public abstract void setLocalExtras(Map<String, Object> localExtras);

    public abstract String getKeywords();

    public abstract void setKeywords(String keywords);

    /**
     * The object of the ad network that holds the ad.
     */
    public abstract Object getDelegate();

    public abstract void load();

    public abstract boolean isReady();

    /**
     * Whether the loaded ad is a takeover that the app shows in its own popup.
     */
    public abstract boolean isTakeover();

    public abstract void show();

    /**
     * Called by the app when it has shown a takeover ad itself.
     */
    public abstract void onInterstitialShown();

    public abstract String getLastReport();

    public abstract void destroy();
}
