/*
 * Links a web menu dialog to an invoice frequency by their raw long ids rather than by objects, so
 * nothing is loaded or checked here; both ids are 0 until set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * An invoice frequency for which a web menu dialog is shown.
 */
public class WebMenuDialogInvFrequency extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long webMenuDialogID;
	private long invoiceFrequencyID;

	public WebMenuDialogInvFrequency() {
	}

	public WebMenuDialogInvFrequency(long id) {
		super(id);
	}

	public long getWebMenuDialogID() {
		return webMenuDialogID;
	}

	public void setWebMenuDialogID(long webMenuDialogID) {
		this.webMenuDialogID = webMenuDialogID;
	}

	public long getInvoiceFrequencyID() {
		return invoiceFrequencyID;
	}

	public void setInvoiceFrequencyID(long invoiceFrequencyID) {
		this.invoiceFrequencyID = invoiceFrequencyID;
	}
}
