/*
 * Holds a read-only snapshot of one sort location. Every field is final and set once in the
 * constructor, and there are no setters, so a changed count means building a new object. The
 * client is kept as a name string, not as a client reference.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

/** A location of a sorting station in a sort session: its codes, the client sorted into it and the item count. */
public class DTOSortDeviceInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long sortingStationLocationID;
	private final String rowCode;
	private final String positionCode;
	private final String clientName;
	/**
	 * Taken as given; no check keeps it from being negative.
	 */
	private final int itemsInLocation;

	public DTOSortDeviceInfo(long sortingStationLocationID, String rowCode, String positionCode, String clientName, int itemsInLocation) {
		this.sortingStationLocationID = sortingStationLocationID;
		this.rowCode = rowCode;
		this.positionCode = positionCode;
		this.clientName = clientName;
		this.itemsInLocation = itemsInLocation;
	}

	public long getSortingStationLocationID() {
		return sortingStationLocationID;
	}

	public String getRowCode() {
		return rowCode;
	}

	public String getPositionCode() {
		return positionCode;
	}

	public String getClientName() {
		return clientName;
	}

	public int getItemsInLocation() {
		return itemsInLocation;
	}
}
