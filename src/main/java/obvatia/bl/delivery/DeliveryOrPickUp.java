/*
 * A serializable pair of quantities, delivered and picked up, for one product at one stop and
 * distribution point, with plain getters and setters.
 */
package obvatia.bl.delivery;

/** A delivery or pick-up of a product at a stop. */
public class DeliveryOrPickUp implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The IDs are plain longs, 0 until set.
	 */
	private long stopID;
	private long distributionPointID;
	private long productID;
	/**
	 * Both quantities are ints that start at 0 and are stored separately, so one record can hold a
	 * delivery and a pick-up at once.
	 */
	private int quantityDelivered;
	private int quantityPickedUp;

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public int getQuantityDelivered() {
		return quantityDelivered;
	}

	public void setQuantityDelivered(int quantityDelivered) {
		this.quantityDelivered = quantityDelivered;
	}

	public int getQuantityPickedUp() {
		return quantityPickedUp;
	}

	public void setQuantityPickedUp(int quantityPickedUp) {
		this.quantityPickedUp = quantityPickedUp;
	}
}
