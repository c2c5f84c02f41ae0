/*
 * Marks a general container price as the rent kind; it adds nothing to GeneralContainerPrice.
 */
package obvatia.bl.customer.containerbilling;

/** The container rent price of a general price list (price type 13). */
public class GeneralContainerRentPrice extends GeneralContainerPrice {

    public GeneralContainerRentPrice() {
    }

    public GeneralContainerRentPrice(long id) {
        super(id);
    }
}
