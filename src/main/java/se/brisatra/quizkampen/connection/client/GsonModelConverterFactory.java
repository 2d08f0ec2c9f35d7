/*
 * Turns Retrofit response bodies into GsonModel subclasses by reading the whole body as text and
 * passing it to GsonModel.deserialize with the requested class.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

import se.brisatra.quizkampen.models.GsonModel;

final class GsonModelConverterFactory<T extends GsonModel> extends Converter.Factory {

    public static GsonModelConverterFactory create() {
        return new GsonModelConverterFactory();
    }

    @Override
    public Converter<ResponseBody, T> fromResponseBody(Type type, Annotation[] annotations) {
        // Returning null lets Retrofit try the next factory. The type is cast to Class, so a
        // parameterized type throws ClassCastException instead.
        if (GsonModel.class.isAssignableFrom((Class<?>) type))
            return new GsonModelResponseBodyConverter<>((Class<T>) type);

        return null;
    }

    private static class GsonModelResponseBodyConverter<T extends GsonModel>
            implements Converter<ResponseBody, T> {

        final Class<T> type;

        GsonModelResponseBodyConverter(Class<T> type) {
            this.type = type;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {
            // The body is decoded with the platform default charset. A failure when closing it is
            // ignored because the result is already built.
            T result = GsonModel.deserialize(new String(value.bytes()), type);
            try {
                value.close();
            } catch (IOException e) {
                // Don't care
            }
            return result;
        }
    }
}
