/*
 * Describes one product's presence in a process buffer by its ID, code, description and item
 * count. It is filled either by the four-argument constructor or by the setters after the empty
 * constructor.
 */
package obvatia.dto.uhf;

/** A product in a process buffer and the number of its items there. */
public class ProductPerProcessBufferDTO {

	private long productID;
	private String productCode;
	private String productDescription;
	/**
	 * Plain int count of that product's items in the buffer; no bounds are checked here.
	 */
	private int quantity;

	public ProductPerProcessBufferDTO() {
	}

	public ProductPerProcessBufferDTO(final long productID, final String productCode, final String productDescription, final int quantity) {
		this.productID = productID;
		this.productCode = productCode;
		this.productDescription = productDescription;
		this.quantity = quantity;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(final String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(final String productDescription) {
		this.productDescription = productDescription;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

}
