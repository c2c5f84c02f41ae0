/*
 * Joins one ContractBrand to one ContractWearerFunction as its own persistent row. Both ends are
 * held as object references, start null and are set independently. Nothing here requires both ends
 * to be present or prevents two rows from linking the same pair.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The link of a contract brand and a contract wearer function. */
public class ContractWearerFuncBrand extends PersistentObject {

    private ContractBrand contractBrand;
    private ContractWearerFunction contractWearerFunction;

    public ContractWearerFuncBrand() {
    }

    public ContractWearerFuncBrand(long id) {
        super(id);
    }

    public ContractBrand getContractBrand() {
        return contractBrand;
    }

    public void setContractBrand(ContractBrand contractBrand) {
        this.contractBrand = contractBrand;
    }

    public ContractWearerFunction getContractWearerFunction() {
        return contractWearerFunction;
    }

    public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
        this.contractWearerFunction = contractWearerFunction;
    }
}
