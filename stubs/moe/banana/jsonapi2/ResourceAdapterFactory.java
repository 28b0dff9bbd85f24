// Stand-in for the moshi-jsonapi library: the Moshi factory that reads and writes JSON:API documents.
package moe.banana.jsonapi2;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Gives adapters for ObjectDocument and ArrayDocument. Resources inside them are mapped by their
 * @JsonApi type: "id" through getId/setId, "attributes" from the class's own fields (Moshi adapters,
 * @Json names; static, transient and @IgnoreField fields skipped) and "relationships" from HasOne
 * fields. Plain resource types are left to the other adapters of the Moshi instance.
 */
public class ResourceAdapterFactory implements JsonAdapter.Factory {

    private final Map<String, Class<? extends Resource>> types;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> types) {
        this.types = types;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Collects the resource classes that documents may hold.
     */
    public static class Builder {

        private final Map<String, Class<? extends Resource>> types = new HashMap<>();

        @SafeVarargs
        public final Builder add(Class<? extends Resource>... classes) {
            for (Class<? extends Resource> c : classes) {
                types.put(c.getAnnotation(JsonApi.class).type(), c);
            }
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(types);
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        Class<?> raw = Types.getRawType(type);
        // Only the two document classes get an adapter here; the library's factory also serves
        // Resource subclasses, relationships and identifiers on their own.
        if (!annotations.isEmpty() || (raw != ObjectDocument.class && raw != ArrayDocument.class)) {
            return null;
        }
        return new DocumentAdapter(moshi, raw == ArrayDocument.class);
    }

    private class DocumentAdapter extends JsonAdapter<Object> {

        private final Moshi moshi;

        private final boolean array;

        DocumentAdapter(Moshi moshi, boolean array) {
            this.moshi = moshi;
            this.array = array;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object fromJson(JsonReader reader) throws IOException {
            Map<String, Object> json = (Map<String, Object>) reader.readJsonValue();
            if (json == null) {
                return null;
            }
            // Every resource of the document, for HasOne.get().
            Map<ResourceIdentifier, Resource> resources = new HashMap<>();
            Object document;
            Map<ResourceIdentifier, Resource> included;
            // Only "data" and "included" are read, and toJson writes only these; the library also
            // handles a document's "errors", "meta" and "links", which are dropped here.
            Object data = json.get("data");
            if (array) {
                ArrayDocument<Resource> arrayDocument = new ArrayDocument<>();
                for (Object item : (List<Object>) data) {
                    Resource resource = readResource((Map<String, Object>) item, resources);
                    if (resource != null) {
                        arrayDocument.add(resource);
                    }
                }
                included = arrayDocument.getIncluded();
                document = arrayDocument;
            } else {
                ObjectDocument<Resource> objectDocument = new ObjectDocument<>();
                if (data != null) {
                    objectDocument.set(readResource((Map<String, Object>) data, resources));
                }
                included = objectDocument.getIncluded();
                document = objectDocument;
            }
            List<Object> includedJson = (List<Object>) json.get("included");
            if (includedJson != null) {
                for (Object item : includedJson) {
                    Resource resource = readResource((Map<String, Object>) item, resources);
                    if (resource != null) {
                        included.put(identifier(resource), resource);
                    }
                }
            }
            return document;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void toJson(JsonWriter writer, Object value) throws IOException {
            writer.beginObject();
            writer.name("data");
            Map<ResourceIdentifier, Resource> included;
            if (value instanceof ArrayDocument) {
                writer.beginArray();
                for (Resource resource : (ArrayDocument<Resource>) value) {
                    writeResource(writer, resource);
                }
                writer.endArray();
                included = ((ArrayDocument<Resource>) value).getIncluded();
            } else {
                Resource resource = ((ObjectDocument<Resource>) value).get();
                if (resource == null) {
                    writer.nullValue();
                } else {
                    writeResource(writer, resource);
                }
                included = ((ObjectDocument<Resource>) value).getIncluded();
            }
            if (!included.isEmpty()) {
                writer.name("included");
                writer.beginArray();
                for (Resource resource : included.values()) {
                    writeResource(writer, resource);
                }
                writer.endArray();
            }
            writer.endObject();
        }

        /**
         * Builds the resource of a known type; unknown types give null.
         */
        @SuppressWarnings("unchecked")
        private Resource readResource(Map<String, Object> json, Map<ResourceIdentifier, Resource> resources) {
            Class<? extends Resource> type = types.get(json.get("type"));
            if (type == null) {
                return null;
            }
            Map<String, Object> attributes = (Map<String, Object>) json.get("attributes");
            Map<String, Object> relationships = (Map<String, Object>) json.get("relationships");
            try {
                Resource resource = type.getDeclaredConstructor().newInstance();
                resource.setId((String) json.get("id"));
                for (Field field : fields(type)) {
                    String name = name(field);
                    // Only HasOne fields become relationships here; the library also maps HasMany
                    // relationships.
                    if (field.getType() == HasOne.class) {
                        Object relationship = relationships == null ? null : relationships.get(name);
                        Object linkage = relationship instanceof Map ? ((Map<String, Object>) relationship).get("data") : null;
                        if (linkage instanceof Map) {
                            Map<String, Object> l = (Map<String, Object>) linkage;
                            field.set(resource, new HasOne<>(new ResourceIdentifier((String) l.get("type"), (String) l.get("id")), resources));
                        }
                    } else if (attributes != null && attributes.containsKey(name)) {
                        Object value = attributes.get(name);
                        if (value != null || !field.getType().isPrimitive()) {
                            field.set(resource, moshi.adapter(field.getGenericType()).fromJsonValue(value));
                        }
                    }
                }
                resources.put(identifier(resource), resource);
                return resource;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @SuppressWarnings("unchecked")
        private void writeResource(JsonWriter writer, Resource resource) throws IOException {
            writer.beginObject();
            writer.name("type").value(resource.getClass().getAnnotation(JsonApi.class).type());
            writer.name("id").value(resource.getId());
            List<Field> hasOnes = new ArrayList<>();
            writer.name("attributes");
            writer.beginObject();
            try {
                for (Field field : fields(resource.getClass())) {
                    if (field.getType() == HasOne.class) {
                        hasOnes.add(field);
                        continue;
                    }
                    Object value = field.get(resource);
                    writer.name(name(field));
                    if (value == null) {
                        writer.nullValue();
                    } else {
                        ((JsonAdapter<Object>) moshi.adapter(field.getGenericType())).toJson(writer, value);
                    }
                }
                writer.endObject();
                if (!hasOnes.isEmpty()) {
                    writer.name("relationships");
                    writer.beginObject();
                    for (Field field : hasOnes) {
                        HasOne<?> hasOne = (HasOne<?>) field.get(resource);
                        if (hasOne == null) {
                            continue;
                        }
                        writer.name(name(field)).beginObject().name("data").beginObject()
                                .name("type").value(hasOne.getLinkage().getType())
                                .name("id").value(hasOne.getLinkage().getId())
                                .endObject().endObject();
                    }
                    writer.endObject();
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            writer.endObject();
        }
    }

    private static ResourceIdentifier identifier(Resource resource) {
        return new ResourceIdentifier(resource.getClass().getAnnotation(JsonApi.class).type(), resource.getId());
    }

    /**
     * The fields below Resource that are read and written; a field named "id" is left to getId/setId.
     */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != Resource.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                        || field.isAnnotationPresent(IgnoreField.class) || "id".equals(name(field))) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String name(Field field) {
        Json json = field.getAnnotation(Json.class);
        return json == null ? field.getName() : json.name();
    }
}
