/*
 * Carries out the route returns scan and the completion of a route's returns. A scan starts with
 * getAndValidateUniqueItemForScan or getAndValidateSmartBarcodeForScan, which build the
 * RouteReturnsPO that later steps receive. processUniqueItemForScan returns the item to stock
 * through ScanService's ScanProcedures and can mark the route control as scanning. Every status
 * write goes through updateRouteControlReturnStatus, which locks the route control row before it
 * writes.
 */
package obvatia.bl.scan;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ServerArchipelException;

/**
 * The route returns scan and its route completion. The return status of the route control
 * (ROUTECONTROL.RETURNSTATUS): 1 scanning, 2 scanned, 3 completed.
 */
@Service
public class RouteReturnsProcedures {

	@Autowired
	private ScanService scanService;

	/**
	 * Needs a current session with a business unit; the item lookups of the scan are confined to
	 * that unit.
	 */
	private static long currentBusinessUnitID() {
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getID();
	}

	/** The wearer's item of the ID code, which must be issued to a wearer. */
	public RouteReturnsPO getAndValidateUniqueItemForScan(String idCode, long routeControlID, Date routeDate) throws ServerArchipelException {
		UniqueItem uniqueItem = scanService.getScanProcedures().getUniqueItemByIDCode(currentBusinessUnitID(), idCode, true);
		// Only a non-pool item held by a wearer inventory passes. A pool item, or one back in
		// stock without an inventory, is refused with the same text in both messages.
		if (!(uniqueItem instanceof UniqueItemNonPool nonPool) || nonPool.getWearerInventory() == null) {
			throw new ServerArchipelException("Item " + idCode + " is not issued to a wearer", "Item " + idCode + " is not issued to a wearer");
		}
		scanService.getScanProcedures().addUI(uniqueItem);
		RouteReturnsPO ruipo = new RouteReturnsPO();
		ruipo.setIDCode(idCode);
		ruipo.setUniqueItem(uniqueItem);
		ruipo.setRouteControlID(routeControlID);
		return ruipo;
	}

	/** A smart barcode that is to become an item's ID code must not be in use yet. */
	public RouteReturnsPO getAndValidateSmartBarcodeForScan(String idCode, long routeControlID, Date routeDate) throws ServerArchipelException {
		// The check goes through ScanService for the session's business unit. A code in use is
		// refused before any PO exists, and the PO built here has no item yet.
		if (scanService.uniqueItemExists(idCode, currentBusinessUnitID(), true)) {
			throw new ServerArchipelException("ID code " + idCode + " is already in use", "ID code " + idCode + " is already in use");
		}
		RouteReturnsPO ruipo = new RouteReturnsPO();
		ruipo.setIDCode(idCode);
		ruipo.setRouteControlID(routeControlID);
		return ruipo;
	}

	/** The returned item goes back to stock; with updateRouteControl the route control's returns are being scanned. */
	public RouteReturnsPO processUniqueItemForScan(RouteReturnsPO ruipo, long routeControlID, boolean updateRouteControl) throws ServerArchipelException {
		ReturnToStockUIPO uipo = new ReturnToStockUIPO();
		uipo.setUniqueItem(ruipo.getUniqueItem());
		// Origin 2 becomes ORIGIN of the out of circulation history line that
		// returnToStockUniqueItem books.
		scanService.getScanProcedures().returnToStockUniqueItem(uipo, 2);
		// Outside a route control (id 0 or less), or when the caller asks not to, the return
		// status stays as it is. Otherwise it becomes 1, waiting for any lock on the row.
		if (updateRouteControl && routeControlID > 0) {
			updateRouteControlReturnStatus(routeControlID, 1, "WAIT");
		}
		return ruipo;
	}

	public RouteReturnsPO validateAndBuildUI(RouteReturnsPO ruipo, long routeControlID, Date routeDate) throws ServerArchipelException {
		throw new ServerArchipelException("Building items from smart barcodes is not available in this build",
				"Building items from smart barcodes is not available in this build");
	}

	public RouteReturnsPO selectWearerInventoryProduct(RouteReturnsPO ruipo, long routeControlID, Date routeDate) throws ServerArchipelException {
		return validateAndBuildUI(ruipo, routeControlID, routeDate);
	}

	public RouteReturnsPO selectWearerInventorySizeAndProcessSmartBarcode(RouteReturnsPO ruipo, long routeControlID, Date routeDate)
			throws ServerArchipelException {
		return validateAndBuildUI(ruipo, routeControlID, routeDate);
	}

	/** Sets the return status of the route control, its row locked first ("NOWAIT": fails at once when another holds it). */
	public void updateRouteControlReturnStatus(long routeControlID, int returnStatus, String lockMode) throws ServerArchipelException {
		// The select ... for update holds the row lock until the transaction ends, so the status
		// write below cannot interleave with another session's. Any lockMode other than exactly
		// "NOWAIT" waits for the lock. A missing row gives -1, and the update then changes
		// nothing.
		DbUtils.queryLong(-1L, "select ROUTECONTROL_ID from ROUTECONTROL where ROUTECONTROL_ID = ? for update" + ("NOWAIT".equals(lockMode) ? " nowait" : ""),
				routeControlID);
		DbUtils.update("update ROUTECONTROL set RETURNSTATUS = ? where ROUTECONTROL_ID = ?", returnStatus, routeControlID);
	}

	/** The route's returns are complete. */
	public void processRouteComplete(long routeControlID, String lockMode) throws ServerArchipelException {
		updateRouteControlReturnStatus(routeControlID, 3, lockMode);
	}

	/** Direct invoicing completes the previous week's route returns first (unless already completed). */
	public void processRouteCompleteForRCInvoicing(long routeControlID) throws ServerArchipelException {
		// A null status reads as 0 and a missing row gives the default 0, so anything but 3 is
		// completed here. For example, status 2 becomes 3, while status 3 is left alone. The lock
		// is always waited for.
		if (DbUtils.queryLong(0, "select nvl(RETURNSTATUS, 0) from ROUTECONTROL where ROUTECONTROL_ID = ?", routeControlID) != 3) {
			processRouteComplete(routeControlID, "WAIT");
		}
	}
}
