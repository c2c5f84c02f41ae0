/*
 * Adds nothing to InvoiceLine; only its class tells it apart from a plain line.
 */
package obvatia.bl.billing;

/**
 * An invoice line for an excess amount above the agreed budget.
 */
public class InvoiceLineExcessAmount extends InvoiceLine {


	public InvoiceLineExcessAmount() {
	}

	public InvoiceLineExcessAmount(long id) {
		super(id);
	}

}
