/*
 * Marks a general container price as the return-credit kind; it adds nothing to
 * GeneralContainerPrice.
 */
package obvatia.bl.customer.containerbilling;

/** The container return credit price of a general price list (price type 15). */
public class GeneralContainerRetCredit extends GeneralContainerPrice {

    public GeneralContainerRetCredit() {
    }

    public GeneralContainerRetCredit(long id) {
        super(id);
    }
}
