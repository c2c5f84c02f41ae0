/*
 * Registers a prototype-scoped Spring service that plugs into the product-list-line-based
 * generator framework for invoice line type 28, and reports its name as "Service".
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

@Service
@Scope("prototype")
public class InvoiceLineService extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineService() {
		super(28, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Service";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}
}
