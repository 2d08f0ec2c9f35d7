/*
 * Lazily creates one process-wide API client for the enterprise product and picks its server URL
 * from string resources.
 */
package se.brisatra.quizkampen.connection.client;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.jetbrains.annotations.Contract;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.helpers.ProductHelper;

public final class QkEnterpriseApiClient extends QkAbstractApiClient {

    /**
     * volatile so the unsynchronized first read in getInstance sees a fully constructed client.
     */
    private static volatile QkEnterpriseApiClient mInstance;

    private static final Object LOCK = new Object();

    private QkEnterpriseApiClient(@NonNull final Context context) {
        super(context);
    }

    @Contract("!null -> !null")
    public static QkEnterpriseApiClient getInstance(@Nullable Context context) {
        QkEnterpriseApiClient result = mInstance;

        if (result == null) {
            synchronized (LOCK) {
                result = mInstance;

                if (result == null) {
                    // With no context and no existing instance, null is returned and nothing is
                    // cached, so a later call with a context can still create the client.
                    if (context == null) {
                        result = null;
                    } else {
                        mInstance = result = new QkEnterpriseApiClient(context);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public String generateBaseUrl(@NonNull final Context context) {
        int enterprise_resource_id = R.string.quiz_server_url;

        // The staging build uses the staging URL resource; any other build uses the production
        // one.
        if (ProductHelper.isStaging(context)) {
            enterprise_resource_id = R.string.quiz_server_staging;
        }

        String server = context.getString(enterprise_resource_id);

        // A :8080 port or an appspot host marks the server as a development server.
        if (server.contains(":8080") || server.contains("appspot")) {
            setIsDevelopmentServer(true);
        }

        // The trailing slash makes relative endpoint paths resolve beneath the base path rather
        // than replacing its last segment.
        if (!server.endsWith("/")) {
            server += "/";
        }

        return server;
    }

    @Override
    @Contract("null -> null")
    IQkApiService getService(@Nullable Context context) {
        // Goes through the singleton, so the service belongs to whichever client getInstance
        // holds, not necessarily this one.
        return context == null ? null : getInstance(context).getService();
    }
}
