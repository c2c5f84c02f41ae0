/*
 * Pairs an ID with the ID of an invoice line; the ID field is in capitals and is read through
 * getID and setID, with no getId form.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/** One loss charge (an invoice line) of the loss charges monitor. */
public class DTOLossChargesMonitor implements Serializable {

	private static final long serialVersionUID = 1L;

	private long ID;
	private long invoiceLineID;

	public long getID() {
		return ID;
	}

	public void setID(long ID) {
		this.ID = ID;
	}

	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}
}
