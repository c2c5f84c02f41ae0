/*
 * A stored code and description pair that can be built empty, with only an ID, or complete in one
 * constructor call.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A national account that customers belong to. */
public class NationalAccount extends PersistentObject {

    private String code;
    private String description;

    public NationalAccount() {
    }

    public NationalAccount(long id) {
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

    /**
     * Passes the ID to the parent constructor and sets both texts at once, so no setter calls are
     * needed afterwards.
     */
    public NationalAccount(long id, String code, String description) {
        super(id);
        this.code = code;
        this.description = description;
    }
}
