/*
 * Maps the PRODUCTBM6 row of a product, keyed by the product's ID; BM6Service never uses the
 * object's own ID as the key.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * The billing method 6 factors of a product.
 */
public class ProductBM6 extends PersistentObject {

	private Product product;
	/**
	 * Can still be null after the group fallback in loadDefaultFactorsForProductBM6 when neither
	 * level has a value.
	 */
	private Double oneOffPriceMultiplier;

	public ProductBM6() {
	}

	public ProductBM6(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public Double getOneOffPriceMultiplier() {
		return oneOffPriceMultiplier;
	}

	public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
		this.oneOffPriceMultiplier = oneOffPriceMultiplier;
	}

}
