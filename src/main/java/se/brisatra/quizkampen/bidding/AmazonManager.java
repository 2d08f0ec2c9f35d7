package se.brisatra.quizkampen.bidding;

import android.content.Context;

/**
 * Hands out bid loaders for the Amazon slots.
 */
public interface AmazonManager {

    void init(Context context, boolean testMode);

    AdLoaderWrapper getAdLoader(Context context);
}
