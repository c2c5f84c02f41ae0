/*
 * Links one contract brand to one contract product by holding a reference to each. Both start null
 * and are set and read through plain accessors, and nothing checks that they belong to the same
 * contract.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The link of a contract brand and a contract product. */
public class ContractProductBrand extends PersistentObject {

    private ContractBrand contractBrand;
    private ContractProduct contractProduct;

    public ContractProductBrand() {
    }

    public ContractProductBrand(long id) {
        super(id);
    }

    public ContractBrand getContractBrand() {
        return contractBrand;
    }

    public void setContractBrand(ContractBrand contractBrand) {
        this.contractBrand = contractBrand;
    }

    public ContractProduct getContractProduct() {
        return contractProduct;
    }

    public void setContractProduct(ContractProduct contractProduct) {
        this.contractProduct = contractProduct;
    }
}
