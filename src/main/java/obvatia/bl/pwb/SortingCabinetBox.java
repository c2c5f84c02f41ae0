/*
 * Persistent record that links a box number at a workstation to one item, all through plain IDs
 * rather than object references.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class SortingCabinetBox extends PersistentObject {

	private long workstationID;
	private int boxNumber;
	/**
	 * A primitive long, so an unset box reports 0 rather than null.
	 */
	private long uniqueResidentialItemID;


	public SortingCabinetBox() {
	}

	public SortingCabinetBox(long id) {
		super(id);
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public void setUniqueResidentialItemID(long uniqueResidentialItemID) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
	}
}
