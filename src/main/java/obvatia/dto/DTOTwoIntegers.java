/*
 * Pairs two ints so one call can return both; the empty constructor leaves them at 0 for the
 * setters to fill.
 */
package obvatia.dto;

import java.io.Serializable;

/** Two numbers (a maximum and a sum, ...). */
public class DTOTwoIntegers implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * What first and second mean depends on whoever fills them; nothing here names them.
     */
    private int first;
    private int second;

    public DTOTwoIntegers() {
    }

    public DTOTwoIntegers(int first, int second) {
        this.first = first;
        this.second = second;
    }

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}
