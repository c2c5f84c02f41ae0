/*
 * Pairs a Product object with a TransportArticle object and a maximum cart quantity. It holds full
 * object references, not the IDs that ProductSizeTransportArticle keeps, and the accessors store
 * them as given, so either reference is null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.TransportArticle;

/**
 * The transport article (cart, container ...) a product travels in, and how many fit in it.
 */
public class ProductTransportArticle extends PersistentObject {

	private Product product;
	private TransportArticle transportArticle;
	private int maxCartQty;

	public ProductTransportArticle() {
	}

	public ProductTransportArticle(long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public TransportArticle getTransportArticle() {
		return transportArticle;
	}

	public void setTransportArticle(TransportArticle transportArticle) {
		this.transportArticle = transportArticle;
	}

	public int getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty) {
		this.maxCartQty = maxCartQty;
	}
}
