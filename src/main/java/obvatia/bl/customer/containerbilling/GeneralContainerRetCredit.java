package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class GeneralContainerRetCredit extends PersistentObject {


    public GeneralContainerRetCredit() {
    }
    public GeneralContainerRetCredit(long id) {
        super(id);
    }

}
