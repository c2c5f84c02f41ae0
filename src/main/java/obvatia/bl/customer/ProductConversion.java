package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversion extends PersistentObject {


    public ProductConversion() {
    }
    public ProductConversion(long id) {
        super(id);
    }

}
