/*
 * Stamps delivered-quantity rows with an invoice header, running one update per wearer inventory.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerInventory;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/** The quantities delivered per wearer inventory (DELIVEREDQTYPERINVENTORY), invoiced by route control. */
@Repository
public class PDDeliveredQtyPerInventory {

	/** Marks the delivered quantities of the wearer inventories up to the driving date as invoiced on the invoice. */
	public void setLinesToInvoiced(long invoiceHeaderID, List<WearerInventory> wearerInventories, Date drivingDate) throws ServerArchipelException {
		for (WearerInventory wi : wearerInventories) {
			// The INVOICEHEADER_ID is null test leaves rows already on an invoice untouched, so a
			// repeat call never moves them to another invoice. DELIVERYDATE <= drivingDate
			// includes deliveries on the driving date itself. An empty list updates nothing.
			DbUtils.update("update DELIVEREDQTYPERINVENTORY set INVOICEHEADER_ID = ? where WEARERINVENTORY_ID = ? and INVOICEHEADER_ID is null "
					+ "and DELIVERYDATE <= ?", invoiceHeaderID, wi.getID(), drivingDate);
		}
	}
}
