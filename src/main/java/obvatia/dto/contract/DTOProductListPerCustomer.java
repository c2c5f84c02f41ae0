package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOProductListPerCustomer extends PersistentObject {


    public DTOProductListPerCustomer() {
    }
    public DTOProductListPerCustomer(long id) {
        super(id);
    }

}
