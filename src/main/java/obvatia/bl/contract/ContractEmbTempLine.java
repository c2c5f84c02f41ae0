/*
 * A persistent child of one ContractEmbTemp that holds only its parent reference, null until set;
 * the ID constructor passes the ID to PersistentObject.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** A line of an emblem template of a contract. */
public class ContractEmbTempLine extends PersistentObject {

    private ContractEmbTemp contractEmbTemp;

    public ContractEmbTempLine() {
    }

    public ContractEmbTempLine(long id) {
        super(id);
    }

    public ContractEmbTemp getContractEmbTemp() {
        return contractEmbTemp;
    }

    public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
        this.contractEmbTemp = contractEmbTemp;
    }
}
