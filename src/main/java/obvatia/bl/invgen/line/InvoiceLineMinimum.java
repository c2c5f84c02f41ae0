/*
 * Tops up the invoice to the customer's minimum amount by summing the lines already on it and
 * adding one line for any shortfall.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMinimum extends AbstractInvoiceLineGenerator {

	public InvoiceLineMinimum() {
		super(17, 0);
	}

	/**
	 * When the lines subject to the minimum come to less than the customer's minimum invoice
	 * amount, one line charges the difference.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined()) {
			return;
		}
		double minimum = invoiceHeader.getCustomer().getMinimumInvoiceAmount();
		if (minimum <= 0) {
			return;
		}
		double total = 0;
		for (InvoiceLine line : invoiceHeader.getInvoiceLines()) {
			// Only lines that are both extended and subject to the minimum count toward the total.
			if (line.isExtend() && line.isSubjectToMinimum()) {
				total += line.getAmount();
			}
		}
		if (total < minimum) {
			// A minimum of 100 with counted lines of 70 gives one line of 1 at 30; a total of 100
			// or more adds no line.
			InvoiceLineProduct line = createLine(invoiceHeader, "", "Minimum invoice amount", 1, minimum - total);
			// Marking the added line as not subject keeps it out of such a total.
			line.setSubjectToMinimum(false);
			addLine(invoiceHeader, line);
		}
	}
}
