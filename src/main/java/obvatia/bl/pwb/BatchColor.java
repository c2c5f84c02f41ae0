/*
 * A colour entry for batches, with a sequence number for ordering, kept per business unit; Batch
 * refers to it through getBatchColor.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchColor extends PersistentObject {

	private String color;
	private int sequenceNumber;
	/**
	 * Holds the business unit as a bare ID rather than as a linked object, so loading a colour
	 * loads no unit.
	 */
	private long businessUnitID;


	public BatchColor() {
	}

	public BatchColor(long id) {
		super(id);
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}
}
