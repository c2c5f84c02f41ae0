/*
 * Declares the contract-manager operations that clients call. They cover product-list-per-customer
 * lookup and maintenance, rental quantity adjustments, customer and general prices and discounts
 * with ratification, delivery-date and route-stop queries, contract customers, compliancy,
 * quantity control and special charges. Dates travel as long values, and most records are
 * addressed by long IDs. Customer, product, size definition and finishing method IDs together form
 * the usual key for a product list entry. Nearly every method declares ServerArchipelException,
 * and several return PersistentObject or a raw List, leaving casts to the caller.
 */
package obvatia.bl.contract;

import java.util.List;
import java.util.Map;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.PriceSettingsForPLPCDTO;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.price.CustomerWashPrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GenericDiscount;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCode;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber;
import obvatia.dto.DTOTwoIntegers;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.contract.DTOContractCustomerForQuantityControl;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.dto.contract.DTOEDI_I_ContractPOLine;
import obvatia.dto.contract.DTOProductListPerCustomer;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.dto.price.CurrentRentPricesForPLPCDTO;
import obvatia.dto.price.DTOPriceRatification;
import obvatia.dto.scan.DTODetailsForReturnToStock;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/** The operations of ContractMgr that the clients call. */
public interface IContractMgr {

    /**
     * Returns List<? extends SizeDefinition>, so callers can read elements as SizeDefinition, but
     * the compiler rejects adding any element except null. Three booleans sit between the long
     * parameters, so swapping two of them still compiles.
     */
    List<? extends SizeDefinition> getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar, long distributionPointID, boolean excludeConvertedPlpc, long fmID, long deliveryDate) throws ServerArchipelException;

    /**
     * Unlike getAllProductContractSizes, this returns a concrete List<SizeDefinition>. Besides
     * customer and product it takes two extra IDs, named as filters for a price list per
     * customer's customer and finishing method.
     */
    List<SizeDefinition> getProdContractSizeDefInPriceListPerCustomer(long customerID, long productID, long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID) throws ServerArchipelException;

    /**
     * Returns a raw List, so the element type is unchecked and callers must cast each element. The
     * only input is a SelectionCriteria.
     */
    List getDetailsAllResidentialProductListsPerCustomer(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Also returns a raw List. visibleColumns is a plain String passed alongside the criteria, and
     * this signature does not fix its format.
     */
    List getAllProductListsPerCustomer(SelectionCriteria sc, String visibleColumns) throws ServerArchipelException;

    /**
     * Adds a ProductListPerCustomer together with its StandardDeliveryLine list and
     * MatOrderingInfo in one call. It reports back through a DTONumber, where
     * addProductListPerCustomer returns a bare long.
     */
    DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List<StandardDeliveryLine> sdlLines, MatOrderingInfo matInfo, long routeAssistantTransaction_ID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException;

    long addProductListPerCustomer(ProductListPerCustomer productListPerCustomer, boolean createPgpcAndCustomerActivities) throws ServerArchipelException;

    /**
     * Returns a String rather than void. Four booleans follow the object, and because they share
     * one type, passing them in the wrong order still compiles.
     */
    String updateProductListPerCustomer(ProductListPerCustomer obj, boolean updateUnderlyingSDLEndDate, boolean quitMat, boolean updateActualCostReportPrice, boolean updateInventoryExceedingControlMax) throws ServerArchipelException;

    /**
     * Returns an int for the customer, product, size and finishing method key at ldate.
     * checkAlsoForDate is a separate flag alongside the date.
     */
    int getFixedRentQuantity(long ldate, long customerID, long productID, long sizeID, long finMethodID, boolean checkAlsoForDate) throws ServerArchipelException;

    void deleteProductListPerCustomer(long id) throws ServerArchipelException;

    /**
     * This and the next getProductListPerCustomer... methods share the lookup key customerID,
     * productID, sizeDefinitionID and finishingMethodID. Most also take a long date, and only this
     * one takes getDummy.
     */
    ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate, boolean getDummy) throws ServerArchipelException;

    ProductListPerCustomer getProductListPerCustomerForReplacementRenewal(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

    ProductListPerCustomer getProductListPerCustomerSmallInfo(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

    /**
     * The one variant in this group without a date parameter; it is keyed by the four IDs alone.
     */
    ProductListPerCustomer getProductListPerCustomerAndProductSize(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    /**
     * Takes a UniqueItem instead of the four IDs and returns a DTODetailsForReturnToStock rather
     * than a ProductListPerCustomer.
     */
    DTODetailsForReturnToStock getPLPCForUniqueItem(UniqueItem ui) throws ServerArchipelException;

    ProductListPerCustomer getProductListPerCustomerForResValue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

    ProductListPerCustomer getProductListPerCustomerForIssue(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException;

    /**
     * Takes an int weekNo in addition to the usual four IDs and date, and answers with a boolean.
     */
    boolean isProductInActiveSeasonChargedWashings(long ldate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID, int weekNo) throws ServerArchipelException;

    /**
     * The delivery-date queries here differ mainly in return type. This one yields a bare long,
     * getNextRouteStopForCustomer a RouteStop, and the WithRouteStop and AndRouteStop variants
     * their own types. Only this one takes lookForStopMovedin and addNrDays.
     */
    long getNextDeliveryDate(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, boolean lookForStopMovedin, long addNrDays, long deliveryPointID) throws ServerArchipelException;

    RouteStop getNextRouteStopForCustomer(long date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

    /**
     * Typed as PersistentObject, so callers cast to the concrete class they expect;
     * getFreeOfChargeAdjustment below works the same way.
     */
    PersistentObject getRentalQuantityAdjustment(long id) throws ServerArchipelException;

    /**
     * The adjustment is typed as PersistentObject, so the compiler does not restrict which
     * subclass is passed in. The method returns a long.
     */
    long addRentalQuantityAdjustmentAndAutosoilQty(PersistentObject obj, long routeAssistantTransactionID) throws ServerArchipelException;

    void deleteAndRecreateAutosoilQtyRecords(long plpdID) throws ServerArchipelException;

    /**
     * Has exactly the same parameters as updateRentalQuantityAdjustment below, so the two are told
     * apart only by name. initialReasonCode is passed separately from obj.
     */
    void updateRentalQuantityAdjustmentAndAutosoilQty(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException;

    void updateRentalQuantityAdjustment(PersistentObject obj, ReasonCode initialReasonCode) throws ServerArchipelException;

    /**
     * deleteRentalQuantityAdjustment and deleteRentalQtyAdjustment both take a single adjustment
     * ID. Only the second returns a long.
     */
    void deleteRentalQuantityAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException;

    long deleteRentalQtyAdjustment(long rentalQuantityAdjustmentID) throws ServerArchipelException;

    void updateAutosoilForPLPC(long productListPerDistributionPointID) throws ServerArchipelException;

    PersistentObject getFreeOfChargeAdjustment(long id) throws ServerArchipelException;

    List<ProductListPerDistributionPoint> getAllPLPDPForPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    /**
     * Takes two IDs and returns a POUpdateInfo. The web variant below takes whole orderings and
     * returns nothing.
     */
    POUpdateInfo swapPLPDPCountSequences(long plpdpID1, long plpdpID2) throws ServerArchipelException;

    /**
     * originalPlpdpIdOrder and newPlpdpIdOrder are two long arrays passed together with webUserId.
     * The signature does not tie their lengths to each other.
     */
    void swapPLPDPCountSequencesForWeb(long[] originalPlpdpIdOrder, long[] newPlpdpIdOrder, long webUserId) throws ServerArchipelException;

    /**
     * Returns ContractsPerCustomer records, each of which carries its own Customer reference along
     * with the contract terms held in that class.
     */
    List<ContractsPerCustomer> getAllContractsPerCustomers(long customerID) throws ServerArchipelException;

    /**
     * Returns a PersistentObject for a customer and a long date, so callers must cast the result.
     */
    PersistentObject getActiveContract(long customerID, long lDate) throws ServerArchipelException;

    /**
     * saveAllCustomerDiscounts is overloaded. This form takes a List<? extends GenericDiscount>
     * and no parent, while the other takes a parent PersistentObject and a raw List, so which form
     * is called depends on whether a parent is passed.
     */
    void saveAllCustomerDiscounts(int priceType, List<? extends GenericDiscount> lines) throws ServerArchipelException;

    /**
     * prices is a raw List, so any element type compiles. priceType is a plain int, so any value
     * is accepted at compile time.
     */
    void saveAllCustomerPrices(int priceType, PersistentObject parentPO, List prices) throws ServerArchipelException;

    void saveAllCustomerDiscounts(int priceType, PersistentObject parentPO, List discounts) throws ServerArchipelException;

    /**
     * Returns a raw List for the given price type and parent, so callers cast each element; the
     * discounts counterpart below is typed the same way.
     */
    List getAllCustomerPrices(int priceType, PersistentObject parentPO) throws ServerArchipelException;

    List getAllCustomerDiscounts(int priceType, PersistentObject parentPO) throws ServerArchipelException;

    /**
     * Takes the int priceComponent after the parent, the reverse of the other price lookups, where
     * the int comes first.
     */
    List getAllBudgetProtectionCustomerPrices(PersistentObject parentPO, int priceComponent) throws ServerArchipelException;

    /**
     * findPriceWithVolume below takes the same arguments as this method plus an int qty.
     */
    GenericPrice findPrice(int priceType, PersistentObject po, long ldate) throws ServerArchipelException;

    GenericPrice findPriceWithVolume(int priceType, PersistentObject po, long ldate, int qty) throws ServerArchipelException;

    /**
     * Takes the ProductListPerCustomer object itself rather than the four IDs, together with a
     * long date and an int washPriceType.
     */
    CustomerWashPrice findCustomerWashPrice(ProductListPerCustomer plpc, long ldate, int washPriceType) throws ServerArchipelException;

    GenericDiscount findDiscount(int priceType, PersistentObject po, long ldate) throws ServerArchipelException;

    void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException;

    void deleteCustomerDiscount(int priceType, GenericDiscount discount) throws ServerArchipelException;

    /**
     * Returns a Map<Integer, Integer> for one customer and date. The type alone does not say what
     * the keys and values mean, and the discount counterpart below has the same shape.
     */
    Map<Integer, Integer> getSpecificPriceListPriorities(long customerID, long ldate) throws ServerArchipelException;

    Map<Integer, Integer> getSpecificDiscountListPriorities(long customerID, long ldate) throws ServerArchipelException;

    boolean existsPLPCForSeasonType(long seasonTypeID) throws ServerArchipelException;

    List getProductsInServiceDataContainer(SelectionCriteria sc, boolean loadPrices, boolean loadRentalQuantity, boolean loadOnlyActivePlpc) throws ServerArchipelException;

    /**
     * existsPLPC returns an int, not a boolean, so callers compare its value rather than test it.
     * This one-argument overload omits sizeStar.
     */
    int existsPLPC(ProductListPerCustomer plpc) throws ServerArchipelException;

    int existsPLPC(ProductListPerCustomer plpc, boolean sizeStar) throws ServerArchipelException;

    /**
     * Range bounds come in min/max pairs for departments, dips and functions, each given both as
     * an ID and as a code. Department and dip codes are long while function codes are String.
     * reasonCodeID and reasonCode are passed as a pair, and includeAlsoPrices closes the list.
     */
    void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> plpcOld, List<ProductListPerCustomer> plpcNew, List<Integer> val, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode, long maxDipCode, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode, boolean includeAlsoPrices) throws ServerArchipelException;

    /**
     * Department bounds arrive as Department objects rather than IDs, unlike
     * changeFinishingMethod. The three trailing booleans and connectYN share one type, so their
     * order must match exactly.
     */
    void connectTemplateMethod(CallbackObject pl, String dialogCode, ProductListPerCustomer plpc, WearerFunction wf, boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem, boolean bRemoveFlagForMisingEmblem, Department min_Dep, Department max_Dep, boolean connectYN) throws ServerArchipelException;

    /**
     * Has no throws clause, unlike its overload below, so an implementing method cannot declare
     * checked exceptions on it. It takes a list of DTOWearerProduct instead of IDs.
     */
    boolean existsNotCompletedWorkOrders(List<DTOWearerProduct> wearerInvetories);

    /**
     * Returns a long. getNextDeliveryDateWithRouteStopFromWearer returns a
     * DTODeliveryDateWithRouteStop and additionally takes wearerID, plpcID and
     * useCustomerPlantWhenNoPlpc.
     */
    long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

    DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException;

    /**
     * Starts from processingPlantID instead of a department and returns a
     * DTORouteDeliveryDateInfo.
     */
    DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException;

    /**
     * Takes only two IDs and a long start date, and returns nothing.
     */
    void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException;

    /**
     * Takes a GeneralPriceList object rather than its ID, and returns a raw List.
     */
    List loadAllPriceLines(GeneralPriceList priceList, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * ResValSchemePerPLPCReasonCode has a full set of add, update, get, list and delete
     * operations. Add returns a long, get is typed PersistentObject, and the list is keyed by
     * plpcID.
     */
    long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode resValSchemePerPLPCReasonCode) throws ServerArchipelException;

    void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode resValSchemePerPLPCReasonCode) throws ServerArchipelException;

    PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException;

    List<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCode(long plpcID) throws ServerArchipelException;

    void deleteResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException;

    /**
     * Takes the ID of a ResValSchemePerPLPCReasonCode together with a reason code ID and returns a
     * ResidualValueScheme.
     */
    ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long resValSchemePerPLPCReasonCodeID, long reasonCodeID) throws ServerArchipelException;

    /**
     * Takes no arguments and answers with a boolean.
     */
    boolean isWashCOGPriceDefined() throws ServerArchipelException;

    /**
     * The COG lookups narrow step by step: products for a customer, sizes for a product, then
     * finishing methods for a product and size.
     */
    List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException;

    List<SizeDefinition> getAllSizesWithCOGPrice(long productID) throws ServerArchipelException;

    List<FinishingMethod> getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * merchanType and billType are lists of Integer codes. filterForInternalCalcAndBatchJob is the
     * same flag name used by getAllProductsWithCOGPrice.
     */
    List<ProductListPerCustomer> getAllProductListPerCustomer(long customerID, List<Integer> merchanType, List<Integer> billType, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException;

    /**
     * Returns a ProductListPerCustomer given only the four IDs, with no date.
     */
    ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    /**
     * Takes a WebLanguagesDTO and onlyForNormStock, and returns a PersistentObject that callers
     * cast.
     */
    PersistentObject getStandardDeliveryMinInfoForWeb(long id, WebLanguagesDTO webLanguagesDTO, boolean onlyForNormStock) throws ServerArchipelException;

    boolean isPLPCUniqueCoded(long customerID) throws ServerArchipelException;

    /**
     * onlyShowActive is the only filter besides customerID.
     */
    List<ContractCustomer> loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException;

    /**
     * filterBy is an int and value is a String. currentCustomerID and loggedInCustomerID are two
     * separate customer IDs, so swapping them still compiles.
     */
    List<Contract> loadAllAvailableContracts(SelectionCriteria sc, int filterBy, String value, long currentCustomerID, long loggedInCustomerID) throws ServerArchipelException;

    List getAllContractsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Returns a PersistentObject; callers cast it to Contract.
     */
    PersistentObject getContract(long id) throws ServerArchipelException;

    List<GeneralPriceList> getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException;

    List<ContractPriceList> getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException;

    /**
     * Checks by product and customer only, whereas isProductDefinedInPriceListPerCustomer below
     * takes the full four-ID key.
     */
    boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException;

    boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException;

    /**
     * Takes no arguments and returns a raw List, so element types are unchecked.
     */
    List getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException;

    long getDeliveryStandardForDistributionPoint(long distributionpointID) throws ServerArchipelException;

    /**
     * Overload of existsNotCompletedWorkOrders keyed by wearerEmploymentID with product, size and
     * finishing method IDs. Unlike the list form, it declares ServerArchipelException.
     */
    boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    /**
     * Shares the customer, product, size, fm and date-range arguments with
     * getOverlappingTemporaryDelStops below. overlappingTempDelStop_ids is a raw List, so any
     * element type compiles.
     */
    void addTempDelStops(PersistentObject obj, long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate, List overlappingTempDelStop_ids) throws ServerArchipelException;

    List<TemporaryDeliveryStop> getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate) throws ServerArchipelException;

    List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException;

    boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException;

    /**
     * Takes a stock room ID, a String languageCode and WorkOrder objects, and returns a list of
     * Long IDs.
     */
    List<Long> getWorkOrderIDsForReport(long stockRoomID, String languageCode, List<WorkOrder> worders) throws ServerArchipelException;

    /**
     * The one-argument overload omits isForCurrentCustomerOnly. Both forms return GeneralPriceList
     * entries.
     */
    List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException;

    List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException;

    /**
     * Returns an int for a distribution point with product, size and finishing method IDs.
     */
    int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException;

    /**
     * priceType sits between the customer ID and the price list ID, and the date is the long
     * dateActive.
     */
    PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive) throws ServerArchipelException;

    /**
     * Takes three business-unit IDs followed by three booleans. Because the booleans share one
     * type, swapping any two of them still compiles.
     */
    List<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customerID, long processBuID, long invoiceBuID, long internalProcessingBuID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException;

    /**
     * Returns a raw List keyed by customer ID alone.
     */
    List getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException;

    boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException;

    /**
     * Takes a list of Long contact IDs and returns a list of String.
     */
    List<String> sendEmail(List<Long> conatctIDs) throws ServerArchipelException;

    DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

    void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException;

    List<Long> getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Takes a single int chargeExcess and a list of Long IDs in one call.
     */
    void updateChargeExcess(int chargeExcess, List<Long> plpcIDs) throws ServerArchipelException;

    /**
     * Takes a SelectionCriteria and returns a raw List.
     */
    List getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException;

    List<RentalQuantityAdjustment> getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException;

    List<ResidualValueScheme> getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException;

    void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException;

    /**
     * Takes both a general price list ID and a contract price list ID, plus an int pricetype.
     * deletePriceListFromContractAndGeneralPriceList takes the same two IDs in the opposite order.
     */
    void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException;

    boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException;

    void deletePriceListFromContractAndGeneralPriceList(long cplID, long gplID) throws ServerArchipelException;

    /**
     * Returns a primitive double, so no null result is possible.
     */
    double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException;

    ProductSize getProductSize(long productID, long sizeDefinitionID) throws ServerArchipelException;

    /**
     * The ratification set repeats one pattern four times: general prices, general discounts,
     * customer prices and customer discounts. Each has a getter returning DTOPriceRatification
     * rows, plus confirm and delete methods that take the same row type back. Only the price
     * getters take currencyID.
     */
    List<DTOPriceRatification> getGeneralPricesForRatificationDialog(int priceType, long generalPriceListID, long currencyID) throws ServerArchipelException;

    void confirmRatificationForGeneralPrices(List<DTOPriceRatification> prices) throws ServerArchipelException;

    void deleteGeneralPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

    List<DTOPriceRatification> getGeneralDiscountsForRatificationDialog(int priceType, long generalPriceListID) throws ServerArchipelException;

    void confirmRatificationForGeneralDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException;

    void deleteGeneralDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

    List<DTOPriceRatification> getCustomerPricesForRatificationDialog(long customerID, int priceType, long currencyID) throws ServerArchipelException;

    void confirmRatificationForCustomerPrices(List<DTOPriceRatification> prices) throws ServerArchipelException;

    void deleteCustomerPricesForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

    List<DTOPriceRatification> getCustomerDiscountsForRatificationDialog(long customerID, int priceType) throws ServerArchipelException;

    void confirmRatificationForCustomerDiscounts(List<DTOPriceRatification> prices) throws ServerArchipelException;

    void deleteCustomerDiscountsForRatification(List<DTOPriceRatification> prices) throws ServerArchipelException;

    /**
     * Returns a POUpdateInfo for a contract, the same type swapPLPDPCountSequences returns.
     */
    POUpdateInfo getPOUpdateInfo(long contractId) throws ServerArchipelException;

    List<ContractCompliancy> getAllContractCompliancyForContract(long contractID) throws ServerArchipelException;

    /**
     * Takes a contract ID and a compliancy template ID and returns the contract's
     * ContractCompliancy list.
     */
    List<ContractCompliancy> applyCompliancyTemplateToContract(long contractID, long compliancyTemplateID) throws ServerArchipelException;

    boolean isSystemUserInMaintenanceGroup(long contractID, long systemUserID) throws ServerArchipelException;

    boolean existsCustAndPriceType(long customerID, int priceType) throws ServerArchipelException;

    /**
     * prices is a raw List. The result is the ContractPriceList, not the stored prices.
     */
    ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException;

    /**
     * Takes a GeneralPriceList object and a PersistentObject along with priceType and a long date.
     */
    GenericPrice findGeneralContractPrice(int priceType,GeneralPriceList priceList,PersistentObject po, long ldate) throws ServerArchipelException;

    List<ContractBrand> getContractBrandsForContract(long contractID) throws ServerArchipelException;

    List<ContractEmbTempBrand> getAvailableContractEmblemTemplatesForBrand(long contractID, long brandID) throws ServerArchipelException;

    /**
     * Returns ContractWearerFuncBrand rows, each pairing a ContractBrand with a
     * ContractWearerFunction, for one contract and brand.
     */
    List<ContractWearerFuncBrand> getAvailableContractWearerFunctionsForBrand(long contractID, long brandID) throws ServerArchipelException;

    List<DTOContractCustomerForQuantityControl> getContractCustomersForQuantityControl(long contractID) throws ServerArchipelException;

    boolean hasAccessForUserGroup(long gplID, long userGrpId) throws ServerArchipelException;

    /**
     * Creating and storing share identical parameters: a ContractComponentQtyCtrl plus the DTO
     * list type returned by getContractCustomersForQuantityControl.
     */
    void createContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl, List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException;

    void storeContractComponentsForQuantityControl(ContractComponentQtyCtrl contractComponentQtyCtrl, List<DTOContractCustomerForQuantityControl> contractCustomersForQuantityControl) throws ServerArchipelException;

    /**
     * requiredQtyControlInt is an int passed with the four-ID key, and the method returns a
     * boolean.
     */
    boolean getQtyControl(long customerID, long productID, long sizeDefinitionID, long finishigMethodID, int requiredQtyControlInt) throws ServerArchipelException;

    boolean doesProductHaveQtyControl(long customerID, long productID) throws ServerArchipelException;

    boolean getConsumptionPointQtyControl(long customerID) throws ServerArchipelException;

    boolean updateEmblemTemplateGroupForCompliancy(long contractID, List<Long> customerIds) throws ServerArchipelException;

    List<ContractCustomer> getActiveContractCustomerForContractID(long contractID) throws ServerArchipelException;

    /**
     * The import queries take no long ID. Headers are listed without arguments, while lines and
     * deletion are keyed by the String uspsOrderNumber.
     */
    List<DTOEDI_I_ContractPOHeader> getContractPOsAwaitingImport() throws ServerArchipelException;

    List<DTOEDI_I_ContractPOLine> getContractPOLinesAwaitingImport(String uspsOrderNumber) throws ServerArchipelException;

    void deleteEDI_I_ContractPO(String uspsOrderNumber) throws ServerArchipelException;

    boolean isContractProductBrandless(long contractID, long productID, long finishingMethodID) throws ServerArchipelException;

    boolean hasDefaultPriceForSelectedCurrency(int priceType, long currencyID, long generalPriceListID) throws ServerArchipelException;

    /**
     * Returns an int, while the neighbouring contract-product queries return booleans.
     */
    int getAllowReturnToStockForContractProduct(long contractProductID) throws ServerArchipelException;

    boolean hasGarmentLossForContractProduct(long contractProductID) throws ServerArchipelException;

    boolean hasGarmentMaintenanceForContractProduct(long contractProductID) throws ServerArchipelException;

    boolean hasMBYOForContractProduct(long contractProductID) throws ServerArchipelException;

    boolean isMerchandiseBuyoutCharge(long customerID) throws ServerArchipelException;

    void updateCompliancyRuleForEmblemTemplates(long contractID, int compliancyRule) throws ServerArchipelException;

    void updateCompliancyRuleForWearerFunctions(long contractID, int compliancyRule) throws ServerArchipelException;

    boolean existCustomersUsingQM(long brandID) throws ServerArchipelException;

    /**
     * Returns a primitive double. It takes Contract and Product objects but a long finishing
     * method ID.
     */
    double getRentProductPricePerContract(Contract contract, Product product, long finishingMethodID) throws ServerArchipelException;

    List<StandardDeliveryLine> getAllStandardDeliveryLinesForContractProduct(long contractProductID, int tabNo, long qmGID) throws ServerArchipelException;

    /**
     * The three createUpdateQMGLimit methods share the StandardDeliveryLine list and
     * ContractProductQMGLimit parameters and each return a long. Only the circulating-inventory
     * form adds reasonCodeId.
     */
    long createUpdateQMGLimitAndSetCustomerMaxStandardDeliveryAmount(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException;

    long createUpdateQMGLimitAndSetCustomerMaxFixedRentalQty(List<StandardDeliveryLine> sdlList, ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException;

    long createUpdateQMGLimitAndSetCustomerMaxCircInvQty(List<StandardDeliveryLine> sdlList, long reasonCodeId, ContractProductQMGLimit contractProductQMGLimit) throws ServerArchipelException;

    void updateCustomerFixedRentalQty(StandardDeliveryLine po) throws ServerArchipelException;

    void createUpdateRentalQtyAdjustmentForQMG(ProductListPerDistributionPoint plpd, int qty, String remark) throws ServerArchipelException;

    /**
     * currentSdlIds is a list of Long passed alongside the DTO. The result is two ints in one
     * DTOTwoIntegers.
     */
    DTOTwoIntegers getMaxDelQtyAndSumOfAmountsExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException;

    DTOTwoIntegers getMaxFixRentalQtyAndSumOfQtiesExclCurrentSDL(DTOProductListPerCustomer dtoPlpc, List<Long> currentSdlIds) throws ServerArchipelException;

    /**
     * rqaID is a boxed Long, so null is a valid argument by type. The next method takes a
     * ProductListPerDistributionPoint instead of a DTOProductListPerCustomer.
     */
    DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMG(Long rqaID, DTOProductListPerCustomer dtoPlpc) throws ServerArchipelException;

    DTOTwoIntegers checkModifiedCirculatingInventoryAgainstQMGNoPLPC(Long rqaID, ProductListPerDistributionPoint plpd) throws ServerArchipelException;

    /**
     * The WebX checks take a RouteTransaction and return two ints as a DTOTwoIntegers, matching
     * the shape of the checks above.
     */
    DTOTwoIntegers getMaxDelQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

    DTOTwoIntegers getMaxCircInvAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

    boolean isCustomerInQMG(long customerId) throws ServerArchipelException;

    DTOTwoIntegers getBillQtyAndSumOfAmountsForWebX(RouteTransaction routeTransaction) throws ServerArchipelException;

    /**
     * Takes the existing CPO ID, its InvoiceLineType list, an int contractPOType and the invoices
     * to change, and returns candidate DTOContractPONumber entries.
     */
    List<DTOContractPONumber> getAllCPOsAvailableForChangingOnMultipleInvoices(long existingCpoId, List<InvoiceLineType> existingCpoInvoiceLineTypes, int contractPOType, List<DTOContractPurchaseOrderUsage> invoicesToChange) throws ServerArchipelException;

    boolean checkInvoiceLinkedToPo(long contractPurchaseOrderId) throws ServerArchipelException;

    void updateMerchandiseBuyoutChargeForCompliancy(long customerID, boolean newValue) throws ServerArchipelException;

    boolean existsCustomerSpecificInsurancePriceList(long customerID) throws ServerArchipelException;

    /**
     * Takes a list of GeneralPriceList together with the contract, customer and contract-customer
     * IDs as three separate longs.
     */
    void removeContractCustomer(List<GeneralPriceList> generalPriceList, long contractID, long customerID, long contractCustomerID) throws ServerArchipelException;

    void updateWearerFunctionGroupForCompliancy(long customerID, long contractID) throws ServerArchipelException;

    List<ContractProductBrand> getContractProductsForAddingWearerFunctionToBrand(long contractWearerFunctionID, long brandID) throws ServerArchipelException;

    boolean isCustomerContractOwner(long customerID) throws ServerArchipelException;

    void updateContractProductsMiscForBrandless(Contract contract, boolean isBrandless) throws ServerArchipelException;

    boolean existsWeeklyRevenue() throws ServerArchipelException;

    boolean existsCPMWithEANNumberOfNANNumberNotNull(long contractID) throws ServerArchipelException;

    void setEANNumberAndNANNumberToNullForCPM(long contractID) throws ServerArchipelException;

    void enforceCustomerPaymentTypeAndMethod(long custID, int paymentMethod, int paymentType) throws ServerArchipelException;

    boolean enforceCustomerGeneratePayment(long custID, int creditCardPayment) throws ServerArchipelException;

    List<ContractCustomer> getAvailableContractCustomersForAddingWearerFunction(long contractID, long contractWearerFunctionID) throws ServerArchipelException;

    /**
     * Both copy operations take a CallbackObject first, then the contract-level object and the
     * ContractCustomer list it is copied to.
     */
    void copyContractWearerFunctionToCustomers(CallbackObject pl, ContractWearerFunction contractWearerFunction, List<ContractCustomer> contractCustomers) throws ServerArchipelException;

    void copyContractEmblemTemplatesToCustomers(CallbackObject pl, ContractEmbTemp contractEmbTemp, List<ContractCustomer> contractCustomers) throws ServerArchipelException;

    ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException;

    void setMBYOCustomerExtraInfoDetails(long customerID, boolean mbyoValue) throws ServerArchipelException;

    /**
     * Takes a CallbackObject, the Contract and the new end date as a long.
     */
    void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException;

    /**
     * Has no throws clause. It returns a three-level structure of Integer keys leading down to
     * lists of Integer, built from a list of years and a Customer.
     */
    Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer);

    /**
     * Takes SpecialCharge objects and returns ContractSpecialCharge records, each of which pairs a
     * contract ID with one SpecialCharge.
     */
    List<ContractSpecialCharge> storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException;

    /**
     * Keyed by contract ID and special charge ID, the same two values a ContractSpecialCharge
     * holds. The result is typed PersistentObject.
     */
    PersistentObject getContractSpecialCharge(long contractID, long specialchargeID) throws ServerArchipelException;

    void deleteContractSpecialCharge(long contractID, long specialchargeID, boolean atCustomer) throws ServerArchipelException;

    /**
     * selectedAll is a boolean placed before the contract and contract special charge IDs.
     */
    List<ContractCustomer> getAvailableContractCustomersForAddingOrRemovingSpecialCharges(boolean selectedAll, long contractID, long contractSpecialChargeID) throws ServerArchipelException;

    /**
     * Receives separate add and remove customer lists in a single call, along with a
     * CallbackObject and the ContractSpecialCharge.
     */
    void addRemoveContractSpecialChargeToCustomers(CallbackObject pl, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> addChargesForCustomers, List<ContractCustomer> removeChargesForCustomers) throws ServerArchipelException;

    void storeContractComponentsForSpecialCharges(long contractID, boolean allowNonContractSpecialCharges) throws ServerArchipelException;

    ContractProductBilling getInfoForRetrievingRentPriceList(long contractProductID) throws ServerArchipelException;

    /**
     * Create, store and load all use ContractComponentProductSettingsChargesDTO. Only load adds
     * logNoDataFound.
     */
    void createContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException;

    void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO contractComponentCharges) throws ServerArchipelException;

    ContractComponentProductSettingsChargesDTO loadContractComponentCharges(long contractID, boolean logNoDataFound) throws ServerArchipelException;

    List<ContractCustomer> getContractCustomersForActivePLPC(long contractID, long contractProductID) throws ServerArchipelException;

    void processUpdateProductToCustomersPLPC(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers) throws ServerArchipelException;

    List<Long> getContractCustomerIDsFromContractIDsList(List<Long> contractIDs) throws ServerArchipelException;

    /**
     * Takes a ContractCustomer and a long date range, and returns a String.
     */
    String getContractCodeForCustomersThatOverlapOnDifferentContracts(ContractCustomer contractCustomer, long startDate, long endDate) throws ServerArchipelException;

    boolean existsRentPriceForCPWMax(int changesPerWeek, int maxInventory, long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException;

    /**
     * Returns ContractCustomerDTO entries for a contract ID and a long end date.
     */
    List<ContractCustomerDTO> getOtherContractsThatOverlapsCurrent(long contractID, long endDate) throws ServerArchipelException;

    List<Long> filterInactiveSizes(long productID, List<Long> sizeDefinitionIDList) throws ServerArchipelException;

    /**
     * Takes a String contract code rather than an ID and returns an int.
     */
    int callResetCompliancyLinksProcedure(String contractCode) throws ServerArchipelException;

    boolean existsServiceEventChargeWithStatusChargedForRQA(long rentalQtyAdjustmetID) throws ServerArchipelException;

    List<ContractDTO> getAllContractsForContractPriceUpdateComboBox()throws ServerArchipelException;

    List<RentalQuantityAdjustment> getRQAPerPLPC(long customerID, long productID, long sizeDefID, long finMethID, long startDate, long endDate) throws ServerArchipelException;

    DTOCode getContractByCustomerAndDate(long customerId, long date) throws ServerArchipelException;

    /**
     * Has no throws clause, so an implementing method cannot declare checked exceptions on it.
     */
    boolean hasContractCompliancy(long contractID);

    CurrentRentPricesForPLPCDTO getCurrentRentPricesForPLPC(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException;

    PriceSettingsForPLPCDTO getPriceSettingsForPLPC(long customerId, long currencyId) throws ServerArchipelException;

    boolean existsActiveLinesForPLPC(long plpcID) throws ServerArchipelException;

    boolean hasNonContractProductsOnContract(long contractID) throws ServerArchipelException;

    boolean existSPChargeOnActiveContractCustomers(long contractID, long specialChargeID) throws ServerArchipelException;

    DTOContractPriceList getDTOContractPriceList(int priceType, long contractID) throws ServerArchipelException;

    /**
     * Returns a boxed Double, so null is possible by type, and unboxing a null into a double
     * throws NullPointerException.
     */
    Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType) throws ServerArchipelException;

    void removeAllGeneralWashPriceList(ProductListPerCustomer plpc, List<GeneralPriceList> generalPriceList) throws ServerArchipelException;

    boolean hasMultipleRecordsInAutoSoilQuantityAndAllValuesAreZero(long plpcID) throws ServerArchipelException;

    /**
     * contractID is a boxed Long, so callers may pass null, while gplId is primitive.
     */
    GeneralPriceList loadDetailsWithContract(long gplId, Long contractID) throws ServerArchipelException;

    boolean priceAlreadyExists(GenericPrice genericPrice) throws ServerArchipelException;

    boolean isEditContractCustStartDateForSystemUser(long systemUserID) throws ServerArchipelException;

    /**
     * Takes the new and old start dates as separate longs and returns a String.
     */
    String checkContractCustomerStartDate(ContractCustomer contractCustomer, long lnewStartDate, long loldStartDate) throws ServerArchipelException;

    /**
     * The standard check and the matching delete below both take an int priceType and a
     * GenericPrice.
     */
    boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException;

    void deleteNotStandardSizeBillingGroupPrice(int priceType, GenericPrice price) throws ServerArchipelException;

    List<Long> filterContractCustmersHavingContractSpecialCharge(long contractID, List<Long> contractCustomerList, List<Long> contractSpecialChargeList) throws ServerArchipelException;

    boolean existsCustomerEndedToday(long contractID, List<Long> customerIds) throws ServerArchipelException;

    /**
     * Like hasContractInventoryExceedingControlMax below, it has no throws clause and returns a
     * primitive value.
     */
    int getContractProductWICMaxInventory(long contractID, long productID, long fmID);

    /**
     * customerIDList holds customer IDs as String values rather than long, and all is a separate
     * boolean.
     */
    boolean updateWearerInventoryGroupForCompliancy(String dialogCode, long contractID, List<String> customerIDList, boolean all) throws ServerArchipelException;

    boolean hasContractInventoryExceedingControlMax(long contractID, long productID, long fmID, int newControlMaxInventory);

    /**
     * Both duplicate checks take a Customer and a Contract object and return lists of String.
     */
    List<String> getDuplicatePrice(Customer customer, Contract contract) throws ServerArchipelException;

    List<String> getDuplicateInactivePriceListsForContract(Customer customer, Contract contract) throws ServerArchipelException;

    /**
     * Takes a customer ID and the full list of ContractCustomer records for that customer.
     */
    void storeAllContractCustomer(long customerID, List<ContractCustomer> contracts) throws ServerArchipelException;

    /**
     * insertEndDate is the only flag alongside the ContractCustomer.
     */
    void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean insertEndDate) throws ServerArchipelException;

    /**
     * Takes a WebLanguagesDTO and budgetRelevant alongside the customer ID and returns Product
     * entries.
     */
    List<Product> getAllActiveProductsPerCustomer(long customerID, WebLanguagesDTO languages, boolean budgetRelevant) throws ServerArchipelException;
}
