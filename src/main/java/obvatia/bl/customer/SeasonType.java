package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SeasonType extends PersistentObject {


    public SeasonType() {
    }
    public SeasonType(long id) {
        super(id);
    }

}
