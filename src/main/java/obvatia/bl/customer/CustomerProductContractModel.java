package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerProductContractModel extends PersistentObject {


    public CustomerProductContractModel() {
    }
    public CustomerProductContractModel(long id) {
        super(id);
    }

}
