/*
 * A persistent join record with one reference to a ContractBrand and one to a ContractCustomer.
 * Both are null until set, and the accessors do not check that the two belong to the same
 * contract.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The link of a contract brand and a contract customer. */
public class ContractCustomerBrand extends PersistentObject {

    private ContractBrand contractBrand;
    private ContractCustomer contractCustomer;

    public ContractCustomerBrand() {
    }

    public ContractCustomerBrand(long id) {
        super(id);
    }

    public ContractBrand getContractBrand() {
        return contractBrand;
    }

    public void setContractBrand(ContractBrand contractBrand) {
        this.contractBrand = contractBrand;
    }

    public ContractCustomer getContractCustomer() {
        return contractCustomer;
    }

    public void setContractCustomer(ContractCustomer contractCustomer) {
        this.contractCustomer = contractCustomer;
    }
}
