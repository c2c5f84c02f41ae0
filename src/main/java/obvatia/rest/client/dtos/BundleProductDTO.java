/*
 * Plain mutable bean with no logic: each ID is paired with the code or description shown for it.
 * Every field is zero or null until its setter is called.
 */
package obvatia.rest.client.dtos;

/**
 * A product, size and finishing method that bundles are made of, with the quantity of a bundle.
 */
public class BundleProductDTO {
	/**
	 * An unset long ID reads as 0, not null, so 0 is the only sign that an ID was never set.
	 */
	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * IDs and codes are set separately, so nothing keeps sizeDefinitionCode in step with
	 * sizeDefinitionID, and whoever fills the bean must set both.
	 */
	private long sizeDefinitionID;
	private String sizeDefinitionCode;
	private long finishingMethodID;
	private String finishingMethodCode;
	private int quantity;

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
