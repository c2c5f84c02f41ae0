/*
 * Adds a whole number and a name to the ID of PersistentObject; each of the three constructors
 * fills in one more of them, leaving number at 0 and name null where they are not given.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/** An ID with a number and a name (a count, a setting and its value ...). */
public class DTONumber extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long number;
    private String name;

    public DTONumber(long id) {
        super(id);
    }

    public DTONumber(long id, long number) {
        super(id);
        this.number = number;
    }

    /**
     * The only constructor that sets the name.
     */
    public DTONumber(long id, long number, String name) {
        super(id);
        this.number = number;
        this.name = name;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
