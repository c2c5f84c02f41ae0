/*
 * A persistent contract entity that adds no fields beyond what PersistentObject provides.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractStdInventory extends PersistentObject {


    public ContractStdInventory() {
    }
    public ContractStdInventory(long id) {
        super(id);
    }

}
