/*
 * Serializable holder of the criteria that pick which residential items the batch ragging run
 * removes; RagInBatchResidentialService reads every field.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class RagInBatchResidentialSelectionDTO implements Serializable {

	private static final long serialVersionUID = 1L;
	private long customerID;
	/**
	 * Zero or less turns the product filter off, so items of every product, and items with no
	 * product row, are selected.
	 */
	private long productID;
	private int minNumberOfWashes;
	/**
	 * Null drops the scan-date filter; otherwise items never scanned in also match.
	 */
	private java.util.Date notScannedSince;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getMinNumberOfWashes() {
		return minNumberOfWashes;
	}

	public void setMinNumberOfWashes(int minNumberOfWashes) {
		this.minNumberOfWashes = minNumberOfWashes;
	}

	public java.util.Date getNotScannedSince() {
		return notScannedSince;
	}

	public void setNotScannedSince(java.util.Date notScannedSince) {
		this.notScannedSince = notScannedSince;
	}
}
