/*
 * Reads purchase order lines and supplier terms from the database and writes requisitions for
 * surplus order quantities. The replenishment method works out each line's surplus in SQL and
 * inserts one open requisition for each line that has a surplus. The two term lookups find the
 * lowest matching active terms ID and load the full terms through the persistence delegate
 * registered for that class.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Work on purchase orders: the supplier terms of their lines, and the replenishment of generated orders. */
@Service
public class PurchaseOrderProcessing {

	/**
	 * What a generated order holds beyond the requisitions it was made of is put on replenishment:
	 * a requisition of the order's stock room for each line's surplus, not on an order.
	 */
	public void putGeneratedDiffPurchaseOrderQuantityOnReplenishment(long purchaseOrderHeaderID) throws ServerArchipelException {
		// The fifth column is the surplus: the quantity ordered minus the requisitions on this
		// order for the same product and size, with nulls counted as 0; for example, 50 ordered
		// against requisitions of 30 and 10 leaves 10.
		for (Object[] row : DbUtils.queryRows("select poh.STOCKROOM_ID, poh.SUPPLIER_ID, pol.PRODUCT_LINK_ID, pol.SIZEDEFINITION_LINK_ID, nvl(pol.QUANTITYORDERED, 0) "
				+ "- nvl((select sum(pr.QUANTITY) from PURCHASEREQUISITION pr where pr.PURCHASEORDERHEADER_ID = poh.PURCHASEORDERHEADER_ID and pr.PRODUCT_ID = "
				+ "pol.PRODUCT_LINK_ID and pr.SIZEDEFINITION_ID = pol.SIZEDEFINITION_LINK_ID), 0) from PURCHASEORDERHEADER poh, PURCHASEORDERLINE pol where "
				+ "pol.PURCHASEORDERHEADER_ID = poh.PURCHASEORDERHEADER_ID and poh.PURCHASEORDERHEADER_ID = ?", purchaseOrderHeaderID)) {
			// A line with no surplus, or with more requisitioned than ordered, gives 0 or less and
			// is skipped.
			if (DbUtils.asLong(row[4]) > 0) {
				// Each requisition takes its ID from SEQ_PURCHASEREQUISITION, gets status 1 and no
				// purchase order header, which keeps it among the open requisitions; the stock
				// room and supplier come from the order header.
				DbUtils.update("insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, STOCKROOM_ID, SUPPLIER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, STATUS) "
						+ "values (?, ?, ?, ?, ?, ?, 1)", DbUtils.queryLong(-1, "select SEQ_PURCHASEREQUISITION.nextval from DUAL"), row[0], row[1], row[2], row[3], row[4]);
			}
		}
	}

	/** The price terms of the line's product size from the order's supplier, or null. */
	public AggSupplierPriceTerms getAggSupplierPriceTerm(PurchaseOrderLine pol) throws ServerArchipelException {
		// Among active terms (ACTIVE null or 'Y') whose level equals the product size's price
		// terms level, the lowest ID is taken, so the choice stays the same when several match.
		long id = DbUtils.queryLong(-1, "select min(apt.AGGSUPPLIERPRICETERMS_ID) from AGGSUPPLIERPRICETERMS apt, AGGSUPPLIERPRODUCTSIZE asps where "
				+ "apt.PARENT_ID = asps.AGGSUPPLIERPRODUCTSIZE_ID and apt.TERMSLEVEL = asps.PRICETERMSLEVEL and asps.PRODUCT_ID = ? and asps.SIZEDEFINITION_ID = ? "
				+ "and nvl(apt.ACTIVE, 'Y') = 'Y'", DbUtils.idOf(pol.getProduct()), DbUtils.idOf(pol.getSizeDefinition()));
		// When no terms match, no ID above 0 is found and null is returned.
		if (id <= 0) {
			return null;
		}
		AggSupplierPriceTerms terms = new AggSupplierPriceTerms(id);
		// Only the ID was queried, so the delegate found for the class loads the rest.
		PersistenceDelegate.getPersistenceDelegateByPO(AggSupplierPriceTerms.class).loadInfo(terms);
		return terms;
	}

	/** The ordering terms of the supplier product size at its ordering terms level, or null. */
	public AggSupplierOrderingTerms getAggSupplierOrderingTerm(AggSupplierProductSize supplierProductSize) throws ServerArchipelException {
		// The same rule as for the price terms: active, at the product size's ordering terms
		// level, lowest ID.
		long id = DbUtils.queryLong(-1, "select min(AGGSUPPLIERORDERINGTERMS_ID) from AGGSUPPLIERORDERINGTERMS where PARENT_ID = ? and TERMSLEVEL = ? "
				+ "and nvl(ACTIVE, 'Y') = 'Y'", supplierProductSize.getID(), supplierProductSize.getOrderTermsLevel());
		if (id <= 0) {
			return null;
		}
		AggSupplierOrderingTerms terms = new AggSupplierOrderingTerms(id);
		PersistenceDelegate.getPersistenceDelegateByPO(AggSupplierOrderingTerms.class).loadInfo(terms);
		return terms;
	}
}
