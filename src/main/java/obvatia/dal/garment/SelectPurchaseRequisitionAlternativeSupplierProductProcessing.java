/*
 * Points one purchase requisition at another aggregated supplier product size with a single direct
 * update.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Service;

/** Orders a purchase requisition as another product size of a supplier (its aggregated supplier product size). */
@Service
public class SelectPurchaseRequisitionAlternativeSupplierProductProcessing {

	public void selectPurchaseRequisitionAlternativeSupplierProduct(PurchaseRequisition purchaseRequisition, long aggSupplierProductSizeID)
			throws ServerArchipelException {
		// Only the database row changes; the passed requisition object keeps its old value, and
		// nothing is updated when its ID has no row.
		DbUtils.update("update PURCHASEREQUISITION set AGGSUPPLIERPRODUCTSIZE_ID = ? where PURCHASEREQUISITION_ID = ?", aggSupplierProductSizeID,
				purchaseRequisition.getID());
	}
}
