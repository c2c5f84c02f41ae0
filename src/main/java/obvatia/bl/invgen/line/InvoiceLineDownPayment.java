/*
 * Bills a customer's open down payments. The direct-line entry point hands the current customer
 * invoice generator to doGenerateDebitLines, which binds it and then filters all down payments for
 * this customer.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.dal.customer.PDCustomerDownPayment;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineDownPayment extends AbstractInvoiceLineGenerator {

	private PDCustomerDownPayment pdCustomerDownPayment;

	public InvoiceLineDownPayment() {
		super(36, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateDebitLines(AbstractCustomerInvoiceGenerator.getCurrent(), invoiceHeader);
	}

	/**
	 * The down payment lines of the customer's down payment invoice: one line for each of the
	 * customer's down payments that is neither invoiced nor already paid, for the amount of its
	 * card transaction.
	 */
	public void doGenerateDebitLines(AbstractCustomerInvoiceGenerator<?> custInvGen, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Binding here lets callers use this method with their own generator, not only through
		// doGenerateDirectLines.
		init(custInvGen);
		if (!isLineDefined()) {
			return;
		}
		long customerID = invoiceHeader.getCustomer().getID();
		// Every down payment is loaded and filtered in memory by customer ID, so the work grows
		// with all down payments, not just this customer's.
		for (CustomerDownPayment dp : pdCustomerDownPayment.getCollection(null)) {
			if (dp.getCustomer() == null || dp.getCustomer().getID() != customerID || dp.getInvoiceLine() != null || dp.getAlreadyPaid()
					|| dp.getCreditCardTransaction() == null) {
				continue;
			}
			// The down payment's ID becomes the line code, its line type's description is used
			// when set and "Down payment" otherwise, and the amount is that of its card
			// transaction.
			InvoiceLineProduct line = createLine(invoiceHeader, String.valueOf(dp.getID()),
					dp.getInvoiceLineType() != null ? dp.getInvoiceLineType().getDescription() : "Down payment", 1,
					dp.getCreditCardTransaction().getAmount());
			addLine(invoiceHeader, line);
		}
	}
}
