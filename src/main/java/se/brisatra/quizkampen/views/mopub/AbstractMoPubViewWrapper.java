package se.brisatra.quizkampen.views.mopub;

import android.view.View;

/**
 * The app's banner ad: a view to place in the layout and the calls that load its ad.
 */
public abstract class AbstractMoPubViewWrapper {

    public abstract View getView();

    public abstract void setAdUnitId(String adUnitId);

    public abstract void setAutoRefreshEnabled(boolean enabled);

    public abstract void setBannerAdListener(BannerWrapperAdListener listener);

    public abstract String getKeywords();

    public abstract void setKeywords(String keywords);

    public abstract void loadAd();

    public abstract void forceRefresh();

    public abstract String getLastReport();

    public abstract void destroy();
}
