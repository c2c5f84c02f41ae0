/*
 * Carries a workstation's numeric ID, code and description as a plain object with no superclass
 * and only the default constructor.
 */
package obvatia.bl.peripheralagent;

/** A workstation that uses a peripheral agent. */
public class LinkedWorkstationDTO {

	/**
	 * A primitive long, so it reads 0 until set and cannot express a missing ID as null.
	 */
	private long workstationID;
	private String workstationCode;
	private String description;

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(final long workstationID) {
		this.workstationID = workstationID;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(final String workstationCode) {
		this.workstationCode = workstationCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
