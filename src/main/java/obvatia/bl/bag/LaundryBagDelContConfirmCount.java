/*
 * Records how many items of one laundry bag delivery content were rejected for one reason in a
 * confirm count, with the packing note line and plant department involved. It holds the same three
 * fields as LaundryBagDelContWebCount plus those two references.
 */
package obvatia.bl.bag;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.RejectReason;
import obvatia.bl.plant.PlantDepartment;

public class LaundryBagDelContConfirmCount extends PersistentObject {

	private LaundryBagDeliveryContents laundryBagDeliveryContents;
	private RejectReason rejectReason;
	/**
	 * Int with no sign or range check; 0 until set.
	 */
	private int rejectCount;
	/**
	 * Both extra references are null until set; nothing here requires them.
	 */
	private PackingNoteLine packingNoteLine;
	private PlantDepartment plantDepartment;

	public LaundryBagDelContConfirmCount() {
	}

	public LaundryBagDelContConfirmCount(long id) {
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

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}
}
