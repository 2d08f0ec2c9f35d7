package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A {@link QkErrorTriggersDialogCallback} that shows the error dialog and does nothing when it is
 * closed.
 */
public abstract class QkErrorDialogAgnosticErrorTriggersDialogCallback extends QkErrorTriggersDialogCallback {

    protected QkErrorDialogAgnosticErrorTriggersDialogCallback(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onErrorDialogDismissed() {

    }
}
