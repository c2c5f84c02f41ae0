/*
 * Sales generator for invoice line type 5. For a product list line it bills the inherited
 * deliveredAmount at the current price of type 4, and folds the type 4 discount into the amount.
 * doGenerateLines and doGenerateDirectLinesEU let a caller run it directly: they first bind it
 * through init to the customer invoice generator that is current at the call.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;

@Service
@Scope("prototype")
public class InvoiceLineSales extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineSales() {
		super(5, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Sales";
	}

	/**
	 * Sales lines (line type 5): the charged delivered quantity of each product list line that is invoiced for this
	 * line type, at its current sales price (price type 4) less its sales discount.
	 */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Nothing delivered, or a product list line not invoiced for this line type, gives no
		// line.
		if (deliveredAmount <= 0 || !plpc.shouldInvoice(invoiceLineType, 0)) {
			return;
		}
		double price = plpc.getCurrentPriceValue(4);
		double discount = plpc.getCurrentDiscountValue(4);
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), deliveredAmount, price);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setBillingMethod(plpc.getBillingMethod());
		line.setDiscountPercentage(discount);
		// Amount is quantity × price × (100 − discount) / 100, rounded for the invoice: 10 at 4.00
		// with 15 percent gives 34.00. It replaces whatever amount createLine set.
		line.setAmount(roundAmount(invoiceHeader, deliveredAmount * price * (100.0 - discount) / 100.0));
		line.setTaxGroup(taxGroup);
		addLine(invoiceHeader, line);
	}

	/** The sales lines of a sales invoice, for the customer invoice generator at work. */
	public void doGenerateLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// init binds this bean to the current customer invoice generator before any line is
		// generated.
		init(AbstractCustomerInvoiceGenerator.getCurrent());
		doGenerateDirectLines(invoiceHeader);
	}

	/** The lines of a sales or credit note invoice, for the customer invoice generator at work. */
	public void doGenerateDirectLinesEU(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		doGenerateLines(invoiceHeader);
	}
}
