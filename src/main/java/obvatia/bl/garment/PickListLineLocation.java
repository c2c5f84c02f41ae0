/*
 * A persisted share of a pick list line taken from one stock room location, with plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A location that a pick list line is picked from, with the quantity to pick and picked. */
public class PickListLineLocation extends PersistentObject {

	private long pickListLineID;
	private long stockRoomLocationID;
	/**
	 * PickListGenerator sets this to no more than the stock the location held when the line was
	 * generated.
	 */
	private long qtyToPick;
	/**
	 * Starts at 0; the location counts as done once this reaches qtyToPick.
	 */
	private long qtyPicked;

	public PickListLineLocation() {
		super();
	}

	public PickListLineLocation(final long id) {
		super(id);
	}

	public long getPickListLineID() {
		return pickListLineID;
	}

	public void setPickListLineID(final long pickListLineID) {
		this.pickListLineID = pickListLineID;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(final long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public long getQtyToPick() {
		return qtyToPick;
	}

	public void setQtyToPick(final long qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public long getQtyPicked() {
		return qtyPicked;
	}

	public void setQtyPicked(final long qtyPicked) {
		this.qtyPicked = qtyPicked;
	}
}
