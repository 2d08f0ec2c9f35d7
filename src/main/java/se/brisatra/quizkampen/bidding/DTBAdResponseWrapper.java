package se.brisatra.quizkampen.bidding;

/**
 * The answer of a bid request: the response, its keywords for the ad request and its price points.
 */
public abstract class DTBAdResponseWrapper {

    public abstract Object getResponse();

    public abstract String getMoPubKeywords();

    public abstract String getPricePoints(Object adSize);
}
