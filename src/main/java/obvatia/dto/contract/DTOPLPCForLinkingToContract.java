package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOPLPCForLinkingToContract extends PersistentObject {


    public DTOPLPCForLinkingToContract() {
    }
    public DTOPLPCForLinkingToContract(long id) {
        super(id);
    }

}
