package obvatia.bl.scan;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DTOBusinessUnitForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteForDeliveryNoteGeneration;
import obvatia.bl.delivery.DeliveryNoteGenerator;
import obvatia.bl.delivery.PackingNoteBox;
import obvatia.bl.delivery.PackingNoteBoxQuantity;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteLineForDeliveryNoteGeneration;
import obvatia.bl.garment.ShipmentProcedures;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDShipmentListLine;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dto.DTONumber;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope (proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	private PDUniqueItemNonPool		pdUniqueItemNonPool;

	private PDIssueHistory			pdIssueHistory;

	private PDWorkOrderLine			pdWorkOrderLine;

	private PDActiveStockDelivery	pdActiveStockDelivery;

	private PDRouteControl			pdRouteControl;

	private PDRoute					pdRoute;

	private PDPackingNoteBox pdPackingNoteBox;
	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;

	private PDShipmentListLine pdShipmentListLine;

	/**
	 * Scans boxlabels on the delivery note. If there is no packingnotebox with the boxNumber, one will be created. Furthermore the packingnoteboxquantity
	 * is increased with one, if there is no it will be created with quantity=1.
	 */
	@AbsTransactional (throwToCaller = ScanException.class, doCommit = true)
	public long processOutScanOnDeliveryNoteBoxLabels(final long uiID, final List scanFlags, final boolean accept, final long customerID,
		final PackingNoteLine pnl, final boolean statusChanged, final long pnID, final boolean setPutUpType, final int boxNumber)
		throws ServerArchipelException, ScanException {
		long pnlID = -1;
		// The literal 2 and the trailing nulls are passed through unchanged to the scan
		// procedures; the box bookkeeping below runs only after this call returns without
		// throwing.
		final Map<Long, List<PrintQueue>> hm =
			getScanProcedures().processOutScanOnDeliveryNote(uiID, scanFlags, accept, customerID, pnl, statusChanged, 2, true, null, null, null, null,
				pnID, setPutUpType);
		final Iterator iter = hm.entrySet().iterator();
		while (iter.hasNext()) {
			// Only the last entry's key survives the loop, so with several packing note lines in
			// the map the returned ID is the last one the iterator yields; an empty map leaves the
			// result at -1.
			final Map.Entry<Long, ArrayList> entry = (Map.Entry<Long, ArrayList>) iter.next();
			pnlID = entry.getKey();
		}
		// Boxes are keyed by packing note and box number, so a second scan for the same box number
		// reuses the existing box rather than creating a duplicate.
		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			// The generated ID must be set on the box before the quantity lookup below, which
			// searches by box ID.
			box.setID(pdPackingNoteBox.create(box));
		}
		// Quantities are kept per packing note line per box: the first scan of a line into a box
		// creates the row at 1, each later scan adds 1, e.g. three scans of one line into box 4
		// leave a delivered quantity of 3.
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1L);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}

		return pnlID;
	}

	@AbsTransactional (doCommit = true)
	public List<Long> processOutScanBundleOnDeliveryNoteBoxLabels(final long customerID, final PackingNoteLine pnl, final boolean statusChanged,
		final int boxNumber) throws ServerArchipelException, ScanException {

		// Same box and quantity bookkeeping as the single-item box label scan, but a bundle scan
		// still adds only 1 to the box quantity regardless of how many items the bundle contains.
		final List<Long> list = getScanProcedures().processOutScanBundleOnDeliveryNote(customerID, pnl, statusChanged);

		PackingNoteBox box = pdPackingNoteBox.loadBoxLabelWithNumber(pnl.getPackingNote().getID(), boxNumber);
		if (box == null) {
			box = new PackingNoteBox();
			box.setPackingNote(pnl.getPackingNote());
			box.setBoxNumber(boxNumber);
			box.setID(pdPackingNoteBox.create(box));
		}
		PackingNoteBoxQuantity boxQuantity = pdPackingNoteBoxQuantity.loadBoxLabelWithNumber(pnl.getID(), box.getID());
		if (boxQuantity == null) {
			boxQuantity = new PackingNoteBoxQuantity();
			boxQuantity.setPackingNoteBox(box);
			boxQuantity.setPackingNoteLine(pnl);
			boxQuantity.setDeliveredQuantity(1L);
			boxQuantity.setID(pdPackingNoteBoxQuantity.create(boxQuantity));
		} else {
			boxQuantity.setDeliveredQuantity(boxQuantity.getDeliveredQuantity() + 1);
			pdPackingNoteBoxQuantity.store(boxQuantity);
		}

		return list;
	}

	@AbsTransactional (doCommit = true)
	public void saveNewQuantitiesForBoxLabels(final List<PackingNoteBoxQuantity> list) throws ServerArchipelException {
		// Stores the edited box label quantities through the scan service in one committed
		// transaction.
		scanService.saveNewQuantitiesForBoxLabels(list);
	}

	/*
	 * OUTSCAN BULK BY ROUTE METHODS
	 */

	public List<BulkPutUpRouteView> getAllForOutscanBulkByRoute(final SelectionCriteria sc) throws ServerArchipelException {
		return pdActiveStockDelivery.getAllForOutscanBulkByRoute(sc);
	}

	@AbsTransactional (doCommit = true)
	public List<BulkPutUpRouteView> addRoutesInOutscanBulkByRoute(final List<Long> routeList) throws ServerArchipelException {
		// Missing active stock delivery rows are created first so that the routes loaded next
		// include every requested route.
		pdActiveStockDelivery.addMissingActiveStockDeliveryForOutscanBulk(routeList);
		final List<BulkPutUpRouteView> loadedRoutes = pdActiveStockDelivery.loadRoutesForOutscanBulkByRoute(routeList);
		// Route controls are only increased when routes were actually loaded; a null or empty
		// result is returned to the caller as is.
		if (loadedRoutes != null && !loadedRoutes.isEmpty()) {
			pdRouteControl.updateAllRouteControlsForOutscanBulk(loadedRoutes, true);
		}
		return loadedRoutes;
	}

	public List<BulkPutUpRouteView> loadRoutesForOutscanBulkByRoute(final List<Long> routeList) throws ServerArchipelException {
		return pdActiveStockDelivery.loadRoutesForOutscanBulkByRoute(routeList);
	}

	@AbsTransactional (doCommit = true)
	public void updateAllRouteControlsForOutscanBulk(final List<BulkPutUpRouteView> routeList, final boolean increase) throws ServerArchipelException {
		pdRouteControl.updateAllRouteControlsForOutscanBulk(routeList, increase);
	}

	@AbsTransactional (doCommit = true, throwToCaller = ScanException.class)
	public void completeRouteForOutscanBulk(final long routeControlID) throws ServerArchipelException, ScanException {
		final RouteControl rc = new RouteControl(routeControlID);
		pdRouteControl.load(rc);
		// invoice generation still running for this route
		if (rc.getInvoicesGenStatus() == 2) {
			pdRoute.load(rc.getRoute());
			throw new ScanException(getResourceBundle().getString("errorInvoiceGeneration") + rc.getRoute().getRouteNumber() + " "
				+ rc.getRoute().getDescription() + " - " + rc.getDrivingDate().toString() + ". "
				+ getResourceBundle().getString("errorTryAgainLater"));
		}
		// Reached only when invoice generation is not in status 2 for this route control.
		pdRouteControl.completeRouteForOutscanBulk(routeControlID);
	}

	@AbsTransactional (throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(final String IDCode, final int scanType, final long inscanlDate, final long customerID,
		final long distributionPointID) throws ServerArchipelException, ScanException {
		final Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);
		final ScanProcedures sp = getScanProcedures();
		// The scan procedures read the inscan date set here during the lookup, and it is reset to
		// the current time afterwards so later callers do not inherit it. If the lookup throws,
		// the reset is skipped.
		sp.setInscanDate(inscanDate);
		// The -1 arguments mean no pick list and no extra filter values; only the customer and
		// distribution point narrow the lookup.
		final UniqueItemScanInfo uisi = sp.getUniqueItemInfoForScan(IDCode, scanType, -1, customerID, null, false, distributionPointID, -1, -1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));
		return uisi;
	}

	@AbsTransactional (throwToCaller = ScanException.class)
	public UniqueItem getUniqueItemForFlagScan(final String idCode) throws ServerArchipelException, ScanException {

		return getScanProcedures().getUniqueItemForFlagScan(idCode);
	}

	public List<ActiveStockDelivery> loadProductsForOutscanBulkByRoute(final long routeControlID) throws ServerArchipelException {
		return pdActiveStockDelivery.loadProductsForOutscanBulkByRoute(routeControlID);
	}

	@AbsTransactional (doCommit = true, throwToCaller = ScanException.class)
	public void cancelOutscanBulkPutUpByRoute(final long activeStockDeliveryID, final String primaryID, final long uniqueItemID)
		throws ServerArchipelException, ScanException {
		getScanProcedures().cancelOutscanBulkPutUpByRoute(activeStockDeliveryID, primaryID, uniqueItemID);
	}

	public BulkPutUpRouteView loadRouteForOutscanBulkByRoute(final long routeControlID) throws ServerArchipelException {
		return pdActiveStockDelivery.loadRouteForOutscanBulkByRoute(routeControlID);
	}

	public List<BulkPutUpRouteView> loadAllRoutesForFullLoadStatusControl(final long fromDate, final long toDate, final int status)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRoutesForFullLoadStatusControl(ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils.fromLongToDate(toDate),
			status);
	}

	public List<BulkPutUpRouteView> loadAllProductGroupsForFullLoadStatusControl(final long fromDate, final long toDate, final SelectionCriteria sc)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllProductGroupsForFullLoadStatusControl(ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils.fromLongToDate(toDate),
			sc);
	}

	public List<BulkPutUpRouteView> loadAllProductsForFullLoadStatusControl(final long fromDate, final long toDate, final SelectionCriteria sc)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllProductsForFullLoadStatusControl(ABSDateUtils.fromLongToDate(fromDate), ABSDateUtils.fromLongToDate(toDate), sc);
	}

	public List<BulkPutUpRouteView> loadAllRouteProductsForFullLoadStatusControl(final long routeControlID, final SelectionCriteria sc)
		throws ServerArchipelException {
		return pdActiveStockDelivery.loadAllRouteProductsForFullLoadStatusControl(routeControlID, sc);
	}

	@Override
	public boolean isWorkOrderLineLinkedToPickList(final long workOrderLineID, final List<Integer> possibleStatuses) throws ServerArchipelException {
		return pdWorkOrderLine.isWorkOrderLineLinkedToPickList(workOrderLineID, possibleStatuses);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public List<Long> processWOScanForShipmentList(final String idCode, final long shipmentListId, final long shipToBUId, final long supplyingStockRoomId,
		final int transportUnitNo) throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanWOForShipmentList(idCode, shipmentListId, shipToBUId, supplyingStockRoomId, transportUnitNo);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public long processORPackScanForAddToShipmentList(final String idCode, final long shipmentListId, final long shipToBUId, final long shipByBUId,
		final int transportUnitNo) throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForAddToShipmentList(idCode, shipmentListId, shipToBUId, shipByBUId, transportUnitNo);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public boolean processORPackScanForReceiveShipmentList(final String idCode, final long shipmentListId, final long shipByBUId)
		throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		return shipmentProcedures.scanORPackForReceiveShipmentList(idCode, shipmentListId, shipByBUId);
	}

	@Override
	public List<IssueHistory> getItemsOnShipmentList(final List<DTONumber> sllIds) throws ServerArchipelException {
		return pdIssueHistory.getItemsOnShipmentList(sllIds);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void deleteItemFromShipmentList(final long issueHistoryId, final long shipmentListLineId, final long uniqueItemId)
		throws ServerArchipelException {
		// The unique item ID is accepted but not passed on; removal is done by issue history and
		// shipment list line only.
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentList(issueHistoryId, shipmentListLineId);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void deleteItemFromShipmentListOR(final DTOShipmentListLineORPack shipmentListLineORPack, final String shipmentListNoAndTransportUnitNo)
		throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.deleteItemFromShipmentListOR(shipmentListLineORPack, shipmentListNoAndTransportUnitNo);

	}

	@Override
	@AbsTransactional (doCommit = true)
	public void cancelItemFromShipmentListOR(final List<DTOShipmentListLineORPack> shipmentListLineORPacks) throws ServerArchipelException {
		final ShipmentProcedures shipmentProcedures = Main.getBean(ShipmentProcedures.class);
		shipmentProcedures.cancelItemFromShipmentListOR(shipmentListLineORPacks);

	}

	@AbsTransactional (doCommit = true, throwToCaller = ScanException.class)
	public UniqueItemScanInfo getUniqueItemInfoForScan(final String idCode, final int scanType, final long inscanlDate, final long pickListID,
		final long customerID, final List<Long> routeControlID, final boolean isSubstituteMode) throws ServerArchipelException, ScanException {
		final Date inscanDate = ABSDateUtils.fromLongToDate(inscanlDate);

		final ScanProcedures sp = getScanProcedures();
		sp.setInscanDate(inscanDate);
		// This overload filters by pick list, route controls and substitute mode instead of
		// distribution point; like the other overload it resets the inscan date only on success.
		final UniqueItemScanInfo uisi = sp.getUniqueItemInfoForScan(idCode, scanType, pickListID, customerID, routeControlID, isSubstituteMode, -1, -1,
			-1);
		sp.setInscanDate(new Date(System.currentTimeMillis()));
		return uisi;
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void generatePackingNoteFromShipmentList(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls,
		final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints,
		final long ldeliveryDate, final long plantDepartmentID, final BatchJobContent bjc, final String dialogCode, final long processingBusinessUnitId,
		final long internalBusinessUnitId, final long internalPlantDepartmentId,
		final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode,
		final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL,
		final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final List<Long> workOrderIDs, final List<DTONumber> shipmentListIDs)
		throws ServerArchipelException {

		final ProxyCallbackProgressListenerWithLogger proxyPL =
			new ProxyCallbackProgressListenerWithLogger(progress, "ShipmentList", "GeneratePackingNoteFromShipmentList", getSession());

		try {
			// Items are selected only by the given work orders and shipment lists; the -1 and null
			// arguments leave the other filters unset.
			final List<UniqueItemNonPool> items =
				pdUniqueItemNonPool.getUniqueItemsForOutscanWorkOrdersInBatch(-1, -1, -1, -1, -1, workOrderIDs, shipmentListIDs, null, null);

			// Delivery scans must exist before packing notes are generated, because the generator
			// below works from delivery scans.
			scanService.generateDeliveryScanForOutScanWorkOrdersInBatch(proxyPL, items, ABSDateUtils.fromLongToDate(ldeliveryDate));

			// Generate packing Notes
			proxyPL.setMessage(getResourceBundle().getString("msgPackingNotes"));
			final DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
			final PropertiesChecked dnpProp = new PropertiesChecked(null);
			// The generator is initialized with a fixed dialog code rather than the dialogCode
			// parameter.
			dnpProp.setProperty("dialogCode", "ShipmentListStatusControl");
			dnp.initialize(dnpProp);

			final DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
			// The same business unit object is shared by the packing note line and delivery note
			// parameter objects.
			buDto.setProcessingBusinessUnitID(processingBusinessUnitId).setInternalBusinessUnitId(internalBusinessUnitId);

			final PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
			pnlpo.setProcessingPlantDepartmentID(plantDepartmentID).setInternalPlantDepartmentId(internalPlantDepartmentId).setBjc(bjc).setBuDto(buDto);

			final DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
			po.setEmployeeID(employeeID).setDeliveryDate(ABSDateUtils.fromLongToDate(ldeliveryDate)).setBuDto(buDto);

			// Shipment list IDs restrict which delivery scans become packing notes; the remaining
			// nulls and -1 leave those selections open.
			dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments, distributionPoints, null, deliveryDateSelectionMode,
				finalizePackingNotes, plantDepartmentSelection, null, null, -1, shipmentListIDs, null, po, pnlpo);
			// Lines are marked as having a delivery note only after generation returns without
			// throwing.
			pdShipmentListLine.updateShipmentListLineDNGenerated(shipmentListIDs);

		} catch (final Exception e) {
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// The progress process is ended in every case so the listener is never left open.
			proxyPL.endProcess(getSession());
		}
	}
}
