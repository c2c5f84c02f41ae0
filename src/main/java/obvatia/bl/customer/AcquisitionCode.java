/*
 * A persistent acquisition code with a code and a description, created empty or by id through the
 * PersistentObject constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** An acquisition code: how a customer was acquired. */
public class AcquisitionCode extends PersistentObject {

    private String code;
    private String description;

    public AcquisitionCode() {
    }

    /**
     * Builds a code that carries only its id, with code and description still null.
     */
    public AcquisitionCode(long id) {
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
