/*
 * Holds one line of a direct issue pool multi-read batch: the scanned ID code, whether it passed
 * validation, and the resulting status or error text. It is a plain persistent bean, and its two
 * constructors either create a new row or bind to an existing id through PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadDirectIssuePoolBatchContents extends PersistentObject {

	private String errorMessage;
	private String iDCode;
	private String statusDescription;
	private boolean toBeRagged;
	/**
	 * Set independently of errorMessage; nothing here keeps the flag and the message consistent.
	 */
	private boolean validatedOK;

	public MultiReadDirectIssuePoolBatchContents() {
		super();
	}

	public MultiReadDirectIssuePoolBatchContents(final long id) {
		super(id);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(final String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getIDCode() {
		return iDCode;
	}

	public void setIDCode(final String iDCode) {
		this.iDCode = iDCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(final String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public boolean isToBeRagged() {
		return toBeRagged;
	}

	public void setToBeRagged(final boolean toBeRagged) {
		this.toBeRagged = toBeRagged;
	}

	public boolean isValidatedOK() {
		return validatedOK;
	}

	public void setValidatedOK(final boolean validatedOK) {
		this.validatedOK = validatedOK;
	}
}
