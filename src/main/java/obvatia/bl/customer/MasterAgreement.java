/*
 * A stored master agreement holding just a code and a description, both plain strings that stay
 * null until their setters are called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MasterAgreement extends PersistentObject {

    private String code;
    private String description;

    public MasterAgreement() {
    }
    public MasterAgreement(long id) {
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
