/*
 * Stores one row of stock-value history for a StockReservationPerGrade. Each row holds a date, an
 * int transaction type, the moved quantity, the stock on hand, a piece value, an average price and
 * a remark. The class only holds these values. Nothing here derives averagePrice or qtyActualStock
 * from the others, so whoever fills a row must keep them consistent.
 */
package obvatia.bl.garment;

import java.util.Date;
import obvatia.bl.PersistentObject;

/** A stock movement of a stock reservation with its average purchase price after it. */
public class StockValueAvgpp extends PersistentObject {

	/**
	 * Held as a full object rather than an ID, and null until set.
	 */
	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	/**
	 * An int code, unlike the long transactionTypeID kept by StockTransaction.
	 */
	private int transactionType;
	/**
	 * Both quantities are longs with no sign check. Quantity is the amount of this movement, and
	 * qtyActualStock is a separate stored figure that this class never recomputes.
	 */
	private long quantity;
	private long qtyActualStock;
	/**
	 * Set independently of averagePrice; changing one does not update the other.
	 */
	private double pieceValue;
	private double averagePrice;
	private String remark;

	public StockValueAvgpp() {
		super();
	}

	public StockValueAvgpp(final long id) {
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

	public double getAveragePrice() {
		return averagePrice;
	}

	public void setAveragePrice(final double averagePrice) {
		this.averagePrice = averagePrice;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}
}
