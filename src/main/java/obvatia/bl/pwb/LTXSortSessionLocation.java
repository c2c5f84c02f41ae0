/*
 * Holds one location of a sort session by plain long IDs rather than object references. It also
 * holds the row and position codes that the sort device lookup reads, a sort string and an item
 * count.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

/** A location of a sorting station that a sort session gives to one client, with the items sorted into it. */
public class LTXSortSessionLocation extends PersistentObject {

	/**
	 * The session and the station location are raw IDs, unlike LTXSortSessionLocContents, which
	 * holds its location as an object.
	 */
	private long ltxSortSessionID;
	private long sortingStationLocationID;
	/**
	 * getURIforOUTSCANSORTDEVICE reads this back as ROWCODE, with POSITIONCODE. exportLCTSort then
	 * writes both into the export file and leaves a null code as an empty field.
	 */
	private String rowCode;
	private String positionCode;
	private String sortString;
	private int itemsInLocation;

	public LTXSortSessionLocation() {
	}

	public LTXSortSessionLocation(long id) {
		super(id);
	}

	public long getLtxSortSessionID() {
		return ltxSortSessionID;
	}

	public void setLtxSortSessionID(long ltxSortSessionID) {
		this.ltxSortSessionID = ltxSortSessionID;
	}

	public long getSortingStationLocationID() {
		return sortingStationLocationID;
	}

	public void setSortingStationLocationID(long sortingStationLocationID) {
		this.sortingStationLocationID = sortingStationLocationID;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public void setPositionCode(String positionCode) {
		this.positionCode = positionCode;
	}

	public String getSortString() {
		return sortString;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public int getItemsInLocation() {
		return itemsInLocation;
	}

	public void setItemsInLocation(int itemsInLocation) {
		this.itemsInLocation = itemsInLocation;
	}
}
