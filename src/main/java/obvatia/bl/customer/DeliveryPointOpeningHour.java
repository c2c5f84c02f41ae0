/*
 * Ties a delivery point to a Day and holds nothing else; neither reference is filled by the
 * constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryPointOpeningHour extends PersistentObject {

    /**
     * Other code compares the day number of the Day with weekdays, so a Day without a loaded day
     * number reads as 0.
     */
    private Day day;
    private DeliveryPoint deliveryPoint;

    public DeliveryPointOpeningHour() {
    }
    public DeliveryPointOpeningHour(long id) {
        super(id);
    }

    public Day getDay() {
        return day;
    }

    public void setDay(Day day) {
        this.day = day;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }
}
