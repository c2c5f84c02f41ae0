/*
 * Persistent reservation of an int quantity of emblem stock against one StockReservationPerGrade.
 * It holds no reference to the emblem or to the work order line it serves.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderLineEmblemReservation extends PersistentObject {

	private int quantity;
	private StockReservationPerGrade stockReservationPerGrade;

	public WorkOrderLineEmblemReservation() {
		super();
	}

	public WorkOrderLineEmblemReservation(final long id) {
		super(id);
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(final StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}
}
