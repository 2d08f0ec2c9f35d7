package se.brisatra.quizkampen.bidding;

/**
 * Told when a bid request of an {@link AdLoaderWrapper} ends.
 */
public interface DTBCallbackWrapper {

    void onSuccess(DTBAdResponseWrapper dtbAdResponse);

    void onFailure(Object adError);
}
