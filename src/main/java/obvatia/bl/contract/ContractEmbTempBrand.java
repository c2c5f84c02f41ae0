/*
 * A persistent join record between one ContractBrand and one ContractEmbTemp, both null until set.
 * Like ContractCustomerBrand, it only holds the references and does not check that both point to
 * the same contract.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The link of a contract brand and a contract emblem template. */
public class ContractEmbTempBrand extends PersistentObject {

    private ContractBrand contractBrand;
    private ContractEmbTemp contractEmbTemp;

    public ContractEmbTempBrand() {
    }

    public ContractEmbTempBrand(long id) {
        super(id);
    }

    public ContractBrand getContractBrand() {
        return contractBrand;
    }

    public void setContractBrand(ContractBrand contractBrand) {
        this.contractBrand = contractBrand;
    }

    public ContractEmbTemp getContractEmbTemp() {
        return contractEmbTemp;
    }

    public void setContractEmbTemp(ContractEmbTemp contractEmbTemp) {
        this.contractEmbTemp = contractEmbTemp;
    }
}
