/*
 * Marks a customer container price as the rent kind; it adds nothing to CustomerContainerPrice.
 */
package obvatia.bl.customer.containerbilling;

/** A customer-specific container rent price (price type 13). */
public class CustomerContainerRentPrice extends CustomerContainerPrice {

    public CustomerContainerRentPrice() {
    }

    public CustomerContainerRentPrice(long id) {
        super(id);
    }
}
