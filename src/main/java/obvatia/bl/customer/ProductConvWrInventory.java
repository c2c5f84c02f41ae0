/*
 * A stored object with no fields of its own beyond those of PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConvWrInventory extends PersistentObject {


    public ProductConvWrInventory() {
    }
    public ProductConvWrInventory(long id) {
        super(id);
    }

}
