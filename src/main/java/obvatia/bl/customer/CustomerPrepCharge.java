/*
 * A price entry bound to one customer; the amount, priority and start and end dates come from the
 * inherited GenericPrice.
 */
package obvatia.bl.customer;

import obvatia.bl.price.GenericPrice;

/** The customer's preparation charge, valid from its start date. */
public class CustomerPrepCharge extends GenericPrice {

    /**
     * Neither constructor sets it, so it stays null until setCustomer is called.
     */
    private Customer customer;

    public CustomerPrepCharge() {
    }

    public CustomerPrepCharge(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
