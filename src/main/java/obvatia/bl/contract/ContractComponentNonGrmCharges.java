/*
 * Holds non-garment charges tied to one contract, with only a contract link and a dbFlag char.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** The non-garment charges of a contract component (children of the contract). */
public class ContractComponentNonGrmCharges extends PersistentObject implements IPOChild {

    private Contract contract;
    /**
     * Holds the char with value 0 until set, whereas ContractCustomerQM starts its flag at 'X'.
     */
    private char dbFlag;

    public ContractComponentNonGrmCharges() {
    }

    public ContractComponentNonGrmCharges(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
