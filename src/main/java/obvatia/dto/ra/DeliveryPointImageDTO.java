package obvatia.dto.ra;

import obvatia.bl.PersistentObject;

public class DeliveryPointImageDTO extends PersistentObject {


    public DeliveryPointImageDTO() {
    }
    public DeliveryPointImageDTO(long id) {
        super(id);
    }

}
