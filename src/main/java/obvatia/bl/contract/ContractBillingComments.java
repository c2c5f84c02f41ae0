/*
 * A persistent object with no fields of its own, built empty or from an ID.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractBillingComments extends PersistentObject {


    public ContractBillingComments() {
    }
    public ContractBillingComments(long id) {
        super(id);
    }

}
