/*
 * One query finds every open, not yet ordered line of the plant's business units with its missing
 * quantity and default supplier, and each qualifying row becomes one inserted purchase
 * requisition.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * The replenishment for the open work orders of the plant's business units: for each open work order line that is not reserved
 * in full, a purchase requisition of its work order's stock room for what is missing, from the
 * default supplier of its stock definition (once per line: a line with an open requisition, or on a purchase order already, is skipped).
 */
@Service
public class WorkOrderReplenismentProcessing {

	public void generateWorkOrderReplenishment(PlantProcess plantProcess) throws ServerArchipelException {
		// Column 4 is the missing quantity, with null quantities counted as 0: ordered 10, filled
		// 2, cancelled 1 and reservations summing 3 leave 4 to buy. Column 5 is the lowest default
		// supplier ID among the stock definitions of that stock room, product and size, and is
		// null when there is none.
		for (Object[] row : DbUtils.queryRows("select wo.PROCESSINGSTOCKROOM_ID, wol.PRODUCT_LINK_ID, wol.SIZEDEFINITION_LINK_ID, wol.WORKORDERLINE_ID, "
				+ "nvl(wol.QUANTITYORDERED, 0) - nvl(wol.QUANTITYFILLED, 0) - nvl(wol.QUANTITYCANCELLED, 0) - nvl((select sum(wolr.QUANTITY) from "
				+ "WORKORDERLINERESERVATION wolr where wolr.WORKORDERLINE_ID = wol.WORKORDERLINE_ID), 0), (select min(sdi.DEFAULTSUPPLIER_ID) from "
				+ "STOCKDEFINITIONPERITEM sdi where sdi.STOCKROOM_ID = wo.PROCESSINGSTOCKROOM_ID and sdi.PRODUCT_LINK_ID = wol.PRODUCT_LINK_ID and "
				+ "sdi.SIZEDEFINITION_LINK_ID = wol.SIZEDEFINITION_LINK_ID) from WORKORDERLINE wol, WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID "
				+ "and wo.PROCESSINGSTOCKROOM_ID is not null and wo.COMPLETIONDATE is null and wol.PURCHASEORDERLINE_ID is null and not exists (select 1 from PURCHASEREQUISITION pr where "
				+ "pr.WORKORDERLINE_ID = wol.WORKORDERLINE_ID and pr.PURCHASEORDERHEADER_ID is null) and wo.BUSINESSUNIT_ID in (select BUSINESSUNIT_ID from "
				+ "BUSINESSUNIT where PLANT_ID = ?)", plantProcess.getPlant().getID())) {
			// Rows with nothing missing (0 or less) or without a default supplier are skipped; the
			// requisition gets status 1 and the current time as needed date.
			if (DbUtils.asLong(row[4]) > 0 && row[5] != null) {
				DbUtils.update("insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, WORKORDERLINE_ID, QUANTITY, "
						+ "SUPPLIER_ID, STATUS, NEEDEDDATE) values (?, ?, ?, ?, ?, ?, ?, 1, ?)", DbUtils.queryLong(-1, "select SEQ_PURCHASEREQUISITION.nextval from DUAL"),
						row[0], row[1], row[2], row[3], row[4], row[5], new Date());
			}
		}
	}
}
