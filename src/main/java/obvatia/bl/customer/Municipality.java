/*
 * A stored code and description pair, built either empty or with an ID passed up to
 * PersistentObject. Both fields stay null until their setters are called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A municipality of customer addresses. */
public class Municipality extends PersistentObject {

    private String code;
    private String description;

    public Municipality() {
    }

    public Municipality(long id) {
        super(id);
    }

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
