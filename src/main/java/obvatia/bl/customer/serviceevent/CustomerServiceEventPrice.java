/*
 * Extends the generic price with an event type code and the customer record it belongs to; it is
 * the customer-specific counterpart of GeneralServiceEventPrice.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.price.GenericPrice;

/** A customer-specific price of a service event type. */
public class CustomerServiceEventPrice extends GenericPrice {

    /**
     * A plain int, so any code is accepted; it is 0 when never set.
     */
    private int eventType;
    /**
     * The owning customer record; set by callers and not checked here.
     */
    private CustomerGeneral customerGeneral;

    public CustomerServiceEventPrice() {
    }

    public CustomerServiceEventPrice(long id) {
        super(id);
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }

    public CustomerGeneral getCustomerGeneral() {
        return customerGeneral;
    }

    public void setCustomerGeneral(CustomerGeneral customerGeneral) {
        this.customerGeneral = customerGeneral;
    }
}
