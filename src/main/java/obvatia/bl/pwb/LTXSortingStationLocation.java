/*
 * A slot of an LTXSortingStation, given by int row and position. The session's
 * LTXSortSessionLocation refers to a slot by ID and carries row and position as strings instead.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingStationLocation extends PersistentObject {

	private LTXSortingStation ltxSortingStation;
	private int row;
	private int position;


	public LTXSortingStationLocation() {
	}

	public LTXSortingStationLocation(long id) {
		super(id);
	}

	public LTXSortingStation getLtxSortingStation() {
		return ltxSortingStation;
	}

	public void setLtxSortingStation(LTXSortingStation ltxSortingStation) {
		this.ltxSortingStation = ltxSortingStation;
	}

	public int getRow() {
		return row;
	}

	public void setRow(int row) {
		this.row = row;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
