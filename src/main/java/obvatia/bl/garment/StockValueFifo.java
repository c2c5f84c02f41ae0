/*
 * Persistent record of one stock entry under a stock reservation per grade, holding when and how
 * it was booked, the purchase order it came from, its quantities and a piece value. Every field is
 * set and read through plain accessors with no checks. Whether quantity, qtyActualStock and
 * pieceValue agree therefore depends entirely on the code that fills them.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A received quantity of a stock reservation with its piece value, used first in first out. */
public class StockValueFifo extends PersistentObject {

	/**
	 * Link to the owning reservation per grade; null until set.
	 */
	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	/**
	 * transactionType and origin are bare int codes whose meanings this class does not define; a
	 * record that was never filled reads 0 for both.
	 */
	private int transactionType;
	private int origin;
	private long purchaseOrderNumber;
	private long quantity;
	/**
	 * qtyActualStock is kept separate from quantity; neither setter adjusts the other field.
	 */
	private long qtyActualStock;
	private double pieceValue;
	private String remark;

	public StockValueFifo() {
		super();
	}

	public StockValueFifo(final long id) {
		super(id);
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(final StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(final Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(final int transactionType) {
		this.transactionType = transactionType;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(final int origin) {
		this.origin = origin;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(final long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(final long quantity) {
		this.quantity = quantity;
	}

	public long getQtyActualStock() {
		return qtyActualStock;
	}

	public void setQtyActualStock(final long qtyActualStock) {
		this.qtyActualStock = qtyActualStock;
	}

	public double getPieceValue() {
		return pieceValue;
	}

	public void setPieceValue(final double pieceValue) {
		this.pieceValue = pieceValue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}
}
