/*
 * Holds one flag, consolidateInvoice, which starts false until set and is read through
 * isConsolidateInvoice; DTODebtor wraps this holder.
 */
package obvatia.dto.billing;

import java.io.Serializable;

/** The billing settings of a debtor that the invoice lists carry. */
public class DTOCustomerBillingInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean consolidateInvoice;

	public boolean isConsolidateInvoice() {
		return consolidateInvoice;
	}

	public void setConsolidateInvoice(boolean consolidateInvoice) {
		this.consolidateInvoice = consolidateInvoice;
	}
}
