// Stand-in for the moshi-jsonapi library: base class of JSON:API resources.
package moe.banana.jsonapi2;

/**
 * A JSON:API resource. Its type comes from @JsonApi, its attributes from the subclass's own fields.
 * Models that keep their own id field override getId and setId.
 */
public class Resource {

    private transient String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Hashes by id, so subclasses that compare by id work in hash sets.
     */
    @Override
    public int hashCode() {
        String id = getId();
        return id == null ? 0 : id.hashCode();
    }
}
