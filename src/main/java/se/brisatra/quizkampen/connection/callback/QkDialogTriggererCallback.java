package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * A {@link QkCallback} whose API errors may open a dialog. Subclasses say what happens once the
 * user has closed that error dialog.
 */
public abstract class QkDialogTriggererCallback extends QkCallback {

    protected QkDialogTriggererCallback(@NonNull Context context) {
        super(context);
    }

    /**
     * Called when the user closes the dialog that an API error opened.
     */
    protected abstract void onErrorDialogDismissed();
}
