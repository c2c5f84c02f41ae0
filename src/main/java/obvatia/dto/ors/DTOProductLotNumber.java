/*
 * Holds one lot number of a product with two serializable totals, received and used. The totals
 * are independent longs and nothing here computes what is left, so a caller wanting the rest
 * subtracts them itself: 120 received and 45 used leave 75.
 */
package obvatia.dto.ors;

/**
 * Data of the order picking (OR pack) dialogs: a lot number of a product, the quantity received in stock and the
 * quantity used in OR packs.
 */
public class DTOProductLotNumber implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long productID;
	private String lotNumber;
	private long receivedQuantity;
	private long usedQuantity;

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(final String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public long getReceivedQuantity() {
		return receivedQuantity;
	}

	public void setReceivedQuantity(final long receivedQuantity) {
		this.receivedQuantity = receivedQuantity;
	}

	public long getUsedQuantity() {
		return usedQuantity;
	}

	public void setUsedQuantity(final long usedQuantity) {
		this.usedQuantity = usedQuantity;
	}

}
