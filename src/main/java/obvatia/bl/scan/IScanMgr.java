/*
 * Declares the scan manager's server calls: stock receipt and ID codes, flags, repairs, return to
 * stock and rag, batch jobs and customer process lists, undoing out-scans, garment batches,
 * shipment lists, sort tubs and cleanroom batches. Every method except getCurrentBatchJobNumber
 * declares ServerArchipelException. Those that also declare ScanException give callers a second
 * checked case to handle. Records are mostly passed by long ID, several dates as long values, and
 * list queries take a SelectionCriteria.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.bag.LaundryBag;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.ors.UniqueORPack;
import obvatia.bl.peripheralagent.LinkedWorkstationDTO;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Modification;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.tubsorting.SortTub;
import obvatia.bl.scan.tubsorting.SortTubContentDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubContentUniqueItemInfoDTO;
import obvatia.bl.scan.tubsorting.SortTubDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubReleasedDetailsDTO;
import obvatia.bl.scan.tubsorting.SortTubResponseDTO;
import obvatia.bl.scan.tubsorting.SortingRule;
import obvatia.bl.scan.tubsorting.SortingRuleComponent;
import obvatia.bl.scan.tubsorting.UniqueItemTubSortingInfo;
import obvatia.callback.CallbackObject;
import obvatia.dto.garment.DTOShipmentListLineORPack;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.delivery.DTODeliveryScan;
import obvatia.dto.scan.DTOItemWithFlag;
import obvatia.dto.scan.DTOMissingUniqueItem;
import obvatia.dto.scan.DTOScansAndCountsPerRouteDate;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.dto.scan.DTOUniqueItemReturnToStock;
import obvatia.dto.uhf.UniqueItemDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.List;
import java.util.Map;

/** The scanning functions of the server. */
public interface IScanMgr {

	List<StockRoomLocation> getStandardStockroomLocations(long itemId, long managingBU, long targetStockroom) throws ServerArchipelException;

	UniqueItem getUniqueItemForReceivePushOrder(String IDCode, long managingBU, long targetStockroom, long workOrderID, boolean overflow) throws ServerArchipelException;

	/**
	 * Takes the current and the new size and finishing method IDs side by side, so swapping sizeID
	 * with newsizeID still compiles; bUpdateUI is a separate switch.
	 */
	void updateFinishingMethodForWearerInv(long wearerEmplID, long wearerInvID, long productID, long sizeID, long newsizeID, long finishingMethodID, long newFinishingMethodID, long flagID, long reasonCodeId, boolean bUpdateUI) throws ServerArchipelException;

	/**
	 * The justActive switch selects between two result sets for the same item ID.
	 */
	List<UniqueItemFlag> getAllUniqueItemFlags(long uniqueItemID, boolean justActive) throws ServerArchipelException;

	/**
	 * Takes the business unit by its code string, while existsGeneratePrimaryIdConfigurationBU
	 * takes a numeric business unit ID with the same package type.
	 */
	String generateIdCode(int packageType, String businessUnitCode) throws ServerArchipelException;

	LabelPrinter getConfiguredLabelPrinter(long labelLayoutID, long workStationID) throws ServerArchipelException;

	/**
	 * Has the same parameter shape as changeIDCodeForDuplicate: the item, a candidate code and an
	 * isGenerate switch, returning a String.
	 */
	String addSecondaryID(UniqueItem uniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException;

	void updateAutomaticFlag(AutomaticFlag automaticFlag) throws ServerArchipelException;

	boolean shouldAdjustFlagOptionsForAutomaticFlag(AutomaticFlag obj) throws ServerArchipelException;

	/**
	 * Returns a PersistentObject rather than an AutomaticFlag, so a caller needing AutomaticFlag
	 * members must check and cast the result.
	 */
	PersistentObject getAutomaticFlag(long id) throws ServerArchipelException;

	List<TransactionType> getAllTransactionTypes(SelectionCriteria sc) throws ServerArchipelException;

	void updateTransactionType(TransactionType obj) throws ServerArchipelException;

	/**
	 * Declared as PersistentObject as well, although updateTransactionType and
	 * getAllTransactionTypes work with TransactionType.
	 */
	PersistentObject getTransactionType(long id) throws ServerArchipelException;

	String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException;

	List<RepairHistory> getAllRepairHistorys(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * The repair date is passed as a long value together with the business unit and item IDs.
	 */
	List<RepairHistory> getRepairsForUniqueItem(long businessUnitID, long uniqueItemID, long lrepairDate) throws ServerArchipelException;

	/**
	 * Of these three RepairType lookups, only getAllAutoAddRepairTypes takes an argument, the item
	 * ID.
	 */
	List<RepairType> getAllRepairTypesDefaultFor() throws ServerArchipelException;

	List<RepairType> getAllAutoAddRepairTypes(long uniqueItemID) throws ServerArchipelException;

	List<RepairType> getAllRepairTypesForRepairPointer() throws ServerArchipelException;

	/**
	 * Also declares ScanException, so a scan-level failure reaches the caller as its own checked
	 * exception.
	 */
	PersistentObject getUniqueItemInforForScansAndCounts(String IDCode, long processingBusinessUnitId, long internalBusinessUnitId) throws ScanException, ServerArchipelException;

	boolean existsActiveStopInRsc(long routeId, long dateL, long customerId, long deliveryPointId) throws ServerArchipelException;

	/**
	 * Returns List<Object>, so callers must test each element's type. It takes two business unit
	 * and plant department pairs, processing and internal, and the date of the next delivery as a
	 * long.
	 */
	List<Object> getExpectedUniqueItems(long ldateOfNextDelivery, long customerID, long departmentID, long routeID, boolean showAllInOutscanSort, String batchNumber, long processingBusinessUnitID, long processingPlantDepartmentID, long internalBusinessUnitID, long internalPlantDepartmentID, int plantDepartmentSelection, boolean isGarmentBatchSort) throws ServerArchipelException;

	/**
	 * Takes the same arguments as putUniqueItemsFlag except the CallbackObject, and returns a long
	 * count for that selection.
	 */
	long getCountForUniqueItemsFlag(boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException;

	/**
	 * Reports through the CallbackObject and returns nothing; the items come from the
	 * UniqueItemsSelectFilter and the flag date is a long value.
	 */
	void putUniqueItemsFlag(CallbackObject pl, boolean bPutFlag, Flag flag, String flagRemark, long lflagDate, UniqueItemsSelectFilter filter) throws ServerArchipelException;

	/**
	 * Returns PersistentObject and declares ScanException, whereas
	 * getUniqueItemForReturnToStockInBatch returns the typed DTOUniqueItemReturnToStock.
	 */
	PersistentObject getUniqueItemForReturnToStock(String idCodeStr) throws ServerArchipelException, ScanException;

	PersistentObject getUniqueItemDetailsForReturnToStock(long id, String primaryId) throws ServerArchipelException, ScanException;

	void returnToStockUniqueItem(ReturnToStockUIPO dto, int oochOrigin) throws ServerArchipelException;

	void returnToStockUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList) throws ServerArchipelException;

	/**
	 * Same item list type as returnToStockUniqueItemInBatch, plus one RagReason argument for the
	 * call.
	 */
	void ragUniqueItemInBatch(List<DTOUniqueItemReturnToStock> uniqueitemDTOList, RagReason ragReason) throws ServerArchipelException;

	/**
	 * Both take SelectionCriteria: inscan batch jobs come back as BatchJob, cleanroom ones as
	 * CleanroomBatch.
	 */
	List<BatchJob> getAllBatchJobsForInscan(SelectionCriteria sc) throws ServerArchipelException;

	List<CleanroomBatch> getAllCleanroomBatches(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes one parent ID instead of criteria.
	 */
	List<BatchJobContent> getAllBatchJobContents(long parentID) throws ServerArchipelException;

	void lockBatchJob(BatchJob batchJob) throws ServerArchipelException;

	/**
	 * Receives no batch job, so the job it acts on comes from state the implementation keeps
	 * rather than from its arguments.
	 */
	void releaseBatchJob(boolean fromInscan) throws ServerArchipelException;

	/**
	 * The overload without a department and the one with a Department both return a single
	 * SortingColor. CustomerProcessList is where a Department and a SortingColor are stored
	 * together.
	 */
	SortingColor getLastSortingColor() throws ServerArchipelException;

	SortingColor getLastSortingColor(Department dep) throws ServerArchipelException;

	/**
	 * Takes criteria and a batch job ID; each detail returned holds one CustomerProcessList and
	 * one BatchJobContent.
	 */
	List<CustomerProcessListDetail> getAllCustomerProcessListDetails( SelectionCriteria sc, long batchJobId) throws ServerArchipelException;

	void actionReleaseCustomerProcessList(PersistentObject po) throws ServerArchipelException;

	/**
	 * Takes CustomerProcessListDetail objects themselves, for example a list returned by
	 * getAllCustomerProcessListDetails.
	 */
	void deleteCPLForBatchContents(List<CustomerProcessListDetail> contents) throws ServerArchipelException;

	/**
	 * Each of the three overloads adds one argument to the one before: the ID code, then an int
	 * outScanNoDelivery, then a DTOUniqueItemForUndoOutScan. All three return an int.
	 */
	int undoOutscan(String idCode) throws ServerArchipelException;

	int undoOutscan(String idCode, int outScanNoDelivery) throws ServerArchipelException;

	int undoOutscan(String idCode, int outScanNoDelivery, DTOUniqueItemForUndoOutScan dtoUniqueItem) throws ServerArchipelException;

	void setCurrentPlantDepartment(long plantDepartmentID) throws ServerArchipelException;

	/**
	 * Both return an int and declare ScanException; the repair variant also takes a list of
	 * RepairHistory.
	 */
	int rewashFromOutscanSortBatch(String idCode) throws ServerArchipelException, ScanException;

	int repairFromOutscanSortBatch(List<RepairHistory> repairs, String idCode) throws ServerArchipelException, ScanException;

	/**
	 * Returns void, so its outcome reaches the caller only as a thrown exception or none. The
	 * detail passed in holds its own BatchJobContent beside the separate bjc argument.
	 */
	void canCreateDeliveryNoteFromOutscanSortBatch( CustomerProcessListDetail cpld, BatchJobContent bjc) throws ServerArchipelException;

	List<Long> getOptimaStationLineInformation() throws ServerArchipelException;

	String useAtAnotherWorkstation(long departmentID) throws ServerArchipelException;

	/**
	 * Takes whole text lines as Strings and reports progress through the CallbackObject.
	 */
	void processOfflineScan(CallbackObject pl, List<String> allLines) throws ServerArchipelException;

	void actionReleaseBatchJobContent(PersistentObject po) throws ServerArchipelException;

	/**
	 * Has the parameters of ConvertItemsOwnedProperty.convertItems plus a putFlag boolean placed
	 * before reasonCodeID. convertItems has no such switch and flags items whenever flagID is
	 * above 0.
	 */
	void convertItemsOwnedProperty(CallbackObject pl, int convertFrom, int action, int convertItems, int customerRelated, long customerID, long minWearerNr, long maxWearerNr, String minFunction, String maxFunction, String minProduct, String maxProduct, String minSize, String maxSize, String minFinMeth, String maxFinMeth, boolean convertInactiveWearers, boolean putFlag, long reasonCodeID, long flagID) throws ServerArchipelException;

	/**
	 * The only method here that declares no checked exception.
	 */
	long getCurrentBatchJobNumber();

	void moveGarmentToAnotherCustomer(long uniqueItemID, long customerID, boolean temporary) throws ServerArchipelException;

	List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDate( SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * Takes an array of route control IDs on top of the criteria of getScansAndCountsPerRouteDate;
	 * both return DTOScansAndCountsPerRouteDate rows.
	 */
	List<DTOScansAndCountsPerRouteDate> getScansAndCountsPerRouteDateDetails( long[] routeControlIDs, SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * These three lookups share one shape, SelectionCriteria in and a List<ScanAndCount> out, and
	 * differ only by name.
	 */
	List<ScanAndCount> getScansAndCountsPerRoute( SelectionCriteria conditions) throws ServerArchipelException;

	List<ScanAndCount> getScansAndCountsPerCustomer( SelectionCriteria conditions) throws ServerArchipelException;

	List<ScanAndCount> getScansAndCountsPerDistributionPoint( SelectionCriteria conditions) throws ServerArchipelException;

	/**
	 * Takes min and max pairs for wearer, work order and assign date, with dates as long values,
	 * plus a delivery date and an employee ID. Progress goes to the CallbackObject.
	 */
	void outScanWorkOrdersInBatch(CallbackObject pl, long customerID, long minWearer, long maxWearer, long minWorkOrder, long maxWorkOrder, long minAssignDate, long maxAssignDate, long deliveryDate, long employeeID) throws ServerArchipelException;

	/**
	 * Returns a List<Boolean> rather than a single flag; the useFM switch is passed with the scan
	 * info, customer and packing note.
	 */
	List<Boolean> validateDeliveryNote(UniqueItemScanInfo uisi, Customer cust, PackingNote pn, boolean useFM) throws ServerArchipelException;

	List<MultiReadOutscanPoolBatchContents> getPNLForOutscanPool(long packingNoteId) throws ServerArchipelException;

	int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException;

	/**
	 * The garment batch calls from here on take a batch by its long ID, not a GarmentBatch object;
	 * the two load methods take no arguments and return GarmentBatch lists.
	 */
	long getGarmentBatchNextId() throws ServerArchipelException;

	List<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException;

	void closeGarmentBatch(long batchID) throws ServerArchipelException;

	void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException;

	List<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException;

	void sortBoxesForBatch(long batchID) throws ServerArchipelException;

	boolean isCustomerScannedInBatch(long batchID, long customerID) throws ServerArchipelException;

	int getBoxNumberInBatchForId(long batchID, long itemID) throws ServerArchipelException;

	/**
	 * Returns rows as List<List<Object>>, so column types and order are not fixed by the declared
	 * type.
	 */
	List<List<Object>> getCollectionForGarmentBatchCompletnessCheck( long batchId, SelectionCriteria sc) throws ServerArchipelException;

	List<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote( long batchID) throws ServerArchipelException;

	void setToCompletedGarmentBatch(long batchID) throws ServerArchipelException;

	/**
	 * The statuses to match are passed as a List<Integer> beside the work order line ID.
	 */
	boolean isWorkOrderLineLinkedToPickList(long workOrderLineID, List<Integer> possibleStatuses) throws ServerArchipelException;

	/**
	 * Takes shipment list line IDs wrapped as DTONumber, not as plain longs.
	 */
	List<IssueHistory> getItemsOnShipmentList(List<DTONumber> sllIds) throws ServerArchipelException;

	/**
	 * Takes a DTOMissingItemsParameters, which declares no fields beyond PersistentObject, and
	 * reports progress through the CallbackObject given second.
	 */
	List<DTOMissingUniqueItem> calculateUniqueItemsForReportMissingItems(DTOMissingItemsParameters parameters, CallbackObject progressBar) throws ServerArchipelException;

	/**
	 * Takes the rejected batch and the clone target as two CleanroomBatch objects and returns a
	 * long.
	 */
	long cloneCleanroomBatchFromRejected(CleanroomBatch rejectedCleanroomBatch, CleanroomBatch clonedCleanroomBatch) throws ServerArchipelException;

	List<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException;

	boolean existsOverallPrimaryOrSecondary(String IDCode) throws ServerArchipelException;

	StockTransferHeader getStockTransferHeader(long stockTransferHeaderId) throws ServerArchipelException;

	DistributionPoint getDistributionPointForPrimaryOrSecondaryID(String idCode) throws ServerArchipelException;

	List<MultiReadOutscanPoolScanAndCountBatchContents> getBatchContentsForOutscanPoolScanAndCount(long multiScanBatchID) throws ServerArchipelException;

	/**
	 * Of the two overloads, the shorter one omits the checkRag and checkForOrBU switches.
	 */
	UniqueItem getUniqueItemByIDCode(long buID, String IDCode, boolean checkRag, boolean checkForOrBU) throws ServerArchipelException;

	UniqueItem getUniqueItemByIDCode(long buID, String idCode) throws ServerArchipelException;

	/**
	 * Returns a long; takes the scanning Workstation object together with the work order ID.
	 */
	long processStockroomShippingScan(UniqueItem uniqueItem, Workstation workstation, long workOrderID) throws ServerArchipelException;

	List<PackingNote> processWOForStockroomShipping(WorkOrder workOrder, long businessUnitID, long employeeID) throws ServerArchipelException;

	void marryChipCodeToUniqueItem(UniqueItem uniqueItem, String newChipCode) throws ServerArchipelException;

	int getStockroomShippingQtyExpectedForWO(long workOrderID) throws ServerArchipelException;

	List<WorkOrderLine> getAllWorkOrderLineForIssueSDO(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes five customer-related IDs, four switches and an int work order origin, and declares
	 * ScanException as well.
	 */
	UniqueItemNonPool getUniqueItemFromUniqueStock(String idCode, long customerID, long billToCustomerID, long masterAccountID, long commonCustomerID, long otherCustomerID, boolean checkRag, boolean isSales, int workOrderOrigin, boolean issueForBackOrder) throws ServerArchipelException, ScanException;

	List<MultiReadExchangeCartCleanReturn> getMultiReadExchangeCartCleanReturnCollection(long multiReadBatchId) throws ServerArchipelException;

	List<MultiReadExchangeCartSoilInscans> getMultiReadExchangeCartSoilInscansCollection(long multiReadBatchId) throws ServerArchipelException;

	int getQuantityPreparedNotIssued(boolean forWOL, long id) throws ServerArchipelException;

	boolean isAllowedToRepair(long uniqueItemID, long custId) throws ServerArchipelException;

	/**
	 * Takes 23 arguments, among them three separate Modification slots, and returns one
	 * MultiReadDirectIssuePoolBatchContents list for the whole primary ID list.
	 */
	List<MultiReadDirectIssuePoolBatchContents> receiveItemIntoStockMultiRead(List<String> primaryIDList, long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, int ageInWeeks, int noOfWashes, long reasonCodeID, boolean customerOwned, long customerRelatedID, List<Long> stockRoomLocations, boolean isTemporaryID, Modification modification1, Modification modification2, Modification modification3, LabelLayout labelLayout, long stockTransferHeaderID, boolean isUpdatingTransferStock, String lotNumber, boolean undoPickAndReturnToStock, boolean isOverAllUniqueID, boolean validate, long businessUnitID) throws ServerArchipelException;

	/**
	 * Declares ScanException beside ServerArchipelException.
	 */
	UniqueORPack getUniqueORPackForDepositQuickScan(String idCode) throws ServerArchipelException, ScanException;

	boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException;

	int getIDCodeConfigurationTypeForProduct(String IDCode, long businessUnitID) throws ServerArchipelException;

	boolean existsDeliveryScanForChildCustomerPackingNotes(long customerPackingNoteID, int scanLevel) throws ServerArchipelException;

	boolean existsDeliveryScanForLinkedCustomerPackingNoteAndUniqueItem(long packingNoteID, String idCode) throws ServerArchipelException;

	/**
	 * Both look up by fabric charge ID; this one returns UniqueItemPool entries and the next one
	 * RaggedItem entries.
	 */
	List<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException;

	List<RaggedItem> getRaggedItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException;

	/**
	 * Returns a long array rather than a list.
	 */
	long[] checkFabricChargesForIssue(long productID, long stockroomID) throws ServerArchipelException;

	/**
	 * Takes the same UniqueItemPool type that getUniqueItemsPerFabricCharge returns, with a
	 * putFlag switch and free text.
	 */
	void putOrRemoveFlagForUniqueItemsPerFabricCharge(List<UniqueItemPool> uniqueItems, long flagID, String freeText, boolean putFlag) throws ServerArchipelException;

	/**
	 * hasAutoFlagForRepairWEB takes an item ID, existsAutoFlagForRepairWEB takes nothing, and
	 * storeAutoFlagForRepairWEB takes an item ID and a remark.
	 */
	boolean hasAutoFlagForRepairWEB(long unqiueID) throws ServerArchipelException;

	boolean existsAutoFlagForRepairWEB() throws ServerArchipelException;

	void storeAutoFlagForRepairWEB(long uniqueID, String remark) throws ServerArchipelException;

	/**
	 * Both return DTODeliveryScan rows, selected by an int (tableType here, tabNumber in
	 * getAllNotProcessedProducts) plus criteria.
	 */
	List<DTODeliveryScan> getAllNotProcessedDeliveryScans(int tableType, SelectionCriteria sc) throws ServerArchipelException;

	List<DTODeliveryScan> getAllNotProcessedProducts(int tabNumber, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes one Flag, free text, the item list and a single CleanroomBatch for the whole call.
	 */
	void processAssignFlag(Flag flag, String freeText, List<UniqueItem> uniqueItemsToBeFlagged, CleanroomBatch cleanroomBatch) throws ServerArchipelException;

	void deleteDuplicateNotProcessedDeliveryScans(long businessUnitId) throws ServerArchipelException;

	/**
	 * Takes a date as a long, four IDs, an int billing method and six boolean switches. Two
	 * swapped booleans still compile, so the argument order has to be checked by hand.
	 */
	ProductListPerCustomer getProductListPerCustomer(long dateL, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int billingMethod, boolean bLoadInfo, boolean useSizeStar, boolean exactMatchOnStartDate, boolean checkFutureActive, boolean loadDeliveryDays) throws ServerArchipelException;

	/**
	 * Returns the typed DTO and declares ScanException; both an ID code string and an item ID are
	 * passed.
	 */
	DTOUniqueItemReturnToStock getUniqueItemForReturnToStockInBatch(long stockroomID, String idCodeStr, long uniqueItemId, boolean returnToStock) throws ServerArchipelException, ScanException;

	boolean checkIfExistsDuplicateUniqueItemInStock(String primaryId) throws ServerArchipelException, ScanException;

	/**
	 * Returns nothing, so a failed check can reach the caller only as an exception; action is an
	 * int code.
	 */
	void validateUIForReturnToStockOrRag(UniqueItem uniqueitem, int action, boolean returnToStock) throws ServerArchipelException, ScanException;

	int getNoScannedBundles(long multiScanBatchID) throws ServerArchipelException;

	DTORouteDeliveryDateInfo getDeliveryScanForUniqueItem(String idCode) throws ServerArchipelException;

	ProductListPerDistributionPoint getPLPD(long distributionPointID, long productID, long sizeDefinitionID, long fmID) throws ServerArchipelException;

	String getNewStackLabel() throws ServerArchipelException;

	/**
	 * These three return RouteReturnsPO; the first two take a route control ID and a route date as
	 * long, while the replace variant takes only the ID code.
	 */
	RouteReturnsPO getAndValidateUniqueItemForRouteReturnsScan(String idCode, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO getAndValidateSmartBarcodeForRouteReturnsScan(String idCode, long routeControlId, long routeDate) throws ServerArchipelException;

	RouteReturnsPO getAndValidateSmartBarcodeForReplaceScan(String idCode) throws ServerArchipelException;

	boolean isDeliveryLoadComplete(long deliveryLoadId) throws ServerArchipelException;

	List<RepairType> getRepairTypesForComboByRepairUsage(int repairsUsage) throws ServerArchipelException;

	/**
	 * Counts with criteria plus a list of Stay objects and returns an int.
	 */
	int countItemsForRagInBatch(SelectionCriteria sc, List<Stay> stays) throws ServerArchipelException;

	void processStockroomActionForUniqueItem(long uniqueItemScanInfoID, long stayID, long statusID) throws ServerArchipelException;

	UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemId) throws ServerArchipelException;

	/**
	 * Returns a RouteStop; the active stop date is a long value.
	 */
	RouteStop getRouteStopForCustomerForRouteAndSetOutgoingRoute(long uiID, long customerID, long routeID, long activeStopDateLong) throws ServerArchipelException;

	void toStockFromRouteReturns(UniqueItemNonPool ui, RaggedItem raggedItem, long routeTransactionID) throws ServerArchipelException;

	Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemId, String batchNumber) throws ServerArchipelException;

	boolean existConfigurationForPrimaryIdChipCode(long businessUnitID, int packageType, int type, boolean primaryId) throws ServerArchipelException;

	boolean hasMatchingNonGenerateIDCodeRangeConfigurationExternalPO(String idCode, boolean isUniqueItem) throws ServerArchipelException;

	UniqueItemDTO getUniqueIdConfigurationReceiveItemsPO(String idCode) throws ServerArchipelException;

	/**
	 * Create takes the packing note, batch number, item and customer ID, while the delete below
	 * takes only the item ID and the batch number.
	 */
	void createEnhancedCleanroomPackingDeliveryScan(PackingNote packingNote, String batchNo, UniqueItem uniqueItem, long customerID) throws ServerArchipelException;

	void deleteEnhancedCleanroomBatchDeliveryScan(long uniqueItemId, String batchNo) throws ServerArchipelException;

	List<SortTub> getAvailableTubsForContentsMove(long workstationID, boolean forMerge) throws ServerArchipelException;

	void copySortingRulesFromPlant(long sourcePlantID) throws ServerArchipelException;

	List<SortTub> getExistingSortTubsForCurrentWorkstation(long currentWorkStationID) throws ServerArchipelException;

	SortTubDetailsDTO loadSortTubDetails(long sortTubID) throws ServerArchipelException;

	SortTubReleasedDetailsDTO loadSortTubReleasedDetails(long sortTubReleasedID) throws ServerArchipelException;

	void swapSortingRulePriority(SortingRule sourceSortingRule, SortingRule destinationSortingRule) throws ServerArchipelException;

	boolean existsOpenSortTubForWorkstationAndTubNumber(long workstationID, int tubNumber) throws ServerArchipelException;

	/**
	 * Contents go to a new tub named by an int number here, to an existing SortTub object in the
	 * next method, and between two sort tub IDs in mergeSortTubContents.
	 */
	void moveSortTubContentsToNewTub(SortTubDetailsDTO originalSortTub, int newSortTubNumber) throws ServerArchipelException;

	void moveSortTubContentsToExistingTub(SortTubDetailsDTO originalSortTub, SortTub newSortTub) throws ServerArchipelException;

	void mergeSortTubContents(long originalSortTubID, long newSortTubID) throws ServerArchipelException;

	void clearSortTubContents(long sortTubID) throws ServerArchipelException;

	SortTubContentDetailsDTO loadSortTubContentDetails(long sortTubID) throws ServerArchipelException;

	/**
	 * Takes a UniqueItemTubSortingInfo and a plant ID and answers with one SortTubResponseDTO.
	 */
	SortTubResponseDTO determineSortingTubInUseForUniqueItem(UniqueItemTubSortingInfo uiTubSortingInfo, long plantID) throws ServerArchipelException;

	void updateStatusAndRuleForSortTub(long sortTubID, int status, long sortingRuleID) throws ServerArchipelException;

	/**
	 * Both take an int oldSortField next to the SortingRuleComponent object.
	 */
	void updateSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException;

	void removeSortingRuleComponent(int oldSortField, SortingRuleComponent sortingRuleComponent) throws ServerArchipelException;

	List<SortTub> getAllActiveSortTubsForWorkstation(long currentWorkStationID) throws ServerArchipelException;

	boolean existsSortTubLinkedToSortingRule(long sortingRuleID) throws ServerArchipelException;

	SortTub getSortTubForIDCode(String primaryIDCode) throws ServerArchipelException;

	/**
	 * Takes the tub numbers to exclude as a List<Integer> together with a workstation ID.
	 */
	List<SortTub> getLatestInfoOnTubsReleasedWithNumbersNotIn(List<Integer> tubsToBeExcluded, long workstationID) throws ServerArchipelException;

	List<SortTubContentUniqueItemInfoDTO> getSortTubContentUniqueItemInfoDTOListForSortTubID(long sortTubID) throws ServerArchipelException;

	/**
	 * Takes the content list together with the tub ID, a remark, a machine compartment ID and a
	 * washing process ID.
	 */
	void processReleaseSortTubWithSterilizationDate(List<SortTubContentUniqueItemInfoDTO> sortTubContentUniqueItemInfoDTOs, long sortTubID, String remark, long machineCompartmentID, long washingProcessID) throws ServerArchipelException;

	/**
	 * Returns Integer counts keyed by DTOItemWithFlag.ItemFlagType for one wearer inventory ID.
	 */
	Map<DTOItemWithFlag.ItemFlagType, Integer> getNoOfItemsWithFlags(long wearerInventoryID) throws ServerArchipelException;

	String changeIDCodeForDuplicate(UniqueItem currentUniqueItem, String newIDCode, boolean isGenerate) throws ServerArchipelException;

	boolean existsInProgressPackingNoteContainer(long containerID) throws ServerArchipelException;

	List<LinkedWorkstationDTO> getWorkstationsInUseByPeripheralAgent(long peripheralAgentID) throws ServerArchipelException;

	/**
	 * There are two ways to reach a CleanroomBatchCustomer within one cleanroom batch ID: by
	 * distribution point, route and delivery date, or by item ID.
	 */
	CleanroomBatchCustomer getCleanroomBatchCustomer(long distribPointId, long cleanRoomBatchId, long deliveryRouteId, long deliveryDate) throws ServerArchipelException;

	CleanroomBatchCustomer getCleanroomBatchCustomerByUiId(long uniqueItemId, long cleanRoomBatchId) throws ServerArchipelException;

	boolean hasOverflowLocation(long stockroomID) throws ServerArchipelException;

	boolean existsGeneratePrimaryIdConfigurationBU(int packageType, long buID) throws ServerArchipelException;

	List<DTOCodeDesc> getRepairTypesForGroup(long repairTypeGroupID, int usage) throws ServerArchipelException;

	/**
	 * Returns a LaundryBag; takes a maximum weight as a double, a BusinessUnit object, an ID code
	 * and a bag type ID.
	 */
	LaundryBag generateRejectBag(double maxWeight, BusinessUnit bu, String primaryIdCode, long bagTypeId) throws ServerArchipelException;

	/**
	 * Of these four boolean checks on a container repair type, three take its ID and one takes its
	 * code string.
	 */
	boolean areGeneralPricesLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException;

	boolean areCustomerPricesLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException;

	boolean areScansLinkedToContainerRepairType(long containerRepairTypeId) throws ServerArchipelException;

	boolean containerRepairTypeAlreadyExists(String containerRepairTypeCode) throws ServerArchipelException;

	List<ScreenComponentDialog> getScreenComponentDialog(long dialogID) throws ServerArchipelException;

	boolean isUIWithoutNonPoolRecordWithoutWOReplacement(long itemID) throws ServerArchipelException;

	/**
	 * In Java, final on an interface method's parameter is not part of its signature, so these
	 * modifiers bind no implementation. This call returns a List<Long>, while the two OR pack
	 * scans return a long and a boolean.
	 */
	List<Long> processWOScanForShipmentList(final String idCode, final long shipmentListId, final long shipToBUId, final long supplyingStockRoomId, final int transportUnitNo) throws ServerArchipelException;

	long processORPackScanForAddToShipmentList(final String idCode, final long shipmentListId, final long shipToBUId, final long shipByBUId, final int transportUnitNo) throws ServerArchipelException;

	boolean processORPackScanForReceiveShipmentList(final String idCode, final long shipmentListId, final long shipByBUId) throws ServerArchipelException;

	/**
	 * Deleting a unique item takes plain IDs; deleting an OR pack takes one
	 * DTOShipmentListLineORPack plus a String, and cancelling takes a list of them.
	 */
	void deleteItemFromShipmentList(final long issueHistoryId, final long shipmentListLineId, final long uniqueItemId) throws ServerArchipelException;

	void deleteItemFromShipmentListOR(final DTOShipmentListLineORPack shipmentListLineORPack, final String shipmentListNoAndTransportUnitNo) throws ServerArchipelException;

	void cancelItemFromShipmentListOR(final List<DTOShipmentListLineORPack> shipmentListLineORPacks) throws ServerArchipelException;

	/**
	 * Takes 21 arguments, including lists and maps nested under Long keys. Many are plain long
	 * values for dates and IDs, so a swapped pair still compiles.
	 */
	void generatePackingNoteFromShipmentList(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls, final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints, final long ldeliveryDate, final long plantDepartmentID, final BatchJobContent bjc, final String dialogCode, final long processingBusinessUnitId, final long internalBusinessUnitId, final long internalPlantDepartmentId, final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode, final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL, final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final List<Long> workOrderIDs, final List<DTONumber> shipmentListIDs) throws ServerArchipelException;
}
