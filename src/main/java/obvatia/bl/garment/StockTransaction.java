/*
 * Records one movement of a quantity between two stock room locations for a stock reservation per
 * grade. It carries reason and type IDs, a date, a timestamp, a unique flag and a note number. The
 * object can be filled field by field through the setters, or in one call through the
 * nine-argument constructor, which sets everything but noteNumber.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import java.util.Date;
import obvatia.bl.PersistentObject;

public class StockTransaction extends PersistentObject {

	private long stockReservationPerGradeID;
	/**
	 * The date and the timestamp are kept independently; neither is derived from the other here,
	 * so both must be supplied.
	 */
	private Date transactionDate;
	private long reasonCodeID;
	private long transactionTypeID;
	/**
	 * Stored as given. No member of this class reads it, so it changes nothing in how the fields
	 * are held.
	 */
	private boolean unique;
	private Timestamp transactionTimestamp;
	/**
	 * Location IDs, not stock room IDs. A move of 5 pieces from location 10 to location 20 has
	 * from = 10, to = 20 and quantity = 5.
	 */
	private long fromStockRoomLocationID;
	private long toStockRoomLocationID;
	/**
	 * An int with no sign or range check, so any value, including 0 or a negative, is accepted.
	 */
	private int quantity;
	/**
	 * Not among the full constructor's parameters, so it stays 0 unless setNoteNumber is called
	 * afterwards.
	 */
	private long noteNumber;

	public StockTransaction() {
		super();
	}

	public StockTransaction(final long id) {
		super(id);
	}

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(final long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(final Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public long getReasonCodeID() {
		return reasonCodeID;
	}

	public void setReasonCodeID(final long reasonCodeID) {
		this.reasonCodeID = reasonCodeID;
	}

	public long getTransactionTypeID() {
		return transactionTypeID;
	}

	public void setTransactionTypeID(final long transactionTypeID) {
		this.transactionTypeID = transactionTypeID;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(final boolean unique) {
		this.unique = unique;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(final Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public long getFromStockRoomLocationID() {
		return fromStockRoomLocationID;
	}

	public void setFromStockRoomLocationID(final long fromStockRoomLocationID) {
		this.fromStockRoomLocationID = fromStockRoomLocationID;
	}

	public long getToStockRoomLocationID() {
		return toStockRoomLocationID;
	}

	public void setToStockRoomLocationID(final long toStockRoomLocationID) {
		this.toStockRoomLocationID = toStockRoomLocationID;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(final long noteNumber) {
		this.noteNumber = noteNumber;
	}

	/**
	 * Calls the no-argument super constructor, so it assigns no id. The two location IDs are
	 * adjacent longs and easy to swap: the order is from, then to, then quantity, for example
	 * (..., 10, 20, 5).
	 */
	public StockTransaction(final long stockReservationPerGradeID, final Date transactionDate, final long reasonCodeID, final long transactionTypeID,
			final boolean unique, final Timestamp transactionTimestamp, final long fromStockRoomLocationID, final long toStockRoomLocationID,
			final int quantity) {
		super();
		this.stockReservationPerGradeID = stockReservationPerGradeID;
		this.transactionDate = transactionDate;
		this.reasonCodeID = reasonCodeID;
		this.transactionTypeID = transactionTypeID;
		this.unique = unique;
		this.transactionTimestamp = transactionTimestamp;
		this.fromStockRoomLocationID = fromStockRoomLocationID;
		this.toStockRoomLocationID = toStockRoomLocationID;
		this.quantity = quantity;
	}
}
