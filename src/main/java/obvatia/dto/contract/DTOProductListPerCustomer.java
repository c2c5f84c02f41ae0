/*
 * Holds three numeric IDs, for finishing method, product and size definition, on top of the
 * identity kept by PersistentObject. Each is read and set through a plain accessor, and nothing is
 * derived.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOProductListPerCustomer extends PersistentObject {

    private long finishingMethodID;
    private long productID;
    private long sizeDefinitionID;

    /**
     * Leaves all three IDs at 0 until their setters run.
     */
    public DTOProductListPerCustomer() {
    }
    /**
     * Passes the ID to the PersistentObject constructor; the three IDs still start at 0.
     */
    public DTOProductListPerCustomer(long id) {
        super(id);
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }
}
