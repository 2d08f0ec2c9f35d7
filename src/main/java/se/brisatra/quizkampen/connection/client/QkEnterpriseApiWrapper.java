/*
 * Enterprise variant of QkApiWrapper: a lazily created singleton over the enterprise client's
 * service. Its enterprise calls show a progress dialog and then return the Retrofit Call
 * unexecuted, for the caller to enqueue or execute.
 */
package se.brisatra.quizkampen.connection.client;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import retrofit.Call;

import se.brisatra.quizkampen.helpers.billing.Base64;

final class QkEnterpriseApiWrapper extends QkApiWrapper {

    private static volatile QkEnterpriseApiWrapper instance;
    private static final Object LOCK = new Object();

    public QkEnterpriseApiWrapper(@NonNull Context context) {
        // Creates the enterprise client singleton if needed, which requires a non-null context
        // when no client exists yet.
        super(QkEnterpriseApiClient.getInstance(context).getService(context));
    }

    public static QkEnterpriseApiWrapper getInstance(Context context) {
        QkEnterpriseApiWrapper result = getMyInstance(context);

        // An Activity context replaces the dialog activity on every call; other contexts leave it
        // unchanged.
        if (context instanceof Activity) {
            result.setActivityForDialog((Activity) context);
        }

        return result;
    }

    private static QkEnterpriseApiWrapper getMyInstance(Context context) {
        QkEnterpriseApiWrapper result = instance;

        // Double-checked creation using the base class's isInitialized test; the volatile field
        // makes the unsynchronized read see a complete object.
        if (!isInitialized(result)) {
            synchronized (LOCK) {
                result = instance;

                if (!isInitialized(result)) {
                    instance = result = new QkEnterpriseApiWrapper(context);
                }
            }
        }

        return result;
    }

    @Override
    public Call<JSONObject> findSuggestedOpponents() {
        showProgressDialog();

        return mService.findSuggestedOpponents();
    }

    @Override
    public Call<JSONObject> getEnterpriseSettings() {
        showProgressDialog();

        return mService.getEnterpriseSettings();
    }

    @Override
    public Call<JSONObject> requestLoginPin(@NonNull String pin) {
        // The Base64 of the auth string built from the pin is sent along with the plain pin.
        String info = generateBaseAuthString(pin);
        showProgressDialog();

        return mService.requestLoginPin(Base64.encode(info.getBytes()), pin);
    }

    @Override
    public Call<JSONObject> startNewBotGame() {
        showProgressDialog();

        return mService.startNewBotGame();
    }
}
