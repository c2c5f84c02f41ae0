package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class CustomerContainerRetCredit extends PersistentObject {


    public CustomerContainerRetCredit() {
    }
    public CustomerContainerRetCredit(long id) {
        super(id);
    }

}
