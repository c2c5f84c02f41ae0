/*
 * Immutable serializable row: every value is passed to the one constructor and exposed through
 * getters only, so a changed row means a new instance. With no no-argument constructor, code that
 * instantiates classes that way cannot build it.
 */
package obvatia.dto.plant;

import java.io.Serializable;

/** A row of the table of customers that order for a business unit: the link with the customer's number, name and contact. */
public class DTOBusinessUnitOrderingCustomer implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Row ID returned by getID; customerID is a separate field that is never filled from it.
	 */
	private final long id;
	private final long businessUnitID;
	private final long customerID;
	private final long customerNumber;
	private final String customerName;
	/**
	 * Stored as given and may be null, since the constructor checks nothing.
	 */
	private final String contactPersonEmail;

	public DTOBusinessUnitOrderingCustomer(long id, long businessUnitID, long customerID, long customerNumber, String customerName,
			String contactPersonEmail) {
		this.id = id;
		this.businessUnitID = businessUnitID;
		this.customerID = customerID;
		this.customerNumber = customerNumber;
		this.customerName = customerName;
		this.contactPersonEmail = contactPersonEmail;
	}

	public long getID() {
		return id;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getContactPersonEmail() {
		return contactPersonEmail;
	}
}
