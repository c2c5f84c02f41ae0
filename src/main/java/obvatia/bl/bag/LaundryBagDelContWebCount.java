/*
 * Records a reject count for one reason against one laundry bag delivery content. It has the same
 * fields as the confirm count but no packing note line or department.
 */
package obvatia.bl.bag;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;

public class LaundryBagDelContWebCount extends PersistentObject {

	private LaundryBagDeliveryContents laundryBagDeliveryContents;
	private RejectReason rejectReason;
	/**
	 * Starts at 0 and accepts any int, negatives included.
	 */
	private int rejectCount;

	public LaundryBagDelContWebCount() {
	}

	public LaundryBagDelContWebCount(long id) {
		super(id);
	}

	public LaundryBagDeliveryContents getLaundryBagDeliveryContents() {
		return laundryBagDeliveryContents;
	}

	public void setLaundryBagDeliveryContents(LaundryBagDeliveryContents laundryBagDeliveryContents) {
		this.laundryBagDeliveryContents = laundryBagDeliveryContents;
	}

	public RejectReason getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(RejectReason rejectReason) {
		this.rejectReason = rejectReason;
	}

	public int getRejectCount() {
		return rejectCount;
	}

	public void setRejectCount(int rejectCount) {
		this.rejectCount = rejectCount;
	}
}
