/*
 * Ties a transfer to a source stock room, a target stock room and a work order by numeric IDs. It
 * also keeps a reference number, an int status and a transfer date. All members are plain
 * accessors with no checks, so the ID fields read 0 and the date reads null until they are set.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A transfer of stock between two stock rooms, such as for a push order. */
public class StockTransferHeader extends PersistentObject {

	/**
	 * A separate number from the persistent id inherited from PersistentObject; setting one does
	 * not change the other.
	 */
	private long referenceNumber;
	/**
	 * Stock room IDs at this level, unlike the location IDs held by StockTransaction.
	 */
	private long fromStockRoomID;
	private long toStockRoomID;
	private long workOrderID;
	/**
	 * No set of allowed values is defined here, and the setter accepts any int.
	 */
	private int status;
	private Date transferDate;

	public StockTransferHeader() {
		super();
	}

	public StockTransferHeader(final long id) {
		super(id);
	}

	public long getReferenceNumber() {
		return referenceNumber;
	}

	public void setReferenceNumber(final long referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

	public long getFromStockRoomID() {
		return fromStockRoomID;
	}

	public void setFromStockRoomID(final long fromStockRoomID) {
		this.fromStockRoomID = fromStockRoomID;
	}

	public long getToStockRoomID() {
		return toStockRoomID;
	}

	public void setToStockRoomID(final long toStockRoomID) {
		this.toStockRoomID = toStockRoomID;
	}

	public long getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(final long workOrderID) {
		this.workOrderID = workOrderID;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public Date getTransferDate() {
		return transferDate;
	}

	public void setTransferDate(final Date transferDate) {
		this.transferDate = transferDate;
	}
}
