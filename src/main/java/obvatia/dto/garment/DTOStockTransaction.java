/*
 * Describes one stock movement between two stock room locations for a stock reservation per grade,
 * with a transaction type, reason code, date and unique flag. All IDs are plain longs, so an unset
 * ID reads as zero. The date is a java.util.Date, unlike the java.sql dates elsewhere in these
 * DTOs, and stays null until set.
 */
package obvatia.dto.garment;

import java.util.Date;

public class DTOStockTransaction {

	/**
	 * The from and to locations are set independently; nothing stops them from being equal or
	 * zero.
	 */
	private long fromStockRoomLocationID;
	private long reasonCodeID;
	private long stockReservationPerGradeID;
	private long toStockRoomLocationID;
	private Date transactionDate;
	private long transactionTypeID;
	private boolean unique;

	public long getFromStockRoomLocationID() {
		return fromStockRoomLocationID;
	}

	public void setFromStockRoomLocationID(final long fromStockRoomLocationID) {
		this.fromStockRoomLocationID = fromStockRoomLocationID;
	}

	public long getReasonCodeID() {
		return reasonCodeID;
	}

	public void setReasonCodeID(final long reasonCodeID) {
		this.reasonCodeID = reasonCodeID;
	}

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(final long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
	}

	public long getToStockRoomLocationID() {
		return toStockRoomLocationID;
	}

	public void setToStockRoomLocationID(final long toStockRoomLocationID) {
		this.toStockRoomLocationID = toStockRoomLocationID;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(final Date transactionDate) {
		this.transactionDate = transactionDate;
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
}
