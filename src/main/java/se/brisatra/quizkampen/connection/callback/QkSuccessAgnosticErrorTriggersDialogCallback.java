package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A common implementation of the {@link QkCallback} which ignores successes (the default error
 * triggered dialogs are still triggered).
 */
public abstract class QkSuccessAgnosticErrorTriggersDialogCallback extends QkErrorTriggersDialogCallback {

    protected QkSuccessAgnosticErrorTriggersDialogCallback(@NonNull Activity context) {
        super(context);
    }

    /**
     * Final and empty, so only error handling remains. Requiring an Activity gives the error
     * dialog somewhere to show.
     */
    @Override
    protected final void onApiSuccess(JSONObject result) {

    }
}
