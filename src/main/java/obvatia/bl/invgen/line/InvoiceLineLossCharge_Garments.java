/*
 * For one product list line per call, charges the circulating garments of the old wearer
 * inventories that belong to that line, at the line's replacement price. Each charged inventory is
 * recorded as processed. Each call scans the whole old wearer inventory collection.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

import java.util.List;

/**
 * Loss charges of garments: the garments still in circulation of the wearer inventories of the product list line that
 * ended by the invoice date (not replaced ones, see InvoiceLineReplaceLoss), at its replacement price (price type 3), for
 * customers charged for losses.
 */
@Service
@Scope("prototype")
public class InvoiceLineLossCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineLossCharge_Garments() {
		super(9, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Loss Charge Garments";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double replacementPrice = plpc.getCurrentPriceValue(3);
		// Nothing is charged when the customer is not charged for loss, when the product list line
		// has no replacement price, or when the garment setting of the direct handling charges
		// says to skip.
		if (!customer.isChargeLossCharge() || replacementPrice == 0 || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			return;
		}
		List<?> old = custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);
		// An absent collection is treated as empty.
		for (Object o : old == null ? List.of() : old) {
			WearerInventory wi = (WearerInventory) o;
			// Inventories still marked for a replacement charge are skipped here, and a null mark
			// counts as unmarked. The quantity charged is the circulating inventory.
			if (!"Y".equals(wi.getReplStillToBeCharged()) && wi.getCircInventory() > 0 && AbstractInvoiceLineRentGenerator.isOfLine(wi, plpc)) {
				InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), wi.getCircInventory(), replacementPrice);
				line.setProduct(plpc.getProduct());
				line.setSizeDefinition(plpc.getSizeDefinition());
				line.setFinishingMethod(plpc.getFinishingMethod());
				line.setWearerEmployment(wi.getWearerEmployment());
				line.setTaxGroup(taxGroup);
				addLine(invoiceHeader, line);
				// The inventory is recorded in invoiceEntities' processed loss wearer inventories
				// only once a line has been added for it.
				invoiceEntities.getProcessedInvoiceEntities().getProcessedLossWearerInventories().add(wi);
			}
		}
	}
}
