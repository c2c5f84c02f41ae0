/*
 * Adds only a customer link to GenericPrice, which supplies the rest of the charge.
 */
package obvatia.bl.customer;

import obvatia.bl.price.GenericPrice;

/** The customer's cash delay charge, valid from its start date. */
public class CustomerCashDelayCharge extends GenericPrice {

    /**
     * Null after either constructor until setCustomer is called.
     */
    private Customer customer;

    public CustomerCashDelayCharge() {
    }

    public CustomerCashDelayCharge(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
