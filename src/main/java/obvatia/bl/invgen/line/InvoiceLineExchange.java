/*
 * Charges exchange issues from the generator's exchange charge collection. Each issue with a
 * product, a nonzero quantity and a nonzero preparation charge becomes one product line, with that
 * preparation charge as its price.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.IssueHistory;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/** Exchange charges: the garments issued to the customer in exchange, not invoiced yet, at the preparation charge of their issue. */
@Service
@Scope("prototype")
public class InvoiceLineExchange extends AbstractInvoiceLineGenerator {

	public InvoiceLineExchange() {
		super(24, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			return;
		}
		List<?> issues = custInvGen.getInitialCollection(CustomerCollection.ISSUEHISTORY_FOR_EXCHANGECHARGE);
		if (issues == null) {
			return;
		}
		for (Object o : issues) {
			IssueHistory issue = (IssueHistory) o;
			// The size definition is not checked and is passed on even when null, unlike
			// InvoiceLineCustomGarmentCharge, which skips issues without one.
			if (issue.getProduct() != null && issue.getQuantity() != 0 && issue.getPrepCharge() != 0) {
				addLine(invoiceHeader, createProductLine(invoiceHeader, issue.getProduct(), issue.getSizeDefinition(), null, issue.getQuantity(),
						issue.getPrepCharge()));
			}
		}
	}
}
