/*
 * Stores a minimum and a nominal quantity for one product in a persistent bean with getters and
 * setters only. The scrutiny that compares against them is not done in this class.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/** The minimum and nominal quantity of a product that the scrutiny of a business unit's deliveries checks against. */
public class ScrutinyMinNominal extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Product product;
	/**
	 * Both quantities are longs that start at 0 on a new object.
	 */
	private long minimumQuantity;
	private long nominalQuantity;

	public ScrutinyMinNominal() {
	}

	public ScrutinyMinNominal(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(long minimumQuantity) {
		this.minimumQuantity = minimumQuantity;
	}

	public long getNominalQuantity() {
		return nominalQuantity;
	}

	public void setNominalQuantity(long nominalQuantity) {
		this.nominalQuantity = nominalQuantity;
	}
}
