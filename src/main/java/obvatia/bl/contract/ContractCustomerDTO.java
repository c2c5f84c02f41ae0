/*
 * A serializable pair of IDs, one for the contract customer record and one for the customer, with
 * no object references; both are 0 until set.
 */
package obvatia.bl.contract;

import java.io.Serializable;

/** A customer of a contract as the contract screens list it. */
public class ContractCustomerDTO implements Serializable {
	/**
	 * The ID of the ContractCustomer link, not the customer.
	 */
	private long contractCustomerID;
	private long customerID;


    private static final long serialVersionUID = 1L;


    public ContractCustomerDTO() {
    }

	public long getContractCustomerID() {
		return contractCustomerID;
	}

	public void setContractCustomerID(long contractCustomerID) {
		this.contractCustomerID = contractCustomerID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
