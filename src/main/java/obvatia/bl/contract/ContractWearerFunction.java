/*
 * A persistent contract wearer function that adds no fields beyond PersistentObject's own state.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractWearerFunction extends PersistentObject {


    public ContractWearerFunction() {
    }
    public ContractWearerFunction(long id) {
        super(id);
    }

}
