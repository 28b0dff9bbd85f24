// Stand-in for the moshi-jsonapi library: a JSON:API document whose "data" is one resource.
package moe.banana.jsonapi2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One primary resource and the "included" resources keyed by their identifier.
 */
public class ObjectDocument<T extends Resource> {

    private T data;

    private final Map<ResourceIdentifier, Resource> included = new LinkedHashMap<>();

    public T get() {
        return data;
    }

    public void set(T data) {
        this.data = data;
    }

    public Map<ResourceIdentifier, Resource> getIncluded() {
        return included;
    }
}
