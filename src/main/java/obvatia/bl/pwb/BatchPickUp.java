/*
 * Records that a customer picked up a batch on a given date, holding both as bare IDs rather than
 * as linked objects.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchPickUp extends PersistentObject {

	private long batchID;
	private long customerID;
	private java.sql.Date pickUpDate;


	public BatchPickUp() {
	}

	public BatchPickUp(long id) {
		super(id);
	}

	public long getBatchID() {
		return batchID;
	}

	public void setBatchID(long batchID) {
		this.batchID = batchID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public java.sql.Date getPickUpDate() {
		return pickUpDate;
	}

	public void setPickUpDate(java.sql.Date pickUpDate) {
		this.pickUpDate = pickUpDate;
	}
}
