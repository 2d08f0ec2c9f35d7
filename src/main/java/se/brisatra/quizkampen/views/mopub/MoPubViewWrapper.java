package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The banner wrapper of this build. It is linked to no ad network (the app is premium and requests
 * no ads): its view stays empty and every load ends as "no fill".
 */
public class MoPubViewWrapper extends AbstractMoPubViewWrapper {

    private final FrameLayout mView;
    private BannerWrapperAdListener mListener;
    private String mKeywords;
    private String mLastReport = "";

    public MoPubViewWrapper(Activity activity) {
        mView = new FrameLayout(activity);
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void setAdUnitId(String adUnitId) {
    }

    @Override
    public void setAutoRefreshEnabled(boolean enabled) {
    }

    @Override
    public void setBannerAdListener(BannerWrapperAdListener listener) {
        mListener = listener;
    }

    @Override
    public String getKeywords() {
        return mKeywords;
    }

    @Override
    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    @Override
    public void loadAd() {
        mLastReport = "no ad network";
        if (mListener != null) {
            mListener.onBannerFailed(this, new MoPubErrorCodeWrapper(MoPubErrorCodeWrapper.ErrorCode.NO_FILL));
        }
    }

    @Override
    public void forceRefresh() {
        loadAd();
    }

    @Override
    public String getLastReport() {
        return mLastReport;
    }

    @Override
    public void destroy() {
        mListener = null;
    }
}
