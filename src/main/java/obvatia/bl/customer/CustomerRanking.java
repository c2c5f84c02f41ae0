/*
 * A persistent ranking class of customers, made of a code and a description. Both are plain
 * strings that are null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A ranking class of customers. */
public class CustomerRanking extends PersistentObject {

    /**
     * Neither uniqueness nor format is enforced here.
     */
    private String code;
    private String description;

    public CustomerRanking() {
    }

    public CustomerRanking(long id) {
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
