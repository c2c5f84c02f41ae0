/*
 * Goes through a wearer employment's wearer inventories. createMBYORecordsPerWempl reads their IDs
 * from WEARERINVENTORY and calls createMBYOPerWinv for each one. That call only writes a log line.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.MethodObject;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * Merchandise buy-out when a wearer leaves. The unique items of a wearer inventory are not linked to it in
 * this tree's model, so the buy-out of a wearer inventory is only logged.
 */
@Service
public class MBYOProcessing implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Writes an info log with the inventory, the customer and the route date; it touches no table.
	 */
	public void createMBYOPerWinv(long customerID, long wearerInventoryID, Date routeDate, Object unused, boolean b) {
		logger.info("Merchandise buy-out of wearer inventory {} for customer {} on {}", wearerInventoryID, customerID, routeDate);
	}

	public void createMBYORecordsPerWempl(WearerEmployment wearerEmployment, long customerID) throws ServerArchipelException {
		// wearerEmployment must not be null, since its getID is read for the query. If no
		// inventories match, nothing is logged.
		for (Long winv : DbUtils.queryLongs("select WEARERINVENTORY_ID from WEARERINVENTORY where WEAREREMPLOYMENT_ID = ?", wearerEmployment.getID())) {
			// A fresh Date is taken for each inventory, so the route dates within one run can
			// differ slightly.
			createMBYOPerWinv(customerID, winv, new Date(), null, false);
		}
	}
}
