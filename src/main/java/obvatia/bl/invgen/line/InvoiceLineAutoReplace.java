/*
 * Charges the items of a product list line that were replaced automatically on charged delivery
 * notes, at the line's current price of type 3. It writes one line per product list line, using
 * the inherited autoReplaceAmount and tax group, and nothing when the quantity or the price is
 * zero.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

@Service
@Scope("prototype")
public class InvoiceLineAutoReplace extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * Line type 4, subtype 0.
	 */
	public InvoiceLineAutoReplace() {
		super(4, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "AutoReplace";
	}

	/** The automatically replaced items of the product list line delivered on the charged notes, at its replacement price (price type 3). */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double replacementPrice = plpc.getCurrentPriceValue(3);
		// autoReplaceAmount is inherited and must already be worked out for this product list
		// line; negative values are skipped too.
		if (autoReplaceAmount <= 0 || replacementPrice == 0) {
			return;
		}
		// Uses the customer's own code and description of the product list line.
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), autoReplaceAmount, replacementPrice);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setTaxGroup(taxGroup);
		addLine(invoiceHeader, line);
	}
}
