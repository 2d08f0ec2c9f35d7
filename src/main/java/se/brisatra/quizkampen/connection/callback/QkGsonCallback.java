package se.brisatra.quizkampen.connection.callback;

import android.app.Activity;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import se.brisatra.quizkampen.models.GsonModel;

/**
 * Creates a {@link QkCallback} object that automatically deserializes the result into a {@link GsonModel}.
 */
public abstract class QkGsonCallback<T extends GsonModel> extends QkErrorDialogAgnosticErrorTriggersDialogCallback {

    private final Class<T> mModel;

    /**
     * @param context The activity used during the callback, make sure to send in
     *                {@code getActivity()} from fragments or edge case activities (avoiding the user could get a sometimes
     *                odd back-button experience when the app enters an abnormal state). Most of the time a standard {@code context} will work.
     * @param model The {@link se.brisatra.quizkampen.models.GsonModel} that will be inserted into the class
     */
    protected QkGsonCallback(@NonNull Activity context, Class<T> model) {
        super(context);
        mModel = model;
    }

    /**
     * Final, so subclasses get the typed model instead. The whole JSON, including any popup keys,
     * is deserialized.
     */
    @Override
    protected final void onApiSuccess(JSONObject result) {
        final T model = GsonModel.deserialize(result.toString(), mModel);
        onApiSuccess(model);
    }

    protected abstract void onApiSuccess(T model);
}
