/*
 * Turns the customer's repair history records into invoice lines priced from general repair price
 * lists. The entry method reads the REPAIRLINES collection of the customer invoice generator and
 * loads the customer's active price lists of type 6 once, for the invoice date. It then walks
 * those lists in their returned order for each repair, and prices the repair from the first list
 * that holds a dated price for its repair type.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.scan.RepairHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.price.PricesPDHelper;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Repair lines: each repair of the customer not invoiced yet, at the customer's repair price (price type 6) of its repair
 * type, with its price per minute for the repair's minutes.
 */
@Service
@Scope("prototype")
public class InvoiceLineRepair extends AbstractInvoiceLineGenerator {

	public InvoiceLineRepair() {
		super(8, 0);
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined() || invoiceEntities.isSkipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES()) {
			return;
		}
		List<?> repairs = custInvGen.getInitialCollection(CustomerCollection.REPAIRLINES);
		if (repairs == null) {
			return;
		}
		List<PriceListPerCustomer> priceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(invoiceHeader.getCustomer(), 6,
				invoiceHeader.getInvoiceDate(), PriceListPerCustomer.class);
		for (Object o : repairs) {
			RepairHistory repair = (RepairHistory) o;
			// A repair without a repair type cannot be looked up, so it is skipped along with
			// zero-quantity repairs; no query is run for either.
			if (repair.getRepairType() == null || repair.getQuantity() == 0) {
				continue;
			}
			for (PriceListPerCustomer list : priceLists) {
				// The newest price row that starts on or before the invoice date comes first, so
				// only row 0 is used.
				List<Object[]> price = DbUtils.queryRows("select PRICE, PRICEPERMINUTE from GENERALREPAIRPRICE where GENERALPRICELIST_ID = ? and REPAIRTYPE_ID = ?"
						+ " and STARTDATE <= ? order by STARTDATE desc", list.getGeneralPriceList().getID(), repair.getRepairType().getID(), invoiceHeader.getInvoiceDate());
				if (!price.isEmpty()) {
					// The unit price is the fixed price plus the per-minute rate times the
					// repair's minutes: a price of 12, a rate of 0.5 and 30 minutes give 12 + 0.5
					// × 30 = 27.
					double unitPrice = DbUtils.asDouble(price.get(0)[0]) + DbUtils.asDouble(price.get(0)[1]) * repair.getMinutes();
					InvoiceLineProduct line = createLine(invoiceHeader, String.valueOf(repair.getRepairType().getID()), getDescription(repair), repair.getQuantity(), unitPrice);
					line.setProduct(repair.getProduct());
					addLine(invoiceHeader, line);
					// The loop stops at the first price list that prices the repair, so earlier
					// lists win and a repair gets at most one line. A repair that no list prices
					// gets no line.
					break;
				}
			}
		}
	}

	private static String getDescription(RepairHistory repair) {
		// The description falls back to "Repair" when the repair type has none.
		return repair.getRepairType().getDescription() != null ? repair.getRepairType().getDescription() : "Repair";
	}
}
