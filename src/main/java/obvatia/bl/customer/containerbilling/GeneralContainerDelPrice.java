package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class GeneralContainerDelPrice extends PersistentObject {


    public GeneralContainerDelPrice() {
    }
    public GeneralContainerDelPrice(long id) {
        super(id);
    }

}
