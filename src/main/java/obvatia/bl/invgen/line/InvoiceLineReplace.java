package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

@Service
@Scope("prototype")
public class InvoiceLineReplace extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineReplace() {
		super(3, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Replace";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}
}
