package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

/**
 * The reason given for a credit invoice (same ID as its invoice header).
 */
public class InvoiceHeaderReason extends PersistentObject {


	public InvoiceHeaderReason() {
	}

	public InvoiceHeaderReason(long id) {
		super(id);
	}

}
