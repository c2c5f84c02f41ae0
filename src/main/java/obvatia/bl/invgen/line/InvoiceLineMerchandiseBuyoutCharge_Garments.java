/*
 * Charges the garments a customer buys out, in two passes over row lists from the customer
 * generator. Coded items are each loaded and priced from their own values. Uncoded items are
 * priced through their wearer inventory at the customer's replacement price. Each row that yields
 * a line is added to the matching processed set, and all of this runs in the invoice-level
 * doGenerateDirectLines.
 */
package obvatia.bl.invgen.line;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.cust.CustomerCollection;
import obvatia.bl.invgen.cust.ProcessedCustomerCollections;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.ProductListPerCustomer;

/**
 * Merchandise buyout of garments: the customer buys the garments it keeps. Coded garments are charged at their remaining
 * value (their replacement price when they have none), uncoded ones at the customer's replacement price of the product.
 */
@Service
@Scope("prototype")
public class InvoiceLineMerchandiseBuyoutCharge_Garments extends AbstractInvoiceLineGenerator_PLPCbased {

	private PDWearerInventory pdWearerInventory;

	public InvoiceLineMerchandiseBuyoutCharge_Garments() {
		super(38, 0);
	}

	@Override
	protected String getInvoiceLineGeneratorName() {
		return "Merchandise Buyout Charge Garments";
	}

	/**
	 * The per-product-list-line pass adds nothing; every buyout line comes from the invoice-level
	 * method below.
	 */
	@Override
	protected void doGenerateDirectLines(ProductListPerCustomer plpc, InvoiceHeader invoiceHeader) throws ServerArchipelException {
	}

	@Override
	public void doGenerateDirectLines(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (!isLineDefined()) {
			return;
		}
		ProcessedCustomerCollections processed = invoiceEntities.getProcessedInvoiceEntities();
		for (Object[] row : rows(CustomerCollection.MBYO_UNIQUE_GARMENTS)) {
			// The item is built from column 1 of the row and fully loaded before its values are
			// read.
			UniqueItem item = loadUniqueItem(new UniqueItemNonPool(DbUtils.asLong(row[1])));
			// The remaining value is used when it is above 0, and the replacement price otherwise:
			// a remaining value of 0 with a replacement price of 25 gives 25.
			double value = item.getResidualValueAmount() > 0 ? item.getResidualValueAmount() : item.getReplacementPrice();
			if (item.getProduct() != null && value != 0) {
				InvoiceLineProduct line = createProductLine(invoiceHeader, item.getProduct(), item.getSizeDefinition(), item.getFinishingMethod(), 1, value);
				// The item's primary ID is appended so that the lines of the coded garments can be
				// told apart.
				line.setDescription(line.getDescription() + " " + item.getPrimaryID());
				addLine(invoiceHeader, line);
				processed.getProcessedUniqueItemMBYO().add(row);
			}
		}
		for (Object[] row : rows(CustomerCollection.MBYO_NONUNIQUE_GARMENTS)) {
			// With -1 as the first argument and the test below, any item whose wearer inventory ID
			// is not above 0 is skipped before anything is loaded.
			long wearerInventoryID = DbUtils.queryLong(-1, "select WEARERINVENTORY_ID from NONUNIQUEITEM where NONUNIQUEITEM_ID = ?", DbUtils.asLong(row[1]));
			if (wearerInventoryID <= 0) {
				continue;
			}
			WearerInventory wi = new WearerInventory(wearerInventoryID);
			pdWearerInventory.loadInfo(wi);
			double price = getCustomerPrice(invoiceHeader, 3, wi.getProduct().getID(), wi.getSizeDefinition().getID());
			if (price != 0) {
				addLine(invoiceHeader, createProductLine(invoiceHeader, wi.getProduct(), wi.getSizeDefinition(), wi.getFinishingMethod(), 1, price));
				processed.getProcessedNonUniqueItemMBYO().add(row);
			}
		}
	}

	/** The rows of the collection, which holds them as its one element. */
	@SuppressWarnings("unchecked")
	private List<Object[]> rows(CustomerCollection name) throws ServerArchipelException {
		List<?> c = custInvGen.getInitialCollection(name);
		// An absent or empty collection, or a null first element, gives an empty list. The cast
		// through Object is needed because the element is typed as Object.
		return c == null || c.isEmpty() || c.get(0) == null ? List.of() : (List<Object[]>) (Object) c.get(0);
	}
}
