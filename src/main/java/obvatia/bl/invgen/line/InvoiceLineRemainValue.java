/*
 * Charges the remaining value of garments taken out of circulation, one line per entry of the
 * remaining value collection, unless the direct handling charges setting skips residual value
 * lines.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.OutOfCirculationHistory;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineRemainValue extends AbstractInvoiceLineGenerator {

	public InvoiceLineRemainValue() {
		super(25, 0);
	}

	/**
	 * Remaining value lines: one line per garment taken out of circulation whose remaining value is charged, for its quantity and amount.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || invoiceEntities.isSkipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			return;
		}
		List<?> lines = custInvGen.getInitialCollection(CustomerCollection.REMAINING_VALUE);
		if (lines == null) {
			return;
		}
		for (Object o : lines) {
			OutOfCirculationHistory ooc = (OutOfCirculationHistory) o;
			// An entry with a quantity of 0 is skipped before the division below, as is one with
			// an amount of 0.
			if (ooc.getQuantity() == 0 || ooc.getAmount() == 0) {
				continue;
			}
			// The unit price is the amount divided by the quantity, and the product code serves as
			// both code and description. The stored amount then replaces the line amount, so 10
			// over 3 pieces stays 10 despite a unit price of 3.33.
			InvoiceLineProduct line = createLine(invoiceHeader, ooc.getProduct().getCode(), ooc.getProduct().getCode(), ooc.getQuantity(),
					ooc.getAmount() / ooc.getQuantity());
			line.setProduct(ooc.getProduct());
			line.setAmount(ooc.getAmount());
			addLine(invoiceHeader, line);
		}
	}
}
