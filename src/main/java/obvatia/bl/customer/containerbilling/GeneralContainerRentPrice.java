package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class GeneralContainerRentPrice extends PersistentObject {


    public GeneralContainerRentPrice() {
    }
    public GeneralContainerRentPrice(long id) {
        super(id);
    }

}
