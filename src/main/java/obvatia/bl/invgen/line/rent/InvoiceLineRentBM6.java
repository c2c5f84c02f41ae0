/*
 * Rent generator for invoice line type 1, named "Rent for Service Items". It hands product list
 * lines of billing method 6 to the shared createRentLine of the rent base class and ignores every
 * other line.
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
public class InvoiceLineRentBM6 extends AbstractInvoiceLineRentGenerator {

	public InvoiceLineRentBM6() {
		super(1, 8);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Rent for Service Items";
	}

	/** Rent of the product list lines of billing method 6 (service items). */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// InvoiceLineRentDirectUS applies the opposite test (!= 6), so a product list line meets
		// only one of the two filters.
		if (plpc.getBillingMethod() == 6) {
			createRentLine(plpc, invoiceHeader);
		}
	}
}
