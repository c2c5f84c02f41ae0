/*
 * Wraps a single Product reference as a persistent object, and the setter stores it as given, null
 * included.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * The product that is issued in place of the one asked for.
 */
public class SubstituteProduct extends PersistentObject {

	private Product product;

	public SubstituteProduct() {
	}

	public SubstituteProduct(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
