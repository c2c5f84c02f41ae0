/*
 * A GenericPrice tied to one ContractStdInventory; it adds only that reference, which is null
 * until set, and its ID constructor passes the ID to GenericPrice.
 */
package obvatia.bl.contract;

import obvatia.bl.price.GenericPrice;

public class ContractDefWearInvPrice extends GenericPrice {

    private ContractStdInventory contractStdInventory;

    public ContractDefWearInvPrice() {
    }
    public ContractDefWearInvPrice(long id) {
        super(id);
    }

    public ContractStdInventory getContractStdInventory() {
        return contractStdInventory;
    }

    public void setContractStdInventory(ContractStdInventory contractStdInventory) {
        this.contractStdInventory = contractStdInventory;
    }
}
