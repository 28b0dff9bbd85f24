/*
 * Converts Retrofit bodies of JSON:API types with Moshi. For each declared type, documentAdapter
 * picks the adapter; both converter methods return null for other types, which makes Retrofit try
 * its next factory. A response declared as a single Resource is read as an ObjectDocument and its
 * resource is returned. A request Resource is wrapped in a new ObjectDocument before it is
 * written.
 */
package com.renvinix.echeckit.network;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import moe.banana.jsonapi2.ArrayDocument;
import moe.banana.jsonapi2.ObjectDocument;
import moe.banana.jsonapi2.Resource;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Retrofit converter for JSON:API bodies: ObjectDocument and ArrayDocument as they are, a single
 * Resource as the "data" of an ObjectDocument. Other types are left to the next factory.
 */
public class JsonApiConverterFactory extends Converter.Factory {

    /**
     * Content type given to every request body these converters write.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/vnd.api+json");

    private final Moshi moshi;

    /**
     * Instances are made only through create.
     */
    private JsonApiConverterFactory(Moshi moshi) {
        this.moshi = moshi;
    }

    public static JsonApiConverterFactory create(Moshi moshi) {
        return new JsonApiConverterFactory(moshi);
    }

    /**
     * The document adapter for a JSON:API type, null for other types.
     */
    private JsonAdapter<Object> documentAdapter(Type type) {
        Class<?> raw = Types.getRawType(type);
        if (ObjectDocument.class.isAssignableFrom(raw) || ArrayDocument.class.isAssignableFrom(raw)) {
            return moshi.adapter(type);
        }
        // A Resource type gets the ObjectDocument adapter because the body is a document whose
        // data holds the resource. For example, Call<Report> reads the whole document and then
        // unwraps it.
        return Resource.class.isAssignableFrom(raw) ? moshi.<Object>adapter(ObjectDocument.class) : null;
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        final JsonAdapter<Object> documentAdapter = documentAdapter(type);
        if (documentAdapter == null) {
            return null;
        }
        // The converter unwraps the document only when the declared type is a Resource.
        final boolean single = Resource.class.isAssignableFrom(Types.getRawType(type));
        return new Converter<ResponseBody, Object>() {
            @Override
            public Object convert(ResponseBody value) throws IOException {
                try {
                    Object document = documentAdapter.fromJson(value.source());
                    return single ? ((ObjectDocument<?>) document).get() : document;
                } finally {
                    // The body is closed in finally, so it is released even when parsing throws.
                    value.close();
                }
            }
        };
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        final JsonAdapter<Object> documentAdapter = documentAdapter(type);
        if (documentAdapter == null) {
            return null;
        }
        return new Converter<Object, RequestBody>() {
            @Override
            public RequestBody convert(Object value) throws IOException {
                if (value instanceof Resource) {
                    ObjectDocument<Resource> document = new ObjectDocument<>();
                    document.set((Resource) value);
                    value = document;
                }
                // The document is written into an in-memory buffer, and its bytes become the body.
                Buffer buffer = new Buffer();
                documentAdapter.toJson(buffer, value);
                return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
            }
        };
    }
}
