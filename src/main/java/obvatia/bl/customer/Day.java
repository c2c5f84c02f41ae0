package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Day extends PersistentObject {

    private byte dayNumber;

    public Day() {
    }
    public Day(long id) {
        super(id);
    }

    public byte getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(byte dayNumber) {
        this.dayNumber = dayNumber;
    }
}
