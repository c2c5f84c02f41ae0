/*
 * A Day with a one-character delivery type, which DeliverySchemeProcedures compares with 'B' when
 * only billing days are wanted.
 */
package obvatia.bl.customer;

public class DeliveryDay extends Day {

    private char deliveryType;

    public DeliveryDay() {
    }
    public DeliveryDay(long id) {
        super(id);
    }

    /**
     * Narrows the int to a byte, so values outside -128..127 wrap; for example, 200 becomes -56.
     */
    public void setDayNumber(int dayNumber) {
        setDayNumber((byte) dayNumber);
    }

    public char getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(char deliveryType) {
        this.deliveryType = deliveryType;
    }
}
