/*
 * Holds a competitor with a code and a description; it can be built empty, from an ID, or from ID,
 * code and description in one step.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class Competitor extends PersistentObject {

    private String code;
    private String description;

    public Competitor() {
    }
    public Competitor(long id) {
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
     * Same as the ID constructor followed by setCode and setDescription.
     */
    public Competitor(long id, String code, String description) {
        super(id);
        this.code = code;
        this.description = description;
    }
}
