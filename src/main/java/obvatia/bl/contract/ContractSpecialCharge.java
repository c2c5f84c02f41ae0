/*
 * Holds one special charge linked to a contract. The contract is stored only as a numeric ID,
 * while the SpecialCharge is kept as an object reference. Both are set through plain setters and
 * start as 0 and null.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.SpecialCharge;

/** A special charge of a contract (keyed by the special charge ID within the contract). */
public class ContractSpecialCharge extends PersistentObject {

    /**
     * A plain long rather than a Contract reference, and nothing here checks that a contract with
     * this ID exists.
     */
    private long contractID;
    private SpecialCharge specialCharge;

    public ContractSpecialCharge() {
    }

    public ContractSpecialCharge(long id) {
        super(id);
    }

    public long getContractID() {
        return contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public SpecialCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(SpecialCharge specialCharge) {
        this.specialCharge = specialCharge;
    }
}
