/*
 * Persistent, described record of a report product class that adds only a code to its base.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A product class of the management information reports.
 */
public class MISProduct extends PersistentObjectDesc {

	private String code;

	public MISProduct() {
	}

	public MISProduct(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
