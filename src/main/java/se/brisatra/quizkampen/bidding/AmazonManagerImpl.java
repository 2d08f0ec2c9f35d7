package se.brisatra.quizkampen.bidding;

import android.content.Context;

/**
 * No-op implementation of the {@link AmazonManager}.
 * Doesn't do anything.
 */
public class AmazonManagerImpl implements AmazonManager {

    @Override
    public void init(Context context, boolean testMode) {}

    /**
     * Returns a new no-op loader on every call; nothing is cached here.
     */
    @Override
    public AdLoaderWrapper getAdLoader(Context context) {
        return new AdLoaderWrapperImpl(context);
    }
}
