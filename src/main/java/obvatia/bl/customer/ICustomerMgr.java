/*
 * Declares the customer-management operations that clients call on CustomerMgr. They cover
 * customers and their activities per business unit, cost centers, delivery and distribution
 * points, patient days, budgets, web users and sessions, surveys, transfers between business
 * units, and price updates per chain. Nearly every method declares ServerArchipelException, so
 * callers must handle it; the callback overload of updatePricePerChain declares none. Many lookups
 * come in overload families that add or drop filter flags, and several results are raw List or
 * PersistentObject, so callers cast to the type they expect. Ids, customer numbers and date
 * parameters are passed as primitive long values.
 */
package obvatia.bl.customer;

import java.util.List;
import java.util.Locale;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Budget2;
import obvatia.bl.garment.CustomerBudgetUnit;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.product.Activity;
import obvatia.bl.scan.ScanAndCount;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOGenerateDeliveryNote;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

/** The operations of CustomerMgr that the clients call. */
public interface ICustomerMgr {

    /**
     * Besides the helper and criteria, eleven boolean switches are passed by position and share
     * one type, so swapping two still compiles. The result is a raw List whose element type the
     * signature does not fix.
     */
    List getDetailsCollectionForTable(CustomerDetailsTableRowHelper customerDetailsTableRowHelper, SelectionCriteria sc, boolean hasInvoicePerActivity, boolean isMAL, boolean hasMinInvoiceAmntToBeReached, boolean hasZipSalesEmpl, boolean hasExportDelNoteInfo, boolean hasPrintTransportLabelsInAdv, boolean hasInternalCalc, boolean hasTRADE, boolean isAMM, boolean hasEDIFaktUS, boolean hasContractPOSubcontractor) throws ServerArchipelException;

    /**
     * Minimum and maximum invoice customers are both keyed by the same pair: invoice business unit
     * id and invoice frequency id.
     */
    Customer getMinInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

    Customer getMaxInvCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

    Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID) throws ServerArchipelException;

    /**
     * The minimum consolidated customer exists only in this flagged form. The maximum has both a
     * two-id form and the flagged form below.
     */
    Customer getMinInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

    Customer getMaxInvConsolidatedCustomer(long invBusinessUnitID, long invoiceFrequencyID, boolean filterForNullCluster, boolean filterInvBUOrNotCA) throws ServerArchipelException;

    /**
     * Returns a DTONumber rather than a Customer, and takes an id to pass alongside the CRM
     * number.
     */
    DTONumber getCustomerForCrmNumber(long exceptThisID, String crmNo) throws ServerArchipelException;

    /**
     * First of three getMinCustomer overloads. They share the leading four arguments and end
     * either with criteria, criteria plus allowed garment insurance codes, or a plain onlyActive
     * flag. All return PersistentObject, so callers cast.
     */
    PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

    PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, SelectionCriteria sc, List<Integer> allowedGarmentInsurances) throws ServerArchipelException;

    PersistentObject getMinCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

    /**
     * Mirrors the three getMinCustomer overloads with the same argument lists.
     */
    PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, SelectionCriteria sc) throws ServerArchipelException;

    PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, SelectionCriteria sc, List<Integer> allowedGarmentInsurances) throws ServerArchipelException;

    PersistentObject getMaxCustomer(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID, boolean defaultBU, boolean onlyActive) throws ServerArchipelException;

    /**
     * Debtor bounds take only the two business unit flags and one id, with no criteria or activity
     * filter.
     */
    PersistentObject getMinDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID) throws ServerArchipelException;

    PersistentObject getMaxDebtor(boolean processedbusinessunit, boolean invoicedbusinessunit, long businessUnitID) throws ServerArchipelException;

    List<Activity> getAllCustomerActivitiesForWEB(List<Long> customerIds, WebLanguagesDTO languages) throws ServerArchipelException;

    /**
     * The search-field form takes a visibleColumns String and a typed List<Integer> of garment
     * insurances. getCustomerSRCData below takes a raw List for the same role, plus an extra
     * Customer.
     */
    List getAllCustomersForSearchField(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, String visibleColumns, List<Integer> allowedGarmentInsurances) throws ServerArchipelException;

    List getCustomerSRCData(SelectionCriteria sc, boolean justDebtors, boolean alsoNotExisting, Customer extraCustomer, List allowedGarmentInsurances) throws ServerArchipelException;

    List<Customer> getAllPayByCustomersForSearchField(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * typeOfDelDay is a plain int selector, so any value compiles.
     */
    List<DeliveryDay> getDeliveryDaysPerCustomer(long customerID, int typeOfDelDay) throws ServerArchipelException;

    List<Day> getSchemeDeliveryDaysOnCustomer(long customerID) throws ServerArchipelException;

    boolean isCustomerDeliveredOnDate(long customerID, long ldate) throws ServerArchipelException;

    long getNoCustomersUsingGarmentDispenser() throws ServerArchipelException;

    long getProcessBUForPWBProduct(long customerID, long productID) throws ServerArchipelException;

    boolean canChangeCutOffDate(long customerID, long invBusinessUnitID) throws ServerArchipelException;

    /**
     * separateInvoice is a boxed Boolean, so null is a third possible value besides true and
     * false. The overload below adds only orderByCutOffDate.
     */
    long getCutOffDate(long customerID, long invBusinessUnitID, Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity) throws ServerArchipelException;

    long getCutOffDate(long customerID, long invBusinessUnitID, Boolean separateInvoice, InvoiceFrequency frequency, boolean hasInvoicePerActivity, boolean orderByCutOffDate) throws ServerArchipelException;

    /**
     * A customer activity is addressed by three ids: customer, activity and processing business
     * unit. deleteCustomerActivities uses the same three plus a flag.
     */
    PersistentObject getCustomerActivities(long id, long activityID, long processBusinessUnitID) throws ServerArchipelException;

    /**
     * add returns a long, while update returns nothing.
     */
    long addCustomerActivities(CustomerActivities obj) throws ServerArchipelException;

    void updateCustomerActivities(CustomerActivities obj) throws ServerArchipelException;

    boolean isAnyWeighingCategoryDefinedForCustomer(long customerId, long processingBuID, long internalBuID) throws ServerArchipelException;

    void deleteCustomerActivities(long customerID, long activityID, long processingBuID, boolean checkPGandWC) throws ServerArchipelException;

    List<CustomerActivities> getAllCustomerActivities(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Unlike the getAllCustomerActivities overloads, which return CustomerActivities, this one
     * returns Activity objects for one customer.
     */
    List<Activity> getAllCustomerActivitiess(long customerID) throws ServerArchipelException;

    List<CustomerActivities> getAllCustomerActivities(long customerID, long currentBUID) throws ServerArchipelException;

    List<CustomerActivities> getAllCustomerActivitiesProcessedByBu(long customerId, long plantId) throws ServerArchipelException;

    CustomerActivities getFirstCustomerActivities(long customerID) throws ServerArchipelException;

    /**
     * Both add methods accept any PersistentObject at compile time and return a long.
     */
    long addCostCenter(PersistentObject obj) throws ServerArchipelException;

    long addDeliveryPoint(PersistentObject obj) throws ServerArchipelException;

    List<CostCenter> getAllCostCentersPerCustomer(long customerID) throws ServerArchipelException;

    List<CostCenter> getAllCostCentersPerCustomerAndCostCenterGroup(long customerID, long costCenterGroupID) throws ServerArchipelException;

    List<CostCenterGroup> getAllCostCenterGroupsPerCustomer(long customerID) throws ServerArchipelException;

    /**
     * The additionalInfo overload returns List<? extends PersistentObject>. Callers can read
     * elements from it but cannot add anything except null.
     */
    List<? extends PersistentObject> getAllCostCentersPerCustomer(long customerID, boolean additionalInfo) throws ServerArchipelException;

    List<ContactPerson> getAllContactPersonsPerCustomer(long customerID, boolean showActiveOnly) throws ServerArchipelException;

    List<ContactPerson> getInvoiceContactPersons(long customerID) throws ServerArchipelException;

    List<ContactPerson> getCustomerInvoiceContactPersons(long customerID, boolean activeOnly) throws ServerArchipelException;

    /**
     * activeYN is a String here, not a boolean as in most other filters.
     */
    List<DeliveryPoint> getAllDeliveryPointsPerCustomer(long customerID, String activeYN, boolean withoutRouteStops) throws ServerArchipelException;

    List<DeliveryPoint> getAllDeliveryPointsPerCustomerForMainCustomerDeliveryPoints(long customerId, SelectionCriteria sc) throws ServerArchipelException;

    DeliveryPoint loadDeliveryPointInfoInclMainCustomer(long deliveryPointId) throws ServerArchipelException;

    /**
     * The one-argument count has no activity filter; the overload below filters on
     * isDistrPointActive.
     */
    int getNoDistrPointsPerCustomer(long customerID) throws ServerArchipelException;

    int getNoDistrPointsPerCustomer(long customerID, boolean isDistrPointActive) throws ServerArchipelException;

    /**
     * Three overloads narrow in steps: by customer, then by onlyActive, then by a delivery date as
     * a long.
     */
    List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID) throws ServerArchipelException;

    List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive) throws ServerArchipelException;

    List<DistributionPoint> getAllDistributionPointsPerCustomer(long customerID, boolean onlyActive, long deliveryDate) throws ServerArchipelException;

    List<DistributionPoint> getAllLinkDistributionPointsPerDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException;

    /**
     * Per-department variants grow by adding loadExtraInfo and then fromSalesOrder flags.
     */
    List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive) throws ServerArchipelException;

    List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive, boolean loadExtraInfo) throws ServerArchipelException;

    List<DistributionPoint> getAllDistributionPointsPerDepartment(long departmentID, boolean onlyActive, boolean loadExtraInfo, boolean fromSalesOrder) throws ServerArchipelException;

    /**
     * Takes a list of department ids for one call instead of one id per call.
     */
    List<DistributionPoint> getDistributionPointsForMultipleDepartments(List<Long> departmentIDs, boolean onlyActive) throws ServerArchipelException;

    void updateDepartments(List<Department> departments) throws ServerArchipelException;

    List<Customer> getCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The cost center is stored together with the id of its previous address.
     */
    void updateCostCenterDeleteOldAddress(CostCenter obj, long prevAddressID) throws ServerArchipelException;

    PersistentObject getCustomerMinimalInfo(long id) throws ServerArchipelException;

    /**
     * Monthly and weekly patient-day reads share year, customer, web user and adjust; the weekly
     * one adds a week range.
     */
    List<PatientDays> getAllMonthlyPatientDaysPerYearCustomer(int year, long customerID, long webUserID, boolean adjust) throws ServerArchipelException;

    List<PatientDays> getAllWeeklyPatientDaysPerYearCustomer(int year, long customerID, int fromWeek, int toWeek, long webUserID, boolean adjust) throws ServerArchipelException;

    /**
     * Three update forms: a PatientDays list with customer and year, and two web forms taking
     * PatientDay lines with or without customer and year.
     */
    void updatePatientDays(List<PatientDays> lines, long customerID, int year) throws ServerArchipelException;

    void updatePatientDaysWeb(List<PatientDay> lines) throws ServerArchipelException;

    void updatePatientDaysWeb(List<PatientDay> lines, long customerID, int year) throws ServerArchipelException;

    /**
     * The older form bounds departments by a number range. The NewWeb form takes a year range and
     * an explicit long[] of departments.
     */
    List<CostCenter> getNoOfPatientDaysPerCostCentre(long webUserID, long customerID, int year, int fromMonth, int toMonth, long fromDepNo, long toDepNo) throws ServerArchipelException;

    List<CostCenter> getNoOfPatientDaysPerCostCentreNewWeb(long webUserID, long customerID, int minYear, int maxYear, int fromMonth, int toMonth, long[] departmentsList) throws ServerArchipelException;

    PersistentObject getCustomerCoverPageInfo(long id) throws ServerArchipelException;

    void deleteCustomerCoverPageInfo(long id) throws ServerArchipelException;

    PersistentObject getCustomerEDIInfo(long id) throws ServerArchipelException;

    List<WEBUserCustomer> getAllWEBUserCustomers(long webUserID) throws ServerArchipelException;

    void deleteWEBUserDepartment(long webUserCustomerID, long departmentID) throws ServerArchipelException;

    void deleteAllWEBUserDepartments(long webUserCustomerID) throws ServerArchipelException;

    boolean hasWEBUserDepartments(long webUserID, long customerID) throws ServerArchipelException;

    List<WEBUserDepartment> getAllWebUserCustomerDepartments(long webUserCustomerID) throws ServerArchipelException;

    /**
     * Looks up a wearer by email while also passing a wearer id.
     */
    Wearer getWearerByEmail(String email, long wearerID) throws ServerArchipelException;

    /**
     * The new password is passed as a plain String.
     */
    void changeWearerPassword(long wearerId, String newPassword) throws ServerArchipelException;

    boolean existsInvoiceCoverPageInfo(long invoiceID) throws ServerArchipelException;

    PersistentObject getCustomerLockerManagement(long id) throws ServerArchipelException;

    long getBulkDeliveryDepartment(long customerID) throws ServerArchipelException;

    List<Activity> getAllActiveActivitiesPerCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException;

    List<CustomerActivities> getAllCustomerActivitiesExtraInfo(long customerID, long activityID, boolean checkDefaultBU) throws ServerArchipelException;

    /**
     * Months are written per customer as a list and read back per customer and year.
     */
    void updateMonthsPerYear(long customerID, List<CustomerMonth> months) throws ServerArchipelException;

    List<CustomerMonth> getMonthsPerYear(long customerID, int year) throws ServerArchipelException;

    boolean areCustomerMonthsDefined(long customerID, int year) throws ServerArchipelException;

    boolean areMonthsDefinedforCustomer(long customerID) throws ServerArchipelException;

    /**
     * Weekly budgets are read by year, customer, week range and web user. updateBudgets writes the
     * list back with the web user id.
     */
    List<BudgetPerYearCustomer> getAllWeeklyBudgetsPerYearCustomer(int year, long customerID, int fromWeek, int toWeek, long webUserID) throws ServerArchipelException;

    List<CustomerBudgetDefinition> getAllCustomerInvoiceBudgetsPerYear(SelectionCriteria sc) throws ServerArchipelException;

    void saveCustomerInvoiceBudgets(List<CustomerBudgetDefinition> definitions) throws ServerArchipelException;

    void updateBudgets(List<BudgetPerYearCustomer> lines, long webUserId) throws ServerArchipelException;

    /**
     * Both clean-up calls take newWebApp; the single form also takes the session id as a String.
     */
    void cleanUpWEBSessions(boolean newWebApp) throws ServerArchipelException;

    void cleanUpWEBSession(String sessionID, boolean newWebApp) throws ServerArchipelException;

    void webUserLoggedOff(long webUserId) throws ServerArchipelException;

    void webUserCustomerSelected(long webUserSessionId, long customerId) throws ServerArchipelException;

    /**
     * The range overload bounds the search by custMin and custMax.
     */
    long getFirstFreeCustomerNumber() throws ServerArchipelException;

    long getFirstFreeCustomerNumber(long custMin, long custMax) throws ServerArchipelException;

    long getMaxCustomerNumber() throws ServerArchipelException;

    /**
     * Despite the exists prefix, this returns the matching customers as a list, not a boolean.
     */
    List<Customer> existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException;

    /**
     * Each transfer comes as a plain and a Transactional method with identical parameters.
     */
    boolean transferCustomer(CallbackObject pl, Customer customer, BusinessUnit fromBU, BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException;

    boolean transferCustomerTransactional(CallbackObject pl, Customer customer, BusinessUnit fromBU, BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException;

    /**
     * Route transfers take testRun before isProcessBU, the reverse of the customer transfers
     * above. Two adjacent booleans swapped still compile.
     */
    boolean transferRoute(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU, boolean testRun, boolean isProcessBU) throws ServerArchipelException;

    boolean transferRouteTransactional(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU, boolean testRun, boolean isProcessBU) throws ServerArchipelException;

    /**
     * Customers are bounded by a minimum and maximum customer number plus criteria, with a testRun
     * flag.
     */
    void inactivateCustomers(CallbackObject pl, long minCustomer, long maxCustomer, SelectionCriteria sc, boolean testRun) throws ServerArchipelException;

    List<CustomerSurveyType> getAllCustomerSurveyTypes(long customerID) throws ServerArchipelException;

    /**
     * Returns PersistentObject, so callers cast to the contact person type.
     */
    PersistentObject getContactPerson(long custID, long surveyTypeID) throws ServerArchipelException;

    void updateCustomerSurveyTypeDate(long custID, long contactPersonID, long surveyTypeID, long ldate) throws ServerArchipelException;

    /**
     * Scores are selected by date, customer, survey type and contact person. A flag and a String
     * add a survey contact person.
     */
    List<SurveyScore> getAllSurveyScores(long ldate, long custID, long surveyTypeID, long contactPersonID, boolean hasSurveyContactPers, String surveyContactPers) throws ServerArchipelException;

    List<String> getRandomSurveyContactPerson(long custID) throws ServerArchipelException;

    void changeChainAndNationalAccount(CustomerInterface custInterface, Plant plant, Customer cust) throws ServerArchipelException;

    void addChainAndNationalAccount(CustomerInterface custInterface) throws ServerArchipelException;

    long getMaxLegacyCustomerNumber() throws ServerArchipelException;

    boolean isMasterAccountInheritPriceList(long custID) throws ServerArchipelException;

    /**
     * The first step returns a SelectionCriteria; the second step takes a SelectionCriteria and
     * returns an InvoiceHeader.
     */
    SelectionCriteria recordLostCustomer_calcResValAndCreateInvoice(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

    InvoiceHeader recordLostCust_FinalizeInvAndRagGarments(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The list overload returns nothing. The single route-control overload takes stop ids.
     */
    void printASCIIOrderForm(List<RouteControl> routeControls) throws ServerArchipelException;

    void printASCIIOrderForm(RouteControl rc, List<Long> stops) throws ServerArchipelException;

    /**
     * The XML single-route overload returns a boolean, while the list overload returns nothing.
     */
    void printXMLOrderForm(List<RouteControl> routeControls, String printerLocation) throws ServerArchipelException;

    boolean printXMLOrderForm(RouteControl rc, String printerLocation, List<Long> stopIDs) throws ServerArchipelException;

    /**
     * Takes five ids, one of them named custoemrID, plus an afterStickerPrint flag.
     */
    List<ContainersPerStop> getDeliveryPointsForContainerStickerInAdvance(long custoemrID, long deliverypointID, long stopID, long distributionPointID, long departmentId, boolean afterStickerPrint) throws ServerArchipelException;

    /**
     * Both lookups return a business unit id as a long, keyed by customer plus weighing category
     * or activity.
     */
    long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException;

    long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException;

    /**
     * Business unit bounds are passed as String codes, not ids.
     */
    List<Customer> getAllPayByCustomersForComboPerBU(long customerID, boolean sendPayByList, String minBUCode, String maxBUCode) throws ServerArchipelException;

    /**
     * The barcode lookup returns a single DistributionPoint. The uniqueness check excludes nothing
     * by signature, so the distribution point id is the only extra key.
     */
    DistributionPoint getDistributionPointForProofOfVisitBarcode(String barcode, boolean onlyActive) throws ServerArchipelException;

    boolean isBarcodeUniquePerCustomer(long customerID, String barcode, long distributionpointID) throws ServerArchipelException;

    boolean isGarmentCust(long customerID) throws ServerArchipelException;

    /**
     * Both the selector and the result are ints.
     */
    int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException;

    /**
     * Returns a raw List selected by two int type codes.
     */
    List getTransparencyOverview(long customerNumber, int custType, int overviewType) throws ServerArchipelException;

    boolean canInactivateContactPerson(long contactPersonID) throws ServerArchipelException;

    List getAllCustomersForPayBySearchFieldTable(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * Maps an ERP object id and an int type code to a PersistentObject.
     */
    PersistentObject getAbsObjectForErpObject(long erpObjectId, int erpObjectType)throws ServerArchipelException;

    List getCustomersForInvoiceCluster(SelectionCriteria sc) throws ServerArchipelException;

    List getMarketSegmentCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException;

    boolean sameCutOffDate(long customerID) throws ServerArchipelException;

    /**
     * typeOfMerchandise is an int selector.
     */
    List<Day> loadDepartmentDeliveryDays(long departmentID, int typeOfMerchandise) throws ServerArchipelException;

    /**
     * createTempStops is applied to the whole list in one call.
     */
    void storeNonBusinessDaysAndTempStops(List<NonBusinessDay> list, boolean createTempStops) throws ServerArchipelException;

    boolean existsTransportArticleForConsumptionPoint(long customerID, List<CustomerTransportArticle> articles) throws ServerArchipelException;

    TransportArticle getDefaultCustomerTransportArticle(long customerID) throws ServerArchipelException;

    List<Day> getDeliveryDaysForOrderDeadLine(long plantID) throws ServerArchipelException;

    Customer getDebtorForCustomer(long custID) throws ServerArchipelException;

    Customer getCustomerMinimalInfoForWO(long id) throws ServerArchipelException;

    /**
     * The plant is identified by a String number here, unlike the long plant ids elsewhere.
     */
    void updateStatusForCRMI(long delToCustomer, String plantNumber, long recnum, int status) throws ServerArchipelException;

    /**
     * Thirteen positional parameters, the first a boolean named min, then ten more booleans mixed
     * with ids and criteria. Argument order must match exactly.
     */
    Customer getMinMaxCustomer(boolean min, boolean processedbusinessunit, boolean invoicedbusinessunit, long businessunitID, boolean onlyDebtors, boolean defaultBU, boolean onlyActive, long invoiceFrequencyID, boolean onlyConsolidatedInvoice, boolean filterForNullCluster, boolean defaultOrInvoicedBU, SelectionCriteria sc, boolean filterInvBUOrNotCA) throws ServerArchipelException;

    BusinessUnit getProcessingBUFOrWebLabelPrinter(long plantID, long customerID) throws ServerArchipelException;

    List<Customer> getCustomersPerSicCode(long sicCodeID) throws ServerArchipelException;

    boolean hasCustomerActivitiesProcessedAndInternal(long customerID, long processbusinessunitID, long internalprocessingbuID) throws ServerArchipelException;

    /**
     * Takes the scanned list, a processing business unit id and a driving date as a long.
     */
    DTOGenerateDeliveryNote getDistributionPointForCustomerDelPointDelivScan(List<ScanAndCount> scanAndCountList, long procBuId, long drivingDateL) throws ServerArchipelException;

    ProductListPerCustomer loadPLPForWeb(long productID, long sizeID, long fmID, long customerID) throws ServerArchipelException;

    List<Customer> getCustomersWithSpecialScan(long batchID) throws ServerArchipelException;

    List<NoBudgetDepartment> getAllBudgetsOrNoBudgetsDepartment(SelectionCriteria sc) throws ServerArchipelException;

    /**
     * The budget period is passed as two long dates, lstartDate and lendDate.
     */
    boolean existsCustomerBudgetDefForCust(long customerID, long lstartDate, long lendDate) throws ServerArchipelException;

    boolean existCustomerBudgetUnit(SelectionCriteria sc) throws ServerArchipelException;

    boolean existsCustomersForLockerMainCustomer(long customerID) throws ServerArchipelException;

    /**
     * Distribution points can be read per delivery point or per customer. The customer form has an
     * overload filtering by a department description String.
     */
    List<DistributionPoint> getAllDistributionPointsForDeliveryPoint(long deliveryPointID) throws ServerArchipelException;

    List<DistributionPoint> getAllDistributionPointsForCustomer(long customerID) throws ServerArchipelException;

    List<DistributionPoint> getAllDistributionPointsForCustomer(long customerID,String departemntDesc) throws ServerArchipelException;

    /**
     * Despite the exists prefix, both locker checks return route DTOs.
     */
    List<DTORoute> existsRoutesForLockerSubCustomer(long subCustomerID) throws ServerArchipelException;

    List<DTORoute> existsRoutesForLockerMainCustomer(long mainCustomerID) throws ServerArchipelException;

    boolean areLockersLinkedToSubCustomer(long subCustomerID) throws ServerArchipelException;

    List<DTOCodeDesc> existsConnectedDeliveryPointsForSubCustomer(long subCustomerID) throws ServerArchipelException;

    /**
     * Takes a callback, a service start date as a long, a number and two flags,
     * forExistingCustomer and forNewCustomer.
     */
    void createStopForCustomer(CallbackObject pl, long customerID, long serviceStartDate, long number, boolean forExistingCustomer, boolean forNewCustomer) throws ServerArchipelException;

    boolean existsCustomersForBUPerUserGroup(long customerID) throws ServerArchipelException;

    void updateWEbUserDetails(WEBUser webuser) throws ServerArchipelException;

    List<DeliveryPoint> getMainCustDelPointForDelPoint(long delPointID, String activeYN)throws ServerArchipelException;

    DTORoute findRouteAtMainCustomer(long subCustomerID, long routeID, long deliveryPointID)throws ServerArchipelException;

    DTORoute findRouteAtSubCustomer(long mainCustomerID, long routeID)throws ServerArchipelException;

    String getPathToOpenFile(long customerID) throws ServerArchipelException;

    /**
     * This callback overload takes a CallbackObject first and declares no checked exception. The
     * overload below drops the CallbackObject and adds a ProxyCallbackProgressListener, a log
     * destination setting and a log job id, and declares ServerArchipelException. Both end with
     * canCommit.
     */
    void updatePricePerChain(CallbackObject pl, long businessUnitID, boolean updateChainPriceList, boolean allChains, String fromChainCode, String toChainCode, long currencyID, boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, List<GeneralPriceList> priceUpdateListType, List<GeneralPriceList> availablePriceTypes, boolean allPriceIndexCode, String priceIndexCode, boolean applyPercentage, double percentage, long startDate, String newPriceIndexCode, long newLockDate, long undoPriceUpdateDate, boolean skipProduct, boolean includeInactive, boolean canCommit);

    void updatePricePerChain(long businessUnitID, boolean updateChainPriceList, boolean allChains, String fromChainCode, String toChainCode, long currencyID, boolean allCustomers, long minCustomerNumber, long maxCustomerNumber, List<GeneralPriceList> priceUpdateListType, List<GeneralPriceList> availablePriceTypes, boolean allPriceIndexCode, String priceIndexCode, boolean applyPercentage, double percentage, long startDate, String newPriceIndexCode, long newLockDate, long undoPriceUpdateDate, boolean skipProduct, boolean includeInactive, ProxyCallbackProgressListener proxyPL, int settingLogDestination, long absLogProcessJobID, boolean canCommit) throws ServerArchipelException;

    void updateAllCustomersForCurrentPlant(long plantID, boolean customerExcludeScrutiny) throws ServerArchipelException;

    BusinessUnit getInvoiceBusinessUnitForWeighingCategory(long customerID) throws ServerArchipelException;

    boolean doesAllBUinUsedHaveNewActivity(long productGroupID, long newActivityID, long oldActivityID) throws ServerArchipelException;

    /**
     * The new processing business unit comes first and the old one last, with customer and
     * activity between them.
     */
    void updateRentBusinessUnit(long newProcessingBU, long customerID, long activityID, long oldProcessingBU) throws ServerArchipelException;

    List<Customer> loadCustomersForMoveWearerEmployment(long customerID, long webUserID) throws ServerArchipelException;

    /**
     * Returns an int count for one customer and web user.
     */
    int countMoveToCostCentersForCustomerWebUserCount (long customerID, long webUserID) throws ServerArchipelException;

    List<DeliveryPoint> getDeliveryPointForWebCustomer(long customerID, long webUserId) throws ServerArchipelException;

    DeliveryPoint getDeliveryPointForDistribPoint(long distribPointID) throws ServerArchipelException;

    List<ReasonCode> getReasonCodesForWebMoveToEmployment(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException;

    List<Customer> getAllCustomersRelated(long customerID, long webUserID, boolean masterAccount) throws ServerArchipelException;

    /**
     * The parameter named customerIDs holds Customer objects, not ids.
     */
    void insertWebUserCustomersRelated(List<Customer> customerIDs, long webUserID) throws ServerArchipelException;

    PersistentObject getCustomerInternetOptionsForCustomer(long id) throws ServerArchipelException;

    boolean isRelatedCommonCustomer(long commonCustomerID) throws ServerArchipelException;

    /**
     * Four ident flags are written together for one EDI info id.
     */
    void updateCustomerEdiValues(long ediInfoID, boolean ident1, boolean ident2, boolean ident3, boolean ident4) throws ServerArchipelException;

    int getSendInvoiceByFromCustomerID(long custID) throws ServerArchipelException;

    /**
     * Twelve parameters, including a month, several mode flags and a Locale.
     */
    List<PatientDay> getAllPatientDaysPerYearCustomerWeb(int year, long customerID, boolean weekly, int fromWeek, int toWeek, long webUserID, boolean checkBudgetRelevant, boolean adjust, int month, boolean isPeriod, boolean isDays, Locale webLocale) throws ServerArchipelException;

    /**
     * Budget2 lines are read with a budget unit id and two grouping flags, and written back with
     * updateBudget2.
     */
    List<Budget2> getAllBudgetsPerYearCustomers(int year, long customerID, int month, long webUserID, long budgetUnitID, boolean perDepartment, boolean perPeriod) throws ServerArchipelException;

    void updateBudget2(List<Budget2> lines) throws ServerArchipelException;

    List<CustomerBudgetInvLineType>getInvoiceLinesTypesForCustomerBudget( long customerBudgetDefID) throws ServerArchipelException;

    /**
     * Line types are passed as a raw List.
     */
    void createInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID, List customerBudgetLineTypes) throws ServerArchipelException;

    void deleteInvoiceLinesTypesForCustomerBudget(long customerBudgetDefID) throws ServerArchipelException;

    String getCustomerLanguageCode(long id) throws ServerArchipelException;

    boolean hasDirectInvoicesForNonBusinessDay(long customerID, long invoiceDate) throws ServerArchipelException;

    /**
     * Both reprocess calls take all ids in one String.
     */
    void reprocessImp_ContractPO(String ids) throws ServerArchipelException;

    void reprocessImp_ContractPOInvLineType(String ids) throws ServerArchipelException;

    List<ContractPurchaseOrder> getAllContractPurchaseOrdersForComboForInvoice (long customerId , SelectionCriteria sc) throws ServerArchipelException;

    List<ContractPurchaseOrderLine> getAllContractPurchaseOrderLinesForCombo(long contractPurchaseOrderId , SelectionCriteria sc ) throws ServerArchipelException;

    /**
     * Both direct processing calls return an int and take the acting system user id.
     */
    int processDirectImp_ContractPO(long id, long systemUserID) throws ServerArchipelException;

    int processDirectImp_ContractPOInvLnType(long id, long systemUserID) throws ServerArchipelException;

    Customer getCustomerOfDistributionPoint(long id) throws ServerArchipelException;

    boolean customerHasCostCenterSpecificSpecialCharge(long customerID) throws ServerArchipelException;

    void removeCostCenterSpecialCharge(long costCenterID, long customerID, long specialChargeID) throws ServerArchipelException;

    List<CostCenterSpecialCharge> getAllAvailableCostCenterSpecialCharges( long costCenterID) throws ServerArchipelException;

    /**
     * Stores the given special charges for a cost center and customer, and returns a list of
     * CostCenterSpecialCharge.
     */
    List<CostCenterSpecialCharge> storeAllCostCenterSpecialCharges(long costCenterID, long customerID, List<CostCenterSpecialCharge> specialCharges) throws ServerArchipelException;

    List<BusinessUnit> getCustomerActivitiesBUsForResidential(long customerID) throws ServerArchipelException;

    boolean isCurrentBUAnInternalProcessingBUForCustomer( long customerID, long businessUnitID) throws ServerArchipelException;

    List<DepartmentStockForWeb> getAllActiveDistrPointsForCustWithAllocationStatus( long customerID, long stockCountScheduleId, long allocationDate) throws ServerArchipelException;

    /**
     * Returns a single Wearer, not a list.
     */
    Wearer getWearerWithEmptyOrDuplicateAdminNumber(long customerID) throws ServerArchipelException;

    List<CostCenterSpecialCharge> getCostCenterSpecialCharges( long parentID) throws ServerArchipelException;

    long addCostCenterGroup(CostCenterGroup obj) throws ServerArchipelException;

    List<CostCenter> getAllCostCentersPerGroup(long costCenterGroupID) throws ServerArchipelException;

    void storeAllCustomerBudgetUnits(long customerId, List<CustomerBudgetUnit> data) throws ServerArchipelException;

    /**
     * The check date is passed as a long, activeAtDateL.
     */
    boolean existsCustomerBudgetDefinition(long customerID, long budgetUnitId, long activeAtDateL) throws ServerArchipelException;

    CustomerEfficiencyCheck getCustomerEfficiencyCheck(long customerID) throws ServerArchipelException;

    /**
     * One method covers both create and store for an efficiency check.
     */
    void createOrStoreCustomerEfficiencyCheck( CustomerEfficiencyCheck customerEfficiencyCheck) throws ServerArchipelException;
}
