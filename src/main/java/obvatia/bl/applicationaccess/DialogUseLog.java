/*
 * Stores one opening and closing of a dialog as a persistent row and can reduce itself to a
 * DialogUseLogKey. That key holds the plant, workstation, dialog and user ids by which open uses
 * are grouped. toString prints the key and both timestamps.
 */
package obvatia.bl.applicationaccess;

import java.sql.Date;
import java.sql.Timestamp;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/**
 * A use of a dialog (DIALOGUSELOG row): which dialog was open on which workstation of which plant,
 * by which user (the row's system user), from when to when; loggedDate is the day it was opened.
 */
public class DialogUseLog extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private Workstation workstation;
	private Dialogs dialog;
	private Timestamp openTimestamp;
	private Timestamp closeTimestamp;
	private Date loggedDate;

	public DialogUseLog() {
	}

	/**
	 * Sets only the id through PersistentObject; all references and timestamps stay null.
	 */
	public DialogUseLog(long id) {
		super(id);
	}

	/**
	 * Sets only the three references; the timestamps, loggedDate and the id stay unset until the
	 * caller fills them.
	 */
	public DialogUseLog(Plant plant, Workstation workstation, Dialogs dialog) {
		this.plant = plant;
		this.workstation = workstation;
		this.dialog = dialog;
	}

	/** The key of the open uses this use belongs to. */
	public DialogUseLogKey toDialogUseLogKey() {
		// A missing plant, workstation or dialog counts as id 0, so two uses that both lack, say,
		// a workstation share a key. The user id comes from the inherited getSystemUserID.
		return new DialogUseLogKey(plant == null ? 0 : plant.getID(), workstation == null ? 0 : workstation.getID(),
				dialog == null ? 0 : dialog.getID(), getSystemUserID());
	}

	public Plant getPlant() { return plant; }
	public void setPlant(Plant plant) { this.plant = plant; }
	public Workstation getWorkstation() { return workstation; }
	public void setWorkstation(Workstation workstation) { this.workstation = workstation; }
	public Dialogs getDialog() { return dialog; }
	public void setDialog(Dialogs dialog) { this.dialog = dialog; }
	public Timestamp getOpenTimestamp() { return openTimestamp; }
	public void setOpenTimestamp(Timestamp openTimestamp) { this.openTimestamp = openTimestamp; }
	public Timestamp getCloseTimestamp() { return closeTimestamp; }
	public void setCloseTimestamp(Timestamp closeTimestamp) { this.closeTimestamp = closeTimestamp; }
	public Date getLoggedDate() { return loggedDate; }
	public void setLoggedDate(Date loggedDate) { this.loggedDate = loggedDate; }

	@Override
	public String toString() {
		// Prints the key, not the row id, so two logs with the same key differ only in their
		// timestamps; a null timestamp prints as null.
		return "DialogUseLog[" + toDialogUseLogKey() + ", open=" + openTimestamp + ", close=" + closeTimestamp + "]";
	}
}
