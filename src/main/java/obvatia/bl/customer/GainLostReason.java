package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class GainLostReason extends PersistentObject {


    public GainLostReason() {
    }
    public GainLostReason(long id) {
        super(id);
    }

}
