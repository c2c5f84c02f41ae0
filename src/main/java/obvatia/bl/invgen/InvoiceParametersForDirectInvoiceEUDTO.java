/*
 * Holds the direct-invoice settings on top of the global run parameters: the debtor ID, the list
 * of delivery notes and two flags. The setters store whatever they receive, with no checks.
 */
package obvatia.bl.invgen;

import java.util.List;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;

/** Parameters of a direct invoice run on given notes, work orders or batches. */
public class InvoiceParametersForDirectInvoiceEUDTO extends InvoiceParametersForGlobalUseDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * A primitive, so it stays 0 until setDebtorID is called.
	 */
	private long debtorID;
	/**
	 * Raw List with no element type; null until set.
	 */
	private List deliveryNotes;
	private boolean forSalesOrder;
	private boolean oneInvoiceForAll;

	public long getDebtorID() {
		return debtorID;
	}

	public void setDebtorID(long debtorID) {
		this.debtorID = debtorID;
	}

	public List getDeliveryNotes() {
		return deliveryNotes;
	}

	public void setDeliveryNotes(List deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}

	public boolean isForSalesOrder() {
		return forSalesOrder;
	}

	public void setForSalesOrder(boolean forSalesOrder) {
		this.forSalesOrder = forSalesOrder;
	}

	public boolean isOneInvoiceForAll() {
		return oneInvoiceForAll;
	}

	public void setOneInvoiceForAll(boolean oneInvoiceForAll) {
		this.oneInvoiceForAll = oneInvoiceForAll;
	}
}
