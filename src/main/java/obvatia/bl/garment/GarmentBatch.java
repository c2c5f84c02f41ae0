/*
 * Holds one garment batch as a persistent object: batch number, a status code, the workstation and
 * the creation time, with plain getters and setters and no checks of its own.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A batch of garments scanned into boxes, sorted per customer and department, then closed and completed. */
public class GarmentBatch extends PersistentObject {

	private long batchNumber;
	/**
	 * A raw int code with no constants or range check here, so callers must keep it within the
	 * values they use.
	 */
	private int status;
	private long workstationID;
	/**
	 * A mutable java.util.Date that is stored and returned as the same object, so changing it
	 * outside changes this batch.
	 */
	private Date creationDate;

	public GarmentBatch() {
		super();
	}

	public GarmentBatch(final long id) {
		super(id);
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(final long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(final long workstationID) {
		this.workstationID = workstationID;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(final Date creationDate) {
		this.creationDate = creationDate;
	}
}
