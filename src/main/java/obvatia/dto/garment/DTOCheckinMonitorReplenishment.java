/*
 * Pairs a stock reservation per grade with a stock room location and a quantity, with accessors
 * only and no checks.
 */
package obvatia.dto.garment;

/** Received stock of a reservation still to put away from the check-in location. */
public class DTOCheckinMonitorReplenishment {

	private long stockReservationPerGradeID;
	private long stockRoomLocationID;
	/**
	 * An int count with no range check; zero is stored like any other value.
	 */
	private int quantity;

	public long getStockReservationPerGradeID() {
		return stockReservationPerGradeID;
	}

	public void setStockReservationPerGradeID(final long stockReservationPerGradeID) {
		this.stockReservationPerGradeID = stockReservationPerGradeID;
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
}
