package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOBudgetProductsPerConsPoint extends PersistentObject {


    public DTOBudgetProductsPerConsPoint() {
    }
    public DTOBudgetProductsPerConsPoint(long id) {
        super(id);
    }

}
