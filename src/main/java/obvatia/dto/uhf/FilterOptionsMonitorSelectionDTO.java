/*
 * Holds the product group, product and size definition IDs chosen as filter options; all three are
 * ints that stay 0 until set, with plain getters and setters.
 */
package obvatia.dto.uhf;


public class FilterOptionsMonitorSelectionDTO {

	private int productGroupID;
	private int productID;
	private int sizeDefinitionID;

	public int getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(final int productGroupID) {
		this.productGroupID = productGroupID;
	}

	public int getProductID() {
		return productID;
	}

	public void setProductID(final int productID) {
		this.productID = productID;
	}

	public int getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(final int sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}
}
