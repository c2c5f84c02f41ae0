/*
 * Holds a product reference and an int sterile value as a bean typed on ProductORPack.
 */
package obvatia.rest.client.entities.ors;

import obvatia.bl.ors.ProductORPack;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.ProductResource;

public class ProductORPackResource extends PersistentResource<ProductORPack> {
	private ProductResource product;
	/**
	 * An int rather than a boolean; any value is stored as given, and a fresh instance holds 0.
	 */
	private int sterile;

	public ProductResource getProduct() {
		return product;
	}

	public void setProduct(ProductResource product) {
		this.product = product;
	}

	public int getSterile() {
		return sterile;
	}

	public void setSterile(int sterile) {
		this.sterile = sterile;
	}
}
