/*
 * A persistent object with no fields of its own, built empty or from an ID.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentBgProtection extends PersistentObject {


    public ContractComponentBgProtection() {
    }
    public ContractComponentBgProtection(long id) {
        super(id);
    }

}
