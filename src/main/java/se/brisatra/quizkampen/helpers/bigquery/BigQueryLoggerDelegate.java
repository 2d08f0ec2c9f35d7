/*
 * Sends named analytics events to the backend through the QkApiWrapper singleton in a
 * fire-and-forget way. Each call builds a Retrofit call and enqueues it, and neither the response
 * nor a failure reaches the caller. The one-argument logEvent passes to the three-argument form,
 * so both paths send the same request.
 */
package se.brisatra.quizkampen.helpers.bigquery;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

import se.brisatra.quizkampen.connection.client.QkApiWrapper;

public final class BigQueryLoggerDelegate extends AbstractBigQueryLoggerDelegate {

    public static final String EVENT_NAME_PROMO_SHOWN = "promo_shown";
    public static final String EVENT_NAME_PROMO_CLICKED = "promo_clicked";

    public static final String EVENT_NAME_FACEBOOK_FRIEND_PUSH = "facebook_friend_push_clicked";
    public static final String EVENT_NAME_REMATCH_DETECTION_PUSH = "rematch_detection_push_clicked";

    public static final String EVENT_NAME_CORNER_SHOWN = "corner_shown";
    public static final String EVENT_NAME_CORNER_PRESSED = "corner_pressed";

    public static final String EVENT_NAME_RECOMMENDED_ADD_FRIEND = "EVENT_RECOMMENDED_ADD_FRIEND";
    public static final String EVENT_NAME_RECOMMENDED_SKIP = "EVENT_RECOMMENDED_SKIP_OPPONENT";
    public static final String EVENT_NAME_RECOMMENDED_START_GAME = "EVENT_RECOMMENDED_START_GAME";
    public static final String EVENT_NAME_RECOMMENDED_VISIBLE = "EVENT_RECOMMENDED_VISIBLE";
    public static final String EVENT_NAME_RECOMMENDED_HIDE = "EVENT_RECOMMENDED_HIDE_OPPONENTS";

    private Context context;

    /**
     * Package-private, so instances are created only within this package; the context is kept to
     * look up the API wrapper for every event.
     */
    BigQueryLoggerDelegate(@NonNull Context context) {
        this.context = context;
    }

    @Override
    public void logEvent(@NonNull String eventName) {
        // Tag and value are sent as null, which gives an event with no extra field.
        logEvent(eventName, null, null);
    }

    @Override
    public void logEvent(String eventName, String extraTag, String extraValue) {
        Call<JSONObject> qkApiCallable = QkApiWrapper.getInstance(this.context).logEvent(eventName, extraTag, extraValue);
        // enqueue runs the request asynchronously, so this method returns before the server
        // answers, and the empty callbacks drop the outcome.
        qkApiCallable.enqueue(new Callback<JSONObject>() {

            @Override
            public void onResponse(Response<JSONObject> response, Retrofit retrofit) {
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }
}
