/*
 * Builds one rent line per product list line from the wearer inventories that the inherited
 * getWearerInventories returns for it. The line is priced with the inherited price through
 * addRentLine, and the inventories are then added to the processed wearer inventories of
 * invoiceEntities.
 */
package obvatia.bl.invgen.line.rent;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.invgen.line.AbstractInvoiceLineRentGenerator;

import java.util.List;

/**
 * Rent of garments rented per wearer: for each product list line, the maximum inventories of the wearers' inventories of
 * its product, size and finishing method, less their free of charge quantities, at its rent price less its rent discount.
 */
@Service
@Scope("prototype")
public class InvoiceLineRentWearer extends AbstractInvoiceLineRentGenerator {

	public InvoiceLineRentWearer() {
		super(1, 7);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Rent";
	}

	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		List<WearerInventory> inventories = getWearerInventories(plpc);
		// price is inherited state and is not read from plpc here. A rent stop, no inventories or
		// a zero price gives no line and marks nothing as processed.
		if (invoiceEntities.isGarmentRentStop() || inventories.isEmpty() || price == 0) {
			return;
		}
		int qty = 0;
		for (WearerInventory wi : inventories) {
			// Each wearer adds max inventory less free of charge, never below 0: 5 and 2 add 3,
			// while 1 and 3 add 0 rather than -2.
			qty += Math.max(0, wi.getMaxInventory() - wi.getFreeOfChargeQty());
		}
		if (qty > 0) {
			addRentLine(plpc, invoiceHeader, qty);
		}
		// The inventories are marked as processed even when the total is 0 and no line was added.
		invoiceEntities.getProcessedInvoiceEntities().getProcessedWearerInventories().addAll(inventories);
	}
}
