package se.brisatra.quizkampen.helpers.bigquery;

/**
 * The analytics events the app sends to its own server. Get one from
 * {@link BigQueryLoggerDelegateProvider#newLogger(android.content.Context)}.
 */
public abstract class AbstractBigQueryLoggerDelegate {

    public abstract void logEvent(String eventName);

    public abstract void logEvent(String eventName, String extraTag, String extraValue);
}
