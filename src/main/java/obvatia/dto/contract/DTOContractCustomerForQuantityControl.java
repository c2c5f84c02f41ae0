/*
 * A serializable bean that pairs a contract customer ID with a quantity control flag, exposed
 * through a no-argument constructor and plain accessors.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** A customer of a contract with its quantity control setting. */
public class DTOContractCustomerForQuantityControl implements Serializable {
	private long contractCustomerID;
	private boolean quantityControl;


    private static final long serialVersionUID = 1L;


    public DTOContractCustomerForQuantityControl() {
    }

	public long getContractCustomerID() {
		return contractCustomerID;
	}

	public void setContractCustomerID(long contractCustomerID) {
		this.contractCustomerID = contractCustomerID;
	}

	/**
	 * This boolean getter is named with the is prefix, so bean tools read it as the
	 * quantityControl property.
	 */
	public boolean isQuantityControl() {
		return quantityControl;
	}

	public void setQuantityControl(boolean quantityControl) {
		this.quantityControl = quantityControl;
	}
}
