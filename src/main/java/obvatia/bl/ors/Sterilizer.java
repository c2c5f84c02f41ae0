/*
 * Describes a sterilizer by its code, its business unit and a charge number counter, each read and
 * written only through plain accessors.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class Sterilizer extends PersistentObject {

	private BusinessUnit businessUnit;
	/**
	 * Starts at 0 and changes only through the setter; nothing here increments it or guards
	 * against int overflow.
	 */
	private int chargeNumberCounter;
	private String code;

	public Sterilizer() {
	}

	public Sterilizer(long id) {
		super(id);
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public int getChargeNumberCounter() {
		return chargeNumberCounter;
	}

	public void setChargeNumberCounter(int chargeNumberCounter) {
		this.chargeNumberCounter = chargeNumberCounter;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
