/*
 * Pairs a nested RejectReasonResource with an int quantity and the long ID of a soil count line,
 * typed by SoilCountLineNonConf through PersistentResource; accessors assign fields directly
 * without checks.
 */
package obvatia.rest.client.entities;

import obvatia.entities.billing.SoilCountLineNonConf;

public class SoilCountLineNonConfResource extends PersistentResource<SoilCountLineNonConf> {

	private long soilCountLineWSID;
	private RejectReasonResource rejectReason;
	private int quantity;
	
	public long getSoilCountLineWSID() {
		return soilCountLineWSID;
	}
	public void setSoilCountLineWSID(long soilCountLineWSID) {
		this.soilCountLineWSID = soilCountLineWSID;
	}
	public RejectReasonResource getRejectReason() {
		return rejectReason;
	}
	public void setRejectReason(RejectReasonResource rejectReason) {
		this.rejectReason = rejectReason;
	}
	public int getQuantity() {
		return quantity;
	}
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
