/*
 * Persistent object whose only own state is the ID of an invoice line subtype, read and written
 * through its getter and setter.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class RagReasonIlSubType extends PersistentObject {

	private long invoiceLineSubtypeID;

	public RagReasonIlSubType() {
		super();
	}

	public RagReasonIlSubType(final long id) {
		super(id);
	}

	public long getInvoiceLineSubtypeID() {
		return invoiceLineSubtypeID;
	}

	public void setInvoiceLineSubtypeID(final long invoiceLineSubtypeID) {
		this.invoiceLineSubtypeID = invoiceLineSubtypeID;
	}
}
