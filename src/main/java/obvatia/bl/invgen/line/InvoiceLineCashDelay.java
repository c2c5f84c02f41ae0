/*
 * Turns the customer's accounts receivable transactions, from the collection the customer invoice
 * generator gathered, into one charge line each for their open amount. Nothing is added when the
 * line type is not defined for the invoice or the collection is absent.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineCashDelay extends AbstractInvoiceLineGenerator {

	public InvoiceLineCashDelay() {
		super(37, 0);
	}

	/** One line per outstanding cash delay transaction of the customer, for its open amount. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined()) {
			return;
		}
		List<?> transactions = custInvGen.getInitialCollection(CustomerCollection.ARTRANSACTION);
		if (transactions == null) {
			return;
		}
		for (Object o : transactions) {
			ARTransaction ar = (ARTransaction) o;
			// A transaction with an open amount of exactly 0 gets no line; the line's code is the
			// transaction's invoice number.
			if (ar.getAmountOpen() != 0) {
				addLine(invoiceHeader, createLine(invoiceHeader, String.valueOf(ar.getInvoiceNumber()), "Cash delay " + ar.getArtransactionDate(), 1,
						ar.getAmountOpen()));
			}
		}
	}
}
