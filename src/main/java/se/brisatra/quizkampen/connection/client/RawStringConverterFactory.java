/*
 * Retrofit converter factory that passes bodies through as plain strings. Outgoing strings become
 * text/plain request bodies, and incoming bodies are read fully into a String. Both factory
 * methods return a converter whatever the requested type, so this factory answers for every type
 * it is asked about.
 */
package se.brisatra.quizkampen.connection.client;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

final class RawStringConverterFactory extends Converter.Factory {

    @SuppressWarnings("unused")
    public static RawStringConverterFactory create() {
        return new RawStringConverterFactory();
    }

    @Override
    public Converter<ResponseBody, String> fromResponseBody(Type type, Annotation[] annotations) {
        return new RawFromStringConverter();
    }

    @Override
    public Converter<String, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
        return new RawToStringConverter();
    }

    private static class RawToStringConverter implements Converter<String, RequestBody> {
        @Override
        public RequestBody convert(String value) throws IOException {
            // The media type carries no charset parameter.
            return RequestBody.create(MediaType.parse("text/plain"), value);
        }
    }

    private static class RawFromStringConverter implements Converter<ResponseBody, String> {
        @Override
        public String convert(ResponseBody value) throws IOException {
            // Reads the whole body into memory and decodes it with the platform default charset.
            return new String(value.bytes());
        }
    }
}
