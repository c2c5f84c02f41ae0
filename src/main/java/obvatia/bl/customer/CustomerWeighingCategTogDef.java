package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerWeighingCategTogDef extends PersistentObject {


    public CustomerWeighingCategTogDef() {
    }
    public CustomerWeighingCategTogDef(long id) {
        super(id);
    }

}
