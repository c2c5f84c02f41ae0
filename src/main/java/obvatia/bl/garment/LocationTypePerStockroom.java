/*
 * Holds one link between a stock room and a location type as a persistent object: both ids, the
 * location type code and an overflow pick flag, with plain getters and setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/** A location type used in a stock room. */
public class LocationTypePerStockroom extends PersistentObject {

	private long stockRoomID;
	private long locationTypeID;
	/**
	 * The code is set separately from locationTypeID and is not derived from it, so callers must
	 * keep the two in step.
	 */
	private String locationTypeCode;
	/**
	 * false until it is set.
	 */
	private boolean overflowPick;

	public LocationTypePerStockroom() {
		super();
	}

	public LocationTypePerStockroom(final long id) {
		super(id);
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(final long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public long getLocationTypeID() {
		return locationTypeID;
	}

	public void setLocationTypeID(final long locationTypeID) {
		this.locationTypeID = locationTypeID;
	}

	public String getLocationTypeCode() {
		return locationTypeCode;
	}

	public void setLocationTypeCode(final String locationTypeCode) {
		this.locationTypeCode = locationTypeCode;
	}

	public boolean isOverflowPick() {
		return overflowPick;
	}

	public void setOverflowPick(final boolean overflowPick) {
		this.overflowPick = overflowPick;
	}
}
