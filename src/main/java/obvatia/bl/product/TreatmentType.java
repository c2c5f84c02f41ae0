/*
 * Adds a code and an integer cooldown time to a described persistent object.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A type of treatment, with its cooldown time.
 */
public class TreatmentType extends PersistentObjectDesc {

	private String code;
	/**
	 * Stored as an int with no unit or range check, and zero until set.
	 */
	private int cooldowntime;

	public TreatmentType() {
	}

	public TreatmentType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getCooldowntime() {
		return cooldowntime;
	}

	public void setCooldowntime(int cooldowntime) {
		this.cooldowntime = cooldowntime;
	}
}
