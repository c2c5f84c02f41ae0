/*
 * Charges replaced lost garments for one product list line. It scans the OLD_WEARERINV collection
 * of the customer invoice generator and bills each wearer inventory that is flagged as still to be
 * charged and belongs to the line. Each billed inventory is then added to the processed wearer
 * inventories held by invoiceEntities.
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
 * Replacement of lost garments: the garments of the product list line's wearer inventories that were replaced and are
 * still to be charged, at its replacement price (price type 3).
 */
@Service
@Scope("prototype")
public class InvoiceLineReplaceLoss extends AbstractInvoiceLineGenerator_PLPCbased {

	public InvoiceLineReplaceLoss() {
		super(3, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Loss Replacement";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		double replacementPrice = plpc.getCurrentPriceValue(3);
		// Nothing is charged without a replacement price, or when invoiceEntities says garment
		// lines are skipped under direct handling charges.
		if (replacementPrice == 0 || invoiceEntities.isSkipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm()) {
			return;
		}
		List<?> old = custInvGen.getInitialCollection(CustomerCollection.OLD_WEARERINV);
		// A missing collection is treated as empty.
		for (Object o : old == null ? List.of() : old) {
			WearerInventory wi = (WearerInventory) o;
			// The quantity is the circulating inventory but at least 1: 0 or a negative value
			// still bills one garment, and 3 bills three.
			int qty = Math.max(wi.getCircInventory(), 1);
			// Only the exact flag "Y" counts, and isOfLine decides whether the inventory matches
			// this product list line.
			if ("Y".equals(wi.getReplStillToBeCharged()) && AbstractInvoiceLineRentGenerator.isOfLine(wi, plpc)) {
				InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), qty, replacementPrice);
				line.setProduct(plpc.getProduct());
				line.setSizeDefinition(plpc.getSizeDefinition());
				line.setFinishingMethod(plpc.getFinishingMethod());
				line.setWearerEmployment(wi.getWearerEmployment());
				line.setTaxGroup(taxGroup);
				addLine(invoiceHeader, line);
				// The inventory is recorded as processed only after its line has been added.
				invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventories().add(wi);
			}
		}
	}
}
