/*
 * Builds rent lines from product list lines. A line is billed at its fixed quantity or chargeable
 * circulating inventory, with the inherited price, discount and tax group applied. Product list
 * lines that have matching wearer inventories in the run are skipped here, so those garments are
 * not charged twice.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

/** Base of the rent line generators (per product list line, wearer or service item). */
public abstract class AbstractInvoiceLineRentGenerator extends AbstractInvoiceLineGenerator_PLPCbased {

	/**
	 * Passes the line type and subtype of the concrete rent generator on unchanged.
	 */
	protected AbstractInvoiceLineRentGenerator(int invoiceLineType, int invoiceLineSubType) {
		super(invoiceLineType, invoiceLineSubType);
	}

	/**
	 * The rent line of a product list line that is invoiced for rent (line type 1): its fixed
	 * quantity when it has one, else its chargeable inventory in circulation, at its rent price
	 * (price type 2) less its rent discount. Nothing while the customer is in a rent stop period, nor for garments
	 * rented per wearer (InvoiceLineRentWearer).
	 */
	protected void createRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Each check stops the line on its own: a garment rent stop, a product list line not set
		// to invoice for line type 1, or any wearer inventory of the same product and size.
		if (invoiceEntities.isGarmentRentStop() || !plpc.shouldInvoice(1, -1) || !getWearerInventories(plpc).isEmpty()) {
			return;
		}
		// A fixed quantity takes precedence. Example: fixed quantity 0 and chargeable inventory 12
		// bill 12 items, and a fixed quantity of 5 bills 5 whatever the inventory.
		int qty = plpc.getFixedQuantity() > 0 ? plpc.getFixedQuantity() : plpc.getChargeableCircInv();
		// Uses the inherited price field, which must already hold this product list line's rent
		// price.
		if (qty <= 0 || price == 0) {
			return;
		}
		addRentLine(plpc, invoiceHeader, qty);
	}

	/** A rent line of the product list line for the quantity, at its rent price less its rent discount. */
	protected void addRentLine(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, int qty) throws ServerArchipelException {
		// createLine sets an undiscounted amount first; it is replaced with the discounted one
		// below.
		InvoiceLineProduct line = createLine(invoiceHeader, plpc.getCustomCode(), plpc.getCustomDescription(), qty, price);
		line.setProduct(plpc.getProduct());
		line.setSizeDefinition(plpc.getSizeDefinition());
		line.setFinishingMethod(plpc.getFinishingMethod());
		line.setBillingMethod(plpc.getBillingMethod());
		line.setInventoryQty((double) qty);
		line.setDiscountPercentage(discount);
		// Example: 10 items at 5.00 with a 20% discount give 10 × 5 × 80 / 100 = 40.00 after
		// rounding.
		line.setAmount(roundAmount(invoiceHeader, qty * price * (100.0 - discount) / 100.0));
		line.setTaxGroup(taxGroup);
		addLine(invoiceHeader, line);
	}

	/** The wearer inventories of the run (none when it reads none) of the product list line's product, size and finishing method. */
	protected List<WearerInventory> getWearerInventories(ProductListPerCustomer plpc) throws ServerArchipelException {
		// Reads the run's wearer inventories again on each call; a null collection gives an empty
		// list.
		List<?> all = custInvGen.getInitialCollection(CustomerCollection.WEARERINVENTORIES);
		List<WearerInventory> result = new ArrayList<>();
		for (Object o : all == null ? List.of() : all) {
			WearerInventory wi = (WearerInventory) o;
			if (isOfLine(wi, plpc)) {
				result.add(wi);
			}
		}
		return result;
	}

	/** True when the wearer inventory is of the product list line's product and size (and its finishing method, when it has one). */
	public static boolean isOfLine(WearerInventory wi, ProductListPerCustomer plpc) {
		return wi.getProduct() != null && wi.getProduct().getID() == plpc.getProduct().getID() && wi.getSizeDefinition() != null
				&& wi.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()
				&& (wi.getFinishingMethod() == null || plpc.getFinishingMethod() == null || wi.getFinishingMethod().getID() == plpc.getFinishingMethod().getID());
	}
}
