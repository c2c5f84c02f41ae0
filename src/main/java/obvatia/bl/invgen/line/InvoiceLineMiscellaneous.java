/*
 * Turns each miscellaneous charge in the generator's collection into an invoice line, binding the
 * current generator first when none is bound.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineMiscellaneous extends AbstractInvoiceLineGenerator {

	public InvoiceLineMiscellaneous() {
		super(15, 0);
	}

	/**
	 * One line per miscellaneous charge of the customer not yet invoiced: its quantity, price and
	 * amount, under its own invoice line type when it has one.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (custInvGen == null) {
			init(AbstractCustomerInvoiceGenerator.getCurrent());
		}
		List<?> charges = custInvGen.getInitialCollection(CustomerCollection.MISCLINES);
		if (charges == null) {
			return;
		}
		for (Object o : charges) {
			MiscellaneousCharge mc = (MiscellaneousCharge) o;
			InvoiceLineProduct line = createLine(invoiceHeader, "", mc.getDescription(), mc.getQuantity(), mc.getPrice());
			// A charge without its own type keeps the type createLine gave the line.
			if (mc.getInvoiceLineType() != null) {
				line.setInvoiceLineType(mc.getInvoiceLineType());
			}
			// The charge's stored amount is set after the line is built, so the line carries that
			// amount rather than any value derived from quantity and price.
			line.setAmount(mc.getAmount());
			addLine(invoiceHeader, line);
		}
	}
}
