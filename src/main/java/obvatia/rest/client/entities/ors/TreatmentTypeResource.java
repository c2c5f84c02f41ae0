/*
 * Carries a treatment type's code and description as a plain get/set bean, beside the common
 * fields that PersistentResource holds.
 */
package obvatia.rest.client.entities.ors;

import obvatia.bl.product.TreatmentType;
import obvatia.rest.client.entities.PersistentResource;

/**
 * Resource form of TreatmentType.
 */
public class TreatmentTypeResource extends PersistentResource<TreatmentType> {

    /**
     * Both fields start null and stay null until their setters are called; no check on length or
     * emptiness happens here.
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
