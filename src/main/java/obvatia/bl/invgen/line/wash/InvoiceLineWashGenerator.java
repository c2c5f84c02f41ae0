/*
 * Builds the wash invoice lines for one customer product list line. The base class calls
 * doGenerateDirectLines and supplies the fields it reads: the delivered quantity, the line type
 * and the tax group. This class prices that quantity, builds the line through createLine and hands
 * it back through addLine.
 */
package obvatia.bl.invgen.line.wash;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;

@Service
@Scope("prototype")
public class InvoiceLineWashGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * The two numbers go to the base class as they are; the method below reads invoiceLineType
	 * from that base class.
	 */
	public InvoiceLineWashGenerator() {
		super(2, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Wash";
	}

	/**
	 * Wash lines (line type 2): the charged delivered quantity of each product list line that is invoiced for this
	 * line type, at its current wash price (price type 1) less its wash discount.
	 */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Nothing is billed for zero or negative deliveries. Nothing is billed either when the
		// product list line is not invoiced for this line type, so these lines never get a
		// zero-amount line.
		if (deliveredAmount <= 0 || !plpc.shouldInvoice(invoiceLineType, 0)) {
			return;
		}
		double price = plpc.getCurrentPriceValue(1);
		double discount = plpc.getCurrentDiscountValue(1);
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), deliveredAmount, price);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setBillingMethod(plpc.getBillingMethod());
		line.setDiscountPercentage(discount);
		// The amount is the net of the discount, for example 10 delivered × 2.50 × (100 − 20) /
		// 100 = 20.00, then rounded by the header's rule; the percentage itself is also kept on
		// the line.
		line.setAmount(roundAmount(invoiceHeader, deliveredAmount * price * (100.0 - discount) / 100.0));
		line.setTaxGroup(taxGroup);
		addLine(invoiceHeader, line);
	}
}
