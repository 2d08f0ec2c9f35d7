package se.brisatra.quizkampen.views.mopub;

import android.app.Activity;

import java.util.Map;

/**
 * The interstitial wrapper of this build. It is linked to no ad network (the app is premium and
 * requests no ads): it is never ready and every load ends as "no fill".
 */
public class MoPubInterstitialWrapper extends AbstractMoPubInterstitialWrapper {

    private InterstitialWrapperAdListener mListener;
    private String mKeywords;
    private String mLastReport = "";

    public MoPubInterstitialWrapper(Activity activity, String adUnitId) {
    }

    @Override
    public void setInterstitialAdListener(InterstitialWrapperAdListener listener) {
        mListener = listener;
    }

    @Override
    public void setLocalExtras(Map<String, Object> localExtras) {
    }

    @Override
    public String getKeywords() {
        return mKeywords;
    }

    @Override
    public void setKeywords(String keywords) {
        mKeywords = keywords;
    }

    /**
     * There is no ad network object: the wrapper stands for itself.
     */
    @Override
    public Object getDelegate() {
        return this;
    }

    @Override
    public void load() {
        mLastReport = "no ad network";
        if (mListener != null) {
            mListener.onInterstitialFailed(this, new MoPubErrorCodeWrapper(MoPubErrorCodeWrapper.ErrorCode.NO_FILL));
        }
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isTakeover() {
        return false;
    }

    @Override
    public void show() {
    }

    @Override
    public void onInterstitialShown() {
        if (mListener != null) {
            mListener.onInterstitialShown(this);
        }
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
