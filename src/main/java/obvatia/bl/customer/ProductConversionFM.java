/*
 * A stored object with only the two ID constructors, adding no fields to PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionFM extends PersistentObject {


    public ProductConversionFM() {
    }
    public ProductConversionFM(long id) {
        super(id);
    }

}
