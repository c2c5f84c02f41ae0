/*
 * Records one violation: the code of the dialog involved, a description and the time it happened.
 * Nothing in this class names the user; it holds only these three values and their accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * An attempt of a user to use a dialog or function without the right to.
 */
public class AccessRightsViolation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String dialogCode;
	private String description;
	/**
	 * java.sql.Timestamp keeps fractions of a second; it is null until set.
	 */
	private Timestamp violationTimestamp;

	public AccessRightsViolation() {
	}

	public AccessRightsViolation(long id) {
		super(id);
	}

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Timestamp getViolationTimestamp() {
		return violationTimestamp;
	}

	public void setViolationTimestamp(Timestamp violationTimestamp) {
		this.violationTimestamp = violationTimestamp;
	}
}
