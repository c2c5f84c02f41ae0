package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.garment.VStockRoomPerRoute;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.CleanCountDeliveryProcessing;
import obvatia.bl.scan.ScanProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDOptimaNorm;
import obvatia.dal.billing.PDRouteAssistantTransaction;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainersPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLineDetails;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Description: Manager for Delivery
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	/**
	 * The persistence helpers below are reached through these fields. Every delegating method
	 * depends on them being set.
	 */
	private PDPackingNote pdPackingNote;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDStandardDelivery pdStandardDelivery;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	private PDContainer pdContainer;
	private PDDeliveryScan pdDeliveryScan;
	private PDSortBatchDefinition pdSortBatchDefinition;
	private PDCleanCountDelivery pdCleanCountDelivery;
	private PDOptimaHistory pdOptimaHistory;
	private PDOptimaNorm pdOptimaNorm;
	private PDContainersPerStop pdContainersPerStop;
	private PDPackingNoteLineDetails pdPackingNoteLineDetails;
	private PDRouteAssistantTransaction pdRouteAssistantTransaction;
	private DatabaseSettingsCache databaseSettingsCache;

	/**
	 * add a new CleanCountDelivery
	 *
	 * @param obj
	 * @return long
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long addCleanCountDelivery(PersistentObject obj) throws ServerArchipelException {
		// This delegates to CleanCountDeliveryProcessing and commits when the call returns without
		// an exception.
		return Main.getBean(CleanCountDeliveryProcessing.class).addCleanCountDelivery(obj);
	}

	/**
	 * Updates the given list of Clean Count Deliveries.
	 * @param deliveryDate
	 * @param cleanCountDeliveriesList
	 * @param manualDeliveryDate
	 */
	@AbsTransactional(doCommit = true)
	public SortingColor updateCleanCountDeliveries(long deliveryDate, List<CleanCountDelivery> cleanCountDeliveriesList, boolean manualDeliveryDate)
		throws ServerArchipelException {
		// The whole list is handed over in one call, so all updates share this committing
		// transaction.
		return Main.getBean(CleanCountDeliveryProcessing.class).updateCleanCountDeliveries(deliveryDate, cleanCountDeliveriesList, manualDeliveryDate);
	}

	public List<OptimaHistory> getAllOptimaHistoryPerDate(long plantID, long ldateSelected) throws ServerArchipelException {
		// The long date is converted to a Date before the query. The same conversion is used by
		// every date parameter in this class.
		return pdOptimaHistory.getAllOptimaHistoryPerDate(plantID, ABSDateUtils.fromLongToDate(ldateSelected));
	}

	public List<Long> getAllOptimaNormOnDay(long plantID, long dayID) throws ServerArchipelException {
		return pdOptimaNorm.getAllOptimaNormOnDay(plantID, dayID);

	}


	public List<RouteStop> getAllRouteStopsForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, long drivingDate) throws ServerArchipelException {
		// drivingDate arrives as a long and is converted before being passed on.
		return pdRouteStop.getAllRouteStopsForCustomerForDay(customerID,dayID, plantID, deliveryPointID, ABSDateUtils.fromLongToDate(drivingDate));
	}


	public List<Integer> getContainersDifferenceForDeliveryNote(long customerID, List excludeContainers) throws ServerArchipelException {
		return pdContainer.getContainersDifferenceForDeliveryNote(customerID, excludeContainers);
	}

	@AbsTransactional(doCommit = true)
	public List<Long> updatePackingNoteForShowOnInvoiceAppendix(long packingNoteID,
		boolean newShowOnInvoiceAppendix)
		throws ServerArchipelException {
		return pdPackingNote.updatePackingNoteForShowOnInvoiceAppendix(packingNoteID,
			newShowOnInvoiceAppendix);
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNote> generateDeliveryNotesFromWorkOrder(CallbackObject progress, WorkOrderForDeliveryNoteGeneration wopo)
		throws ServerArchipelException {
		// The listener wraps the client callback, so progress reaches the caller during
		// generation.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try {
			proxyPL.startProcess();
			// The trailing flag is always false on this path.
			return deliveryService.generateDeliveryNotesFromWorkOrder(proxyPL, wopo, false);
		} finally {
			// This runs in finally, so the progress process is ended even when generation throws.
			// The client is therefore not left waiting on an open process.
			proxyPL.endProcess(this.getSession());
		}
	}

	public boolean existsDeliveryScans(long workOrderID) throws ServerArchipelException {
		//if no delivery scans at all for work order exist
		//return false
		return !pdDeliveryScan.getDeliveryScansForWorkOrder(this.getSession().getCurrentBusinessUnit().getID(), workOrderID,
			true).isEmpty();
	}

	public boolean existsDeliveryScansForProdSizeFmPN(long productID, long sizeDefID, long finMethID, long pnID) throws ServerArchipelException {
		return pdDeliveryScan.existsDeliveryScanforProduct(productID, sizeDefID, finMethID, pnID);
	}

	public boolean existsScanRecordProduct(long deliveryNoteNumber, long productLinkId, long sizeDefinitionLinkId) throws ServerArchipelException {
		return pdDeliveryScan.existsScanRecordProduct(deliveryNoteNumber, productLinkId, sizeDefinitionLinkId);
	}

	public boolean packingNoteContainsWiperBox(long packingNoteID) throws ServerArchipelException {
		// A missing short name becomes "" so the comparison below cannot throw. It then simply
		// counts as not BDE.
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		// The match is case-insensitive, so "bde" and "BDE" choose the same query variant.
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		return pdPackingNote.containsWiperBox(packingNoteID, isBDE);
	}

	public List<PackingNote> getPackingNotesForWiperSticker(List<Long> packingNoteIDs) throws ServerArchipelException {
		// The null handling matches packingNoteContainsWiperBox, so both methods pick the same BDE
		// or BNL path for the same setting.
		String companyShortName = databaseSettingsCache.getCompanyShortName();
		if (companyShortName == null) {
			companyShortName = "";
		}
		boolean isBDE = CustomerCode.BDE.getCode().equalsIgnoreCase(companyShortName);
		// Only a BDE company uses the BDE sticker query. Every other value, including a missing
		// short name, uses the BNL query.
		if (isBDE) {
			return pdPackingNote.getPackingNotesForWiperStickerBDE(packingNoteIDs);
		}
		return pdPackingNote.getPackingNotesForWiperStickerBNL(packingNoteIDs);
	}

	public BusinessUnit getBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return pdRoute.getBusinessUnitForRoute(routeID);
	}

	public long getBusinessUnitIDForRouteCustomerAndDrivingDate(long routeID, long customerID,
			long drivingDate) throws ServerArchipelException {
		// The business unit is looked up for the combination of route, customer and driving date.
		return pdRouteControl.getBusinessUnitIDForRouteControl(routeID, customerID,
				ABSDateUtils.fromLongToDate(drivingDate));
	}

	public BusinessUnit getInvoiceBusinessUnitForRoute(long routeID) throws ServerArchipelException {
		return pdRoute.getInvoiceBusinessUnitForRoute(routeID);
	}

	@AbsTransactional(doCommit = true)
	public void relinkOutStandingDelScansForAllRoutes(List<RouteControl> routeControls) throws
		ServerArchipelException {
		// A null list throws before any scan is relinked. An empty list only initializes the scan
		// procedures.
		Iterator it = routeControls.iterator();
		ScanProcedures scan = Main.getBean(ScanProcedures.class);
		// The scan procedures are initialized once, before the loop, and the same instance is
		// reused for every route control.
		scan.initialize(null);
		while (it.hasNext()) {
			RouteControl rc = (RouteControl)it.next();
			//relink the outstanding delivery scans of the current route control
			scan.relinkOutStandingDelScans(rc);
		}
	}

	/**
	 * Exports the routes for the specified driving date to an external application for route optimization
	 * @param pl
	 * @param lDrivingDate
	 * @param minRouteNumber
	 * @param maxRouteNumber
	 * @param allRoutes true, if data for all routes should be exported
	 * @param testRun
	 */
	public void exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException
	{
		// A real run goes through the proxy because a direct self-call would skip the proxy, so
		// the REQUIRES_NEW commit on the WithCommit method would not apply. A test run calls the
		// plain export in the caller's transaction and leaves the RouteControl records unmarked.
		if (!testRun)
		{
			//Execute method via proxy so that it can run in a new transaction
			runThroughProxy(this).exportToExternalRouteOptimizationWithCommit(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes, testRun);
		}
		else
		{
			// This is the test-run path. Its list of exported IDs is discarded, so no RouteControl
			// is updated.
			exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);
		}
	}
	/**
	 * ...see exportToExternalRouteOptimization
	 * @param pl
	 * @param lDrivingDate
	 * @param minRouteNumber
	 * @param maxRouteNumber
	 * @param allRoutes true, if data for all routes should be exported
	 * @param testRun
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void exportToExternalRouteOptimizationWithCommit(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes, boolean testRun) throws ServerArchipelException
	{
		// The returned IDs are exactly the route controls that doExport reports as exported. Only
		// those are flagged afterwards, and both steps commit or fail together in the new
		// transaction.
		ArrayList<Long> exportedRC = exportToExternalRouteOptimization(pl, lDrivingDate, minRouteNumber, maxRouteNumber, allRoutes);

		//Update the exported RouteControl records
		pdRouteControl.updateAllRouteControlsForExternalRouteOptimization(exportedRC);
	}

	/**
	 * Exports the routes for the specified driving date to an external application for route optimization
	 * @param pl
	 * @param lDrivingDate
	 * @param minRouteNumber
	 * @param maxRouteNumber
	 * @param allRoutes true, if data for all routes should be exported
	 * @throws ServerArchipelException
	 * @return List of all RouteControl IDs that were exported
	 */
	public ArrayList<Long> exportToExternalRouteOptimization(CallbackObject pl, long lDrivingDate, int minRouteNumber, int maxRouteNumber, boolean allRoutes) throws ServerArchipelException
	{
		Date drivingDate = ABSDateUtils.fromLongToDate(lDrivingDate);
		// The result holds the RouteControl IDs that were exported. Callers that commit use it to
		// mark those records.
		return Main.getBean(ExternalRouteOptimizingProcedures.class).doExport(pl, drivingDate, minRouteNumber, maxRouteNumber, allRoutes);
	}

	/**
	 * Imports route stop changes from the external route optimization
	 * @param pl
	 * @param testRun
	 * @throws ServerArchipelException
	 */
	public void importRouteStopChangesFromExternalRouteOptimization(CallbackObject pl, boolean testRun) throws ServerArchipelException
	{
		// This uses the same proxy rule as the export. A real run commits the import in its own
		// transaction, independent of the caller. A test run stays in the caller's transaction.
		if (!testRun)
		{
			//Execute method via proxy so that it can run in a new transaction
			runThroughProxy(this).importRouteStopChangesFromExternalRouteOptimizationWithCommit(pl, testRun);
		}
		else
		{
			//Execute the actual import without creating a new transaction
			importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
		}
	}

	/**
	 * This must be invoked through the proxy, for example via runThroughProxy, for REQUIRES_NEW
	 * and the commit to take effect. A plain this-call runs in the current transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void importRouteStopChangesFromExternalRouteOptimizationWithCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException
	{
		//Execute the actual import
		importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(pl, testRun);
	}

	/**
	 * Imports route stop changes from the external route optimization
	 * @param pl
	 * @param testRun
	 * @throws ServerArchipelException
	 */
	public void importRouteStopChangesFromExternalRouteOptimizationWithoutCommit(CallbackObject pl, boolean testRun) throws ServerArchipelException
	{
		//Execute the actual import
		Main.getBean(ExternalRouteOptimizingProcedures.class).doImportRouteStopChanges(pl, testRun);
	}


	public Hashtable getDeliveredAmountsPerWeek(long customerID, long deptID, String prodCode, String sizeCode, long distribPointID, int year) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		// Every matching standard delivery line adds to the same week table.
		List listSDL = pdStandardDeliveryLine.getStandardDeliveriesLines(customerID, deptID, prodCode, sizeCode, distribPointID);

		// The result is never null. With no lines found, an empty table is returned.
		Hashtable weekAmounts = new Hashtable();
		if (listSDL != null && !listSDL.isEmpty()) {
			Iterator itList = listSDL.iterator();
			while (itList.hasNext()) {
				StandardDeliveryLine sdl = (StandardDeliveryLine)itList.next();
				//add to weekAmounts the delivered amounts from the current sdl
				weekAmounts = deliverySchemesProcedures.getDeliveredAmountsPerWeek(year, sdl, true, customerID, true, weekAmounts);
			}
		}

		return weekAmounts;
	}

	public boolean hasLinesWithPutup(long packingNotesID) throws ServerArchipelException {
		return pdPackingNote.hasLinesWithPutup(packingNotesID);
	}

	@AbsTransactional(doCommit = true)
	public void automaticReplacementUnitex(List<RouteControl> rcList) throws ServerArchipelException {
		// The whole list is processed in one committing call, so a failure rolls back all route
		// controls together.
		pdPackingNote.automaticReplacementUnitex(rcList);
	}

	public List<DeliveryScheme> getDeliverySchemesForRouteStop(long routeStopID) throws ServerArchipelException {
		return pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
	}

	public boolean packingNoteHasDeliverableLine(long packingNoteID) throws ServerArchipelException {
		return pdPackingNote.packingNoteHasDeliverableLine(packingNoteID);
	}

	public boolean hasAnyLinesNotBulk(long packingNotesID) throws ServerArchipelException
	{
		return deliveryService.hasAnyLinesNotBulk(packingNotesID);
	}

	public boolean hasMoreBU() throws ServerArchipelException {
		return pdContainer.hasMoreBU();
	}

	@AbsTransactional(doCommit = true)
	public void deleteNotVisitedStops(CallbackObject pl, List notVisitedStops) throws ServerArchipelException
	{
		deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
	}

	@AbsTransactional(doCommit = true)
	public void deleteNotVisitedStopsRO(CallbackObject pl, List notVisitedStops) throws ServerArchipelException
	{
		// This makes the same service call as deleteNotVisitedStops, with the same arguments and
		// commit behaviour.
		deliveryService.deleteNotVisitedStops(pl, notVisitedStops);
	}

	@AbsTransactional(doCommit = true)
	public void linkOrdersToRouteStatusControl(CallbackObject pl, List<Long> routeStatusControlIDs, String dialogCode) throws
		ServerArchipelException {
		Main.getBean(LinkOrdersToRouteStatusControlProcess.class).startProcess(pl, routeStatusControlIDs, dialogCode);
	}

	public List<ContainersPerStop> getAllContainersPerStopForGrid(long distributionPointID) throws ServerArchipelException {
		return pdContainersPerStop.getAllContainersPerStopForGrid(distributionPointID);
	}

	public List<DeliveryVariations> getAllDeliveryVariations(SelectionCriteria sc, boolean bIntcalculateAvgQty)
		throws ServerArchipelException {
		// The two trailing flags are always passed as true. Only the average-quantity flag comes
		// from the caller.
		return pdDeliveryVariations.getCollection(sc, bIntcalculateAvgQty, true, true);
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNoteLine> addToDeliveryNote(PackingNote pn, List delVarID)
		throws ServerArchipelException {
		// Both trailing flags are passed as false on every call from here.
		return Main.getBean(PackingNoteGenerator.class).addToDeliveryNote(pn, delVarID, false, false);
	}

	public List<Route> getAllRoutesForCustomerAndDrivingDate(long customerID, long drivingDate, boolean checkOnlyWeek)
		throws ServerArchipelException {

		Date date = ABSDateUtils.fromLongToDate(drivingDate);
		// checkOnlyWeek is passed through unchanged to the route query.
		return pdRoute.getAllRoutesForCustomerAndDrivingDate(customerID, date, checkOnlyWeek);
	}

	@AbsTransactional(doCommit = true)
	public void printAllContainersPerStop(List<ContainersPerStop> ar) throws ServerArchipelException {
		deliveryService.printAllContainersPerStop(ar);
	}

	public List<Route> getAllScansByRoute(SelectionCriteria sc) throws ServerArchipelException {
		return pdRoute.getAllScansByRoute(sc);
	}

	public RouteStop getRouteStopForCustRouteDelPoint(long customerID, long routeID, long delpID, boolean active) throws ServerArchipelException {
		// The active flag restricts which route stop is returned.
		return pdRouteStop.getRouteStopForCustRouteDelPoint(customerID, routeID, delpID, active);
	}

	public List getStopNumberAndRouteForDelDateCustDelPoint(long deliveryDate, long customerID, long delpID, boolean active)
		throws ServerArchipelException
	{
		// Only the stops whose active state matches the flag are considered.
		return pdStop.getStopNumberAndRouteForDelDateCustDelPoint(ABSDateUtils.fromLongToDate(deliveryDate), customerID, delpID, active);
	}

	@AbsTransactional(doCommit = true)
	public void exportPDS(CallbackObject pl, List routeControlList)
		throws ServerArchipelException
	{
		ExportPDSProcedure exportPDSProcedure = Main.getBean(ExportPDSProcedure.class);
		// initialize runs before export on the bean that was just fetched, so the export starts
		// from freshly prepared procedure state.
		exportPDSProcedure.initialize();
		exportPDSProcedure.export(pl, routeControlList);
	}

	public int getNoOfTransportArticlesForPrintingStickers(long distributionPointID) throws ServerArchipelException
	{
		return pdStandardDelivery.getNoOfTransportArticlesForPrintingStickers(distributionPointID);
	}

	public List<PackingNote> getPackingNotesForPrintingPackers(List packingNotes) throws ServerArchipelException
	{
		return deliveryService.getPackingNotesForPrintingPackers(packingNotes);
	}

	public List<RouteControl> getAllRouteControlsForSpecialOrders(SelectionCriteria sc, long custId, long routeId) throws ServerArchipelException {
		return pdRouteControl.getAllRouteControlsForSpecialOrders(sc, custId, routeId);
	}

	public List<RouteControl> getAllRouteControlsForCreditInvoiceAutomatic(long plantId, long customerId, long date, boolean spareRoute)
		throws ServerArchipelException {
		return pdRouteControl.getAllRouteControlsForCreditInvoiceAutomatic(plantId,customerId,
			ABSDateUtils.fromLongToDate(date), spareRoute);
	}

	public VStockRoomPerRoute getRouteFromVStockRoomPerRoute(long routeID, long deliveryDate)
		throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(deliveryDate);
		return pdRouteControl.getRouteFromVStockRoomPerRoute(routeID,date);
	}

	public List<Long> getDeliveryNotesPerRouteControl(long routeControlID, boolean sortAsc)
		throws ServerArchipelException {
		return pdPackingNote.getDeliveryNotesPerRouteControl(routeControlID, sortAsc);
	}

	@AbsTransactional(doCommit = true)
	public void updateRouteControlDeliveryNotesPrinted(long routeControlID, boolean delNotesPrinted)
		throws ServerArchipelException {
		// The flag is stored as "Y" or "N" in the DELIVERYNOTESPRINTED column of ROUTECONTROL. For
		// example, true writes "Y".
		pdRouteControl.updateColumn("ROUTECONTROL", "DELIVERYNOTESPRINTED", routeControlID, (delNotesPrinted?"Y":"N"), 1);
	}

	public int getStandardDeliveryProductAmountSum(long customerId, long departmentId, long routeId, long productId,
		long date) throws ServerArchipelException {
		return pdStandardDelivery.getStandardDelProductAmountSum(customerId,departmentId,routeId,productId,
			ABSDateUtils.fromLongToDate(date));
	}

	public int getAllCleanCountSumForMakeDeliveryNote(long date, long departmentId) throws ServerArchipelException {
		return pdCleanCountDelivery.getAllCleanCountSumForMakeDeliveryNote(ABSDateUtils.fromLongToDate(date), departmentId);
	}

	public boolean existsCleanCountAndDeliveryNoteForDeliveryVar(long date, long distributionId) throws ServerArchipelException {
		return pdCleanCountDelivery.existsCleanCountAndDeliveryNoteForDeliveryVar(ABSDateUtils.fromLongToDate(date), distributionId);
	}

	public List getDetailsAllPackingAndDeliveryNotes(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdPackingNote.dynamicGetCollection(sc, false);
	}

	public List<RouteControl> getImportedRouteControls(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdRouteControl.getImportedRouteControls(sc);
	}

	public RouteControl getImportedRouteControlInfo(long routecontrolId)
		throws ServerArchipelException
	{
		return pdRouteControl.getImportedRouteControlInfo(routecontrolId);
	}

	@AbsTransactional(doCommit = true)
	public void cancelRouteAssistantTransactions(List ratIDs)
			throws ServerArchipelException{
		// All given IDs are cancelled within a single commit.
		pdRouteAssistantTransaction.cancelRouteAssistantTransactions(ratIDs);
	}

	@AbsTransactional(doCommit = true)
	public void changeStatusOfRouteAssistantTransaction (long routeAssistantTransId, int newRatStatus)
			throws ServerArchipelException
	{
		// The new status is passed on unchanged, without checking it here.
		pdRouteAssistantTransaction.changeStatusOfRouteAssistantTransaction(routeAssistantTransId, newRatStatus);
	}

	public int getQuantity(long packingNoteLineID) throws ServerArchipelException
	{
		return pdPackingNoteLineDetails.getQuantity(packingNoteLineID);
	}

	public List<DeliveryScheme> getDeliverySchemesThroughPLPDP(long distribPointID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
		return pdDeliveryScheme.getDeliverySchemesThroughPLPDP(distribPointID, prodID, sizeID, fmID);
	}
	/**
	 * This reports only whether any sort batch definition exists, not how many.
	 */
	public boolean existsSortBatchDefinitions() throws ServerArchipelException {
        return pdSortBatchDefinition.existsSortBatchDefinitions();
    }



}
