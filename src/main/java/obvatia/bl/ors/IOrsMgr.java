/*
 * Contract for OR and cleanroom work: carts and cart types, OR pack assembly, labels and printing,
 * sterilization runs and their rejection, recalls, cleanroom batches with their contents, box
 * labels, deposit locations and flexible storage. Almost every method throws
 * ServerArchipelException; three declare no checked exception. Many methods take IDs as raw longs
 * and dates as long values rather than objects, and several return raw ArrayList types, so callers
 * cast elements themselves. Callers depend only on these signatures, so changing one means
 * changing the implementation and every caller together.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.billing.SoilLine;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FlexibleStorageCleanroomBatch;
import obvatia.bl.plant.FlexibleStorageLocation;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOActive;
import obvatia.dto.DTODouble;
import obvatia.dto.DTONumber;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.dto.ors.DTOAssemblePacks;
import obvatia.dto.ors.DTOCarts;
import obvatia.dto.ors.DTOCleanroomBatch;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.dto.ors.DTOCleanroomBatchDetails;
import obvatia.dto.ors.DTOCleanroomBatchPerCustomer;
import obvatia.dto.ors.DTODepositORPackContents;
import obvatia.dto.ors.DTODepositORPacks;
import obvatia.dto.ors.DTOORHistory;
import obvatia.dto.ors.DTOORPackStatusControlCustomer;
import obvatia.dto.ors.DTOORPackStatusControlCustomerDetails;
import obvatia.dto.ors.DTOORPackStatusControlLabels;
import obvatia.dto.ors.DTOORPackStatusControlPackContents;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.dto.ors.DTOORPackStatusControlShowOrders;
import obvatia.dto.ors.DTOProductLotNumber;
import obvatia.dto.ors.DTOProductLotNumberDetails;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/** The business methods of OrsMgr that its callers reach through the interface. */
public interface IOrsMgr {

	/**
	 * Filters by the SelectionCriteria and by one cart type ID together; the result is a typed
	 * list of VUPCartCurrentContents.
	 */
	List<VUPCartCurrentContents> getCurrentContents(SelectionCriteria sc, long cartTypeID) throws ServerArchipelException;

	/**
	 * Returns an int, the same type as Cart.cartNumber, so the result can go straight into
	 * setCartNumber; this declaration does not reserve the number.
	 */
	int getNextValueForCartNumber(long cartTypeID) throws ServerArchipelException;

	/**
	 * packageType is a raw int code; this interface names no allowed values.
	 */
	UniqueIdConfiguration getUniqueIdConfiguration(int packageType) throws ServerArchipelException;

	/**
	 * Returns whole CartType objects, while getCollectionForCartsTable below returns DTOCarts rows
	 * for a table.
	 */
	List<CartType> getAllCartTypesForComboBox(SelectionCriteria sc) throws ServerArchipelException;

	List<DTOCarts> getCollectionForCartsTable(SelectionCriteria sc) throws ServerArchipelException;

	List<BusinessUnit> getAllBusinessUnits() throws ServerArchipelException;

	/**
	 * Takes a single business unit ID; the next two methods work on pairs keyed by an OR business
	 * unit ID and a deliver-to business unit ID.
	 */
	boolean isDeliverToBU(long businessUnitID) throws ServerArchipelException;

	List<ORDeliverBusinessUnit> getAllORDeliverToBU(long orBUID) throws ServerArchipelException;

	/**
	 * A pair of business unit IDs identifies the link, not the ID of a persistent object.
	 */
	void removeORDeliverToBU(long orBUID, long deliverToBUID) throws ServerArchipelException;

	List<ProductORPack> getAllProductsByExpirationCode(long expirationCodeID, SelectionCriteria selectionCriteria) throws ServerArchipelException;

	/**
	 * The isPackContent flag is the only difference from getUniqueORPack below, which takes the id
	 * alone.
	 */
	UniqueORPack getUniqueORPackWithContents(long id, boolean isPackContent) throws ServerArchipelException;

	UniqueORPack getUniqueORPack(long id) throws ServerArchipelException;

	List<DTOORHistory> getORHistory(SelectionCriteria sc, long uniqueItemId, boolean isContent) throws ServerArchipelException;

	/**
	 * Returns a UniqueORPack object rather than a boolean, so callers handle an object result;
	 * checkDeliver is a second switch.
	 */
	UniqueORPack isORPackContents(long id, boolean checkDeliver) throws ServerArchipelException;

	void updateCartForPackScan(Cart cart) throws ServerArchipelException;

	/**
	 * Overload without a flag; the two-argument form below adds
	 * checkForCounterSterilizationProcesses. Both return CartInfo, so the result carries treatment
	 * type and load fields beyond Cart.
	 */
	CartInfo getCartByIDCodeOrNumberCheck(String idCode) throws ServerArchipelException;

	CartInfo getCartByIDCodeOrNumberCheck(String idCode, boolean checkForCounterSterilizationProcesses) throws ServerArchipelException;

	/**
	 * Nine positional arguments, several adjacent ones of type long, so a swapped argument still
	 * compiles; callers must keep the order exactly, including the Timestamp, Stay and the int
	 * action code.
	 */
	void loadOnCart(long cartID, long itemID, long loadEmployeeID, long employeeID, Timestamp ts, Stay stay, int action, long treatmentTypeID, long customer) throws ServerArchipelException;

	int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException;

	/**
	 * co is a CallbackObject, the type CancelPacksJob wraps in a ProxyCallbackProgressListener for
	 * progress; the result is typed as PrintQueue entries.
	 */
	ArrayList<PrintQueue> printLabels(CallbackObject co, long plantDepartmentID, long employeeID, int action) throws ServerArchipelException;

	/**
	 * printChargeLabel is a flag next to the charge number and treatment type; the result is an
	 * ArrayList of PrintQueue.
	 */
	ArrayList<PrintQueue> approveCharge(long cartID, String chargeNumber, long treatmentTypeID, boolean printChargeLabel, long employeeID) throws ServerArchipelException;

	/**
	 * collectionForCleanroomBatchContent is a raw List, so its element type is not checked at
	 * compile time.
	 */
	ArrayList<PrintQueue> printCleanroomLabels(CallbackObject co, long plantDepartmentID, long employeeID, int action, List collectionForCleanroomBatchContent) throws ServerArchipelException;

	/**
	 * First of two overloads: this one selects packs by sterilization run ID, the next takes an
	 * explicit raw ArrayList of packs. Both return a raw ArrayList, so element types are
	 * unchecked.
	 */
	ArrayList recallPacks(CallbackObject co, long sterilizationRunID, Employee employee, ReasonCode reasonCode, boolean sendMailWETransport, boolean sendMailOrderingDepartment, boolean pageBreak1, boolean printcharge, boolean printChargeSeparateLabel) throws ServerArchipelException;

	/**
	 * Six adjacent booleans in this overload and five in the one above; swapping two still
	 * compiles, so callers match the parameter order with care.
	 */
	ArrayList recallPacks(CallbackObject co, ArrayList packs, Employee employee, ReasonCode reasonCode, boolean sendMailToWE, boolean sendMailToCustomer, boolean printPackingNote, boolean printRecallReport, boolean markAsToBeCancelled) throws ServerArchipelException;

	/**
	 * showAll, forGenerate and deliveryOrHandover are int codes, not booleans, and dateFrom and
	 * dateTo are long values; procBU and intBU come in that order.
	 */
	List<DTOORPackStatusControlLabels> getORLabelsInfo(SelectionCriteria sc, int showAll, int forGenerate, long customerID, long deliveryPointID, long procBU, long intBU, int deliveryOrHandover, long dateFrom, long dateTo) throws ServerArchipelException;

	/**
	 * Same filter shape as getORLabelsInfo, with one more int, labelsPer1Customer, placed first
	 * after the criteria.
	 */
	List<DTOORPackStatusControlCustomer> getORCustomerInfo(SelectionCriteria sc, int labelsPer1Customer, int showAll, long customerID, long deliveryPointID, long procBU, long intBU, int deliveryOrHandover, long dateFrom, long dateTo) throws ServerArchipelException;

	List<DTOORPackStatusControlCustomerDetails> getORCustomerDetailsInfo(long pnID) throws ServerArchipelException;

	/**
	 * Product, size definition and finishing method IDs together name one product variant, the
	 * same trio DTOOrLabelsPerWorkstation carries.
	 */
	List<DTOORPackStatusControlShowOrders> getOROrders(long productID, long sizeDefinitionID, long finishingMethodID, long deliveryPointID, long procBU, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * doForGenerate is a boolean here, while getORLabelsInfo takes forGenerate as an int.
	 */
	void saveOrUpdateORLabelsPerWorkstation(DTOORPackStatusControlLabels dtoLabels, boolean doForGenerate) throws ServerArchipelException;

	void assembleORPackContents(UniqueORPackContents uniqueORPackContents, UniqueItemScanInfo uisi) throws ServerArchipelException;

	/**
	 * Accepts any PersistentObject at compile time; the subtype actually accepted is fixed by the
	 * implementation. Returns a long.
	 */
	long addUniqueORPackContents(PersistentObject persistentObject) throws ServerArchipelException;

	DTOActive processTSORSUniquePack(UniqueItemScanInfo uisi, DTOAssemblePacks dtoAssemblePack, long uniqueORPackId, DTOAssemblePackContents packContentToBeProcessed, PackContentsAlternative packContentAltToBeProcessed) throws ServerArchipelException;

	PrintQueue printORSPackLabel(long uniquePackID) throws ServerArchipelException;

	DTOActive processTSORSNonUniquePackContent(long uniquePackID, DTOAssemblePacks dtoAssemblePack, long deliveryDateL, DTOAssemblePackContents packContentToBeProcessed, PackContentsAlternative packContentAltToBeProcessed, String lotNumber, int qtyNonUnique) throws ServerArchipelException;

	/**
	 * Both return an int, not a boolean; the second variant has no pack contents ID, so it checks
	 * a lot number for product and size definition alone.
	 */
	int lotNumberDefined(long uniqueORPackContents, long product, long sizeDef, String lotNumber) throws ServerArchipelException;

	int lotNumberDefinedForPackContent(long product, long sizeDefinition, String lotNumber) throws ServerArchipelException;

	/**
	 * ids has the same List of List of Object shape that CancelPacksJob reads, but this signature
	 * takes no cancel mode.
	 */
	void cancelPacks(CallbackObject co, List<List<Object>> ids, long reasonCodeID, long employeeID) throws ServerArchipelException;

	/**
	 * A List of boxed Long, so null elements are possible at compile time.
	 */
	List<PrintQueue> reprintLabels(CallbackObject co, List<Long> ids) throws ServerArchipelException;

	void stopAssembleORPackContents(long uniqueItemId) throws ServerArchipelException;

	/**
	 * dateFrom and dateTo are longs here too; fromCustomers is the only boolean among the filters.
	 */
	List<DTOORPackStatusControlPacks> getORPacks(SelectionCriteria sc, long intBU, long deliveryBU, int deliveryOrHandover, long dateFrom, long dateTo, boolean fromCustomers) throws ServerArchipelException;

	List<DTOORPackStatusControlPackContents> getORPackContents(SelectionCriteria selectionCriteria) throws ServerArchipelException;

	/**
	 * Eight positional arguments of mixed primitive types: barcodeType is an int, productType a
	 * byte, isObject and toStay longs, then two booleans.
	 */
	UniqueItemScanInfo getUniqueItemInfoForScanInPack(String primaryID, int barcodeType, long productID, byte productType, long isObject, long toStay, boolean isParent, boolean scanOutOfStock) throws ServerArchipelException;

	/**
	 * processingDate is a boxed Long, so it may be null, unlike the primitive long dates taken by
	 * the other methods.
	 */
	List<DTOORPackStatusControlShowOrders> getORProcessOrders(long businessUnitID, long departmentID, int showAll, Long processingDate) throws ServerArchipelException;

	List<ProductORPack> getAllORProductsMinimalInfo() throws ServerArchipelException;

	/**
	 * Takes a previously obtained CartInfo as firstCart next to the new cart code, cart number and
	 * sterilizer ID.
	 */
	CartInfo getCartByIDCodeOrNumberCheckForConfirmStrilization(String cartIDCode, int cartNumber, long sterilizerID, CartInfo firstCart) throws ServerArchipelException;

	/**
	 * cartList and charArray are raw ArrayLists; reject is a long and action an int code, and the
	 * method returns a long.
	 */
	long processingConfirmSterilization(ArrayList cartList, ArrayList charArray, long sterilizerID, String chargeNumber, long treatmentTypeID, long employeeID, long reject, int action) throws ServerArchipelException;

	/**
	 * list is a raw ArrayList; homeDepartment is an int while deliveryPoint is a long.
	 */
	void processOrders(ArrayList list, boolean forGenerate, boolean refreshAll, long productID, int homeDepartment, long deliveryPoint) throws ServerArchipelException;

	/**
	 * Checks a charge number string with no business unit, while
	 * findSterilizationRunForChargeNumberAndBU below searches within one business unit.
	 */
	boolean isChargeNumberUnique(String chargeNumber) throws ServerArchipelException;

	boolean isCartLoaded(long treatmentTypeID) throws ServerArchipelException;

	int getLabelsPerORPack(long orPackID) throws ServerArchipelException;

	/**
	 * Returns a date as a long, matching the long date inputs used elsewhere in this interface.
	 */
	long getFirstDateWithAssemblePacksData(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Neither this method nor the next declares ServerArchipelException. Registering takes a
	 * packing note line ID while unregistering takes none, so the signatures allow one
	 * registration per session at a time.
	 */
	void registerPackingNoteLinePerSession(long packingNoteLineId);

	void unregisterPackingNoteLinePerSession();

	/**
	 * Returns an ArrayList of DTOAssemblePacks; putPackingNoteInProgressForTSORS below takes one
	 * packing note line ID and returns a single such DTO.
	 */
	ArrayList<DTOAssemblePacks> getDataForAssemblePacks(SelectionCriteria sc) throws ServerArchipelException;

	DTOAssemblePacks putPackingNoteInProgressForTSORS(long packingNoteLineID) throws ServerArchipelException;

	/**
	 * Takes both the unique OR pack ID and the OR pack ID, plus the delivery date as a long.
	 */
	ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackID, long orPackID, long deliveryDateL) throws ServerArchipelException;

	/**
	 * showOnlyAvailable narrows the list; the details call below adds sizeDefinitionID and an int
	 * receivedOrUsed code.
	 */
	List<DTOProductLotNumber> getCollectionForProductLotNumber(long productID, String lotNumber, boolean showOnlyAvailable, long businessUnitID) throws ServerArchipelException;

	List<DTOProductLotNumberDetails> getCollectionForProductLotNumberDetails(long businessUnitID, long productID, String lotNumber, long sizeDefinitionID, int receivedOrUsed) throws ServerArchipelException;

	List<SterilizationRun> getAllSterilizationRun(SelectionCriteria selectionCriteria) throws ServerArchipelException;

	List<DTOORPackStatusControlPacks> getAllPacksForSterilizationRun(long sterilizationRunID) throws ServerArchipelException;

	DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(long packID) throws ServerArchipelException;

	List<DTOORPackStatusControlPacks> loadPacksPrintRecallReportForSterilizatioRun(long sterilizationRunID) throws ServerArchipelException;

	void updateSterilizationRunReprintRecallReport(long sterilizationRunID) throws ServerArchipelException;

	void unloadFromCart(long uniqueORPackID, long employeeID) throws ServerArchipelException;

	/**
	 * Both take a general PersistentObject, so the expected subtype is fixed by the
	 * implementation, not by the compiler.
	 */
	void loadOrLAbelsPerWorkstation(PersistentObject po) throws ServerArchipelException;

	void removeOrLAbelsPerWorkstation(PersistentObject po) throws ServerArchipelException;

	/**
	 * Both arguments share one type, so their order matters: orLabelsPerWorkstation comes first
	 * and initialOrLabels second.
	 */
	void updateORLabelForWorkstation(OrLabelsPerWorkstation orLabelsPerWorkstation, OrLabelsPerWorkstation initialOrLabels) throws ServerArchipelException;

	/**
	 * completeCharge takes a charge ID and completeChargeSR a sterilization run ID; both are plain
	 * longs, so passing the wrong one still compiles.
	 */
	void completeCharge(long chargeID) throws ServerArchipelException;

	void disconnectCart(long cartID) throws ServerArchipelException;

	/**
	 * The four reject and resterilize methods share one shape: run ID, charge number, reject
	 * reason code ID and employee ID; only this one names its run parameter sterilizationRunID,
	 * the others use sr.
	 */
	void rejectCancelPacks(long sterilizationRunID, String chargeNumber, long rejectReasonCodeID, long employeeID) throws ServerArchipelException;

	void rejectUnloadCarts(long sr, String chargeNumber, long rejectReasonCode, long employeeID) throws ServerArchipelException;

	void rejectSR(long sr, String chargeNumber, long rejectReasonCode, long employeeID) throws ServerArchipelException;

	void resterilizeSR(long sr, String chargeNumber, long rejectReasonCode, long employeeID) throws ServerArchipelException;

	void completeChargeSR(long sr) throws ServerArchipelException;

	/**
	 * Takes the run as an object rather than an ID and returns a single PrintQueue for the scan.
	 */
	PrintQueue scanPacks(SterilizationRun sr, UniqueItemScanInfo uis) throws ServerArchipelException;

	/**
	 * cooldownTime is an int with no unit stated in the signature.
	 */
	void updateCoolDownTime(long sterilizationRunID, int cooldownTime) throws ServerArchipelException;

	ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException;

	ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException;

	SterilizationRun getSterilizationRunForDock(long cartID) throws ServerArchipelException;

	int getSRStatus(long sterilizationRunID) throws ServerArchipelException;

	/**
	 * ipAddress is a String and port a long, alongside the scanned cart's ID.
	 */
	SterilizationRun getSterilizationRunForSterilizerScan(String ipAddress, long port, long scannedCartID) throws ServerArchipelException;

	/**
	 * cartsToBeAdded is a raw ArrayList; the method returns a long.
	 */
	long createSterilizationRunWithCartsAttached(SterilizationRun sterilizationRun, ArrayList cartsToBeAdded) throws ServerArchipelException;

	boolean isFMDefinedInPackContents(long packContentsID, long fmID) throws ServerArchipelException;

	UniqueItemsPerSterilizationRun storeIDCodePerSterilizationRun(String code, SterilizationRun sterilizationRun, Workstation workstation) throws ServerArchipelException;

	int getQtyIDCodesPerSterilizationRun(SterilizationRun sterilizationRun, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	/**
	 * Five long IDs in a row; the product, size definition and finishing method trio repeats that
	 * of getQtyIDCodesPerSterilizationRun above.
	 */
	void disconnectUniqueItem(long sterilizationRunID, long uniqueItemID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

	void updateAssembleTimestamp(long uniqueItemID, boolean endAssemble) throws ServerArchipelException;

	void updateChargeNumber(long srID, String chargeNumber) throws ServerArchipelException;

	int getNumberOfCarts(long sterilizationRunID) throws ServerArchipelException;

	boolean isCartStillAvailable(long cartID) throws ServerArchipelException;

	/**
	 * The second variant adds a batchId; both return plain Cart lists, not CartInfo.
	 */
	List<Cart> getCollectionForCartComboBox(SelectionCriteria sc) throws ServerArchipelException;

	List<Cart> getCollectionForCartComboBoxModifyBatch(SelectionCriteria sc, long batchId) throws ServerArchipelException;

	List<DTOCleanroomBatchContent> getCleanroomBatchContent(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * outscannedIn and outscannedOut in these cleanroom methods are passed as longs, not booleans.
	 */
	DTOCleanroomBatchDetails getCleanroomBatchScannedContent(long cleanroomBatchID, long outscannedIn, long productID) throws ServerArchipelException;

	/**
	 * Both return a DTODouble; the first takes a machine ID, the second a machine compartment ID.
	 */
	DTODouble getPiecesAndWeight(long cleanroomBatchID, long machineID) throws ServerArchipelException;

	DTODouble getMaxAndCurrentWeight(long cleanroomBatchID, long mchnCompartmentID) throws ServerArchipelException;

	int getMaxLoadForMachineCompartment(long mchnCompartmentID) throws ServerArchipelException;

	/**
	 * weight is a double, as CleanroomBatchCountContent.productWeight is.
	 */
	String getColorFromMachineCompartmentLimit(long mchnCompartmentID, double weight) throws ServerArchipelException;

	List<DTOCleanroomBatch> getCollectionForCleanroomBatchControl(SelectionCriteria sc) throws ServerArchipelException;

	List<DTOCleanroomBatchDetails> getCleanroomBatchViewDetails(long cleanroomBatchID, long outscannedOut) throws ServerArchipelException;

	String getCustomerContainerForCleanroombatch(long outscannedOut, long distributionPointID) throws ServerArchipelException;

	String getCustomerContainerForOutscan(UniqueItemScanInfo uisi, long internalBatch) throws ServerArchipelException;

	/**
	 * ssUnexpAllowanceCRBOutScan is an int, also taken by validateOutscannedItemInCleanroomBatch
	 * below.
	 */
	boolean validateScanInGarmentInCRBC(UniqueItemScanInfo uisi, long cbID, int ssUnexpAllowanceCRBOutScan) throws ServerArchipelException;

	void updateCleanroomBatch(DTOCleanroomBatch dtoCleanroomBatch) throws ServerArchipelException;

	/**
	 * Reports through a boolean result, so callers check the returned value.
	 */
	boolean disconnectCartFromCleanroomBatch(long cleanroombatchID, long cartID) throws ServerArchipelException;

	/**
	 * addCleanroomBatch returns a long; storeCleanroomBatch takes a cartChanged flag together with
	 * the batch.
	 */
	long addCleanroomBatch(CleanroomBatch cb) throws ServerArchipelException;

	void storeCleanroomBatch(CleanroomBatch cb, boolean cartChanged) throws ServerArchipelException;

	void updatePrintedCleanroomBatch(CleanroomBatch cb) throws ServerArchipelException;

	/**
	 * Returns one CleanroomBatch.CustomerValidation value; ownBatchLevelCleanroomBatch is an int,
	 * the type getOwnBatchLevelForCleanroomBatchID returns.
	 */
	CleanroomBatch.CustomerValidation validateCustomerForCleanroomBatch(long customerID, long departmentID, long distributionPointID, long cleanroomBatchID, int ownBatchLevelCleanroomBatch) throws ServerArchipelException;

	/**
	 * ouorp is typed as ArrayList of OrderedUsedORPack, while webusr and customer are passed as
	 * whole objects.
	 */
	void sendMailToConfirmORPackForWeb(WEBUser webusr, Customer customer, ArrayList<OrderedUsedORPack> ouorp) throws ServerArchipelException;

	boolean isWashingProcesAlternative(String washing, String mainWashingProcesCode) throws ServerArchipelException;

	/**
	 * This and updateCleanroomBatchToPreviousStatus share one signature: a list of batch IDs, then
	 * int batchStatusID and int executedOperation, so calling the wrong one compiles unnoticed.
	 */
	void updateCleanroomBatchToNextStatus(List<Long> cleanroomBatchIDList, int batchStatusID, int executedOperation) throws ServerArchipelException;

	/**
	 * dateOfCollectionLong is a date passed as a long.
	 */
	boolean existsPickUpContainersForThisDateAndCustomer(long dateOfCollectionLong, long customerID) throws ServerArchipelException;

	void updateCleanroomBatchToPreviousStatus(List<Long> cleanroomBatchIDList, int batchStatusID, int executedOperation) throws ServerArchipelException;

	void updateRepairBatch(long cleanroombatchID, boolean checked) throws ServerArchipelException;

	boolean validateWashingProcessForBatchItems(long cleanroombatchID, long dtoCleanroombatchWashingProcess) throws ServerArchipelException;

	long isItemScannedInOtherBatch(long outscannedIn, long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Declares no checked exception, unlike its neighbours, and returns a List so one scan can
	 * report several CleanroomBatch.ItemValidation values.
	 */
	List<CleanroomBatch.ItemValidation> validateOutscannedItemInCleanroomBatch (UniqueItemScanInfo uisi, CleanroomBatch cleanroombatch, boolean validateWashingProcess, long productAlternativeID, long sizeDefinitionID, boolean validateMarketSegment, int ssUnexpAllowanceCRBOutScan);

	/**
	 * Returns an int, the same type as CleanroomBatch.batchStatus.
	 */
	int getCleanroomBatchStatus(long cleanroombatchID) throws ServerArchipelException;

	List<DTOCleanroomBatchDetails> getCleanroomBatchViewContents(long cleanroombatchID, boolean clean) throws ServerArchipelException;

	/**
	 * Both delete lists of selected rows; the first takes DTO rows, the second
	 * CleanroomBatchCountContent objects.
	 */
	void deleteCleanroomBatchContent(List<DTOCleanroomBatchDetails> cleanroomBatchContentSelected) throws ServerArchipelException;

	void updateStatusForCleanroomBatch(long cleanroombatchID) throws ServerArchipelException;

	List<CleanroomBatchCountContent> getCleanroomBatchCountContents(long outscannedOut) throws ServerArchipelException;

	void deleteCleanroomBatchCountContent(List<CleanroomBatchCountContent> cleanroomBatchCountContentSelected) throws ServerArchipelException;

	void modifyCleanroomBatchCountContent(CleanroomBatchCountContent cbcc) throws ServerArchipelException;

	void updateBatchWhenReopen(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Takes the whole CleanroomBatchCustomer, whose deliveryDate is a java.sql.Date.
	 */
	void updateDeliveryDateForCleanroomBatchCustomer(CleanroomBatchCustomer dcbc) throws ServerArchipelException;

	/**
	 * soilLine is a SoilCountLine and customerContainer a plain String, the same container form
	 * CleanroomBatchCountContent keeps.
	 */
	int getQuantityForSoilCountLine(long outScannedOut, SoilCountLine soilLine, String customerContainer) throws ServerArchipelException;

	List<DTOCleanroomBatch> getCollectionForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException;

	List<TreatmentType> getTreatmentTypesForSterilizer(Sterilizer sterilizer) throws ServerArchipelException;

	/**
	 * specified is a boolean switch next to the treatment type ID and the DTO.
	 */
	SterilizationRun findSterilizationRunForCleanroomBatchOrItem(long treatmentTypeId, DTOCleanroomBatchDetails dto, boolean specified) throws ServerArchipelException;

	/**
	 * The create and update variants take the same three parameters in the same order.
	 */
	void createSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sterilizationRun, DTOCleanroomBatchDetails dto, long batchId) throws ServerArchipelException;

	void updateSterilizationRunAndUpdateCleanRoomBatch(SterilizationRun sterilizationRun, DTOCleanroomBatchDetails dto, long batchId) throws ServerArchipelException;

	void updateAfterBatchRejection(CleanroomBatch cb, long employeeId) throws ServerArchipelException;

	/**
	 * completeDelivery and partialDelivery are both lists of DTOCleanroomBatchDetails, separated
	 * by cbID; passing them in the wrong order still compiles.
	 */
	void updateSterilizationRunAndCountForAutocomplete(SterilizationRun sr, List<DTOCleanroomBatchDetails> completeDelivery, long cbID, List<DTOCleanroomBatchDetails> partialDelivery) throws ServerArchipelException;

	void updateCleanCountForCleanroomBatchDetails(long srID, DTOCleanroomBatchDetails dto, long batchId) throws ServerArchipelException;

	void updateCleanCountDeliveryForAutocomplete(long batchId, List<DTOCleanroomBatchDetails> dto) throws ServerArchipelException;

	void updateBatchStatusToCompleted(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * batchToClose is an int, separate from the CleanroomBatch passed with it.
	 */
	void closeCleanroomBatch (CleanroomBatch cb, int batchToClose) throws ServerArchipelException;

	List<DistributionPoint> getDistributionPointsForBatch(long outscannedOut) throws ServerArchipelException;

	/**
	 * Returns an int, the same type as CleanroomBatchPKBox.boxNumber.
	 */
	int getNextBoxLabelNumber(long distributionPointID) throws ServerArchipelException;

	/**
	 * A box is identified by distribution point ID, batch ID and box number, the three values
	 * CleanroomBatchPKBox holds.
	 */
	List<CleanroomBatchPKBoxQty> getProductsForBoxLabel(long distributionPointID, long cleanroomBatchId, int boxNumber, boolean showUsedDPproducts) throws ServerArchipelException;

	/**
	 * Takes the selected CleanroomBatchPKBoxQty rows and returns a long.
	 */
	long createOrUpdateBoxLabel(List<CleanroomBatchPKBoxQty> selectedProductsList) throws ServerArchipelException;

	DTOCleanroomBatchContent getBatchInfoForBoxNumber(long internalBatchID, int boxNumber) throws ServerArchipelException;

	List<DTOCleanroomBatchDetails> getCleanroomBatchViewSummary(long cleanroomBatchId) throws ServerArchipelException;

	/**
	 * sterile chooses between the two location kinds in one call, while
	 * existsORPackOnProducingDepositLocation below takes both location strings at once and returns
	 * an int.
	 */
	List<String> getDepositInSterileOrNonSterile(long intBusinessUnit, boolean sterile) throws ServerArchipelException;

	List<BusinessUnit> getAllBUORDeliverToBU(long intOrBusinessUnit) throws ServerArchipelException;

	List<BusinessUnit> getAllBUORProducingForBU(long deliveryBusinessUnit) throws ServerArchipelException;

	int existsORPackOnProducingDepositLocation(long intbuID, String sterileLocation, String nonsterilelocation) throws ServerArchipelException;

	boolean existsORPackOnDeliveryDepositLocation(long intBusinessUnitID, long deliveryBusinessUnitID, String oldValue, int packLocationType) throws ServerArchipelException;

	/**
	 * oldTentativeLocation and newTentativeLocation are adjacent Strings; swapping them still
	 * compiles.
	 */
	void updateDeliveryDepositLocationForORPack(long intBusinessUnitID, long deliveryBusinessUnitID, String oldTentativeLocation, String newTentativeLocation, int tentativeLocationType) throws ServerArchipelException;

	ORDeliverBusinessUnit getORDeliveryBU(long intBUID, long deliveryBUID) throws ServerArchipelException;

	ArrayList<DTODepositORPacks> getDepositORPacks(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<DTODepositORPackContents> getDepositORPackDetails(SelectionCriteria sc, long intBUID, long deliveryBUID, long patternID, long statusID, long stayID) throws ServerArchipelException;

	/**
	 * Returns a date as a long; isSterilizationDateRequired below answers with a boolean from
	 * pick-up lines and a customer ID.
	 */
	long getSterilizationDateIfRequired(long outscanedOut, long distributionPointID) throws ServerArchipelException;

	/**
	 * newSterilizationDate is a long, while CleanroomBatchContent keeps its sterilization date as
	 * a java.sql.Date.
	 */
	void updateSterilizationDateForBatch(CallbackObject co, long newSterilizationDate, long cleanroomBatchID) throws ServerArchipelException;

	boolean isSterilizationDateRequired(List<SoilLine> pickUpLines, long customerID) throws ServerArchipelException;

	boolean existItemsInBatchWithSterilizationDate(long cleanroomBatchID) throws ServerArchipelException;

	String getCustomerContainerForOutscanPool(UniqueItemScanInfo uisi, long cbID, long customerID) throws ServerArchipelException;

	long getMaxSoilCountDateForCleanRoomBatch (long intCompanyBU, long deliveryPointID) throws ServerArchipelException;

	/**
	 * The business unit ID comes first and the charge number second.
	 */
	SterilizationRun findSterilizationRunForChargeNumberAndBU(long SRBusinessUnit, String chargeNumber) throws ServerArchipelException;

	void addSterilizationRunForCleanRoomBatch(long sterilizationID, DTOCleanroomBatchDetails dto, long clrBatchID) throws ServerArchipelException;

	List<DTOCleanroomBatchPerCustomer> getCollectionPerCustomerForCleanroomBatchPacking(SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Takes one DTOCleanroomBatchPerCustomer, the element type returned by the method above.
	 */
	List<DTONumber> getCleanroomBatchPerCustomerForCleanroomBatchPacking(DTOCleanroomBatchPerCustomer dto) throws ServerArchipelException;

	List<FlexibleStorageLocation> getAllFSLCollectionForDistribPoint(long distribPointID) throws ServerArchipelException;

	boolean hasFlexibleStorageLocationForDistribPoint(long distribPointID) throws ServerArchipelException;

	boolean existsFlexStorageLocationForPlantDep() throws ServerArchipelException;

	/**
	 * Looks up by a String unique ID; removeAll below removes a whole list of locations in one
	 * call.
	 */
	FlexibleStorageLocation getFlexibleLocationForUniqueID(String uniqueID) throws ServerArchipelException;

	void removeAll(List<FlexibleStorageLocation> flexStorageLocList) throws ServerArchipelException;

	List<FlexibleStorageLocation> getFlexibleStorageForCleanroomBatch(long cleanroombatchID) throws ServerArchipelException;

	List<FlexibleStorageCleanroomBatch> getFlexibleStorageCleanroomBatch(long id) throws ServerArchipelException;

	List<FlexibleStorageLocation> getFlexibleStorageLocationForDistribPointAndPlantDep( long currentlyEditedDistribPointID) throws ServerArchipelException;

	/**
	 * Returns an int, the type validateCustomerForCleanroomBatch takes as
	 * ownBatchLevelCleanroomBatch.
	 */
	int getOwnBatchLevelForCleanroomBatchID(long cleanroomBatchID) throws ServerArchipelException;

	/**
	 * Returns nothing, so any effect shows only through the passed UniqueItem or through stored
	 * data.
	 */
	void setUniqueItemExpirationDate(UniqueItem ui) throws ServerArchipelException;
}
