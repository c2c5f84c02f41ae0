package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_NonGarments extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineMerchandiseBuyoutCharge_NonGarments() {
		super(38, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Merchandise Buyout Charge Non Garments";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}
}
