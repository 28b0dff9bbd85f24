// Stand-in for the moshi-jsonapi library: a to-one relationship of a resource.
package moe.banana.jsonapi2;

import java.util.Map;

/**
 * Links to one resource; get() finds it in the document the owner was read from.
 */
public class HasOne<T extends Resource> {

    private final ResourceIdentifier linkage;

    private final transient Map<ResourceIdentifier, Resource> resources;

    HasOne(ResourceIdentifier linkage, Map<ResourceIdentifier, Resource> resources) {
        this.linkage = linkage;
        this.resources = resources;
    }

    ResourceIdentifier getLinkage() {
        return linkage;
    }

    /**
     * The related resource, or null when the document did not carry it.
     */
    @SuppressWarnings("unchecked")
    public T get() {
        return resources == null ? null : (T) resources.get(linkage);
    }
}
