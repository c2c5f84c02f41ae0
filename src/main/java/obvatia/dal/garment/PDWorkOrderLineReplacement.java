/*
 * Records which unique item was issued to replace which one for a work order line: it first fills
 * an open replacement row and inserts a new row only when no open row matched.
 */
package obvatia.dal.garment;

import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/** The unique items that work order lines replace, and the items issued to replace them (WORKORDERLINEREPLACEMENT). */
@Repository
public class PDWorkOrderLineReplacement {

	/** Records the issued item as the replacement of the old item (none: -1) for the line and wearer inventory. */
	public void updateWorkOrderLineReplacementForIssue(long workOrderLineID, long replacedUniqueItemID, long issuedUniqueItemID, long wearerInventoryID)
			throws ServerArchipelException {
		// Open rows are those of the line and the replaced item that have no issued item yet; the
		// update fills in the issued item and wearer inventory and returns how many rows it
		// changed.
		if (DbUtils.update("update WORKORDERLINEREPLACEMENT set ISSUEDUNIQUEITEM_ID = ?, WEARERINVENTORY_ID = ? where WORKORDERLINE_ID = ? "
				+ "and REPLACEDUNIQUEITEM_ID = ? and ISSUEDUNIQUEITEM_ID is null", issuedUniqueItemID, wearerInventoryID, workOrderLineID, replacedUniqueItemID) == 0) {
			// Reached only when the update changed nothing; a replaced ID of 0 or less, such as -1
			// for none, is stored as NULL rather than as the number.
			DbUtils.update("insert into WORKORDERLINEREPLACEMENT (WORKORDERLINE_ID, REPLACEDUNIQUEITEM_ID, ISSUEDUNIQUEITEM_ID, WEARERINVENTORY_ID) values (?, ?, ?, ?)",
					workOrderLineID, replacedUniqueItemID > 0 ? replacedUniqueItemID : null, issuedUniqueItemID, wearerInventoryID);
		}
	}
}
