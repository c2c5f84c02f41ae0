/*
 * Price for one combination of customer, product, size and finishing method. The IDs are stored
 * side by side, and the price is a double, so amounts are binary floating point rather than exact
 * decimals.
 */
package obvatia.dto.garment;


public class DTOCustomerProductSizeFinishingMethodPrice {

	private long customerID;
	private long finishingMethodID;
	private double price;
	private long productID;
	/**
	 * Named sizeID here, where sibling rows use sizeDefinitionID.
	 */
	private long sizeID;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(final long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(final double price) {
		this.price = price;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(final long sizeID) {
		this.sizeID = sizeID;
	}
}
