/*
 * Holds one customer and department row as a persistent object: the customer, the department, a
 * delivery date and a packing note number, with plain getters and setters and no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTONumberBoolean;
import java.sql.Date;

public class GarmentBatchCustDep extends PersistentObject {

	private long customerID;
	/**
	 * This is a java.sql.Date, not the java.util.Date that GarmentBatch uses, so callers must pass
	 * that SQL type.
	 */
	private Date deliveryDate;
	/**
	 * An int, while customerID is a long; both stay 0 until they are set.
	 */
	private int departmentID;
	/**
	 * A DTONumberBoolean rather than a plain number, and null until it is set.
	 */
	private DTONumberBoolean packingNoteNumber;

	public GarmentBatchCustDep() {
		super();
	}

	public GarmentBatchCustDep(final long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(final Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(final int departmentID) {
		this.departmentID = departmentID;
	}

	public DTONumberBoolean getPackingNoteNumber() {
		return packingNoteNumber;
	}

	public void setPackingNoteNumber(final DTONumberBoolean packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}
}
