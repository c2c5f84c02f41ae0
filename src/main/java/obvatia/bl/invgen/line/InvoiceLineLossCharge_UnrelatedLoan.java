/*
 * Adds loss lines for lost pool items when the line type is defined and the pool loss module is
 * present, through the shared addPoolLossLines with the pool loss collection.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Loss charges of pool items lent to the customer (not bound to a wearer) that are lost: one line per lost item, at the
 * item's remaining value (its replacement price when it has none).
 */
@Service
@Scope("prototype")
public class InvoiceLineLossCharge_UnrelatedLoan extends AbstractInvoiceLineGenerator {

	public InvoiceLineLossCharge_UnrelatedLoan() {
		super(9, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (isLineDefined() && settingsAndModules.hasModule(ABSModules.LOSSFORPOOL)) {
			// The sign 1 keeps amounts positive. InvoiceLineLossCreditForPool makes the same call
			// with -1, and each records its items in its own processed set.
			addPoolLossLines(invoiceHeader, CustomerCollection.UILOSSFORPOOL, 1, invoiceEntities.getProcessedInvoiceEntities().getUiLossForPool());
		}
	}
}
