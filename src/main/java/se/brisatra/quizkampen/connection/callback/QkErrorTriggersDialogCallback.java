/*
 * Turns an API error response into a one-button alert built from the popup title and message
 * fields, shown on the UI thread of the callback's activity. Dismissing the alert calls
 * onErrorDialogDismissed.
 */
package se.brisatra.quizkampen.connection.callback;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.base.R;
import se.brisatra.quizkampen.dialogs.custom.CustomDialog;

/**
 * A {@link QkDialogTriggererCallback} specialization/augmentation that will trigger an alert
 * dialog upon error. If you need dismiss api_error related logic please look at this classes
 * parent {@link QkDialogTriggererCallback}.
 */
public abstract class QkErrorTriggersDialogCallback extends QkDialogTriggererCallback {

    protected QkErrorTriggersDialogCallback(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onApiError(JSONObject result) {
        // optString does not return null for a missing key, so a missing title or message never
        // reaches the builder as null.
        final String popUpTitle = result.optString(JSON_KEY_POPUP_TITLE);
        final String popUpText = result.optString(JSON_KEY_POPUP_MESS);

        final Runnable dialogDismissListener = new Runnable() {
            @Override
            public void run() {
                onErrorDialogDismissed();
            }
        };

        // With only a plain Context there is no activity, so no dialog appears and the dismiss
        // listener never runs.
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked inside the posted runnable because the activity may start finishing
                    // between posting and running.
                    if (!mActivity.isFinishing()) {
                        new CustomDialog.Builder(mActivity)
                                .withTitle(popUpTitle)
                                .withText(popUpText)
                                .addButton(CustomDialog.Builder.ACTION_POSITIVE,
                                        mActivity.getString(R.string.general_ok), null, true, true)
                                .setDismissListener(dialogDismissListener)
                                .build().show();
                    }
                }
            });
        }
    }
}
