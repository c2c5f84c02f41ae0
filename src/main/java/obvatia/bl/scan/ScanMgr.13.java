package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.ResidualValueAmtPerc;
import obvatia.dto.multiread.MultiReadDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr {
	
	private static final Logger loggerScanMgr = LogManager.getLogger();

	private PDUniqueItem pdUniqueItem;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	private PDRaggedItem pdRaggedItem;
	private PDWearerInventory pdWearerInventory;
	private PDScan pdScan;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDRepairTypesPerBU pdRepairTypesPerBU;
	private PDProduct pdProduct;
	private PDWorkOrder pdWorkOrder;
	private PDStockRoomLocation pdStockRoomLocation;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDTreatmentScan pdTreatmentScan;
	private PDRoute pdRoute;
	private PDDay pdDay;
	private PDMultiReadScanBatch pdMultiReadScanBatch;
	private ServerSessionMgr serverSessionMgr;
	private AppServerCache appServerCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private MultiReadScanBatchProcessing multiReadScanBatchProcessing;

	

	public PersistentObject getRouteItemInformation(long uniqueID) throws ServerArchipelException {
		UniqueItemRoute uir = new UniqueItemRoute(uniqueID);
		Route r = null;
		try {
			pdUniqueItemRoute.loadInfo(uir, false);

			// Each route is kept in r, loaded together with its driving day, and then set back on
			// the item, so the item ends up holding the loaded route object.
			if (uir.getLastOutRoute() != null) {
				r = uir.getLastOutRoute();
				pdRoute.loadInfo(uir.getLastOutRoute());
				pdDay.loadInfo(uir.getLastOutRoute().getDrivingDay());
				uir.setLastOutRoute(r);
			}
			if (uir.getPlannedOutRoute() != null) {
				r = uir.getPlannedOutRoute();
				pdRoute.loadInfo(uir.getPlannedOutRoute());
				pdDay.loadInfo(uir.getPlannedOutRoute().getDrivingDay());
				uir.setPlannedOutRoute(r);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return uir;
	}

	@AbsTransactional(doCommit = true)
	public void putRagItemBackOnStock(RaggedItem raggedItem, QualityGrade qd, ReasonCode rc, StockRoomLocation srl)
			throws ServerArchipelException {
		Status status = new Status(appServerCache.getStatusID("UI", "10", this.getSession().getLocale()));
		Status prevStatus = new Status(appServerCache.getStatusID("UI", "40", this.getSession().getLocale()));
		Stay stayInStock = new Stay(appServerCache.getStayID(1, 10, this.getSession().getLocale()));
		// The restored item gets the in-stock status, the previous status and an in-stock stay,
		// all resolved for the session locale.
		UniqueItemPool uniqueItem = raggedItem.makeUniqueItem(status, prevStatus, stayInStock,
				this.getSession().getCurrentBusinessUnit());

		// set residual value fields (also for ragged)
		scanService.makeResidualValueForUniqueItem(uniqueItem, raggedItem);
		// An item rag without a related customer must not keep one after conversion.
		if(raggedItem.getRelatedCustomer()==null) uniqueItem.setRelatedCustomer(null);
		// The stock room location's business unit takes precedence over the session's unit when it
		// resolves to a positive ID.
		if(srl!=null) {
			 long buSRL= pdStockRoomLocation.getBUFromStockRoomLocation(srl.getID());
			 if(buSRL>0) uniqueItem.setBusinessUnit(new BusinessUnit(buSRL));
		}
		UniqueItemFixedInfo uniqueItemFixedInfo = raggedItem.makeFixedInfo();
		uniqueItemFixedInfo.setQualityGrade(new QualityGrade(qd.getID()));
		uniqueItemFixedInfo.setReasonCode(rc);
		uniqueItemFixedInfo.setStockRoomLocation(srl);
		uniqueItem.setUniqueItemFixedInfo(uniqueItemFixedInfo);
		// The new unique item ID is used for the secondary ID, the rag link, the moved content and
		// the cleanroom batch before the rag row is removed.
		long id = pdUniqueItem.create(uniqueItem);

		scanService.updateCleanroomBatchContentForRaggedItem(id, raggedItem);

		// update secondary ID
		try {
			if (raggedItem.getSecondaryID() != null) {
				pdUniqueItem.addSecondaryID(id, raggedItem.getSecondaryID(), raggedItem.getPrimaryID(),
						raggedItem.getBusinessUnit().getID());
				pdUniqueItem.updateSecondaryIDBU(id, uniqueItem.getBusinessUnit().getID());
			}

			pdUniqueItem.updateUniqueItemLinkOnRag(id);

			scanService.transferUniqueORPackRagContentToUniqueContent(raggedItem.getID(), id);
			pdRaggedItem.remove(raggedItem.getID());

			// Transaction type 13 is used both for the scan record and for the passive stock
			// quantity update, so the two must stay the same.
			long transactionTypeID = 13;
			Scan scan = uniqueItem.makeScan(this.getSession().toUserSession(), transactionTypeID);
			scan.setReasonCode(rc);
			scan.setQualityGrade(qd);
			pdScan.create(scan);
			
			boolean hasModuleMag=systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
			// Stock quantities are only adjusted when the MAG module is active and the product
			// records passive stock.
			if(hasModuleMag) {
				pdProduct.loadInfo(uniqueItem.getProduct());
				if(uniqueItem.getProduct().isRecordPassiveStock()) {
					pdStockRoomLocation.loadInfo(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
					getScanProcedures().updateStockQuantityForReturnToStock(uniqueItem,transactionTypeID);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		// Without a customer plpc stays null, and the residual value undo gets no product list.
		ProductListPerCustomer plpc = null;
		if (uniqueItem.getCustomer() != null) {
			plpc = pdProductListPerCustomer
					.getProductListPerCustomerForResValue(new Date(System.currentTimeMillis()),
							uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(),
							uniqueItem.getSizeDefinition().getID(),
							uniqueItem.getFinishingMethod() == null ? -1 : uniqueItem.getFinishingMethod().getID());
		}

		// Resets the item ID to the rag ID so the residual value history is undone against the
		// rag's records and not the newly created item.
		uniqueItem.setID(raggedItem.getID());
		scanService.undoRagResidualValueHistory(uniqueItem, plpc, null, 7, new ResidualValueAmtPerc(), 0,
				raggedItem.getResValueCharged());
	}

	@AbsTransactional(doCommit = true)
	public int outLineFromOutscanSortBatch(String idCode) throws ServerArchipelException {
		int ret = 0;
		try {
			ScanProcedures scanProcedures = getScanProcedures();
			// The undo mode depends on the no-delivery-reasons module: 4 when it is present,
			// otherwise 0.
			ret = scanProcedures.undoOutscanSortBatch(idCode,
					scanService.hasModuleNoDeliveryReasons() ? 4 : 0);
			// The item is added to the procedures, processed as scan type 5 dated today, then
			// removed again; -1 and null mean unused arguments.
			UniqueItem ui = scanProcedures.getUniqueItemForOutLineScan(getSession().getCurrentBusinessUnit().getID(),
					idCode);
			scanProcedures.addUI(ui);
			scanProcedures.processScan(ui.getID(), null, 5, true, null,
					new java.sql.Date(System.currentTimeMillis()), -1, -1, -1, -1, null, -1, null, -1, null, null, 0,
					-1, -1, -1);
			scanProcedures.removeUI(ui.getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		// Returns the undo result; if an exception is handled before that, 0 is returned.
		return ret;

	}

	public long getNoOfScansPerCleanroomBatch(long businessUnitID, String workstationCode,
			String cleanroomBatchNumber) throws ServerArchipelException {
		return pdScan.getNoOfScansPerCleanroomBatch(businessUnitID, workstationCode, cleanroomBatchNumber);
	}

	/**
	 * Counts unique non-pool items and non-unique items flagged for replacement in the wearer
	 * inventory.
	 */
	public long getNoOfItemsForReplacementFlag(long wiID) throws ServerArchipelException {
		return pdScan.getNoOfUniqueItemNonPoolForReplacementFlag(wiID, true, null, true)
				+ pdScan.getNoOfNonUniqueItemForReplacementFlag(wiID);
	}

	public long getNoOfUniqueItemNonPool_ChargedForLoss(long wiID) throws ServerArchipelException {
		return pdScan.getNoOfUniqueItemNonPool_ChargedForLoss(wiID);
	}

	public PersistentObject getUniqueItemForLossCharge(long wiID) throws ServerArchipelException {
		return pdUniqueItemFixedInfo.getUniqueItemForLossCharge(wiID);
	}

	public String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID) throws ServerArchipelException {
		return pdUniqueItem.existsCustomerOwnedOrLeaseItemsInCirculation(wearerInventoryID);
	}

	public boolean checkRelatedCustomerForMoveUniqueItems(List<Long> uniqueItemsIDs, long destinationCustomerID)
			throws ServerArchipelException {
		return pdUniqueItem.checkRelatedCustomerForMoveUniqueItems(uniqueItemsIDs, destinationCustomerID);
	}

	public List<WorkOrderLine> getAllWorkOrdersForMoveUniqueItems(long sourceWearerInventoryID, long destEmploymentID,
			long destFinMethodID) throws ServerArchipelException {
		WearerInventory sourceWearerInventory = new WearerInventory(sourceWearerInventoryID);
		pdWearerInventory.loadInfo(sourceWearerInventory);

		// Product and size come from the source inventory, while employment and finishing method
		// come from the destination.
		return pdWorkOrder.getAllWorkOrdersForMoveUniqueItems(destEmploymentID,
				sourceWearerInventory.getProduct().getID(), sourceWearerInventory.getSizeDefinition().getID(),
				destFinMethodID);
	}

	@AbsTransactional(doCommit = true)
	public boolean moveUniqueItems(CallbackObject pl, List<Long> uniqueItems, long sourceWearerInventoryID,
			long destCustomerID, long destEmploymentID, long destFinMethodID, long destWearerInventoryID,
			boolean increaseDestMaxInventory, boolean decreaseSourceMaxInventory, boolean makeSourceInventoryInactive,
			boolean makeCustomerOwned, long reasonCodeID, long flagID, List<WorkOrderLine> pendingWorkorders)
			throws ServerArchipelException {
		return scanService.moveUniqueItems(pl, uniqueItems, sourceWearerInventoryID, destCustomerID, destEmploymentID,
				destFinMethodID, destWearerInventoryID, increaseDestMaxInventory, decreaseSourceMaxInventory,
				makeSourceInventoryInactive, makeCustomerOwned, reasonCodeID, flagID, pendingWorkorders);
	}

	@SuppressWarnings("rawtypes")
	public List<Object> getAllTreatmentScansForMaintainTreatmentScan(SelectionCriteria sc, int maxNoOfRecords)
			throws ServerArchipelException {
		return pdTreatmentScan.getCollectionForMaintainTreatmentScan(sc, maxNoOfRecords);
	}

	public PersistentObject getTreatmentScanDeatils(long id) throws ServerArchipelException {
		TreatmentScan ts = new TreatmentScan(id);
		pdTreatmentScan.load(ts);
		pdScan.loadInfoForTreatmentScan(ts.getScan());
		return ts;
	}

	public List<RepairTypesPerBU> getAllRepairTypesPerBU(long businessUnitID) throws ServerArchipelException {
		return pdRepairTypesPerBU.loadAll(businessUnitID);
	}

	@AbsTransactional(doCommit = true)
	public void updateRepairTypesPerBU(long businessUnitID, List<RepairTypesPerBU> allRepairTypesPerBU)
			throws ServerArchipelException {
		pdRepairTypesPerBU.storeAll(businessUnitID, allRepairTypesPerBU);
	}

	@AbsTransactional(doCommit = true)
	public void deleteRepairTypesPerBU(long businessUnitID, long repairTypeID) throws ServerArchipelException {
		pdRepairTypesPerBU.removeRepairTypesPerBU(businessUnitID, repairTypeID);
	}

	public boolean hasUniqueItemNonPoolForReplacementWorkOrderLine(long workOrderLineID)
			throws ServerArchipelException {
		boolean b = false;
		long id = pdUniqueItemNonPool.getOneUniqueItemNonPoolForReplacementWorkOrderLine(workOrderLineID);
		// Any positive ID means a matching item exists; 0 or a negative value means none.
		b = (id > 0) ? true : false;
		return b;
	}

	@AbsTransactional(doCommit = true)
	public UniqueItemScanInfo validateDeliveryNote_UniqueItem(String IDCode, Customer cust, PackingNote pn, int type)
			throws ServerArchipelException {
		// Without a customer, every ID is passed as -1 and the relation as 0.
		long customerID = (cust != null) ? cust.getID() : -1;
		long debtorID = (cust != null) ? cust.getDebtor().getID() : -1;
		long masterAccountID = (cust != null) ? cust.getMasterAccount().getID() : -1;
		int customerRelatedTo = (cust != null) ? cust.getCustomerRelated() : 0;

		UniqueItemScanInfo uisi = scanService.validateDeliveryNote_UniqueItemWithinTrans(IDCode, customerID, debtorID,
				masterAccountID, customerRelatedTo, pn.getID(), type);
		int settingUseTreatmentCheck = 0;
		// If the setting cannot be read it counts as 0, which disables the treatment check.
		try {
			settingUseTreatmentCheck = systemSettingsAndModulesMgr.getIntSettingValue("USETREATMENTCHECK");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		// Flags are only loaded when the treatment check is enabled and an item was found.
		if (settingUseTreatmentCheck == 1 && uisi != null) {
			uisi.setTreatmentCheckNeeded(treatmentCheckNeeded(type, uisi));
			uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
		}
		return uisi;
	}

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public int registerScannedTagsForMultiRead(int screenType, int operationOnIDCodes, MultiReadDTO params)
			throws ServerArchipelException {
		// Copies the ID codes into a new list before delegating to the overload that takes the
		// individual batch fields.
		List<String> idCodes = (List<String>) params.getIdcodes().stream().collect(Collectors.toList());
		long multiReadScanBatchID = params.getBatch().getID();
		int subatch = params.getBatch().getSubatch();
		boolean isContainer = params.isContainer();
		boolean useVirtualBundles = params.isVirtualBundles();
		long uhfConfigurationID = params.getUhfReaderConfigurationID();
		return registerScannedTagsForMultiRead(screenType, idCodes, multiReadScanBatchID, subatch, operationOnIDCodes,
						params.getParams(), isContainer, useVirtualBundles, uhfConfigurationID);

	}


	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public int registerScannedTagsForMultiRead(int screenType, List<String> IDCodes, long multiReadScanBatchID,
			int subBatchNumber, int operationOnIDCodes, Map<String, String> params, boolean isContainer,
			boolean useVirtualBundles, long uhfReaderConfigurationId) throws ServerArchipelException {
		
		try {	
			serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - screenType: " + screenType + " IDCodes: " + 
					( IDCodes != null && !IDCodes.isEmpty() ? IDCodes.size() : "0" ) + " multiReadScanBatchID: " + multiReadScanBatchID + 
					" subBatchNumber: " + subBatchNumber + " operationOnIDCodes: " + operationOnIDCodes + " isContainer: " + isContainer + 
					" useVirtualBundles: " + useVirtualBundles + " uhfReaderConfigurationId: " + uhfReaderConfigurationId);
			// Called through the proxy so the REQUIRES_NEW transaction on
			// createMultiReadScanBatchBundles takes effect; a plain this-call would skip the
			// annotation and the bundle rows would not be committed separately before the
			// procedure runs.
			boolean batchHasContent = runThroughProxy(this).createMultiReadScanBatchBundles(IDCodes, multiReadScanBatchID, subBatchNumber, isContainer, useVirtualBundles, params);
			
			serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - batchHasContent: " + batchHasContent);
			int result=0;
			if(batchHasContent) {
				
				// A failure to mark the reader configuration is only logged, so the batch is still
				// processed even if the status update fails.
				try {
					runThroughProxy(this).updateStatusForAttendedUhfReaderConfiguration(uhfReaderConfigurationId, 1);
				} catch (Exception ex) {
		
					ExceptionHandlerServer.addToLog("Updating status for attended reader configuration failed on ID: "+uhfReaderConfigurationId+" with exception "+ex.getMessage());
				}
				
				serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - before doMultiReadProcedure");
				// Also called through the proxy so doCommit and resetPackageState apply to the
				// procedure call; it only runs when at least one bundle row was created.
				result = runThroughProxy(this).doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
				serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - after doMultiReadProcedure, result: " + result);

			}
			return result;
		} catch (Exception thr) {
			serverSessionMgr.logMessage(loggerScanMgr, "registerScannedTagsForMultiRead - an exception has occurred: " + thr);
			if(thr instanceof SQLException) {
				int sqlErrorCode = ((SQLException)thr).getErrorCode();
				if(sqlErrorCode == 2291) { // INTEGRITY_CONSTRAINT_PARENT_VIOLATED
					ExceptionHandlerServer.addToLog("INTEGRITY_CONSTRAINT_PARENT - SCREEN TYPE: " + screenType + " MULTIREADSCANBATCH_ID: " + multiReadScanBatchID + " SUBBATCHNUMBER: " + subBatchNumber + " OPERATION_ON_ID_CODES: " + operationOnIDCodes);
				}
			}
			ExceptionHandlerServer.handle(thr);
			return -1;
		}
	}
	
	

	@AbsTransactional(doCommit = true, resetPackageState = true)
	public int doMultiReadProcedure(int screenType, long multiReadScanBatchID, int subBatchNumber, int operationOnIDCodes, Map<String, String> params) throws ServerArchipelException {
		return pdMultiReadScanBatch.doMultiReadProcedure(screenType, multiReadScanBatchID, subBatchNumber, operationOnIDCodes, params);
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public boolean createMultiReadScanBatchBundles(List<String> idCodes, long multiReadScanBatchID, int subBatchNumber, boolean isContainer, boolean useVirtualBundles, Map<String, String> params) throws ServerArchipelException {
		boolean batchHasContent = false;
		
		// Containers use their own content creation and ignore both the virtual bundle option and
		// the PRIMARYID parameter.
		if (!isContainer) {
			String containerPrimaryId = null;
			// With null params the bundles are created without a container primary ID.
			if (params != null) {
				containerPrimaryId = params.get("PRIMARYID");
			}

			// An empty list leaves batchHasContent false, so the caller skips the multi-read
			// procedure entirely.
			for (String idCode : idCodes) {
				if (useVirtualBundles) {
					// The "|| batchHasContent" comes after the call so every ID code is still
					// processed once a previous one has already produced content; with the
					// operands swapped, later codes would be skipped.
					batchHasContent = scanService.createMultiReadScanBatchContentsForVirtualBundles(multiReadScanBatchID, subBatchNumber, idCode) || batchHasContent;
				} else {
					
					batchHasContent = scanService.createMultiReadScanBatchContentsForNonVirtualBundles(multiReadScanBatchID, subBatchNumber, idCode, containerPrimaryId) || batchHasContent;
				}
			}
		} else {
			
			for (String idCode : idCodes) {
				batchHasContent = scanService.createMultiReadScanBatchContentKnt(multiReadScanBatchID, subBatchNumber, idCode) || batchHasContent;
			}
		}

		return batchHasContent;
	}
	
	@AbsTransactional(doCommit = true)
	public long doStackCheckProcessing(long multiReadScanBatchID, int stackSize, int result) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doStackCheckProcessing(multiReadScanBatchID, stackSize, result);
	}
	
	public int doCompleteBundleOutscan(long multiReadScanBatchID) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doCompleteBundleOutscan(multiReadScanBatchID);
	}
	
	public int doCompleteBundleReceiveScan(long multiReadScanBatchID) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doCompleteBundleReceiveScan(multiReadScanBatchID);
	}
	
	public int doUpPhaseProcessing(long multiReadScanBatchID) throws ServerArchipelException {
		return multiReadScanBatchProcessing.doUpPhaseProcessing(multiReadScanBatchID);
	}
}
