/*
 * Sales generator for invoice line type 5 that bills garments sold from work orders. It overrides
 * the whole-invoice entry point to read SALESHISTORYLINES from the customer invoice generator, and
 * adds one line per sold record.
 */
package obvatia.bl.invgen.line.sales;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineGenerator_PLPCbased;

@Service
@Scope("prototype")
public class InvoiceLineSalesFromWO extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineSalesFromWO() {
		super(5, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Sales";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}

	/** One sales line per garment sold from a work order and not yet invoiced: its quantity at its sales price. */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Nothing is generated when the line type is not defined, or when garment lines are
		// suppressed under direct handling charges.
		if (!isLineDefined() || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			return;
		}
		List<?> sales = custInvGen.getInitialCollection(CustomerCollection.SALESHISTORYLINES);
		if (sales == null) {
			return;
		}
		for (Object o : sales) {
			GarmentSalesHistory gsh = (GarmentSalesHistory) o;
			// Only a zero quantity is skipped; negative quantities still produce a line.
			if (gsh.getQuantity() != 0) {
				// The code is empty and the description is the generator name, "Sales". No product
				// is set on these lines, and the price comes from the history record.
				addLine(invoiceHeader, createLine(invoiceHeader, "", getInvoiceLineGeneratorName(), gsh.getQuantity(), gsh.getSalesPrice()));
			}
		}
	}
}
