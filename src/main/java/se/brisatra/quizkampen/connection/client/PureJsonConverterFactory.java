/*
 * Parses every Retrofit response body into an org.json JSONObject, whatever type is requested.
 */
package se.brisatra.quizkampen.connection.client;

import com.crashlytics.android.Crashlytics;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Converter;

final class PureJsonConverterFactory extends Converter.Factory {

    public static PureJsonConverterFactory create() {
        return new PureJsonConverterFactory();
    }

    @Override
    public Converter<ResponseBody, ?> fromResponseBody(Type type, Annotation[] annotations) {
        // A converter is returned for every type, so no factory registered after this one is asked
        // about response bodies.
        return new PureJsonResponseBodyConverter();
    }

    private static class PureJsonResponseBodyConverter
            implements Converter<ResponseBody, JSONObject> {
        @Override
        public JSONObject convert(ResponseBody value) throws IOException {
            JSONObject o = null;
            try {
                // If the body is not a JSON object, the exception is logged to Crashlytics and
                // null is returned, so callers must handle null. The body is closed only on this
                // failure path.
                o = new JSONObject(new String(value.bytes()));
            } catch (JSONException e) {
                try {
                    value.close();
                } catch (IOException e1) {
                    // Don't care
                }
                Crashlytics.logException(e);
            }
            return o;
        }
    }
}
