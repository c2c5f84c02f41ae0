/*
 * Adds only a Customer link to GenericPrice, whose inherited fields carry the price itself; the
 * customer stays null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.price.GenericPrice;

/** The customer's exchange charge, valid from its start date. */
public class CustomerExchangeCharge extends GenericPrice {

    private Customer customer;

    public CustomerExchangeCharge() {
    }

    public CustomerExchangeCharge(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
