/*
 * Adds a code to a described persistent object, so that size definitions can point to one shared
 * billing group.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A group of sizes that are billed alike.
 */
public class SizeBillingGroup extends PersistentObjectDesc {

	private String code;

	public SizeBillingGroup() {
	}

	public SizeBillingGroup(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
