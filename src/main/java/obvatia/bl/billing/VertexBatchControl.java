/*
 * Records one batch of tax engine calls: the plant it runs for, a batch status code and when it
 * started. It is a plain persistent record with getters and setters only, and the status is an int
 * whose values this class does not check.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * One batch of tax calls to the Vertex tax service.
 */
public class VertexBatchControl extends PersistentObject {

	private long plantID;
	private int batchStatus;
	private Timestamp startTimestamp;

	public VertexBatchControl() {
	}

	public VertexBatchControl(long id) {
		super(id);
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

}
