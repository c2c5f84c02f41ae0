/*
 * Carries a repair type group's code and description as a plain get/set bean, beside the fields of
 * PersistentResource.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.RepairTypeGroup;
import obvatia.rest.client.entities.PersistentResource;

/**
 * Resource form of RepairTypeGroup.
 */
public class RepairTypeGroupResource extends PersistentResource<RepairTypeGroup> {

    /**
     * No check on length, emptiness or null happens here; any value is passed on unchanged.
     */
    private String code;
    private String description;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

}
