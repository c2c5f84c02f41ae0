package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class Competitor extends PersistentObject {


    public Competitor() {
    }
    public Competitor(long id) {
        super(id);
    }

}
