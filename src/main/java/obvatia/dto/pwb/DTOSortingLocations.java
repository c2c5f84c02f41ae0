/*
 * Serializable location row set only by its constructor; its fields are not final, but no setter
 * exists, so they keep their constructed values.
 */
package obvatia.dto.pwb;

import java.io.Serializable;

/** A free location of a sorting station: its ID with its row and position codes. */
public class DTOSortingLocations implements Serializable {

	private static final long serialVersionUID = 1L;

	private long sortingStationLocationID;
	/**
	 * rowCode and positionCode are kept as the Strings passed in, with no check that either is
	 * non-null.
	 */
	private String rowCode;
	private String positionCode;

	public DTOSortingLocations(long sortingStationLocationID, String rowCode, String positionCode) {
		this.sortingStationLocationID = sortingStationLocationID;
		this.rowCode = rowCode;
		this.positionCode = positionCode;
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
}
