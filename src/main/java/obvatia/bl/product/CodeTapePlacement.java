/*
 * Holds a code tape placement as a code next to the inherited description fields; it has no logic.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * Where the code tape is placed on a garment.
 */
public class CodeTapePlacement extends PersistentObjectDesc {

	private String code;

	public CodeTapePlacement() {
	}

	public CodeTapePlacement(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
