/*
 * Charges garments issued to the customer from the special size charge issue collection, one
 * product line per issue at the customer's price for its product and size. Nothing is added when
 * the line type is undefined or the direct handling charges setting says to skip.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Garment charges: the garments issued to the customer not invoiced yet, at its special size charge (price type 12) of their product and size. */
@Service
@Scope("prototype")
public class InvoiceLineCustomGarmentCharge extends AbstractInvoiceLineGenerator {

	public InvoiceLineCustomGarmentCharge() {
		super(26, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			return;
		}
		List<?> issues = custInvGen.getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_SPECIALSIZECHARGE);
		if (issues == null) {
			return;
		}
		for (Object o : issues) {
			IssueHistory issue = (IssueHistory) o;
			// The price lookup below needs both the product and the size ID, and an issue of
			// quantity 0 would charge nothing.
			if (issue.getProduct() == null || issue.getSizeDefinition() == null || issue.getQuantity() == 0) {
				continue;
			}
			double price = getCustomerPrice(invoiceHeader, 12, issue.getProduct().getID(), issue.getSizeDefinition().getID());
			// With a price of 0 the issue is left off the invoice.
			if (price != 0) {
				addLine(invoiceHeader, createProductLine(invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null, issue.getQuantity(), price));
			}
		}
	}
}
