package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryDay extends PersistentObject {

    private int dayNumber;
    private char deliveryType;

    public DeliveryDay() {
    }
    public DeliveryDay(long id) {
        super(id);
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(int dayNumber) {
        this.dayNumber = dayNumber;
    }

    public char getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(char deliveryType) {
        this.deliveryType = deliveryType;
    }
}
