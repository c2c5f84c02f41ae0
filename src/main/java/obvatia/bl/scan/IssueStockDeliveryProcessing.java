package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.ReceiveItemsInStockProcessing;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SubstituteProduct;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.garment.IssueFromSDOBackOrdersProcessing;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import jakarta.annotation.PostConstruct;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Issue from Stock when the work order is a Stock Delivery type.
 * 
 */
@Service
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class IssueStockDeliveryProcessing implements MethodObject {

	private Session session = ServerSessionMgr.getCurrentSession();

	private ScanService scanService;

	private PDWorkOrder pdWorkOrder;

	private PDWorkOrderLine pdWorkOrderLine;

	private PDPurchaseOrderHeader pdPurchaseOrderHeader;

	private PDPurchaseOrderLine pdPurchaseOrderLine;

	private PDProduct pdProduct;

	private PDQualityGrade pdQualityGrade;

	private PDReasonCode pdReasonCode;

	private PDReceiveInStockHistory pdReceiveInStockHistory;

	private PDScan pdScan;

	private PDUniqueItem pdUniqueItem;

	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;

	private PDPickListLineOrigin pdPickListLineOrigin;

	private PDStockRoomLocation pdStockRoomLocation;

	private boolean hasTransferStock;

	private boolean hasHtsStockTransactions;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@PostConstruct
	private void postConstruct() {
		// Module flags are read once when the bean is created; the prototype scope gives each use
		// a new instance with current values.
		hasTransferStock = systemSettingsAndModulesMgr.hasModule(ABSModules.TRANSFERSTOCK);
		hasHtsStockTransactions = systemSettingsAndModulesMgr.hasModule(ABSModules.HTSSTOCKTRANSACTIONS);
	}

	/**
	 * When a work order is a STOCK DELIVERY type the items are issued from stock.
	 * 
	 * @param workOrderLineID
	 * @param workOrderID
	 * @param reasonCodeID
	 * @param qualityGradeID
	 * @param idCode
	 * @param quantity
	 * @param calledFromReceiveItemsFromPO
	 * @param substProduct
	 * @param reservations
	 * @param isGeneratedQty
	 * @param pickListId
	 * @param pickListLineOriginId
	 * @param pll
	 * @param reference
	 * @param referenceImmediateIssue
	 * @return the result of the work order status update, or -1 on error
	 * @throws ServerArchipelException
	 */
	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty,
			long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue) throws ServerArchipelException {
		return issueStockDelivery(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, idCode, quantity, calledFromReceiveItemsFromPO,
				substProduct, reservations, isGeneratedQty, pickListId, pickListLineOriginId, pll, reference, referenceImmediateIssue, false);
	}

	public long issueStockDelivery(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID, String idCode, int quantity,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty,
			long pickListId, long pickListLineOriginId, PickListLine pll, int reference, String referenceImmediateIssue, boolean issueFromBackOrders)
					throws ServerArchipelException {
		UniqueItem uniqueItem = null;
		UniqueItem oldUniqueItem = null;
		SizeDefinition unfinishedSDef = null;
		Customer oldCustomerRelated = null;
		ArrayList<UniqueItem> uniqueItemsToProcess = new ArrayList<>();
		boolean fromModifiedStock = false;
		boolean oldCustomerOwned = false;
		// A pick-list-based issue needs both ids to be positive; with only one of them set, the
		// pick list quantities are left alone.
		boolean fromPLBasedIssue = pickListId > 0 && pickListLineOriginId > 0 ? true : false;
		long uiID = -1l;

		try {
			WorkOrder workOrder = new WorkOrder(workOrderID);
			pdWorkOrder.loadInfo(workOrder);

			long statusID = workOrder.getStatus().getID();
			// Status code "40" of the WO group is the one treated as cancelled here; issuing
			// against it is refused before any line, stock or scan is touched.
			if (statusID == appServerCache.getStatusID("WO", "40", session.getLocale())) {
				throw new ServerArchipelException("Work order was set to cancelled!", "Work order was set to cancelled!");
			}

			WorkOrderLine workOrderLine = new WorkOrderLine(workOrderLineID);
			// The line row is locked before it is loaded, so the quantity read and the filled
			// quantity written by updateWorkOrderLine come from the same locked record while other
			// issues wait.
			pdWorkOrderLine.lockAndGetUpdateInfo(workOrderLine);
			pdWorkOrderLine.loadInfo(workOrderLine);
			workOrderLine.setWorkOrder(workOrder);
			pdProduct.loadInfo(workOrderLine.getProduct());

			ReasonCode reasonCode = new ReasonCode(reasonCodeID);
			pdReasonCode.loadInfo(reasonCode);

			QualityGrade grade = new QualityGrade(qualityGradeID);
			pdQualityGrade.loadInfo(grade);

			boolean isPickingStockDeliver = pdWorkOrder.isStockroomRegisterPickingFlag(workOrder.getID(), "REGISTERPICKINGFORSTOCKDELIVER");
			if (calledFromReceiveItemsFromPO) { // if method is called from the Receive Items into Stock..
				loadPurchaseOrderLine(workOrderLine);
			}

			// if purchase order is not external purchase order then referenceImmediateIssue is set to null
			if (workOrderLine.getPurchaseOrderLine() == null || workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null
					|| workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getOrdertype() != 0) {
				// From here on a null referenceImmediateIssue means no supplier delivery note
				// reference; only a line whose purchase order header has order type 0 keeps the
				// value passed in.
				referenceImmediateIssue = null;
			}

			// issue UniqueItem
			boolean issueUnique = idCode != null && !"".equals(idCode);
			if (issueUnique) {
				uniqueItem = scanService.getScanProcedures().getCurrentUniqueItem(idCode);
				// The deep copy keeps the item as it was before the pool update changes status and
				// stay, because the pick list stock corrections at the end need the pre-issue
				// state.
				oldUniqueItem = (UniqueItem) uniqueItem.makeDeepCopy();
				uniqueItemsToProcess.add(uniqueItem);
			}

			// generate new Unique Items
			if (isGeneratedQty) {
				// Generated items are added to the same list as a scanned item, so both go through
				// the per-item loop below.
				generateUniqueItems(reasonCodeID, qualityGradeID, quantity, reservations, referenceImmediateIssue, uniqueItemsToProcess, workOrderLine,
						issueFromBackOrders);
			}

			// Unique path: each item counts as one unit, so stock, back orders and transfer
			// objects are updated with quantity 1 per item. The line total still adds the full
			// quantity once, after the loop.
			if (!uniqueItemsToProcess.isEmpty()) { // UNIQUE
				for (UniqueItem ui : uniqueItemsToProcess) {
					uniqueItem = ui;
					uiID = uniqueItem.getID();
					oldCustomerOwned = uniqueItem.isCustomerOwned();
					oldCustomerRelated = uniqueItem.getRelatedCustomer();
					unfinishedSDef = uniqueItem.getSizeDefinition();

					// create sequence
					UniqueItemPool uip = updateUniqueItemPool(uniqueItem);

					// update UniqueItemPoolFixedInfo with values from work order line
					updateUniqueItemPoolFixedInfo(workOrderLine, uip);

					// create a SCAN
					if (!isGeneratedQty) {
						// Generated items get no scan here; a scan is only created for an existing
						// item that was issued by code.
						createScan(workOrderLine, uip);
					}

					// Checked per item because modifications belong to the individual unique item;
					// the last value seen is the one passed on to the pick list update.
					fromModifiedStock = takeUniqueItemFromModifiedStock(uniqueItem.getID());

					if (issueFromBackOrders) {
						Main.getBean(IssueFromSDOBackOrdersProcessing.class).updateStockForBackOrders(workOrderLine, 1, uniqueItem.getID(),
								fromModifiedStock, isGeneratedQty);
					} else if (workOrderLine.getProduct().isRecordPassiveStock()) {
						// When the product does not record passive stock and this is not a
						// back-order issue, no stock or reservation update is made for the item,
						// but the pool, scan and transfer steps still run.
						updateStockForReservations(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, calledFromReceiveItemsFromPO, substProduct,
								reservations, isGeneratedQty, referenceImmediateIssue, uniqueItem, unfinishedSDef, oldCustomerRelated, fromModifiedStock,
								oldCustomerOwned, fromPLBasedIssue, workOrderLine, isPickingStockDeliver);
					}

					// clear the StockRoomLocation of the UniqueItemFixedInfo
					if (uip.getUniqueItemFixedInfo() != null) {
						// Clearing the location after the stock update marks the issued item as no
						// longer stored in a stock room location.
						uip.getUniqueItemFixedInfo().setStockRoomLocation(null);
						pdUniqueItemFixedInfo.storeInfo(uip.getUniqueItemFixedInfo());
					}

					if (calledFromReceiveItemsFromPO) {
						createReceiveInStockHistoryUniqueItem(referenceImmediateIssue, uniqueItem, workOrderLine);
					}

					// update stock transactions: create stock transfer objects
					processStockTransferObjects(calledFromReceiveItemsFromPO, reservations, isGeneratedQty, uiID, workOrderLine, issueUnique, 1,
							uniqueItem.getPrimaryID(), issueFromBackOrders);
				}

			} else {

				// Non-unique path: no unique item id exists, so -1 is passed, and
				// fromModifiedStock is still false because no modifications were checked.
				if (issueFromBackOrders) {
					Main.getBean(IssueFromSDOBackOrdersProcessing.class).updateStockForBackOrders(workOrderLine, quantity, -1, fromModifiedStock, true);
				} else {
					updateNonUniqueStockForReservations(quantity, workOrderLineID, workOrderID, reasonCodeID, qualityGradeID,
							calledFromReceiveItemsFromPO, substProduct, reservations, referenceImmediateIssue, oldCustomerOwned, fromPLBasedIssue,
							workOrderLine, isPickingStockDeliver, false);
				}

				if (calledFromReceiveItemsFromPO) {
					createReceiveInStockHistoryNonUniqueItem(quantity, referenceImmediateIssue, workOrderLine, reasonCode, grade);
				}

				// update stock transactions: create stock transfer objects
				processStockTransferObjects(calledFromReceiveItemsFromPO, reservations, isGeneratedQty, uiID, workOrderLine, issueUnique, quantity, null,
						issueFromBackOrders);
			}

			// Runs once for the whole call, after every item. Adding quantity per item inside the
			// loop would count unique issues several times.
			updateWorkOrderLine(quantity, workOrderLine);

			if (fromPLBasedIssue) {
				updatePickListIssuedQuantity(qualityGradeID, quantity, pickListId, pickListLineOriginId, pll, reference, oldUniqueItem, fromModifiedStock,
						workOrderLine);
			}

			// The return value is whatever the work order status update yields; -1 is only
			// produced by the catch below.
			return pdWorkOrder.updateWorkOrderStatus(workOrderLine.getWorkOrder().getID());
		} catch (ServerArchipelException ex) {
			// The exception is handled and swallowed here, so callers see -1 instead of an
			// exception, including for the cancelled work order case.
			ExceptionHandlerServer.handle(ex);
			return -1l;
		}
	}

	/**
	 * Update Stock and Stock Reservations for Unique or Non Unique items.
	 * 
	 * @param workOrderLineID
	 * @param workOrderID
	 * @param reasonCodeID
	 * @param qualityGradeID
	 * @param calledFromReceiveItemsFromPO
	 * @param substProduct
	 * @param reservations
	 * @param isGeneratedQty
	 * @param referenceImmediateIssue
	 * @param uniqueItem
	 * @param unfinishedSDef
	 * @param oldCustomerRelated
	 * @param fromModifiedStock
	 * @param oldCustomerOwned
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void updateStockForReservations(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, boolean isGeneratedQty,
			String referenceImmediateIssue, UniqueItem uniqueItem, SizeDefinition unfinishedSDef, Customer oldCustomerRelated, boolean fromModifiedStock,
			boolean oldCustomerOwned, boolean fromPLBasedIssue, WorkOrderLine workOrderLine, boolean isPickingStockDeliver) throws ServerArchipelException {
		// NON UNIQUE items (generated items)
		if (isGeneratedQty) {
			// Each generated item is booked as one non-unique unit against the reservations, and
			// the last argument makes the reservations get capped to 1 ordered unit.
			updateNonUniqueStockForReservations(1, workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, calledFromReceiveItemsFromPO, substProduct,
					reservations, referenceImmediateIssue, oldCustomerOwned, fromPLBasedIssue, workOrderLine, isPickingStockDeliver, true);
			// uniqueItem
		} else {
			updateUniqueStockForReservations(workOrderLineID, workOrderID, reasonCodeID, qualityGradeID, calledFromReceiveItemsFromPO, substProduct,
					referenceImmediateIssue, uniqueItem, unfinishedSDef, oldCustomerRelated, fromModifiedStock, oldCustomerOwned, fromPLBasedIssue,
					workOrderLine);
		}
	}

	/**
	 * Create a Stock History nonUnique item.
	 * 
	 * @param quantity
	 * @param referenceImmediateIssue
	 * @param workOrderLine
	 * @param reasonCode
	 * @param grade
	 * @throws ServerArchipelException
	 */
	private void createReceiveInStockHistoryNonUniqueItem(int quantity, String referenceImmediateIssue, WorkOrderLine workOrderLine, ReasonCode reasonCode,
			QualityGrade grade) throws ServerArchipelException {
		ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(session.getCurrentBusinessUnit(),
				workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getStockRoom(), reasonCode,
				workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer(), workOrderLine.getProduct(),
				workOrderLine.getSizeDefinition(), grade, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null, 0, 0,
				quantity, workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseOrderNumber(), session.getWorkstationCode());
		receiveInStockHistory.setSupplierDelNoteNumber(referenceImmediateIssue);
		receiveInStockHistory.setPurchaseOrderLine(workOrderLine.getPurchaseOrderLine());
		pdReceiveInStockHistory.create(receiveInStockHistory);
	}

	/**
	 * Update work order line.
	 * 
	 * @param quantity
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void updateWorkOrderLine(int quantity, WorkOrderLine workOrderLine) throws ServerArchipelException {
		workOrderLine.setQuantityFilled(workOrderLine.getQuantityFilled() + quantity);
		if (workOrderLine.getQuantityTODO() <= 0) {
			workOrderLine.setCompletionDate(Date.valueOf(LocalDate.now()));
		}

		pdWorkOrderLine.storeInfo(workOrderLine);
	}

	/**
	 * In case of Pick List based issue update PickListLineOriginated issued quantity and create registration in stock transaction if possible.
	 * 
	 * @param qualityGradeID
	 * @param quantity
	 * @param pickListId
	 * @param pickListLineOriginId
	 * @param pll
	 * @param reference
	 * @param oldUniqueItem
	 * @param fromModifiedStock
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void updatePickListIssuedQuantity(long qualityGradeID, int quantity, long pickListId, long pickListLineOriginId, PickListLine pll, int reference,
			UniqueItem oldUniqueItem, boolean fromModifiedStock, WorkOrderLine workOrderLine) throws ServerArchipelException {
		pdPickListLineOrigin.updatePLIssuedQuantityFromPLBasedIssue(quantity, pickListId, pickListLineOriginId, workOrderLine.getWorkOrder().getID());
		scanService.createStockCorrectionsForPL(pll, quantity, workOrderLine.getWorkOrder().getReasonCode().getID(), hasHtsStockTransactions, oldUniqueItem,
				workOrderLine.getWorkOrder().getProcessingStockRoom().getID(), qualityGradeID, fromModifiedStock, reference);
	}

	/**
	 * Update Stock Transactions: Create stock transfer objects.
	 * 
	 * @param calledFromReceiveItemsFromPO
	 * @param isGeneratedQty
	 * @param uiID
	 * @param workOrderLine
	 * @param issueUnique
	 * @param quantity
	 * @param uiPrimaryID
	 * @throws ServerArchipelException
	 */
	private void processStockTransferObjects(boolean calledFromReceiveItemsFromPO, List<StockReservationPerGrade> reservations, boolean isGeneratedQty,
			long uiID, WorkOrderLine workOrderLine, boolean issueUnique, int quantity, String uiPrimaryID, boolean issueFromBackOrders)
					throws ServerArchipelException {
		boolean isExternalPO = (workOrderLine.getPurchaseOrderLine() != null && workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() != null
				&& workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 0);
		// Transfer objects need the transfer stock module. When called from PO receiving they are
		// only made for purchase order type 0; otherwise they are always made.
		if (hasTransferStock && (!calledFromReceiveItemsFromPO || (isExternalPO))) {
			scanService.createOrStoreStockTransferObjects(workOrderLine, workOrderLine.getRequestedGrade().getID(), uiPrimaryID, quantity, uiID, reservations,
					issueFromBackOrders);
		}
		// Stock and purchase order info are only updated when receiving against a purchase order
		// line; the internal PO transfer update below additionally needs the transfer stock
		// module.
		if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
			scanService.updateStockAndPurchaseOrderInfo(false, workOrderLine, quantity, workOrderLine.getRequestedGrade().getID());
			if (hasTransferStock) {
				// updateStockTransferObjectsIssuePO to Internal PO based on Work Order Line quantity
				updateStockTransferObjectsInternalPO(workOrderLine.getRequestedGrade().getID(), isGeneratedQty, workOrderLine, issueUnique, quantity,
						uiPrimaryID);
			}
		}
	}

	/**
	 * Update Stock Transfer Objects for Internal purchase order (if exists)
	 * 
	 * @param qualityGradeID
	 * @param isGeneratedQty
	 * @param workOrderLine
	 * @param issueUnique
	 * @param quantity
	 * @param uiPrimaryID
	 * @throws ServerArchipelException
	 */
	private void updateStockTransferObjectsInternalPO(long qualityGradeID, boolean isGeneratedQty, WorkOrderLine workOrderLine, boolean issueUnique,
			int quantity, String uiPrimaryID) throws ServerArchipelException {
		if (workOrderLine.getPurchaseOrderLine() == null || workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader() == null) {
			return;
		}
		// check if Purchase order is Internal type
		boolean isInternalPO = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getPurchaseorderType() == 1;
		if (!isInternalPO) {
			return;
		}

		// Scanned and generated items are both treated as unique; isGenerate is true only for a
		// plain non-unique quantity, which is the opposite of isGeneratedQty.
		boolean forUnique = issueUnique || isGeneratedQty;
		boolean isGenerate = !issueUnique && !isGeneratedQty;
		// A purchase order without a customer is passed as -1.
		long customerID = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer() != null
				? workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getCustomer().getID()
				: -1l;
		long pohID = workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader().getID();

		// update Stock Transaction objects (stock transfer objects) - issue PO
		scanService.updateStockTranferObjectsIssuePO(forUnique, isGenerate, uiPrimaryID, workOrderLine.getProduct().getID(),
				workOrderLine.getSizeDefinition().getID(), qualityGradeID, customerID, quantity, pohID);
	}

	/**
	 * Create a Stock History for Unique Item.
	 * 
	 * @param referenceImmediateIssue
	 * @param uniqueItem
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void createReceiveInStockHistoryUniqueItem(String referenceImmediateIssue, UniqueItem uniqueItem, WorkOrderLine workOrderLine)
			throws ServerArchipelException {
		ReceiveInStockHistory receiveInStockHistory = uniqueItem.makeReceiveInStockHistory(session.toUserSession(), workOrderLine.getPurchaseOrderLine(), 0,
				referenceImmediateIssue);
		pdReceiveInStockHistory.create(receiveInStockHistory);
	}

	/**
	 * Update Stock for Unique Items for all reservations.
	 * 
	 * @param workOrderLineID
	 * @param workOrderID
	 * @param reasonCodeID
	 * @param qualityGradeID
	 * @param calledFromReceiveItemsFromPO
	 * @param substProduct
	 * @param referenceImmediateIssue
	 * @param uniqueItem
	 * @param unfinishedSDef
	 * @param oldCustomerRelated
	 * @param fromModifiedStock
	 * @param oldCustomerOwned
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void updateUniqueStockForReservations(long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, String referenceImmediateIssue, UniqueItem uniqueItem,
			SizeDefinition unfinishedSDef, Customer oldCustomerRelated, boolean fromModifiedStock, boolean oldCustomerOwned, boolean fromPLBasedIssue,
			WorkOrderLine workOrderLine) throws ServerArchipelException {
		// pick list statuses to check the work order line against
		List<Integer> possibleStatuses = new ArrayList<Integer>();
		// Pick list statuses 30 and 50 are the ones checked for this work order line.
		possibleStatuses.add(Integer.valueOf(30));
		possibleStatuses.add(Integer.valueOf(50));
		boolean isWorkOrderLineLinkedToPickList = !(pdWorkOrderLine.isWorkOrderLineLinkedToPickList(workOrderLineID, possibleStatuses));
		long purchaseOrderLineID = -1l;
		// The purchase order line is only passed when called from PO receiving; otherwise -1 is
		// sent even if the line has one.
		if (calledFromReceiveItemsFromPO && workOrderLine.getPurchaseOrderLine() != null) {
			purchaseOrderLineID = workOrderLine.getPurchaseOrderLine().getID();
		}
		// The current grade of the item and the requested grade are passed separately, so the
		// stock update can move the item between grades.
		scanService.updateUniqueStockWO(uniqueItem, unfinishedSDef, fromModifiedStock, uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID(),
				workOrderLineID, oldCustomerOwned, oldCustomerRelated, qualityGradeID, workOrderID, calledFromReceiveItemsFromPO, substProduct, reasonCodeID,
				purchaseOrderLineID, false, uniqueItem.getProduct(), isWorkOrderLineLinkedToPickList, fromPLBasedIssue, referenceImmediateIssue);
	}

	/**
	 * Update Stock for non-Unique Items for reservations created for ones.
	 * 
	 * @param quantity
	 * @param workOrderLineID
	 * @param workOrderID
	 * @param reasonCodeID
	 * @param qualityGradeID
	 * @param calledFromReceiveItemsFromPO
	 * @param substProduct
	 * @param reservations
	 * @param referenceImmediateIssue
	 * @param oldCustomerOwned
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void updateNonUniqueStockForReservations(int quantity, long workOrderLineID, long workOrderID, long reasonCodeID, long qualityGradeID,
			boolean calledFromReceiveItemsFromPO, SubstituteProduct substProduct, List<StockReservationPerGrade> reservations, String referenceImmediateIssue,
			boolean oldCustomerOwned, boolean fromPLBasedIssue, WorkOrderLine workOrderLine, boolean isPickingStockDeliver, boolean issueUnique)
					throws ServerArchipelException {
		// Nothing is updated for products without passive stock recording, or when a substitute
		// product is given.
		if (workOrderLine.getProduct().isRecordPassiveStock() && substProduct == null) {
			long purchaseOrderLineID = (workOrderLine.getPurchaseOrderLine() != null) ? workOrderLine.getPurchaseOrderLine().getID() : -1l;
			if (reservations != null && !reservations.isEmpty()) {
				// Generate Unique - instead of non unique all reservations should have qtyNonUniqueOrdered set to 1.
				if (issueUnique) {
					for (StockReservationPerGrade srgCrt : reservations) {
						// A reservation of e.g. 3 ordered units becomes 1, since each generated
						// unique item is issued one at a time.
						if (srgCrt.getQtyNonUniqueOrdered() > 1) {
							srgCrt.setQtyNonUniqueOrdered(1);
						}
					}
				}
				// The stock flag passed is the inverse of the stockroom picking registration
				// setting for stock deliveries.
				scanService.updateNonUniqueStockWOAndReservations(quantity, workOrderLineID, workOrderID, oldCustomerOwned, calledFromReceiveItemsFromPO,
						reasonCodeID, purchaseOrderLineID, reservations, !isPickingStockDeliver, 0, fromPLBasedIssue, referenceImmediateIssue);
			} else {
				scanService.updateNonUniqueStockWO(quantity, workOrderLineID, workOrderID, oldCustomerOwned, calledFromReceiveItemsFromPO, reasonCodeID,
						purchaseOrderLineID, !isPickingStockDeliver, 0, qualityGradeID, fromPLBasedIssue, referenceImmediateIssue);
			}
		}

	}

	/**
	 * The UniqueItem is taken from modified stock if it has a modification that is not stock with standard size.
	 * 
	 * @param uniqueItemID
	 * @return true if the UniqueItem is taken from modified stock
	 * @throws ServerArchipelException
	 */
	private boolean takeUniqueItemFromModifiedStock(long uniqueItemID) throws ServerArchipelException {
		boolean fromModifiedStock = false;

		List<UniqueItemModification> modificatons = pdUniqueItem.loadAllModifications(uniqueItemID);

		// No modifications, or a null list, means the item comes from normal stock.
		if (modificatons == null || modificatons.isEmpty()) {
			return fromModifiedStock;
		}
		for (UniqueItemModification m : modificatons) {
			if (m == null) {
				continue;
			}
			// Modifications kept as stock with a standard size do not count; the first other
			// non-null modification makes the item modified stock and ends the loop.
			if (m.isStockWithStandardSize()) {
				continue;
			}
			if (!fromModifiedStock) {
				fromModifiedStock = true;
				break;
			}
		}

		return fromModifiedStock;
	}

	/**
	 * Create a Scan and set the ReasonCode from Work Order line.
	 * 
	 * @param workOrderLine
	 * @param uip
	 * @throws ServerArchipelException
	 */
	private void createScan(WorkOrderLine workOrderLine, UniqueItemPool uip) throws ServerArchipelException {
		// The scan drops wearer, distribution point, secondary id and issue date because the item
		// leaves stock through a work order, not an issue to a wearer.
		Scan scan = uip.makeScan(session.toUserSession(), 409L);
		scan.setSecondaryID(null);
		scan.setWearerEmploymentLink(null);
		scan.setDistributionPointLink(null);
		scan.setIssueDate(null);
		scan.setReasonCode(workOrderLine.getReasonCode());
		pdScan.create(scan);
	}

	/**
	 * Update UniqueItemPoolFixedInfo with values read from Work Order Line.
	 * 
	 * @param workOrderLine
	 * @param uip
	 */
	private void updateUniqueItemPoolFixedInfo(WorkOrderLine workOrderLine, UniqueItemPool uip) {
		if (uip.getUniqueItemFixedInfo() == null) {
			return;
		}

		Date cDate = Date.valueOf(LocalDate.now());

		uip.getUniqueItemFixedInfo().setIssuedByWorkOrder(workOrderLine.getWorkOrder());
		uip.getUniqueItemFixedInfo().setReasonCode(workOrderLine.getReasonCode());
		// Days in stock so far are kept cumulative: for example 12 previous days plus 5 days since
		// the last on-stock date gives 17.
		uip.getUniqueItemFixedInfo()
				.setDaysInStockPrevious(uip.getUniqueItemFixedInfo().getDaysInStockPrevious()
						+ ABSDateUtils.getNoDaysInBetween(uip.getUniqueItemFixedInfo().getLastOnStockDate(), cDate));
	}

	/**
	 * Create a sequence on UniqueItem to change state, stay and status.
	 * 
	 * @param uniqueItem
	 * @return the created UniqueItemPool (sequence)
	 * @throws ServerArchipelException
	 */
	private UniqueItemPool updateUniqueItemPool(UniqueItem uniqueItem) throws ServerArchipelException {
		Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
		Date currentDate = Date.valueOf(LocalDate.now());
		UniqueItemPool uip = new UniqueItemPool(uniqueItem);
		uip.setPrevStatus(uniqueItem.getStatus());
		// The new status is UI code "35" and the stay is looked up by 1 and 26; the previous
		// status and stay are kept on the pool so the change can be traced.
		uip.setStatus(new Status(appServerCache.getStatusID("UI", "35", session.getLocale())));
		uip.setStatusChangeDate(currentTimestamp);

		uip.setPrevStay(uniqueItem.getStay());
		uip.setStay(new Stay(appServerCache.getStayID(1, 26, session.getLocale())));
		uip.setStayChangeDate(currentTimestamp);

		// The item is taken out of the pool and rental start is reset.
		uip.setPoolItem(0);
		uip.setStartRentFrom(0);
		uip.setLastScanDate(currentTimestamp);
		uip.setItemInfoUpdateDate(currentDate);
		pdUniqueItem.storeInfo(uip);

		return uip;
	}

	/**
	 * Generate Unique Items into stock at the first found stock room location and add them to the list.
	 * 
	 * @param reasonCodeID
	 * @param qualityGradeID
	 * @param quantity
	 * @param reservations
	 * @param referenceImmediateIssue
	 * @param uniqueItemsToProcess
	 * @param workOrderLine
	 * @param issueFromBackOrders
	 * @throws ServerArchipelException
	 */
	private void generateUniqueItems(long reasonCodeID, long qualityGradeID, int quantity, List<StockReservationPerGrade> reservations,
			String referenceImmediateIssue, List<UniqueItem> uniqueItemsToProcess, WorkOrderLine workOrderLine, boolean issueFromBackOrders)
					throws ServerArchipelException {
		List<Long> stockRoomLocations = new ArrayList<Long>();
		Map<Long, Integer> stockRoomLocationQuantityMap = new HashMap<>();
		QualityGrade quality = new QualityGrade(qualityGradeID);
		pdQualityGrade.loadInfo(quality);
		long processingStockroomID = ((workOrderLine.getWorkOrder().getProcessingStockRoom() != null) ? workOrderLine.getWorkOrder().getProcessingStockRoom().getID()
				: -1l);

		if (reservations != null && !reservations.isEmpty()) {
			for (StockReservationPerGrade srg : reservations) {
				// With reservations, each reservation contributes its first location, but only the
				// first location in the list is used below.
				stockRoomLocations.add(srg.getFirstLocation().getID());
			}
		} else if (issueFromBackOrders) {
			// For back orders the check-in location of the processing stock room is used; a
			// missing processing stock room is passed as -1.
			stockRoomLocations.add(pdStockRoomLocation.getCheckInStockRoomLocation(processingStockroomID));
		} else if (workOrderLine.getWorkOrder().isWorkOrderPicked()) {
			stockRoomLocations = pdWorkOrder.getPickedLocationsForWorkOrder(workOrderLine.getWorkOrder().getID(), workOrderLine.getWorkOrder().getOrigin());
		}

		if (stockRoomLocations != null && !stockRoomLocations.isEmpty()) {
			// All generated items go into the first location found, for example 4 items all into
			// location [0].
			stockRoomLocationQuantityMap.put(stockRoomLocations.get(0), quantity);
			List<PrintQueue> pqList = Main.getBean(ReceiveItemsInStockProcessing.class).receiveItemIntoStockUniqueWhenNoPO(true, null, -1l, processingStockroomID,
					workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), qualityGradeID, 0, 0, reasonCodeID,
					false, -1l, stockRoomLocationQuantityMap, false, null, null, null, null, 0l, 409L, referenceImmediateIssue, -1l,
					null);
			// Only the unique items created by the receive are kept; the print queue entries
			// themselves are not used here.
			uniqueItemsToProcess.addAll(pqList.stream().map(PrintQueue::getUniqueItem).toList());
		} else {
			ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", session.getLocale());
			// Without any location no item can be generated, so the whole issue fails.
			throw new ServerArchipelException(res.getString("msgNoLocations"), "");
		}
	}

	/**
	 * Load info and lock for Purchase Order Header and Line.
	 * 
	 * @param workOrderLine
	 * @throws ServerArchipelException
	 */
	private void loadPurchaseOrderLine(WorkOrderLine workOrderLine) throws ServerArchipelException {
		// Lines without a purchase order line are left as they are and nothing is locked.
		if (workOrderLine.getPurchaseOrderLine() == null) {
			return;
		}
		// Line and header are loaded before locking, because the header reference is only known
		// after the line is loaded.
		pdPurchaseOrderLine.loadInfo(workOrderLine.getPurchaseOrderLine());
		pdPurchaseOrderHeader.loadInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());

		// LOCK AND GET UPDATE record
		pdPurchaseOrderLine.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine());
		pdPurchaseOrderHeader.lockAndGetUpdateInfo(workOrderLine.getPurchaseOrderLine().getPurchaseOrderHeader());
	}

}
