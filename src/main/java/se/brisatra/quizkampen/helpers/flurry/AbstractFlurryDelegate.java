package se.brisatra.quizkampen.helpers.flurry;

import android.content.Context;

/**
 * Flurry analytics sessions and events. Get one from {@link FlurryDelegateProvider#getDelegate()}.
 */
public abstract class AbstractFlurryDelegate {

    public abstract void logEvent(String eventName);

    /**
     * @param values pairs of parameter name and value
     */
    public abstract void logEvent(String eventName, String[]... values);

    public abstract void onStartSession(Context context, String apiKey);

    public abstract void onEndSession(Context context);
}
