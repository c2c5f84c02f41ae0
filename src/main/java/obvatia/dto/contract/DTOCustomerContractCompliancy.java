/*
 * A serializable pair of a customer ID and a compliant flag, built with the no-argument
 * constructor and filled through setters.
 */
package obvatia.dto.contract;

import java.io.Serializable;

/** The compliancy of a customer with the rules of its contract. */
public class DTOCustomerContractCompliancy implements Serializable {
	private long customerID;
	private boolean compliant;


    private static final long serialVersionUID = 1L;


    public DTOCustomerContractCompliancy() {
    }

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	/**
	 * Uses the is prefix, so bean tools read it as the compliant property.
	 */
	public boolean isCompliant() {
		return compliant;
	}

	public void setCompliant(boolean compliant) {
		this.compliant = compliant;
	}
}
