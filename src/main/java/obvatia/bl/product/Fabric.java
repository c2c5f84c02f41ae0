/*
 * Holds a fabric as a code next to the inherited description fields; no logic.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A fabric that products are made of.
 */
public class Fabric extends PersistentObjectDesc {

	private String code;

	public Fabric() {
	}

	public Fabric(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
