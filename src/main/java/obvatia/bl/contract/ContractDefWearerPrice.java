/*
 * A GenericPrice tied to one ContractWearerFunction; it adds only that reference, which is null
 * until set, and its ID constructor passes the ID to GenericPrice.
 */
package obvatia.bl.contract;

import obvatia.bl.price.GenericPrice;

public class ContractDefWearerPrice extends GenericPrice {

    private ContractWearerFunction contractWearerFunction;

    public ContractDefWearerPrice() {
    }
    public ContractDefWearerPrice(long id) {
        super(id);
    }

    public ContractWearerFunction getContractWearerFunction() {
        return contractWearerFunction;
    }

    public void setContractWearerFunction(ContractWearerFunction contractWearerFunction) {
        this.contractWearerFunction = contractWearerFunction;
    }
}
