/*
 * Links a customer to one transport article, with a flag that marks it as that customer's default
 * article.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A transport article that the customer uses. */
public class CustomerTransportArticle extends PersistentObject {

    private Customer customer;
    private TransportArticle transportArticle;
    /**
     * False unless set. Nothing here limits a customer to one default, so several records for one
     * customer can all be true.
     */
    private boolean defaultArticle;

    public CustomerTransportArticle() {
    }

    public CustomerTransportArticle(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public TransportArticle getTransportArticle() {
        return transportArticle;
    }

    public void setTransportArticle(TransportArticle transportArticle) {
        this.transportArticle = transportArticle;
    }

    public boolean isDefaultArticle() {
        return defaultArticle;
    }

    public void setDefaultArticle(boolean defaultArticle) {
        this.defaultArticle = defaultArticle;
    }
}
