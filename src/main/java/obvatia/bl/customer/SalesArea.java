/*
 * Sales area with a code and a description and plain accessors only; the description is a single
 * string, not one per language as in SeasonType.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A sales area that customers belong to. */
public class SalesArea extends PersistentObject {

    private String code;
    private String description;

    public SalesArea() {
    }

    public SalesArea(long id) {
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
