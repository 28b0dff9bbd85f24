// Stand-in for the moshi-jsonapi library: a JSON:API document whose "data" is an array.
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The primary resources as a list, and the "included" resources keyed by their identifier.
 */
public class ArrayDocument<T extends Resource> extends ArrayList<T> {

    private final Map<ResourceIdentifier, Resource> included = new LinkedHashMap<>();

    public Map<ResourceIdentifier, Resource> getIncluded() {
        return included;
    }
}
