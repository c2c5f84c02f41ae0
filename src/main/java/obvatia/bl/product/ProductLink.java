/*
 * Carries only an ID, passed through the PersistentObject constructor, and a product code, with no
 * other product settings.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * A reference to a product, as history rows hold it.
 */
public class ProductLink extends PersistentObject {

	private String code;

	public ProductLink() {
	}

	public ProductLink(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
