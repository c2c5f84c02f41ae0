package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOContractProductPLPC extends PersistentObject {


    public DTOContractProductPLPC() {
    }
    public DTOContractProductPLPC(long id) {
        super(id);
    }

}
