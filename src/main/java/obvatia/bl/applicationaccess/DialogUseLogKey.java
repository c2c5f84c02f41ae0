/*
 * Immutable value of four ids, usable as a map key because equals and hashCode compare exactly
 * those four ids and nothing else.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Objects;

/** Identifies the open uses of a dialog: plant, workstation, dialog and system user (by ids). */
public final class DialogUseLogKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long plantID;
	private final long workstationID;
	private final long dialogID;
	private final long systemUserID;

	/**
	 * Takes the ids as given; 0 is accepted, and it is what DialogUseLog passes for a missing
	 * plant, workstation or dialog.
	 */
	public DialogUseLogKey(long plantID, long workstationID, long dialogID, long systemUserID) {
		this.plantID = plantID;
		this.workstationID = workstationID;
		this.dialogID = dialogID;
		this.systemUserID = systemUserID;
	}

	public long getPlantID() { return plantID; }
	public long getWorkstationID() { return workstationID; }
	public long getDialogID() { return dialogID; }
	public long getSystemUserID() { return systemUserID; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// instanceof is enough here because the class is final; a null argument fails the test and
		// gives false.
		if (!(o instanceof DialogUseLogKey)) return false;
		DialogUseLogKey k = (DialogUseLogKey) o;
		return plantID == k.plantID && workstationID == k.workstationID && dialogID == k.dialogID && systemUserID == k.systemUserID;
	}

	@Override
	public int hashCode() {
		// Objects.hash over the same four fields that equals compares, so equal keys always give
		// equal hashes.
		return Objects.hash(plantID, workstationID, dialogID, systemUserID);
	}

	@Override
	public String toString() {
		return "DialogUseLogKey[plant=" + plantID + ", workstation=" + workstationID + ", dialog=" + dialogID + ", user=" + systemUserID + "]";
	}
}
