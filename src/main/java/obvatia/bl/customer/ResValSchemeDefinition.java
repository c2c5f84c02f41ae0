package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ResValSchemeDefinition extends PersistentObject {


    public ResValSchemeDefinition() {
    }
    public ResValSchemeDefinition(long id) {
        super(id);
    }

}
