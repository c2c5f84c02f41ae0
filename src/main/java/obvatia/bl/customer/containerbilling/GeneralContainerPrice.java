package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class GeneralContainerPrice extends PersistentObject {


    public GeneralContainerPrice() {
    }
    public GeneralContainerPrice(long id) {
        super(id);
    }

}
