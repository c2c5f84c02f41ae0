/*
 * Lombok's @Getter and @Setter generate the accessors for resourceName and allowUsage, so no
 * hand-written methods exist; allowUsage is a plain int with no range enforced.
 */
package obvatia.bl.rest;

import lombok.Getter;
import lombok.Setter;
import obvatia.bl.PersistentObject;

/** A resource of the REST API that system users may be allowed to use, by its name. */
@Getter
@Setter
public class RestResource extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private String resourceName;
    private int allowUsage;

    public RestResource() {
    }

    public RestResource(long id) {
        super(id);
    }
}
