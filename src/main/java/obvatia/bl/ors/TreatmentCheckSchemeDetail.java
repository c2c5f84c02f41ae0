/*
 * Holds a check percentage together with a flag, a treatment type and a wash-bound switch that
 * isValidForNumberOfWashes(int) tests against an item's wash count.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;
import obvatia.bl.product.TreatmentType;

public class TreatmentCheckSchemeDetail extends PersistentObject {

	/**
	 * Stored as given; nothing here limits it to 0–100, and it is 0.0 until set.
	 */
	private double checkPercentage;
	private Flag flag;
	private TreatmentType treatmentType;
	private boolean validForNumberOfWashes;

	public TreatmentCheckSchemeDetail() {
	}

	public TreatmentCheckSchemeDetail(long id) {
		super(id);
	}

	public double getCheckPercentage() {
		return checkPercentage;
	}

	public void setCheckPercentage(double checkPercentage) {
		this.checkPercentage = checkPercentage;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public boolean isValidForNumberOfWashes() {
		return validForNumberOfWashes;
	}

	/** Whether the detail applies to an item with these washes: a detail bound to washes needs a washed item. */
	public boolean isValidForNumberOfWashes(int washes) {
		// With the switch false the result is true for every count, even 0 or negative; with it
		// true, 0 washes gives false and 3 washes gives true.
		return !validForNumberOfWashes || washes > 0;
	}

	public void setValidForNumberOfWashes(boolean validForNumberOfWashes) {
		this.validForNumberOfWashes = validForNumberOfWashes;
	}
}
