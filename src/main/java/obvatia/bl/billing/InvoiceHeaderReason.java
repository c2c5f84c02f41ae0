/*
 * Holds the credit reason code of a credit invoice; the class comment says its ID is the same as
 * the invoice header's, which makes it a one-to-one extension of that header.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;

/**
 * The reason given for a credit invoice (same ID as its invoice header).
 */
public class InvoiceHeaderReason extends PersistentObject {

	private ReasonCode creditReasonCode;

	public InvoiceHeaderReason() {
	}

	public InvoiceHeaderReason(long id) {
		super(id);
	}

	public ReasonCode getCreditReasonCode() {
		return creditReasonCode;
	}

	public void setCreditReasonCode(ReasonCode creditReasonCode) {
		this.creditReasonCode = creditReasonCode;
	}

}
