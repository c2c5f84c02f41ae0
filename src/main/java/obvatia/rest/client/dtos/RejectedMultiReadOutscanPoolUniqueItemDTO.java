/*
 * Carries one rejected pool item back to the client: its numeric unique item ID plus four text
 * fields for the primary ID, product code, product description and rejection reason, all stored
 * without validation.
 */
package obvatia.rest.client.dtos;

/**
 * A pool item that a multi-read outscan batch rejected, with the reason.
 */
public class RejectedMultiReadOutscanPoolUniqueItemDTO {
	private long uniqueItemID;
	/**
	 * A String kept apart from the long uniqueItemID above; the class does not tie the two
	 * together, so setting one leaves the other unchanged.
	 */
	private String primaryID;
	private String productCode;
	private String productDescription;
	/**
	 * Only the text of the reason is carried; the class holds no code for it.
	 */
	private String reasonDescription;

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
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

	public String getReasonDescription() {
		return reasonDescription;
	}

	public void setReasonDescription(String reasonDescription) {
		this.reasonDescription = reasonDescription;
	}
}
