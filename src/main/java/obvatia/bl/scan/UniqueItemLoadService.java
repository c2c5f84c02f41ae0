/*
 * Decides per item whether to build a UniqueItemPool or a UniqueItemNonPool. It then fills the
 * item through PDUniqueItem and adds the status type and code by a direct query. For a non-pool
 * item it also loads the non-pool row through PDUniqueItemNonPool when one exists. The shorter
 * overloads pass down to the four-argument form, which does all the work.
 */
package obvatia.bl.scan;

import obvatia.dal.DbUtils;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Loads unique items for scanning: a pool item (UNIQUEITEM.POOLITEM 1) as a UniqueItemPool, any other
 * as a UniqueItemNonPool with its non-pool row, each with its fixed info.
 */
@Service
public class UniqueItemLoadService {

	@Autowired
	private PDUniqueItem pdUniqueItem;
	@Autowired
	private PDUniqueItemNonPool pdUniqueItemNonPool;

	/** The item with the id, with its non-pool row and fixed info. */
	public UniqueItem getUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return getUniqueItem(uniqueItemID, true, true);
	}

	/**
	 * The item with the id. Its fixed info comes with the full load, and the non-pool row of a non-pool item is loaded, whatever
	 * withFixedInfo and withNonPoolInfo say: the return to stock asks for (false, false) and reads both (the wearer inventory too).
	 */
	public UniqueItem getUniqueItem(long uniqueItemID, boolean withNonPoolInfo, boolean withFixedInfo) throws ServerArchipelException {
		return getUniqueItem(uniqueItemID, withNonPoolInfo, withFixedInfo, false);
	}

	/**
	 * As above; forIssue: for an issue to a wearer, always as a UniqueItemNonPool. A pool item (an item in stock: the receipt makes new
	 * items in stock pool items) is then issued as a non-pool item, which the issue stores with its non-pool row.
	 */
	public UniqueItem getUniqueItem(long uniqueItemID, boolean withNonPoolInfo, boolean withFixedInfo, boolean forIssue) throws ServerArchipelException {
		// A missing item row yields the default 0L, so an unknown id is built as a
		// UniqueItemNonPool rather than failing here.
		int poolItem = (int) DbUtils.queryLong(0L, "select POOLITEM from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		// Example: POOLITEM 1 with forIssue false gives a UniqueItemPool; POOLITEM 1 with forIssue
		// true, or POOLITEM 0, gives a UniqueItemNonPool.
		UniqueItem ui = poolItem == 1 && !forIssue ? new UniqueItemPool(uniqueItemID) : new UniqueItemNonPool(uniqueItemID);
		pdUniqueItem.load(ui);
		if (ui.getStatus() != null) { // the scans read the status's type and code
			// Every matching row overwrites the type and code, so the last row wins; with no row
			// the status keeps what the load set.
			for (Object[] row : DbUtils.queryRows("select STATUSTYPE, CODE from STATUS where STATUS_ID = ?", ui.getStatus().getID())) {
				ui.getStatus().setStatusType((String) row[0]);
				ui.getStatus().setCode((String) row[1]);
			}
		}
		// When no non-pool row exists, the non-pool fields keep their defaults instead of being
		// loaded.
		if (ui instanceof UniqueItemNonPool && pdUniqueItem.uniqueItemNonPoolExists(uniqueItemID)) {
			pdUniqueItemNonPool.loadInfo((UniqueItemNonPool) ui);
		}
		return ui;
	}

	/** The pool item with the id (loaded as a pool item whatever it is); the full load brings its fixed info. */
	public UniqueItem getUniqueItemPool(Long uniqueItemID, boolean withFixedInfo) throws ServerArchipelException {
		// A null uniqueItemID fails with a NullPointerException when unboxed for the constructor;
		// the POOLITEM column is not read.
		UniqueItemPool ui = new UniqueItemPool(uniqueItemID);
		pdUniqueItem.load(ui);
		return ui;
	}
}
