/*
 * Joins a PersistentObject ID with one long and one boolean; the only constructor sets all three,
 * and the setters can change the number and the flag afterwards.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/** An ID with a number and a flag. */
public class DTONumberBoolean extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private long number;
    private boolean flag;

    public DTONumberBoolean(long id, long number, boolean flag) {
        super(id);
        this.number = number;
        this.flag = flag;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
