/*
 * Carries a wearer's number, full name and customer employee number as a plain bean, with one
 * getter and one setter per field, next to the fields that PersistentResource holds.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.Wearer;

/**
 * Resource form of Wearer.
 */
public class WearerResource extends PersistentResource<Wearer> {
	private long number;
	private String fullName;
	/**
	 * Held as text, unlike number, so the value is kept exactly as it was given.
	 */
	private String customerEmployeeNumber;

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCustomerEmployeeNumber() {
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
		this.customerEmployeeNumber = customerEmployeeNumber;
	}
}
