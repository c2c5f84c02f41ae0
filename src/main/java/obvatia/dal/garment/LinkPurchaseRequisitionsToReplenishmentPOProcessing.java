/*
 * Links each purchase requisition to the newest open replenishment purchase order of its stock
 * room and supplier. Each requisition is stored as soon as it is linked, and requisitions without
 * a matching order are left unchanged.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.stereotype.Service;

/** Links purchase requisitions to the open replenishment purchase order (type 2) of their stock room and supplier. */
@Service
public class LinkPurchaseRequisitionsToReplenishmentPOProcessing {

	private PDPurchaseRequisition pdPurchaseRequisition;

	public void linkPurchaseRequisitionsToReplenishmentPO(CallbackObject pl, List<PurchaseRequisition> purchaseRequisitions) throws ServerArchipelException {
		for (PurchaseRequisition pr : purchaseRequisitions) {
			// The callback can stop the run between requisitions. Requisitions linked before that
			// point stay stored, and the rest are not looked at. A null callback never stops the
			// run.
			if (pl != null && pl.isProcessEnded()) {
				return;
			}
			// max(ID) picks the newest matching order. A NULL in CLOSED counts as open, and -1 is
			// the fallback when no order matches.
			long pohID = DbUtils.queryLong(-1, "select max(PURCHASEORDERHEADER_ID) from PURCHASEORDERHEADER where STOCKROOM_ID = ? and SUPPLIER_ID = ? "
					+ "and PURCHASEORDERTYPE = 2 and nvl(CLOSED, 'N') = 'N'", pr.getStockRoomID(), pr.getSupplierID());
			if (pohID > 0) {
				pr.setPurchaseOrderHeaderID(pohID);
				pdPurchaseRequisition.store(pr);
			}
		}
	}
}
