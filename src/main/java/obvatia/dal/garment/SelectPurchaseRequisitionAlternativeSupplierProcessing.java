/*
 * Sets the given supplier on each requisition of the list that is not yet on a purchase order,
 * storing each one as it goes.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.product.Supplier;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/** Moves purchase requisitions not on an order yet to another supplier. */
@Service
public class SelectPurchaseRequisitionAlternativeSupplierProcessing {

	private PDPurchaseRequisition pdPurchaseRequisition;

	public void selectPurchaseRequisitionAlternativeSupplier(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions, Supplier supplier)
			throws ServerArchipelException {
		for (PurchaseRequisition pr : purchaseRequisitions) {
			// When the callback reports the process ended, the loop returns at once; requisitions
			// handled before then are already stored and stay changed.
			if (pl != null && pl.isProcessEnded()) {
				return;
			}
			// A header ID above 0 means the requisition is on a purchase order, and it is left
			// untouched.
			if (pr.getPurchaseOrderHeaderID() <= 0) {
				pr.setSupplierID(supplier.getID());
				pdPurchaseRequisition.store(pr);
			}
		}
	}
}
