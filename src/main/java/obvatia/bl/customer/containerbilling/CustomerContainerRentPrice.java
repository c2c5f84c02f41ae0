package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class CustomerContainerRentPrice extends PersistentObject {


    public CustomerContainerRentPrice() {
    }
    public CustomerContainerRentPrice(long id) {
        super(id);
    }

}
