/*
 * Rent generator for invoice line type 1, named "Rent". It passes every product list line whose
 * billing method is not 6 to createRentLine of the rent base class.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;

@Service
@Scope("prototype")
public class InvoiceLineRentDirectUS extends AbstractInvoiceLineRentGenerator {

	public InvoiceLineRentDirectUS() {
		super(1, 7);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Rent";
	}

	/** Rent of the product list lines of every billing method but 6 (service items, see InvoiceLineRentBM6). */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// This is the exact complement of the InvoiceLineRentBM6 filter, so billing method 6 lines
		// are rented only there.
		if (plpc.getBillingMethod() != 6) {
			createRentLine(plpc, invoiceHeader);
		}
	}
}
