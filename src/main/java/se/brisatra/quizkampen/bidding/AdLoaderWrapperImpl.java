/*
 * Meets the ad loader interface with empty bodies, so a caller can hold a loader whose calls have
 * no effect.
 */
package se.brisatra.quizkampen.bidding;

import android.content.Context;

/**
 * No-op implementation of the {@link AdLoaderWrapper}.
 * Doesn't do anything.
 */
public class AdLoaderWrapperImpl implements AdLoaderWrapper {

    /**
     * The context is ignored and nothing is kept.
     */
    public AdLoaderWrapperImpl(Context context) {}

    @Override
    public void setAutoRefresh(int millis) {}

    @Override
    public Object getUsedSize() {
        // Always null, so callers reading the used size must handle null.
        return null;
    }

    @Override
    public void loadAd(DTBCallbackWrapper dtbCallbackWrapper) {}

    @Override
    public void setSize(AdLoaderSize adLoaderSize, String placeHolster) {}

    @Override
    public void forceRefresh() {}

    @Override
    public void destroy() {}
}
