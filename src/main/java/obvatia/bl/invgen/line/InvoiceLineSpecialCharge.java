/*
 * Adds one line per special charge of the customer, either a dated fixed amount or a percentage of
 * a base. The base is taken from the lines on the invoice at the moment the method runs. A fixed
 * copy of those lines is taken first, so no line this method adds ever becomes part of a later
 * charge's base.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.CustomerSpecialCharge;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.billing.SpecialCharge;
import obvatia.exceptions.ServerArchipelException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceLineSpecialCharge extends AbstractInvoiceLineGenerator {

	public InvoiceLineSpecialCharge() {
		super(16, 0);
	}

	/**
	 * One line per special charge of the customer: a fixed amount (the new one from its start date on, the old one before), or the percentage of the lines
	 * it is taken on (all lines, or those of its invoice line types), held within its minimum and
	 * maximum. A charge that comes to 0 gives no line.
	 */
	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || invoiceHeader.getCustomer().getAllSpecialCharges() == null) {
			return;
		}
		// This is a fixed copy of the current lines: whatever the loop below adds to the invoice
		// stays out of every charge's base.
		List<InvoiceLine> lines = new ArrayList<>(invoiceHeader.getInvoiceLines());
		for (Object o : invoiceHeader.getCustomer().getAllSpecialCharges()) {
			SpecialCharge sc = (SpecialCharge) o;
			double amount;
			if (sc.isFixedAmount()) {
				// The old amount applies while the start date is after the invoice date. On or
				// after the start date, or with no start date, the new amount applies.
				amount = sc.getStartDate() != null && sc.getStartDate().after(invoiceHeader.getInvoiceDate()) ? sc.getOldAmount() : sc.getNewAmount();
			} else {
				double base = 0;
				for (InvoiceLine line : lines) {
					// Only extended lines count, and isChargedOn filters them by line type.
					if (line.isExtend() && isChargedOn(sc, line)) {
						base += line.getAmount();
					}
				}
				// For example, a base of 250 at 4 percent gives 10.
				amount = base * sc.getNewPercentage() / 100.0;
			}
			// The minimum is applied first and the maximum second, so when the minimum exceeds the
			// maximum the maximum wins: min 20 with max 15 gives 15.
			if (sc.isHasMinim() && amount < sc.getMinimumAmount()) {
				amount = sc.getMinimumAmount();
			}
			if (sc.isHasMaxim() && amount > sc.getMaximumAmount()) {
				amount = sc.getMaximumAmount();
			}
			// A charge that is still 0 after clamping, such as a zero base with no minimum, gives
			// no line. A negative amount still gives a line.
			if (amount == 0) {
				continue;
			}
			InvoiceLineProduct line = createLine(invoiceHeader, sc.getCode(), sc.getDescription(), 1, amount);
			line.setTaxGroup(sc.getTaxGroup());
			addLine(invoiceHeader, line);
		}
	}

	/** Special charge and tax lines are never charged on; otherwise the charge's line types decide. */
	private boolean isChargedOn(SpecialCharge sc, InvoiceLine line) {
		// A line without a type gets -1: it is excluded when the charge lists line types and
		// included when it lists none.
		long type = line.getInvoiceLineType() != null ? line.getInvoiceLineType().getID() : -1L;
		// invoiceLineType is this generator's own type, so special charges are never taken on each
		// other. 18 is the tax line type.
		if (type == invoiceLineType || type == 18L) {
			return false;
		}
		if (sc instanceof CustomerSpecialCharge csc && csc.getInvoiceLineTypes() != null && !csc.getInvoiceLineTypes().isEmpty()) {
			return csc.getInvoiceLineTypes().stream().anyMatch(t -> t.getID() == type);
		}
		return true;
	}
}
