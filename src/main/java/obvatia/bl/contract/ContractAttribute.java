/*
 * A persistent contract attribute that holds only its ID; ContractCompliancy refers to it.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractAttribute extends PersistentObject {


    public ContractAttribute() {
    }
    public ContractAttribute(long id) {
        super(id);
    }

}
