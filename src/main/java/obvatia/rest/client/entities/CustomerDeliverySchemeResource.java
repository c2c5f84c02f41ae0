/*
 * Links a customer, held by ID, to a delivery scheme with a day value and an active flag, as a
 * PersistentResource over CustomerDeliveryScheme with plain accessors.
 */
package obvatia.rest.client.entities;

import obvatia.bl.customer.CustomerDeliveryScheme;

public class CustomerDeliverySchemeResource extends PersistentResource<CustomerDeliveryScheme> {
    private DeliverySchemeResource deliveryScheme;
    private long customerID;
    /**
     * Stored as a byte, so an int argument needs a cast, and values outside -128..127 wrap, e.g.
     * (byte) 200 becomes -56.
     */
    private byte day;
    private boolean active;
    /**
     * Kept apart from the nested deliveryScheme object. Setting either leaves the other unchanged,
     * so the ID and the object match only if the caller sets both.
     */
    private long deliverySchemeID;

    public long getDeliverySchemeID() {
        return deliverySchemeID;
    }

    public void setDeliverySchemeID(long deliverySchemeID) {
        this.deliverySchemeID = deliverySchemeID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte day) {
        this.day = day;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public DeliverySchemeResource getDeliveryScheme() {
        return deliveryScheme;
    }

    public void setDeliveryScheme(DeliverySchemeResource deliverySchemeResource) {
        this.deliveryScheme = deliverySchemeResource;
    }

}
