package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PaymentTerms extends PersistentObject {


    public PaymentTerms() {
    }
    public PaymentTerms(long id) {
        super(id);
    }

}
