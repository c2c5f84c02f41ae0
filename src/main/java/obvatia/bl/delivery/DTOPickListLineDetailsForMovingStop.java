/*
 * Holds one pick list line's details for moving a stop: a stock type, the quantity to move, the
 * source and target stock reservation per grade IDs, and an attached
 * DTOStockReservationPerGradeForStockQuantity. All fields start at Java defaults (0 or null), and
 * no value is validated.
 */
package obvatia.bl.delivery;

import obvatia.bl.garment.DTOStockReservationPerGradeForStockQuantity;

/**
 * POJO with the pick list line details used when moving a stop
 */
public class DTOPickListLineDetailsForMovingStop {

	private int 										stockType;
	/**
	 * Stored as a long with no range check, so zero or negative quantities are kept as given.
	 */
	private long 										qtyToMove;
	private long										sourceStockReservationPerGradeId;
	private long										targetStockReservationPerGradeId;
	/**
	 * Null until set. Its getter returns the same object that was stored.
	 */
	private DTOStockReservationPerGradeForStockQuantity stockReservationPerGradeInfo;
	
	public int getStockType() {
		return stockType;
	}
	public void setStockType(int stockType) {
		this.stockType = stockType;
	}
	public long getQtyToMove() {
		return qtyToMove;
	}
	public void setQtyToMove(long qtyToMove) {
		this.qtyToMove = qtyToMove;
	}
	public long getSourceStockReservationPerGradeId() {
		return sourceStockReservationPerGradeId;
	}
	public void setSourceStockReservationPerGradeId(long sourceStockReservationPerGradeId) {
		this.sourceStockReservationPerGradeId = sourceStockReservationPerGradeId;
	}
	public DTOStockReservationPerGradeForStockQuantity getStockReservationPerGradeInfo() {
		return stockReservationPerGradeInfo;
	}
	public void setStockReservationPerGradeInfo(DTOStockReservationPerGradeForStockQuantity stockReservationPerGradeInfo) {
		this.stockReservationPerGradeInfo = stockReservationPerGradeInfo;
	}
	public long getTargetStockReservationPerGradeId() {
		return targetStockReservationPerGradeId;
	}
	public void setTargetStockReservationPerGradeId(long targetStockReservationPerGradeId) {
		this.targetStockReservationPerGradeId = targetStockReservationPerGradeId;
	}

	
	
}
