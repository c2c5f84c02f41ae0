/*
 * Adds credit lines for pool items that were charged as lost and came back, through the shared
 * addPoolLossLines with the pool credit collection and a sign of -1, which makes the amounts
 * negative.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.ABSModules;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Credits of pool items charged as lost that came back: one negative line per item, of what its loss charged. */
@Service
@Scope("prototype")
public class InvoiceLineLossCreditForPool extends AbstractInvoiceLineGenerator {

	public InvoiceLineLossCreditForPool() {
		super(9, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// This also needs the pool loss module, and it is left out when the direct handling
		// charges setting skips loss credit lines, as InvoiceLineCreditLoss is.
		if (isLineDefined() && settingsAndModules.hasModule(ABSModules.LOSSFORPOOL) && !invoiceEntities.isSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			addPoolLossLines(invoiceHeader, CustomerCollection.UICREDITFORPOOL, -1, invoiceEntities.getProcessedInvoiceEntities().getUiLossCredit());
		}
	}
}
