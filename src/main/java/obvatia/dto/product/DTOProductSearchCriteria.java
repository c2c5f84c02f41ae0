/*
 * Serializable search criteria carrying only a customer ID, which is 0 until set.
 */
package obvatia.dto.product;

import java.io.Serializable;

public class DTOProductSearchCriteria implements Serializable {
	private long customerID;


	private static final long serialVersionUID = 1L;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
