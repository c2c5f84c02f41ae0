/*
 * Holds a customer ID and a department ID together with two sort strings, sortCustomer and
 * sortAddress. All four are plain fields with getters and setters.
 */
package obvatia.dto.customer;

import java.io.Serializable;

/** The sorting definition information of a customer. */
public class DTOCustomerSortingDefinitionInfo implements Serializable {
	private long customerID;
	/**
	 * Both sort values are Strings that default to null; the class itself does no sorting.
	 */
	private String sortCustomer;
	/**
	 * 0 until set.
	 */
	private long departmentID;
	private String sortAddress;


    private static final long serialVersionUID = 1L;


    public DTOCustomerSortingDefinitionInfo() {
    }

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getSortCustomer() {
		return sortCustomer;
	}

	public void setSortCustomer(String sortCustomer) {
		this.sortCustomer = sortCustomer;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}
}
