/*
 * Forwards analytics calls to FlurryAgent: plain events, events with string parameters, and
 * session start and end for a context. Callers obtain it through FlurryDelegateProvider.
 */
package se.brisatra.quizkampen.helpers.flurry;

import android.content.Context;
import android.support.annotation.NonNull;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

final class FlurryDelegate extends AbstractFlurryDelegate {
    @Override
    public void logEvent(@NonNull final String eventName) {
        FlurryAgent.logEvent(eventName);
    }

    @Override
    public void logEvent(@NonNull final String eventName, @NonNull final String[]... values) {
        // With no pairs the plain overload is used, so no empty parameter map is sent.
        if (values.length == 0) {
            FlurryAgent.logEvent(eventName);
        } else {
            Map<String, String> map = new HashMap<>();
            // Each pair becomes one entry, with value[0] as key and value[1] as value. A later
            // pair with the same key replaces the earlier one. An inner array shorter than two
            // throws ArrayIndexOutOfBoundsException.
            for (String[] value : values) {
                map.put(value[0], value[1]);
            }
            FlurryAgent.logEvent(eventName, map);
        }
    }

    @Override
    public void onEndSession(@NonNull final Context context) {
        FlurryAgent.onEndSession(context);
    }

    @Override
    public void onStartSession(@NonNull Context context, @NonNull final String apiKey) {
            FlurryAgent.onStartSession(context, apiKey);
    }
}
