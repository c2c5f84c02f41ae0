/*
 * Links one item, identified by the uniqueID string, to its parent ActiveStockDelivery and to an
 * ActiveStockLocation, with an int detailInfo. The parent is held as an object reference, so many
 * detail rows can share one delivery; the class only stores and returns these values.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** One line (emergency or regular) of an active stock delivery. */
public class ActiveStockDeliveryDetail extends PersistentObject {

	private ActiveStockDelivery activeStockDelivery;
	/**
	 * A String here, whereas ActiveStockLocation keeps its uniqueID as a Long.
	 */
	private String uniqueID;
	private ActiveStockLocation activeStockLocation;
	/**
	 * An int code defaulting to 0; no values are named here.
	 */
	private int detailInfo;

	public ActiveStockDeliveryDetail() {
		super();
	}

	public ActiveStockDeliveryDetail(final long id) {
		super(id);
	}

	public ActiveStockDelivery getActiveStockDelivery() {
		return activeStockDelivery;
	}

	public void setActiveStockDelivery(final ActiveStockDelivery activeStockDelivery) {
		this.activeStockDelivery = activeStockDelivery;
	}
	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(final String uniqueID) {
		this.uniqueID = uniqueID;
	}
	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(final ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}
	public int getDetailInfo() {
		return detailInfo;
	}

	public void setDetailInfo(final int detailInfo) {
		this.detailInfo = detailInfo;
	}
}
