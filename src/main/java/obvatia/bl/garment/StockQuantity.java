/*
 * Holds the stock of one reservation per grade in one stock room location: the non-unique quantity
 * on hand and, after a count, the counted quantity and when it was counted. StockRoomService
 * changes QTYNONUNIQUE of these rows through corrections and treats a counted quantity as the
 * target in a mass correction.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class StockQuantity extends PersistentObject {

	private Timestamp dateCounted;
	/**
	 * The counted figure. doMassCorrectionForNonUniqueStock sets stock to it by correcting by
	 * counted minus current.
	 */
	private int qtyCounted;
	/**
	 * Corrections add their difference to this column; a location with no row gets a new one
	 * holding the difference.
	 */
	private int qtyNonUnique;
	private StockReservationPerGrade stockReservationPerGrade;
	private StockRoomLocation stockRoomLocation;

	public StockQuantity() {
		super();
	}

	public StockQuantity(final long id) {
		super(id);
	}

	public Timestamp getDateCounted() {
		return dateCounted;
	}

	public void setDateCounted(final Timestamp dateCounted) {
		this.dateCounted = dateCounted;
	}

	public int getQtyCounted() {
		return qtyCounted;
	}

	public void setQtyCounted(final int qtyCounted) {
		this.qtyCounted = qtyCounted;
	}

	public int getQtyNonUnique() {
		return qtyNonUnique;
	}

	public void setQtyNonUnique(final int qtyNonUnique) {
		this.qtyNonUnique = qtyNonUnique;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(final StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(final StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}
}
