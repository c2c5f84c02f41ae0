/*
 * Holds one flex-field value as a persistent row: the dialog name and object id say which dialog
 * and object it belongs to, the code says which field, and the value is kept as a string whatever
 * it means. It adds only accessors to PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** The value of a flex field that a dialog shows for an object (DIALOGFLEXFIELDVALUE), such as the flex fields the ERP system hands over for a customer. */
public class DialogFlexFields extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String dialogName;
	/**
	 * A primitive long, so an unset object id reads as 0 rather than null.
	 */
	private long objectID;
	private String flexFieldCode;
	private String flexFieldValue;

	public String getDialogName() {
		return dialogName;
	}

	public void setDialogName(String dialogName) {
		this.dialogName = dialogName;
	}

	public long getObjectID() {
		return objectID;
	}

	public void setObjectID(long objectID) {
		this.objectID = objectID;
	}

	public String getFlexFieldCode() {
		return flexFieldCode;
	}

	public void setFlexFieldCode(String flexFieldCode) {
		this.flexFieldCode = flexFieldCode;
	}

	public String getFlexFieldValue() {
		return flexFieldValue;
	}

	public void setFlexFieldValue(String flexFieldValue) {
		this.flexFieldValue = flexFieldValue;
	}
}
