/*
 * A sorting station with a short code, bound to its workstation by a long ID, so the bean holds no
 * workstation object.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingStation extends PersistentObject {

	private long workstationID;
	private String code;


	public LTXSortingStation() {
	}

	public LTXSortingStation(long id) {
		super(id);
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
