/*
 * A persistent communication method made of a code and a description, created empty or carrying
 * only its id.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A way of communicating with a customer (table COMMUNICATIONMETHOD). */
public class CommunicationMethod extends PersistentObject {

    private String code;
    private String description;

    public CommunicationMethod() {
    }
    /**
     * Carries only the id; code and description stay null until they are set.
     */
    public CommunicationMethod(long id) {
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
