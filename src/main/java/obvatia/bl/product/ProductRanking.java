/*
 * Pairs a Product reference with an int ranking. Nothing here orders products or checks that
 * rankings are unique.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * The ranking of a product.
 */
public class ProductRanking extends PersistentObject {

	private Product product;
	private int ranking;

	public ProductRanking() {
	}

	public ProductRanking(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getRanking() {
		return ranking;
	}

	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
}
