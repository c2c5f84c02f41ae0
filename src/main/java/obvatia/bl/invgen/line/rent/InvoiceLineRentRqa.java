/*
 * Rent generator for invoice line type 1, named "Rent". Its public createInvoiceLines builds a
 * single rent line from a prepared list of line details, one item per detail, priced at the
 * product list line's current rent price. It copies the product list line's product, size,
 * finishing method, billing method and soil count method onto that line.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;

@Service
@Scope("prototype")
public class InvoiceLineRentRqa extends AbstractInvoiceLineRentGenerator {

	public InvoiceLineRentRqa() {
		super(1, 7);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Rent";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}

	/**
	 * Adds one rent line of the product list line to the invoice, carrying the given line details:
	 * one item per detail at the line's current rent price (negative for a credit invoice, type 4).
	 */
	public void createInvoiceLines(InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, List invoiceLineDetails, Object wearerEmployment,
			boolean priceFromDetails) throws ServerArchipelException {
		// The quantity is the number of details, so a null or empty list adds no line.
		int qty = invoiceLineDetails != null ? invoiceLineDetails.size() : 0;
		if (qty == 0) {
			return;
		}
		// Price type 2 is the rent price of the product list line.
		double rentPrice = plpc.getCurrentPriceValue(2);
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), qty,
				invoiceHeader.getInvoiceType() == 4 ? -rentPrice : rentPrice);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setBillingMethod(plpc.getBillingMethod());
		line.setSoilCountMethod(plpc.getSoilCountMethod());
		// The details are attached to the line exactly as given.
		line.setAllInvoiceLineDetails(invoiceLineDetails);
		addLine(invoiceHeader, line);
	}
}
