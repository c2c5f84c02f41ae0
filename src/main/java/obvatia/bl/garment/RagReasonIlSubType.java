package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class RagReasonIlSubType extends PersistentObject {

	private int invoiceLineSubtypeID;

	public RagReasonIlSubType() {
		super();
	}

	public RagReasonIlSubType(final long id) {
		super(id);
	}

	public int getInvoiceLineSubtypeID() {
		return invoiceLineSubtypeID;
	}

	public void setInvoiceLineSubtypeID(final int invoiceLineSubtypeID) {
		this.invoiceLineSubtypeID = invoiceLineSubtypeID;
	}
}
