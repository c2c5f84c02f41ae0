package obvatia.dto.ra;

import obvatia.bl.PersistentObject;

public class ContactPersonDTO extends PersistentObject {


    public ContactPersonDTO() {
    }
    public ContactPersonDTO(long id) {
        super(id);
    }

}
