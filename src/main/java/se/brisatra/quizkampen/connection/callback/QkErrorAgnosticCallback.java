package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A common implementation of the {@link QkCallback} which ignores errors (the default error
 * triggered dialogs are still triggered).
 */
public abstract class QkErrorAgnosticCallback extends QkCallback {

    protected QkErrorAgnosticCallback(@NonNull Context context) {
        super(context);
    }

    protected QkErrorAgnosticCallback(@NonNull Activity activity) {
        super(activity);
    }

    /**
     * Final and empty, so API errors are dropped. onApiSuccess still runs unless the response sets
     * skip.
     */
    @Override
    protected final void onApiError(JSONObject result) {

    }
}
