/*
 * Holds one location in a stock room: its location and row codes, the room it belongs to, its
 * volume and type, and a count of the items stocked there, as plain state.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockRoomLocation extends PersistentObject {

	private String locationCode;
	private String rowCode;
	/**
	 * StockRoomService queries find a location's stock room by STOCKROOM_ID in SQL rather than
	 * through this field.
	 */
	private StockRoom stockRoom;
	private long volume;

	public StockRoomLocation() {
		super();
	}

	public StockRoomLocation(final long id) {
		super(id);
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(final String locationCode) {
		this.locationCode = locationCode;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(final String rowCode) {
		this.rowCode = rowCode;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(final StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public long getVolume() {
		return volume;
	}

	public void setVolume(final long volume) {
		this.volume = volume;
	}

	/**
	 * A stored count; nothing here derives it from the stock quantities or the unique items, so it
	 * shows whatever was last set.
	 */
	private long noOfItemsStocked;

	public long getNoOfItemsStocked() {
		return noOfItemsStocked;
	}

	public void setNoOfItemsStocked(final long noOfItemsStocked) {
		this.noOfItemsStocked = noOfItemsStocked;
	}

	private LocationType locationType;

	public LocationType getLocationType() {
		return locationType;
	}

	public void setLocationType(final LocationType locationType) {
		this.locationType = locationType;
	}
}
