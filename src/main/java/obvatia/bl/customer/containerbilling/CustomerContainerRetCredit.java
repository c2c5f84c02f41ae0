/*
 * Marks a customer container price as the return-credit kind; it adds nothing to
 * CustomerContainerPrice.
 */
package obvatia.bl.customer.containerbilling;

/** A customer-specific container return credit price (price type 15). */
public class CustomerContainerRetCredit extends CustomerContainerPrice {

    public CustomerContainerRetCredit() {
    }

    public CustomerContainerRetCredit(long id) {
        super(id);
    }
}
