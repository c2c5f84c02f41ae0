/*
 * Serializable carrier of scan details for one item: its primary ID, a batch code, IDs for the
 * record, the in-scan batch and the customer, a box number, row and position codes, and an image
 * count.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class URIScanInfo implements Serializable {

	/**
	 * Explicit serialization version; it stays 1 however the fields change, so the maintainer must
	 * keep stored forms compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String uriPrimaryID;
	private String batchCode;
	/**
	 * id and inscanBatchID are separate primitive longs, 0 when not set.
	 */
	private long id;
	private long inscanBatchID;
	private long customerID;
	/**
	 * Strings stay null and numbers stay 0 until their setters run.
	 */
	private int boxNumber;
	private String rowCode;
	private String positionCode;
	private int noOfImages;

	public String getUriPrimaryID() {
		return uriPrimaryID;
	}

	public void setUriPrimaryID(String uriPrimaryID) {
		this.uriPrimaryID = uriPrimaryID;
	}

	public String getBatchCode() {
		return batchCode;
	}

	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getInscanBatchID() {
		return inscanBatchID;
	}

	public void setInscanBatchID(long inscanBatchID) {
		this.inscanBatchID = inscanBatchID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public int getNoOfImages() {
		return noOfImages;
	}

	public void setNoOfImages(int noOfImages) {
		this.noOfImages = noOfImages;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}
}
