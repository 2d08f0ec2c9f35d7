package se.brisatra.quizkampen.bidding;

/**
 * No-op implementation of the {@link DTBAdResponseWrapper}.
 * Doesn't do anything.
 */
public class DTBAdResponseWrapperImpl extends DTBAdResponseWrapper {

    /**
     * Every getter returns null, so callers must handle a missing response, keywords and price
     * points.
     */
    @Override
    public Object getResponse() {
        return null;
    }

    @Override
    public String getMoPubKeywords() {
        return null;
    }

    @Override
    public String getPricePoints(Object adSize) {
        return null;
    }
}
