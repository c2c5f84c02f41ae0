/*
 * Extends the generic price with only an event type code and no customer link, which sets it apart
 * from CustomerServiceEventPrice.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.price.GenericPrice;

/** The price of a service event type (1 increase, 2 decrease of circulating inventory) in a general price list. */
public class GeneralServiceEventPrice extends GenericPrice {

    /**
     * Holds 0 until set; the setter accepts any int.
     */
    private int eventType;

    public GeneralServiceEventPrice() {
    }

    public GeneralServiceEventPrice(long id) {
        super(id);
    }

    public int getEventType() {
        return eventType;
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
    }
}
