/*
 * Places one washing process in a product's sequence. The product is known by its ID and the
 * process by an object reference, and sequenceNumber gives the order. The accessors store the
 * values without validation.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductWashingProcess extends PersistentObject {

	private long productID;
	private WashingProcess washingProcess;
	private int sequenceNumber;
	/**
	 * Has no 'X' default like the IPOChild rows in this package, so it starts as the char value
	 * zero until set.
	 */
	private char dbFlag;


	public ProductWashingProcess() {
	}

	public ProductWashingProcess(long id) {
		super(id);
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
