/*
 * Marks a general container price as the delivery kind; it adds nothing to GeneralContainerPrice.
 */
package obvatia.bl.customer.containerbilling;

/** The container delivery price of a general price list (price type 14). */
public class GeneralContainerDelPrice extends GeneralContainerPrice {

    public GeneralContainerDelPrice() {
    }

    public GeneralContainerDelPrice(long id) {
        super(id);
    }
}
