/*
 * A persistent chain made of a code and a description. It can be built empty, by id alone, or
 * fully through the three-argument constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Chain extends PersistentObject {

    private String code;
    private String description;

    public Chain() {
    }
    public Chain(long id) {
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
     * Fills id, code and description in one step, with no check on any of them.
     */
    public Chain(long id, String code, String description) {
        super(id);
        this.code = code;
        this.description = description;
    }
}
