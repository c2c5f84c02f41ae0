/*
 * Marks a customer container price as the delivery kind; it adds nothing to
 * CustomerContainerPrice.
 */
package obvatia.bl.customer.containerbilling;

/** A customer-specific container delivery price (price type 14). */
public class CustomerContainerDelPrice extends CustomerContainerPrice {

    public CustomerContainerDelPrice() {
    }

    public CustomerContainerDelPrice(long id) {
        super(id);
    }
}
