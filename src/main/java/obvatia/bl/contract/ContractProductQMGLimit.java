/*
 * Holds three int maximum quantities for a contract product (standard delivery amount, fixed
 * rental quantity and circulating inventory quantity) together with the ID of a contract QM group.
 * All four values are independent, and any int is stored as given.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The quantity limits (QMG) of a contract product. */
public class ContractProductQMGLimit extends PersistentObject {
	/**
	 * The group is kept as a raw long ID rather than an object reference, unlike contractProduct,
	 * so setting it triggers no lookup or existence check; zero is the value before the setter
	 * runs.
	 */
	private long contractQMGroupID;


    private ContractProduct contractProduct;
    private int maxStandardDeliveryAmount;
    private int maxFixedRentalQty;
    private int maxCircInvQty;

    public ContractProductQMGLimit() {
    }

    public ContractProductQMGLimit(long id) {
        super(id);
    }

    public ContractProduct getContractProduct() {
        return contractProduct;
    }

    public void setContractProduct(ContractProduct contractProduct) {
        this.contractProduct = contractProduct;
    }

    public int getMaxStandardDeliveryAmount() {
        return maxStandardDeliveryAmount;
    }

    public void setMaxStandardDeliveryAmount(int maxStandardDeliveryAmount) {
        this.maxStandardDeliveryAmount = maxStandardDeliveryAmount;
    }

    public int getMaxFixedRentalQty() {
        return maxFixedRentalQty;
    }

    public void setMaxFixedRentalQty(int maxFixedRentalQty) {
        this.maxFixedRentalQty = maxFixedRentalQty;
    }

    public int getMaxCircInvQty() {
        return maxCircInvQty;
    }

    public void setMaxCircInvQty(int maxCircInvQty) {
        this.maxCircInvQty = maxCircInvQty;
    }

	public long getContractQMGroupID() {
		return contractQMGroupID;
	}

	public void setContractQMGroupID(long contractQMGroupID) {
		this.contractQMGroupID = contractQMGroupID;
	}
}
