/*
 * Gives a registration unit a code on top of the description support inherited from
 * PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A unit (piece, kg ...) in which quantities are registered.
 */
public class RegistrationUnit extends PersistentObjectDesc {

	private String code;

	public RegistrationUnit() {
	}

	public RegistrationUnit(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
