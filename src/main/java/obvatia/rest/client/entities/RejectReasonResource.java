/*
 * Holds a reject reason as a plain bean typed by RejectReason through PersistentResource, with
 * direct getters and setters and no checks.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.RejectReason;

public class RejectReasonResource extends PersistentResource<RejectReason> {

	private int rejectReasonType;
	private String code;
	/**
	 * sequenceNumber is a short, so an int must be cast before it is set, and the cast wraps
	 * values outside -32768 to 32767.
	 */
	private short sequenceNumber;
	private int action;
	private String description;

	public int getRejectReasonType() {
		return rejectReasonType;
	}
	public void setRejectReasonType(int rejectReasonType) {
		this.rejectReasonType = rejectReasonType;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public short getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public int getAction() {
		return action;
	}
	public void setAction(int action) {
		this.action = action;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

}
