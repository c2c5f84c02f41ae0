/*
 * Plain bean for one product, size and finishing method group of a container's bundles. It carries
 * the total quantity, the count of bundles scanned and per-category quantities. It has no logic,
 * and all counts default to 0.
 */
package obvatia.rest.client.dtos;

/**
 * A distinct product, size and finishing method of the bundles in a container, with its quantities.
 */
public class ContainerBundleDTO {
	/**
	 * These hold link IDs, not the productID and sizeDefinitionID that BundleProductDTO carries.
	 */
	private long productLinkID;
	private long sizeDefinitionLinkID;
	private long finishingMethodID;
	private int quantity;
	/**
	 * Kept apart from quantity, and nothing here ties the two, so scannedBundles can exceed or
	 * trail quantity.
	 */
	private int scannedBundles;
	/**
	 * The five category quantities are separate ints. No field holds their sum, and nothing checks
	 * them against quantity.
	 */
	private int qtyCOG;
	private int qtyNewItem;
	private int qtyRepair;
	private int qtyRewash;
	private int qtyRagged;

	public long getProductLinkID() {
		return productLinkID;
	}

	public void setProductLinkID(long productLinkID) {
		this.productLinkID = productLinkID;
	}

	public long getSizeDefinitionLinkID() {
		return sizeDefinitionLinkID;
	}

	public void setSizeDefinitionLinkID(long sizeDefinitionLinkID) {
		this.sizeDefinitionLinkID = sizeDefinitionLinkID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getScannedBundles() {
		return scannedBundles;
	}

	public void setScannedBundles(int scannedBundles) {
		this.scannedBundles = scannedBundles;
	}

	public int getQtyCOG() {
		return qtyCOG;
	}

	public void setQtyCOG(int qtyCOG) {
		this.qtyCOG = qtyCOG;
	}

	public int getQtyNewItem() {
		return qtyNewItem;
	}

	public void setQtyNewItem(int qtyNewItem) {
		this.qtyNewItem = qtyNewItem;
	}

	public int getQtyRepair() {
		return qtyRepair;
	}

	public void setQtyRepair(int qtyRepair) {
		this.qtyRepair = qtyRepair;
	}

	public int getQtyRewash() {
		return qtyRewash;
	}

	public void setQtyRewash(int qtyRewash) {
		this.qtyRewash = qtyRewash;
	}

	public int getQtyRagged() {
		return qtyRagged;
	}

	public void setQtyRagged(int qtyRagged) {
		this.qtyRagged = qtyRagged;
	}
}
