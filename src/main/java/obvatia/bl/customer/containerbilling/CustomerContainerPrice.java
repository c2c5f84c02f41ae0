/*
 * Extends the generic price with a link to the bill it belongs to, so each customer container
 * price is tied to one customer's billing settings and, through them, to a container type.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.price.GenericPrice;

/** A customer-specific container price, child of the customer's container billing settings. */
public class CustomerContainerPrice extends GenericPrice {

    /**
     * Set by callers; nothing here keeps this link in step with the bill's own price maps.
     */
    private ContainerBillPerCustomer containerBillperCustomer;

    public CustomerContainerPrice() {
    }

    public CustomerContainerPrice(long id) {
        super(id);
    }

    public ContainerBillPerCustomer getContainerBillperCustomer() {
        return containerBillperCustomer;
    }

    public void setContainerBillperCustomer(ContainerBillPerCustomer containerBillperCustomer) {
        this.containerBillperCustomer = containerBillperCustomer;
    }
}
