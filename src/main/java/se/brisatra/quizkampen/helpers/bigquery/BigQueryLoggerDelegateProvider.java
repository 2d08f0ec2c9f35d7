package se.brisatra.quizkampen.helpers.bigquery;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Hands out loggers of events for the app's server.
 */
public final class BigQueryLoggerDelegateProvider {

    private BigQueryLoggerDelegateProvider() { }

    /**
     * @return a new logger bound to the context
     */
    public static AbstractBigQueryLoggerDelegate newLogger(@NonNull Context context) {
        return new BigQueryLoggerDelegate(context);
    }
}
