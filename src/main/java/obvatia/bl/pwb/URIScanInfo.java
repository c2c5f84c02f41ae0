package obvatia.bl.pwb;

import java.io.Serializable;
import obvatia.bl.scan.UniqueItem;

public class URIScanInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private UniqueItem uriPrimaryID;
	private String batchCode;
	private Batch id;
	private long inscanBatchID;
	private long customerID;
	private int boxNumber;
	private int noOfImages;

	public UniqueItem getUriPrimaryID() {
		return uriPrimaryID;
	}

	public void setUriPrimaryID(UniqueItem uriPrimaryID) {
		this.uriPrimaryID = uriPrimaryID;
	}

	public String getBatchCode() {
		return batchCode;
	}

	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}

	public Batch getId() {
		return id;
	}

	public void setId(Batch id) {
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
}
