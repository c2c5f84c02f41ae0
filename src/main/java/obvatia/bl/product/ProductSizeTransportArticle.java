/*
 * Links a product and a size definition to a transport article by their numeric IDs, with a
 * maximum cart quantity. It holds data on top of PersistentObject, and its accessors read and
 * write the fields without checks.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductSizeTransportArticle extends PersistentObject {

	private long productID;
	private long sizeDefinitionID;
	private long transportArticleID;
	/**
	 * Zero until set, and stored as given with no range check.
	 */
	private int maxCartQty;


	public ProductSizeTransportArticle() {
	}

	public ProductSizeTransportArticle(long id) {
		super(id);
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getTransportArticleID() {
		return transportArticleID;
	}

	public void setTransportArticleID(long transportArticleID) {
		this.transportArticleID = transportArticleID;
	}

	public int getMaxCartQty() {
		return maxCartQty;
	}

	public void setMaxCartQty(int maxCartQty) {
		this.maxCartQty = maxCartQty;
	}
}
