/*
 * Extends the generic price with the container type it applies to. Unlike the customer prices,
 * which reach their type through the owning bill, a general price names its type directly.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.delivery.ContainerType;
import obvatia.bl.price.GenericPrice;

/** A container price of a general price list, for one container type. */
public class GeneralContainerPrice extends GenericPrice {

    private ContainerType containerType;

    public GeneralContainerPrice() {
    }

    public GeneralContainerPrice(long id) {
        super(id);
    }

    public ContainerType getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerType containerType) {
        this.containerType = containerType;
    }
}
