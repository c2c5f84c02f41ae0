/*
 * One reception into stock, identified by its receive-in-stock history ID, naming the purchase
 * order line and the stock room location it went to, with its quantity and time.
 */
package obvatia.dto.garment;

import java.sql.Timestamp;

/** A reception into stock of a purchase order line, that can be corrected. */
public class DTOCheckinMonitorCorrections {

	private long receiveInStockHistoryID;
	private long purchaseOrderLineID;
	private long stockRoomLocationID;
	/**
	 * Quantity is an int here, while DTOCheckinMonitor holds its quantities as longs, so moving a
	 * value from there to here needs a cast.
	 */
	private int quantity;
	/**
	 * A java.sql.Timestamp, so it keeps the time of day; it is null until set.
	 */
	private Timestamp receptionTimestamp;

	public long getReceiveInStockHistoryID() {
		return receiveInStockHistoryID;
	}

	public void setReceiveInStockHistoryID(final long receiveInStockHistoryID) {
		this.receiveInStockHistoryID = receiveInStockHistoryID;
	}

	public long getPurchaseOrderLineID() {
		return purchaseOrderLineID;
	}

	public void setPurchaseOrderLineID(final long purchaseOrderLineID) {
		this.purchaseOrderLineID = purchaseOrderLineID;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(final long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public Timestamp getReceptionTimestamp() {
		return receptionTimestamp;
	}

	public void setReceptionTimestamp(final Timestamp receptionTimestamp) {
		this.receptionTimestamp = receptionTimestamp;
	}
}
