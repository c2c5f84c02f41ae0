/*
 * Persistent record whose only state of its own is a reference to a destination
 * ProductListPerCustomer; the ID and persistence come from PersistentObject through the two
 * constructors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionLine extends PersistentObject {

    private ProductListPerCustomer destinationPLPC;

    public ProductConversionLine() {
    }
    public ProductConversionLine(long id) {
        super(id);
    }

    public ProductListPerCustomer getDestinationPLPC() {
        return destinationPLPC;
    }

    public void setDestinationPLPC(ProductListPerCustomer destinationPLPC) {
        this.destinationPLPC = destinationPLPC;
    }
}
