package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

@Service
@Scope("prototype")
public class InvoiceLineLossCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineLossCharge_Garments() {
		super(9, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Loss Charge Garments";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}
}
