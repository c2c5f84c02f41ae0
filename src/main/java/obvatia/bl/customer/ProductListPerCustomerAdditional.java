package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductListPerCustomerAdditional extends PersistentObject {


    public ProductListPerCustomerAdditional() {
    }
    public ProductListPerCustomerAdditional(long id) {
        super(id);
    }

}
