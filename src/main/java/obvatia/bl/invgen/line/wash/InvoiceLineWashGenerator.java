package obvatia.bl.invgen.line.wash;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSNumberUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;

@Service
@Scope("prototype")
public class InvoiceLineWashGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineWashGenerator() {
		super(2, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Wash";
	}

	/**
	 * Wash lines (line type 2): the charged delivered quantity of each product list line that is invoiced for this
	 * line type, at its price less its discount.
	 */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (deliveredAmount <= 0 || !plpc.shouldInvoice(invoiceLineType, 0)) {
			return;
		}
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), deliveredAmount, price);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setBillingMethod(plpc.getBillingMethod());
		line.setDiscountPercentage(discount);
		line.setAmount(ABSNumberUtils.round(deliveredAmount * price * (100.0 - discount) / 100.0, 2));
		line.setTaxGroup(taxGroup);
		addLine(invoiceHeader, line);
	}

	/** The delivery notes read for the lines are taken in by the invoice. */
	@Override
	protected void initializeMainData(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		super.initializeMainData(invoiceHeader);
		if (deliveryNotes != null) {
			for (PackingNote pn : deliveryNotes) {
				if (!invoiceEntities.getProcessedInvoiceEntities().getProcessedDeliveryNotes().contains(pn)) {
					invoiceEntities.getProcessedInvoiceEntities().getProcessedDeliveryNotes().add(pn);
				}
			}
		}
	}
}
