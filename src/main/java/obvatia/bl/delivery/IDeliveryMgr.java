/*
 * Declares the operations that callers use without depending on the implementing class: packing
 * and delivery notes and their lines, containers, delivery variations, consignment notes, routes
 * and route controls, sort batches, prices and inventory. Almost every method declares
 * ServerArchipelException. Dates travel as long values, the only exception being the Timestamp
 * taken by addDeliveryNoteLinesForCounting.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import java.util.HashMap;
import java.util.List;
import obvatia.callback.CallbackObject;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.dto.TwoNumbersDTO;
import java.sql.Timestamp;
import java.util.Map;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.TransportArticle;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.bl.scan.PoolOutScanInfoForOutscanSortBatch;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.dto.DTONumber;
import obvatia.bl.plant.Employee;
import obvatia.dto.delivery.DTOLinenSmoothenerQuantities;
import obvatia.dto.product.DTOProductForConsNote;
import obvatia.bl.garment.WorkOrder;
import obvatia.dto.delivery.DTODeliveryScansForGarmentDeliveryNotes;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.delivery.DTORouteInfoForAssignToRoute;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.dto.unf.StartMyDayDTO;

/** The business methods of DeliveryMgr that its callers reach through the interface. */
public interface IDeliveryMgr {

	HashMap<Long, Status> getActualStatus(List<Long> pnIds) throws ServerArchipelException;

	/**
	 * The delivery date is a long. The five booleans are independent flags, and nothing is
	 * returned, so any progress can reach the caller only through the CallbackObject.
	 */
	void cleanUpDeliveryNotes(CallbackObject progress, boolean processed, boolean inProgress, boolean cancelled, long ldeliveryDate, boolean deleteBulk, boolean deleteBin) throws ServerArchipelException;

	/**
	 * Takes a TwoNumbersDTO and also returns one, so a caller can thread the same running pair
	 * through successive calls.
	 */
	TwoNumbersDTO cleanUpDeliveryNoteWithCommit(PackingNote pn, TwoNumbersDTO information, ProxyCallbackProgressListener proxyPL, SelectionCriteria sc) throws ServerArchipelException;

	PersistentObject getNextNoteNumber(long noteNumber, long plantDepartmentID) throws ServerArchipelException;

	/**
	 * There are two overloads. Both three-ID forms take batchID first but differ in the order of
	 * department and customer (compare calculateDeliveryDateForOutscanSortBatch), and since all
	 * are long, a swap still compiles.
	 */
	long getPlannedDeliveryDate(long batchID, long departmentID, long customerID) throws ServerArchipelException;

	long calculateDeliveryDateForOutscanSortBatch(long batchID, long customerID, long departmentID) throws ServerArchipelException;

	/**
	 * The one-argument overload, which a call with a single long always resolves to.
	 */
	long getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException;

	/**
	 * Returns a raw List, so the element type is not fixed by the signature and callers must cast.
	 */
	List getDynamicCollectionForSearchField(SelectionCriteria sc, List<String> possibleStatuses, List<Integer> possibleOrigins) throws ServerArchipelException;

	boolean hasPackingNoteLines(long idPackingNote) throws ServerArchipelException;

	long addPackingNoteLine(PersistentObject obj) throws ServerArchipelException;

	void updatePackingNoteLine(PackingNoteLine obj) throws ServerArchipelException;

	void deletePackingNoteLine(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Fourteen parameters, most of them adjacent long IDs and booleans, so arguments passed in the
	 * wrong order still compile. Check each position against this declaration.
	 */
	List<PackingNoteLine> addDeliveryNoteLinesForCounting(long packingNoteID, long customerID, long distributionPointID, int sequenceNumber, long invoiceBusinessUnitID, boolean fromContract, Timestamp ts, long deliveryDate, int origin, long processBusinessUnitID, long internalProcBusinessUnitID, boolean checkInvoiceBU, boolean addRQA, long correctionReasonCodeID) throws ServerArchipelException;

	int hasPackingNoteLineUniqueItemsForDeliveryNote(long packingNoteLineID) throws ServerArchipelException;

	boolean existOtherPNNotCompleted(long packingNoteID, String pnReferenceNumber) throws ServerArchipelException;

	int getAllDeliveryVariationsProductSum(long date, long customerId, long departmentId, long routeId, long productId) throws ServerArchipelException;

	/**
	 * Returns a long and adds a checkLoan flag on top of the variation and customer ID.
	 */
	long addDeliveryVariationsAndUnrelatedLoan(DeliveryVariations obj, long customerId, boolean checkLoan) throws ServerArchipelException;

	/**
	 * Takes the same three parameters as copyDeliveryStandard and returns the same list type.
	 */
	List<DeliveryVariations> addZeroLines(CallbackObject progressBar, DTOStandardDelivery dtoStandardDelivery, boolean isCalledFromDashboard) throws ServerArchipelException;

	List<DeliveryVariations> copyDeliveryStandard(CallbackObject progress, DTOStandardDelivery dtoStandardDelivery, boolean isCalledFromDashboard) throws ServerArchipelException;

	List<DeliveryVariations> addAverageOrders(CallbackObject progress, ManualDeliveryVariation dtoManualDV) throws ServerArchipelException;

	boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException;

	void checkOnSiteInvLimit(long customerID, long productID, long sizeID, long finishingMethodID, int qty, long ldate) throws ServerArchipelException;

	List<PackingNote> getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * A single-note form that returns one ConsignmentNote; processBulkPackingNotes takes a list of
	 * IDs and returns a list.
	 */
	ConsignmentNote processBulkPackingNote(long packingnoteID, boolean consignmentNote) throws ServerArchipelException;

	List<ConsignmentNote> processBulkPackingNotes(List<Long> packingNoteIDs, boolean consignmentNote) throws ServerArchipelException;

	PersistentObject getContainer(String idCode) throws ServerArchipelException;

	long getContainerID(SelectionCriteria sc) throws ServerArchipelException;

	long addPackingNoteContainer(PackingNoteContainer packingNoteContainer) throws ServerArchipelException;

	long addPackingNoteContainerAfterGenerateDeliveryNote(PackingNoteContainer packingNoteContainer) throws ServerArchipelException;

	PersistentObject getPackingNoteContainer(long id) throws ServerArchipelException;

	String getContainerPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException;

	List<AllocationTransaction> getDeliveriesToAllocatePerDepartment(long custID, WebLanguagesDTO languages, long date, long fromDipID, long toDipID, long replenishmentScheduleID) throws ServerArchipelException;

	List<DTOPackingNote> getAllPackingDeliveryNotes(SelectionCriteria sc, boolean bulk) throws ServerArchipelException;

	int getNumberOfContainersPerDeliveryNote(long packingnoteID) throws ServerArchipelException;

	List<Route> getAllDistinctRouteNumbersForCombo(long plantID) throws ServerArchipelException;

	double getTheoreticalWeightOfPackingNote(long packingnoteID, boolean size) throws ServerArchipelException;

	List<SortBatchContents> getSortBatchContentsForLuumakiExport(long sortBatchID) throws ServerArchipelException;

	/**
	 * Takes a raw List, so the element type is not checked at compile time.
	 */
	void resetSortBatchExportData(List batches) throws ServerArchipelException;

	boolean isSortBatchSorted(long routeStopID, long sortBatchDefinitionID) throws ServerArchipelException;

	long getNoOfCustGDefTaxChangedForWeighingCategory(long weighingCategoryID, long newTaxID) throws ServerArchipelException;

	long getInvoiceBUForSalesNote(long customerID, long productID) throws ServerArchipelException;

	/**
	 * Ten parameters, nine of them adjacent longs, with the delivery date among them, so the
	 * argument order must match exactly.
	 */
	boolean areDeliveryScansAvailable(long packingNoteID, long businessUnitID, long customerID, long distributionPointID, long deliveryPointID, long routeControlID, long stopID, long plantDepartmentID, long deliveryDate, long invoiceBUID) throws ServerArchipelException;

	List<CleanCountDelivery> getAllDeliveryVariationsAndCleanCounts(long distributionPointID, long deliveryDateL, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

	List<CleanCountDelivery> getAllRecordsForCleanCountTable(boolean fromCompletenessCheck, long distributionPointID, long deliveryDateLong, long processingBusinessUnitId, long internalBusinessUnitId, long processingPlantDepartmentId, long internalPlantDepartmentId) throws ServerArchipelException;

	void createBatchJobContentAndCPLFromMultiReadOutScanPool(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo) throws ServerArchipelException;

	int getDelayedEvenExchangeFromPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	boolean isWashPriceType(long plpcID, int priceType, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException;

	void exportDeliveryNotesToCSV(CallbackObject co, List<Long> notes) throws ServerArchipelException;

	boolean existsActiveSDLForDepartmentDistributionPoint(long departmentID, long distributionPointID) throws ServerArchipelException;

	long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException;

	PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID) throws ServerArchipelException;

	List<DTONumber> getWearerCountPerSortBatch(long sortBatchID) throws ServerArchipelException;

	boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate) throws ServerArchipelException;

	/**
	 * Besides the long dates and IDs, it takes an int typeOfMerchandise, a boolean and an int day
	 * count.
	 */
	long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException;

	/**
	 * Another raw List parameter.
	 */
	void sendDeliveryNotesByMail(CallbackObject pl, List deliveryNotes) throws ServerArchipelException;

	double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID, boolean shouldUseBM6OrderPrice) throws ServerArchipelException;

	List<Double> getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date) throws ServerArchipelException;

	RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException;

	PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException;

	List<String> existsWeighingCategoryForPackingNoteLines(List<Long> packingNotes) throws ServerArchipelException;

	void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, List stockRoomLocations, PackingNoteLine pnl) throws ServerArchipelException;

	boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException;

	DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	void setPackingNotesForRouteToSigned(long routeControlID, boolean signed) throws ServerArchipelException;

	List<RouteControl> getRouteControlForSelectedDeliveryDate(long deliveryDate, List<Long> customers) throws ServerArchipelException;

	Stop getStopForCustomerForRoute(long customerID, long routeID, long drivingDate) throws ServerArchipelException;

	List<PackingNote> getCollectionForSalesOrders(SelectionCriteria sc) throws ServerArchipelException;

	List<DTOPackingNote> getPrePackingNotesForLinenSmoothener(SelectionCriteria sc) throws ServerArchipelException;

	long processSendIncidentalInventory(long fromCustomerNo, long toCustomerNo, Employee emailReceiver, int sortOrder, boolean exportToFolder) throws ServerArchipelException;

	List<Long> reduceQuantitiesForLinenSmoothener(CallbackObject pl, List<Long> packingNotesIDs, List<DTOLinenSmoothenerQuantities> enteredQuantities, String dialogCode) throws ServerArchipelException;

	void processPackingNotesForLinenSmoothener(List<Long> packingNotesIDs) throws ServerArchipelException;

	/**
	 * testRun is an int here, while doImportRouteStopChanges takes it as a boolean; the file
	 * contents are passed as a String.
	 */
	long processReceiveIncidentalInventory(String fileContents, long customerID, long lInventoryDate, int factor, int testRun) throws ServerArchipelException;

	List<Long> getChildNotesForBulkPackingNotes(List<Long> bulkNotesForSelectedRows) throws ServerArchipelException;

	PackingNote createBulkPakingNoteForOutscanMultiReadShipment(List<PackingNote> packingNotes) throws ServerArchipelException;

	void processPackingNotesLinkedToBulkDeliveryNote(PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException;

	void refreshLinesOnBulkPackingNote(PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException;

	TransportArticle getTransportArticleForConsNote(long distribPoint) throws ServerArchipelException;

	List<DTOProductForConsNote> getAllProductsOnConsignmentNote(long consNoteId) throws ServerArchipelException;

	void addPackingNoteForConsignmentNote(ConsignmentNote consignmentNote, Container container, DistributionPoint distributionPoint, long deliveryPointID, List<DTOProductForConsNote> products) throws ServerArchipelException;

	List<DTORouteInfoForAssignToRoute> getRoutesForAssignToRoute(long customerId, long deliveryPointId, long deliveryDate) throws ServerArchipelException;

	void printAndProcessConsignmentNote(CallbackObject callbackObject, long consignmentNoteId, long employeeId) throws ServerArchipelException;

	void updateConsignmentNoteStatus (long consignmentNoteId) throws ServerArchipelException;

	/**
	 * There are two overloads: one takes a whole PackingNote, and the other applies one
	 * numberOfColli value to a list of IDs.
	 */
	void storeNumberOfColli(PackingNote pn) throws ServerArchipelException;

	void storeNumberOfColli(List<Long> pnIdList, long numberOfColli) throws ServerArchipelException;

	/**
	 * Mixes a long date with a WorkOrder object rather than its ID.
	 */
	RouteControl getRouteControlByDeliveryDateAndWorkOrder(long ldeliveryDate, WorkOrder workOrder) throws ServerArchipelException;

	void undoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException;

	List<DTORoute> getNewRoutesForMovingInvoiceInRouteCheckIn(long stopID, long routeDate) throws ServerArchipelException;

	int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException;

	/**
	 * Declares no checked exception, so callers need no handling and an implementation cannot
	 * throw ServerArchipelException from it.
	 */
	boolean isDeliverySchemeActive(DeliveryScheme ds, long date);

	List<PackingNote> checkConsignmentNotesForPrinting(List<PackingNote> pnList) throws ServerArchipelException;

	Map<String, BusinessUnit> getBusinessUnitsForDV(long customerID, long productID) throws ServerArchipelException;

	boolean existsContentForMatSortPosition(long matSortPositionID) throws ServerArchipelException;

	boolean isPalletLoaded(long containerID) throws ServerArchipelException;

	void deleteContainerRelatedRecordsForPallet(long containerID) throws ServerArchipelException;

	List generateDeliveryNotesFromDeliveryScansForGarmentDeliveryNotes(DTODeliveryScansForGarmentDeliveryNotes dtoDeliveryScansForGarmentDeliveryNotes) throws ServerArchipelException;

	int getNumberOfContainersPerDeliveryNoteWithDefault1(long packingnoteID) throws ServerArchipelException;

	List<RouteControlContainerInfoDTO> getMatCarryUnitsForRouteControl(long routeControlID) throws ServerArchipelException;

	int getRentAmountPerPLPDip(long plpdId) throws ServerArchipelException;

	int getNoOfDeliverySchemes(long plpcID) throws ServerArchipelException;

	boolean isPLPCDeliverySchemeSameAsCPL(long plpcID, long deliverySchemeID) throws ServerArchipelException;

	boolean isCPLDeliverySchemeSameAsPLPC(long cplID, long deliverSchemeID) throws ServerArchipelException;

	List<Route> getRoutesForLinkToPlant(long plantID, long drivingDayID, long currentRouteID) throws ServerArchipelException;

	/**
	 * Like isDeliverySchemeActive, it declares no checked exception.
	 */
	boolean isMainRoute(long routeControlID);

	List<RouteControl> getNotFinishedVirtualRoutes(List<Long> selectedRouteControlIDs) throws ServerArchipelException;

	/**
	 * Keyed by RouteControl objects, so lookups depend on how RouteControl defines equals and
	 * hashCode.
	 */
	Map<RouteControl, Integer> getNumberZeroStopsForCombinedRoute(long mainRouteControlID) throws ServerArchipelException;

	RouteControl getMainRouteControlForRouteList(long mainRouteControlID) throws ServerArchipelException;

	/**
	 * Identifies the route by plant code and int route number instead of IDs, with the driving
	 * date as a long.
	 */
	StartMyDayDTO getRouteControlForStartMyDay(String plantCode, int routeNumber, long drivingDate) throws ServerArchipelException;

	/**
	 * The timestamp is a long, the same as the dates elsewhere in this interface.
	 */
	void writeStartMyDayData(long routeControlId, String username, long timestamp) throws ServerArchipelException;
}
