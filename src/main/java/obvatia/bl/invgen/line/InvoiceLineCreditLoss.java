/*
 * Credits garments that were charged for loss and later scanned in again. For each wearer
 * inventory in the credit collection, a database count gives the quantity and the customer's price
 * for its product and size gives the unit amount, entered as a negative line.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.AbstractCustomerInvoiceGenerator;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The lines of the loss credit invoice: per wearer inventory, its garments charged for loss that were scanned in again
 * after the charge, credited at the customer's replacement price.
 */
@Service
@Scope("prototype")
public class InvoiceLineCreditLoss extends AbstractInvoiceLineGenerator {

	public InvoiceLineCreditLoss() {
		super(9, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// When no customer generator is bound yet, the current one is bound first, because the
		// credit collection below is read through it.
		if (custInvGen == null) {
			init(AbstractCustomerInvoiceGenerator.getCurrent());
		}
		List<?> credits = custInvGen.getInitialCollection(CustomerCollection.WERERINVENTORY_CREDITS);
		if (credits == null || !isLineDefined() || invoiceEntities.isSkipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			return;
		}
		for (Object o : credits) {
			WearerInventory wi = (WearerInventory) o;
			// Counts only items flagged as charged for loss whose last in-scan date is after the
			// date the loss was charged.
			long qty = DbUtils.queryLong(0, "select count(*) from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, UNIQUEITEMFIXEDINFO F where UINP.WEARERINVENTORY_ID = ?"
					+ " and UINP.CHARGEDFORLOSS = 'Y' and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and F.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
					+ " and UI.LASTINSCANDATE > F.LOSSCHARGEDATE", wi.getID());
			double price = getCustomerPrice(invoiceHeader, 3, wi.getProduct().getID(), wi.getSizeDefinition().getID());
			if (qty > 0 && price != 0) {
				// The price is negated so the line credits the customer: 2 items at 30 give a line
				// of quantity 2 at -30.
				addLine(invoiceHeader, createProductLine(invoiceHeader, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod(), qty, -price));
			}
		}
	}
}
