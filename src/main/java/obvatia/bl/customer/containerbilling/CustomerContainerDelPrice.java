package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class CustomerContainerDelPrice extends PersistentObject {


    public CustomerContainerDelPrice() {
    }
    public CustomerContainerDelPrice(long id) {
        super(id);
    }

}
