/*
 * Holds one row that links a plant, a product, a size definition and a transport article to a
 * maximum cart quantity. All links are raw IDs, not loaded objects. Each field is read and written
 * through a plain getter and setter with no checks.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProductSizeTranspArticle extends PersistentObject {

	private long plantID;
	private long productID;
	private long sizeDefinitionID;
	private long transportArticleID;
	/**
	 * Starts at 0 when not set, like the ID fields, and no range is enforced.
	 */
	private int maxCartQty;


	public PlantProductSizeTranspArticle() {
	}

	public PlantProductSizeTranspArticle(long id) {
		super(id);
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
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
