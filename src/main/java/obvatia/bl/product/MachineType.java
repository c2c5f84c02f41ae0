/*
 * Persistent, described machine type that adds only a code.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A type of machine.
 */
public class MachineType extends PersistentObjectDesc {

	private String code;

	public MachineType() {
	}

	public MachineType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
