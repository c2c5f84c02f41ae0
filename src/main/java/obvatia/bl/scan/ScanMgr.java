package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.applicationaccess.PDGeneralUserInstruction;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.applicationaccess.PDUserRoleTemplate;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.bag.PDLaundryBag;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteBox;
import obvatia.dal.delivery.PDPackingNoteBoxQuantity;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPickListLineOrigin;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDShipmentListLine;
import obvatia.dal.garment.PDStandardLocationPerProduct;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.garment.PDStockTransferUniqueItem;
import obvatia.dal.garment.PDStockroomShippingScan;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLinePreparation;
import obvatia.dal.garment.PDWorkOrderLineReplacement;
import obvatia.dal.garment.PDWorkOrderLineReservation;
import obvatia.dal.ors.PDCart;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDBusinessUnitOrderingCustomer;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.price.PDCustomerContainerRepPrice;
import obvatia.dal.price.PDGeneralContainerRepPrice;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFabric;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.scan.PDActiveStockLocationAdjacnt;
import obvatia.dal.scan.PDActiveStockLocationContent;
import obvatia.dal.scan.PDActiveStockLocationDay;
import obvatia.dal.scan.PDActiveStockLocationDelScheme;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.scan.PDCleanRoomBoxLocation;
import obvatia.dal.scan.PDContainerRepairHistory;
import obvatia.dal.scan.PDContainerRepairType;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDCustomerReasonCode;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDInternalValueHistory;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDMultiReadExceptionReason;
import obvatia.dal.scan.PDMultiReadScanBatch;
import obvatia.dal.scan.PDMultiReadScanBatchContKnt;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDProductionProcessBuffer;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDRepairTypeGroup;
import obvatia.dal.scan.PDRepairTypesPerBU;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDScreenTemplate;
import obvatia.dal.scan.PDTransactionType;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemMBYO;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.PDUniqueItemProcessor;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dal.scan.PDWorkstationSpecialScans;
import obvatia.dal.scan.tubsorting.PDSortTub;
import obvatia.dal.scan.tubsorting.PDSortTubContents;
import obvatia.dal.scan.tubsorting.PDSortTubReleased;
import obvatia.dal.scan.tubsorting.PDSortingRuleComponent;
import obvatia.dal.uhf.PDUHFConcentrator;
import obvatia.dal.uhf.PDUHFReaderStatus;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.dto.scan.DTOUniqueItemDuplicateIDs;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.text.SimpleDateFormat;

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

	private PDDistributionPoint pdDistributionPoint;

	private PDWearerEmployment pdWearerEmployment;

	private PDWearerInventory pdWearerInventory;

	private PDCustomer pdCustomer;

	private PDScan pdScan;

	private PDNonUniqueItem pdNonUniqueItem;

	private PDUniqueItemFlag pdUniqueItemFlag;

	private PDUniqueIdConfiguration pdUniqueIdConfiguration;

	private PDDeliveryScan pdDeliveryScan;

	private PDDeliveryVariations pdDeliveryVariations;

	private PDAutomaticFlag pdAutomaticFlag;

	private PDTransactionType pdTransactionType;

	private PDWashingProcess pdWashingProcess;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDResidualValueHistory pdResidualValueHistory;

	private PDRepairHistory pdRepairHistory;

	private PDRepairType pdRepairType;

	private PDRepairTypesPerBU pdRepairTypesPerBU;

	private PDIssueHistory pdIssueHistory;

	private PDProduct pdProduct;

	private PDWorkOrder pdWorkOrder;

	private PDWorkOrderLine pdWorkOrderLine;

	private PDWorkOrderLineReservation pdWorkOrderLineReservation;

	private PDOutOfCirculationHistory pdOutOfCirculationHistory;

	private PDLabelLayout pdLabelLayout;

	private PDStockReservationPerGrade pdStockReservationPerGrade;

	private PDStockDefinitionPerItem pdStockDefinitionPerItem;

	private PDStockRoomLocation pdStockRoomLocation;

	private PDStockRoom pdStockRoom;

	private PDStockRoomServicingBU pdStockRoomServicingBU;

	private PDReasonCode pdReasonCode;

	private PDDepartment pdDepartment;

	private PDCurrency pdCurrency;

	private PDColor pdColor;

	private PDFabric pdFabric;

	private PDQualityGrade pdQualityGrade;

	private PDPurchaseOrderLine pdPurchaseOrderLine;

	private PDPurchaseOrderHeader pdPurchaseOrderHeader;

	private PDReceiveInStockHistory pdReceiveInStockHistory;

	private PDActiveStockLocation pdActiveStockLocation;

	private PDActiveStockLocationDay pdActiveStockLocationDay;

	private PDActiveStockLocationDelScheme pdActiveStockLocationDelScheme;

	private PDPackingNoteLine pdPackingNoteLine;

	private PDPackingNote pdPackingNote;

	private PDActiveStockDelivery pdActiveStockDelivery;

	private PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;

	private PDRouteControl pdRouteControl;

	private PDUniqueBundle pdUniqueBundle;

	private PDUniqueBundleItemLink pdUniqueBundleItemLink;

	private PDResidualValueScheme pdResidualValueScheme;

	private PDUniqueItemEmblem pdUniqueItemEmblem;

	private PDEmblemTemplateLine pdEmblemTemplateLine;

	private PDStandardLocationPerProduct pdStandardLocationPerProduct;

	private PDTransportArticle pdTransportArticle;

	private PDInternalValueHistory pdInternalValueHistory;

	private PDBatchJob pdBatchJob;

	private PDBatchJobContent pdBatchJobContent;

	private PDCustomerProcessList pdCustomerProcessList;

	private PDCustomerProcessListDetail pdCustomerProcessListDetail;

	private PDOptimaHistory pdOptimaHistory;

	private PDUniqueItemRoute pdUniqueItemRoute;

	private PDWearerBudgetTransaction pdWearerBudgetTransaction;

	private PDTreatmentScan pdTreatmentScan;

	private PDWorkOrderLineReplacement pdWorkOrderLineReplacement;

	private PDStop pdStop;

	private PDPackingNoteContainer pdPackingNoteContainer;

	private PDWorkstationSpecialScans pdWorkstationSpecialScans;

	private PDCart pdCart;

	private PDRoute pdRoute;

	private PDDay pdDay;

	private PDPickListLineOrigin pdPickListLineOrigin;

	private PDMultiReadExceptionReason pdMultiReadExceptionReason;

	private PDStockTransferHeader pdStockTransferHeader;

	private PDStockTransferUniqueItem pdStockTransferUniqueItem;

	private PDModification pdModification;

	private PDStockQuantity pdStockQuantity;

	private PDCustomerActivities pdCustomerActivities;

	private PDBusinessUnit pdBusinessUnit;

	private PDBagTag pdBagTag;

	private PDGeneralUserInstruction pdGeneralUserInstruction;

	private PDLanguage pdLanguage;

	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;

	private PDUHFTagFilter pdUHFTagFilter;

	private PDMultiReadScanBatchContKnt pdMultiReadScanBatchContKnt;

	private PDMultiReadScanBatch pdMultiReadScanBatch;

	private PDGarmentBatch pdGarmentBatch;

	private PDGarmentBatchSort pdGarmentBatchSort;

	private PDPackingNoteBox pdPackingNoteBox;

	private PDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;

	private PDCleanRoomBoxLocation pdCleanRoomBoxLocation;

	private PDDeliveryPoint pdDeliveryPoint;

	private PDShipmentListLine pdShipmentListLine;

	private PDCustomerRagReason pdCustomerRagReason;

	private PDCustomerReasonCode pdCustomerReasonCode;

	private PDContainer pdContainer;

	private PDOrderedUsedORPack pdOrderedUsedORPack;

	private PDWebOrder pdWebOrder;

	private PDWebOrderLine pdWebOrderLine;

	private PDEmailSetting pdEmailSetting;

	private PDStatus pdStatus;

	private PDWEBUser pdWEBUser;

	private PDBundleSortBox pdBundleSortBox;

	private PDTreatmentType pdTreatmentType;
	
	private PDCleanroomBatch pdCleanroomBatch;
	
	private PDCleanroomBatchContent pdCleanroombatchContent;

	private PDUHFConcentrator pdUHFConcentrator;

	private PDUHFReaderStatus pdUHFReaderStatus;

	private PDProductionProcessBuffer pdProductionProcessBuffer;

	private PDPlant pdPlant;

	private PDStockroomShippingScan pdStockroomShippingScan;

	private PDWorkOrderLinePreparation pdWorkOrderLinePreparation;

	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;

	private PDDeliveryLoad pdDeliveryLoad;

	private PDWearerTempAssignment pdWearerTempAssignment;

	private PDDeliveryLoadDetail pdDeliveryLoadDetail;

	private PDActiveStockLocationContent pdActiveStockLocationContent;

	private PDBusinessUnitOrderingCustomer pdBusinessUnitOrderingCustomer;

	private PDActiveStockLocationAdjacnt pdActiveStockLocationAdjacent;

	private PDWorkstation pdWorkstation;

	private PDRouteReturns pdRouteReturns;

	private UniqueItemLoadService uniqueItemLoadService;

	private PDUniqueItemMBYO pdUniqueItemMBYO;

	private ServerSessionMgr serverSessionMgr;

	private AppServerCache appServerCache;

	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private PDRouteStop pdRouteStop;

	private PDSortTub pdSortTub;

	private PDSortTubContents pdSortTubContents;

	private PDSortingRuleComponent pdSortingRuleComponent;

	private PDSortTubReleased pdSortTubReleased;

	private PDCleanroomBatchCustomer pdCleanroomBatchCust;

	private PDPeripheralAgent pdPeripheralAgent;

	private PDUniqueItemProcessor pdUniqueItemProcessor;

	private MultiReadScanBatchProcessing multiReadScanBatchProcessing;

	private PDLaundryBag pdLaundryBag;

	private PDRepairTypeGroup pdRepairTypeGroup;

	private PDGeneralContainerRepPrice pdGeneralContainerRepPrice;

	private PDCustomerContainerRepPrice pdCustomerContainerRepPrice;

	private PDContainerRepairHistory pdContainerRepairHistory;

	private PDContainerRepairType pdContainerRepairType;

	private PDScreenTemplate pdScreenTemplate;

	private PDUserRoleTemplate pdUserRoleTemplate;

	public final static int RAG_AND_ASSSIGN = 2;

	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public ScanProcedures getScanProcedures() {
		return scanService.getScanProcedures();
	}

	/**
	 * The rag check is answered entirely by the unique item persistence class for the given ID
	 * code.
	 */
	public boolean isRag(String IDCode) throws ServerArchipelException {
		return pdUniqueItem.isRag(IDCode);
	}

	/**
	 * Delegates all lookup rules to ScanProcedures unchanged. This overload passes no work order
	 * origin, so it uses whatever that overload of ScanProcedures does without one.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID,
			long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales)
			throws ServerArchipelException, ScanException {
		// getScanProcedures() is called on this instance, not through the proxy, so its SUPPORTS
		// setting does not apply here. The call runs inside the transaction already opened for
		// this method.
		return getScanProcedures().getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID,
				commonCustomerID, otherCustomerID, checkRag, isSales);
	}

	/**
	 * Same lookup as the shorter overload, with the work order origin passed through to
	 * ScanProcedures.
	 */
	@AbsTransactional(throwToCaller = ScanException.class)
	public UniqueItemNonPool getUniqueItemFromUniqueStock(String IDCode, long customerID, long billToCustomerID,
			long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales,
			int workOrderOrigin) throws ServerArchipelException, ScanException {
		// Arguments are forwarded in the same order they are received. Keep the order in step with
		// ScanProcedures if either signature changes.
		return getScanProcedures().getUniqueItemFromUniqueStock(IDCode, customerID, billToCustomerID, masterAccountID,
				commonCustomerID, otherCustomerID, checkRag, isSales, workOrderOrigin);
	}

	/**
	 * Looks up by numeric item ID through the service's transaction-bound lookup, not the
	 * String-based path below. So none of the extra scan logging applies here.
	 */
	public PersistentObject getUniqueItem(long itemID) throws ServerArchipelException {
		return scanService.getUniqueItemOnTrans(itemID);
	}

	/**
	 * doCommit is set here, unlike the class-level annotation, because this method writes the item
	 * through its persistence class.
	 */
	@AbsTransactional(doCommit = true)
	public void updateUniqueItem(UniqueItem obj) throws ServerArchipelException {
		pdUniqueItem.store(obj);
	}

	/**
	 * Short form with defaults: internalBU false, loadAll true, forBatchJobAndInternalCalc false.
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm) throws ServerArchipelException {
		return getUniqueItem(idCodeStr, isAmm, false, true, false);
	}

	/**
	 * Same as the two-argument form, but lets the caller choose internalBU. It still loads
	 * everything (loadAll true).
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU)
			throws ServerArchipelException {
		// Internal call on this instance, so the five-argument method's transaction settings are
		// those of this caller.
		return getUniqueItem(idCodeStr, isAmm, internalBU, true, false);
	}

	/**
	 * Passes straight to the service for the unique item form. It does not go through the logged
	 * getUniqueItem path.
	 */
	public DTOUniqueItemDuplicateIDs getUniqueItemForUniqueItemForm(String idCodeStr, boolean isAmm)
			throws ServerArchipelException {
		return scanService.getUniqueItemForUniqueItemForm(idCodeStr, isAmm);
	}

	/**
	 * The "small info" variant differs from getUniqueItem(idCodeStr, isAmm) only in passing
	 * loadAll false.
	 */
	public PersistentObject getUniqueItemSmallInfo(String idCodeStr, boolean isAmm) throws ServerArchipelException {
		return getUniqueItem(idCodeStr, isAmm, false, false, false);
	}

	/**
	 * Main lookup that every String-based getUniqueItem overload funnels into. With scan extra
	 * logging enabled, it writes a separator line and a timestamp before and after the service
	 * call. This lets the lookup time be read from the log.
	 */
	public PersistentObject getUniqueItem(String idCodeStr, boolean isAmm, boolean internalBU, boolean loadAll,
			boolean forBatchJobAndInternalCalc) throws ServerArchipelException {
		// A new SimpleDateFormat is built on each call. SimpleDateFormat is not thread-safe, so a
		// shared instance could garble timestamps when scans run concurrently. The pattern has no
		// milliseconds, so before and after times only differ when the lookup crosses a whole
		// second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
		// The setting is read separately here and after the lookup. If it changes in between, the
		// log can hold only the BEFORE block or only the AFTER block.
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			ExceptionHandlerServer.addToLog(
					"=====================================================================");
			ExceptionHandlerServer.addToLog(
					" BEFORE getUniqueItem: " + idCodeStr + " TIME: "
							+ dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
		}
		// The fifth argument is always true from this entry point. Only the other flags vary
		// between the overloads.
		PersistentObject po = scanService.getUniqueItem(idCodeStr, isAmm, internalBU, loadAll, true,
				forBatchJobAndInternalCalc);
		// Same setting check as before the lookup; the AFTER lines close the block opened above.
		// If the lookup throws, this is skipped and the log shows a BEFORE block with no matching
		// AFTER, which marks a failed lookup.
		if (databaseSettingsCache.isScansExtraloggingEnabled()) {
			ExceptionHandlerServer.addToLog(" AFTER getUniqueItem: " + idCodeStr + " TIME: "
					+ dateFormat.format(new java.sql.Date(System.currentTimeMillis())));
			ExceptionHandlerServer.addToLog(
					"=====================================================================");
		}
		// The result is returned as the service produced it; no extra checks are made here on what
		// it returns.
		return po;
	}

}
