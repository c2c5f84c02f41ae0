/*
 * Plain persistent record that ties a presort number to a batch, with a closed flag and a delivery
 * date; it holds state only and runs no logic.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class PresortBatch extends PersistentObject {

	private Batch batch;
	private int presortNumber;
	private boolean closed;
	/**
	 * java.sql.Date carries a calendar day, so no time of day is kept here.
	 */
	private java.sql.Date deliveryDate;


	public PresortBatch() {
	}

	public PresortBatch(long id) {
		super(id);
	}

	public Batch getBatch() {
		return batch;
	}

	public void setBatch(Batch batch) {
		this.batch = batch;
	}

	public int getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(int presortNumber) {
		this.presortNumber = presortNumber;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public java.sql.Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(java.sql.Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
