/*
 * Adds only a Customer link to GenericPrice, whose inherited fields carry the price itself; the
 * customer stays null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.price.GenericPrice;

/** The customer's label layout price, valid from its start date. */
public class CustomerLabelLayoutPrice extends GenericPrice {

    private Customer customer;

    public CustomerLabelLayoutPrice() {
    }

    public CustomerLabelLayoutPrice(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }
}
