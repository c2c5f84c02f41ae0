/*
 * Turns a batch of scanned customer-owned garments into unique item records for one wearer.
 * makeUniqueCustomerOwnedItems takes the wearer employment, customer, product and size from the
 * first scanned item, creates or updates the matching wearer inventory, and works out once the
 * business unit, quality grades, currency, size code and invoiced business unit, putting them into
 * a ScannedItemConfigurationDTO. handleScannedItem then runs for each item in list order: it
 * creates the item and its fixed info, sets route and delivery date, and writes a garment
 * dispenser transaction (only when the employment has a dispenser), a scan and an issue history,
 * then stores the item again. The wearer inventory, employment and product objects are shared by
 * every item of the batch, so a change made while handling one item is seen by the next.
 */
package obvatia.bl.scan;

import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class CustomerOwnedUniqueItemService extends GenericService {
	/**
	 * Services used while building each item: sequence and ID-code generation, route and delivery
	 * date, the advanced-purchasing supplier lookup, system settings and cached status and stay
	 * IDs.
	 */
	private GarmentService garmentService;
	private ScanService scanService;
	private StockRoomService stockRoomService;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private AppServerCache appServerCache;
    private ScanValidationService scanValidationService;

    /**
     * Data-access objects that load, create and store the records this service builds.
     */
    private PDWearer pdWearer;
    private PDWearerEmployment pdWearerEmployment;
    private PDWearerInventory pdWearerInventory;
    private PDProduct pdProduct;
    private PDCustomer pdCustomer;
    private PDCustomerActivities pdCustomerActivities;
    private PDSupplier pdSupplier;
    private PDQualityGrade pdQualityGrade;
    private PDCurrency pdCurrency;
    private PDUniqueItem pdUniqueItem;
    private PDScan pdScan;
    private PDGDTransaction pdGDTransaction;
    private PDBusinessUnit pdBusinessUnit;
    private PDSizeDefinition pdSizeDefinition;

    /**
     * Returns one UniqueItemNonPool per scanned item, in input order. The list must not be empty,
     * because get(0) on an empty list throws IndexOutOfBoundsException. Only the first item's
     * employment, customer, product and size are read, so the batch is treated as one wearer,
     * customer, product and size. Each item's own ID code and reason code are still used per item.
     */
    public List<UniqueItemNonPool> makeUniqueCustomerOwnedItems(List<ScannedItemDTO> scannedItems) throws ServerArchipelException {
        ScannedItemDTO firstScannedItem = scannedItems.get(0);

        WearerEmployment wearerEmployment = new WearerEmployment(firstScannedItem.getWearerEmploymentID());
        pdWearerEmployment.load(wearerEmployment);
        pdWearer.loadInfo(wearerEmployment.getWearer());

        // Runs before the item loop, so the circulating and maximum counts already include the
        // whole batch when the items are created.
        WearerInventory wearerInventory = createOrStoreWearerInventory(scannedItems, wearerEmployment);

        Customer customer = new Customer(firstScannedItem.getCustomerID());
        pdCustomer.loadInfo(customer);

        // One ScanProcedures instance serves the whole batch and is later used to post and create
        // every issue history. Its inscan date is set to today.
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        scanProcedures.setInscanDate(Date.valueOf(LocalDate.now()));

        // Falls back to the session's current business unit. A process business unit found for the
        // customer and product replaces it.
        BusinessUnit uniqueItemBusinessUnit = getSession().getCurrentBusinessUnit();
        BusinessUnit businessUnitOfCustomerActivities = pdProduct.getProcessBusinessUnit(firstScannedItem.getCustomerID(), firstScannedItem.getProductID());
        if (businessUnitOfCustomerActivities != null) {
            uniqueItemBusinessUnit = businessUnitOfCustomerActivities;
        }
        pdBusinessUnit.loadInfo(uniqueItemBusinessUnit);

        // Uses the default quality grade when its ID is positive, otherwise the grade with the
        // highest priority. Either way, one grade goes into the fixed info of every item.
        QualityGrade qualityGradeForFixedInfo;
        long defaultQualityGradeID = pdQualityGrade.getDefaultQualityGradeID();
        if (defaultQualityGradeID > 0) {
            qualityGradeForFixedInfo = genericLoad(defaultQualityGradeID, QualityGrade.class);
        } else {
            long highestPriorityQualityGradeID = pdQualityGrade.getQualityGradeIDWithHighestPriority();
            qualityGradeForFixedInfo = genericLoad(highestPriorityQualityGradeID, QualityGrade.class);
        }

        pdProduct.loadInfo(wearerInventory.getProduct());
        Supplier supplier = wearerInventory.getProduct().getSupplier();
        // The supplier's currency is used when the product has a supplier that carries one.
        // Otherwise the plant currency of the unique item business unit is used. This is fixed
        // here, before createUniqueItemNonPool may swap the product's supplier.
        Currency currency = null;
        if (supplier != null) {
            pdSupplier.loadInfo(supplier);
            currency = supplier.getCurrency();
        }
        if (currency == null) {
            currency = pdCurrency.getPlantCurrency(uniqueItemBusinessUnit.getPlant().getID());
        }

        SizeDefinition sizeDefinition = wearerInventory.getSizeDefinition();
        // A lookup by ID runs only when the size definition has a positive ID and an empty code.
        // The next assignment still prefers the object's own code whenever that code is not null.
        // The lookup result is used otherwise, and "" when neither applies.
        String uniqueItemSizeDefinitionCode = "";
        if (sizeDefinition != null && sizeDefinition.getID() > 0 && ABSStringUtils.isEmpty(sizeDefinition.getCode())) {
            uniqueItemSizeDefinitionCode = pdSizeDefinition.getSizeDefinitionCode(sizeDefinition.getID());
        }
        uniqueItemSizeDefinitionCode = sizeDefinition != null && sizeDefinition.getCode() != null ? sizeDefinition.getCode() : uniqueItemSizeDefinitionCode;

        QualityGrade qualityGradeForIssueHistory = pdQualityGrade.getQualityGradeForHighPriority(true, false);

        // Wraps the ID returned for the customer and product in a new BusinessUnit. Later issue
        // histories use it as their invoiced business unit.
        BusinessUnit invoicedBusinessUnit = new BusinessUnit(pdCustomerActivities.getInvoiceBUForProduct(customer.getID(), firstScannedItem.getProductID()));

        ArrayList<UniqueItemNonPool> uniqueItemNonPoolList = new ArrayList<>();

        // Holds the values resolved once for the batch, so each handleScannedItem call reads them
        // instead of loading them again.
        ScannedItemConfigurationDTO scannedItemConfiguration = new ScannedItemConfigurationDTO();
        scannedItemConfiguration.setWearerInventory(wearerInventory);
        scannedItemConfiguration.setWearerEmployment(wearerEmployment);
        scannedItemConfiguration.setCustomer(customer);
        scannedItemConfiguration.setScanProcedures(scanProcedures);
        scannedItemConfiguration.setUniqueItemBusinessUnit(uniqueItemBusinessUnit);
        scannedItemConfiguration.setQualityGradeForFixedInfo(qualityGradeForFixedInfo);
        scannedItemConfiguration.setCurrency(currency);
        scannedItemConfiguration.setUniqueItemSizeDefinitionCode(uniqueItemSizeDefinitionCode);
        scannedItemConfiguration.setQualityGradeForIssueHistory(qualityGradeForIssueHistory);
        scannedItemConfiguration.setInvoicedBusinessUnit(invoicedBusinessUnit);

        for (ScannedItemDTO scannedItem : scannedItems) {
            uniqueItemNonPoolList.add(handleScannedItem(scannedItem, scannedItemConfiguration));
        }

        return uniqueItemNonPoolList;
    }

    /**
     * The order matters. The item is created (and gets its ID) inside createUniqueItemFixedInfo,
     * before route, dispenser transaction, scan and issue history use it. storeInfo at the end
     * writes back the state those steps left on the item.
     */
    private UniqueItemNonPool handleScannedItem(ScannedItemDTO scannedItem,
                                                ScannedItemConfigurationDTO scannedItemConfiguration) throws ServerArchipelException {
        WearerInventory wearerInventory = scannedItemConfiguration.getWearerInventory();
        WearerEmployment wearerEmployment = scannedItemConfiguration.getWearerEmployment();
        Customer customer = scannedItemConfiguration.getCustomer();
        BusinessUnit uniqueItemBusinessUnit = scannedItemConfiguration.getUniqueItemBusinessUnit();
        QualityGrade qualityGradeForFixedInfo = scannedItemConfiguration.getQualityGradeForFixedInfo();
        Currency currency = scannedItemConfiguration.getCurrency();
        String uniqueItemSizeDefinitionCode = scannedItemConfiguration.getUniqueItemSizeDefinitionCode();
        ScanProcedures scanProcedures = scannedItemConfiguration.getScanProcedures();
        QualityGrade qualityGradeForIssueHistory = scannedItemConfiguration.getQualityGradeForIssueHistory();
        BusinessUnit invoicedBusinessUnit = scannedItemConfiguration.getInvoicedBusinessUnit();

        UniqueItemNonPool uniqueItemNonPool = createUniqueItemNonPool(scannedItem, wearerInventory, wearerEmployment, customer, uniqueItemBusinessUnit);

        createUniqueItemFixedInfo(scannedItem, wearerInventory, uniqueItemNonPool, qualityGradeForFixedInfo, currency);

        // Route and delivery date are worked out against today's date.
        scanValidationService.determineRouteAndDeliveryDate(uniqueItemNonPool, Date.valueOf(LocalDate.now()));

        createGarmentDispenserTransaction(wearerEmployment, uniqueItemNonPool, wearerInventory, uniqueItemSizeDefinitionCode);

        createScan(uniqueItemNonPool);

        createIssueHistory(uniqueItemNonPool, customer, wearerEmployment, scanProcedures, qualityGradeForIssueHistory, invoicedBusinessUnit);

        pdUniqueItem.storeInfo(uniqueItemNonPool);

        return uniqueItemNonPool;
    }

    /**
     * Looks up an existing inventory line by employment ID and the first item's product and size.
     * A positive ID means one exists: it is loaded, its counts are raised by the batch size and it
     * is stored. Otherwise a new line is created.
     */
    private WearerInventory createOrStoreWearerInventory(List<ScannedItemDTO> scannedItems, WearerEmployment wearerEmployment) throws ServerArchipelException {
        long wearerInventoryID = pdWearerInventory.getWearerInventoryID(wearerEmployment.getID(),
                                                                        scannedItems.get(0).getProductID(),
                                                                        scannedItems.get(0).getSizeDefinitionID());

        if (wearerInventoryID > 0) {
            //if product and size is same, we must check if circ needs to be updated
            WearerInventory wearerInventory = new WearerInventory(wearerInventoryID);
            pdWearerInventory.loadInfo(wearerInventory);
            updateWearerInventory(scannedItems, wearerInventory);
            pdWearerInventory.store(wearerInventory);

            return wearerInventory;
        } else {
            return createWearerInventory(scannedItems, wearerEmployment);
        }
    }

    /**
     * The circulating count always grows by the batch size. The maximum grows, also by the whole
     * batch size, only when circ now exceeds it. Example: circ 3, max 4, two items scanned gives
     * circ 5, which is above 4, so max becomes 6 and changes per week are recomputed.
     */
    private void updateWearerInventory(List<ScannedItemDTO> scannedItems, WearerInventory wearerInventory) throws ServerArchipelException {
        wearerInventory.setCircInventory(wearerInventory.getCircInventory() + scannedItems.size());
        if (wearerInventory.getCircInventory() > wearerInventory.getMaxInventory()) {
            wearerInventory.setMaxInventory(wearerInventory.getMaxInventory() + scannedItems.size());
            determineChangesPerWeek(wearerInventory, false);
        }
    }

    /**
     * Maps the CHANGESWEEKRELATEDTOMAX setting. A value of 1 gives max / 2 + 1 with integer
     * division, so max 5 gives 3. A value of 2 gives max. A value of 3 gives max only when the
     * line is being created. Any other value, including the 0 returned when the setting cannot be
     * read, leaves changes per week unchanged.
     */
    private void determineChangesPerWeek(WearerInventory wearerInventory, boolean forCreate) throws ServerArchipelException {
        int systemSettingChangesWeekRelatedToMax = getSystemSettingChangesWeekRelatedToMax();
        if (systemSettingChangesWeekRelatedToMax == 1) {
            wearerInventory.setChangesPerWeek( wearerInventory.getMaxInventory() / 2 + 1);
        } else if (systemSettingChangesWeekRelatedToMax == 2 || (systemSettingChangesWeekRelatedToMax == 3 && forCreate)) {
            wearerInventory.setChangesPerWeek(wearerInventory.getMaxInventory());
        }
    }

    /**
     * New line for the first item's product, size and finishing method. Circ and max both equal
     * the batch size and nothing is free of charge. It is active from today until the ABS max
     * date, and personalized unless the wearer is a dummy for pool. The employment set here is a
     * new object carrying only the ID. The ID returned by createInfo is put back on the object.
     */
    private WearerInventory createWearerInventory(List<ScannedItemDTO> scannedItems, WearerEmployment wearerEmployment) throws ServerArchipelException {
        WearerInventory wearerInventory = new WearerInventory();
        ScannedItemDTO scannedItem = scannedItems.get(0);
        wearerInventory.setProduct(new Product(scannedItem.getProductID()));
        wearerInventory.setSizeDefinition(new SizeDefinition(scannedItem.getSizeDefinitionID()));
        wearerInventory.setFinishingMethod(new FinishingMethod(scannedItem.getFinishingMethodID()));
        wearerInventory.setWearerEmployment(new WearerEmployment(scannedItem.getWearerEmploymentID()));
        wearerInventory.setMaxFreeOfCharge(0);
        wearerInventory.setCircInventory(scannedItems.size());
        wearerInventory.setMaxInventory(scannedItems.size());
        determineChangesPerWeek(wearerInventory, true);
        wearerInventory.setDateActive(Date.valueOf(LocalDate.now()));
        wearerInventory.setDateInActive(ABSDateUtils.getABSMaxDate());
        wearerInventory.setSeason(null);
        wearerInventory.setPersonalizedGarment(!wearerEmployment.getWearer().isDummyForPool());
        wearerInventory.setID(pdWearerInventory.createInfo(wearerInventory));

        return wearerInventory;
    }

    /**
     * When reading the setting throws, the exception goes to ExceptionHandlerServer.handle. If
     * control returns here, 0 is returned.
     */
    private int getSystemSettingChangesWeekRelatedToMax() throws ServerArchipelException {
        int systemSettingChangesWeekRelatedToMax = 0;
        try {
            systemSettingChangesWeekRelatedToMax = systemSettingsAndModulesMgr.getIntSettingValue("CHANGESWEEKRELATEDTOMAX");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e, "Cannot find system setting CHANGESWEEKRELATEDTOMAX");
        }
        return systemSettingChangesWeekRelatedToMax;
    }

    /**
     * Builds the in-memory item. It is not persisted here; createUniqueItemFixedInfo does that.
     */
    private UniqueItemNonPool createUniqueItemNonPool(ScannedItemDTO scannedItem,
                                                      WearerInventory wearerInventory,
                                                      WearerEmployment wearerEmployment,
                                                      Customer customer,
                                                      BusinessUnit businessUnitOfUniqueItem) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        Status statusInCirculation = new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale()));
        Stay stayInscanSoilReceived = new Stay(appServerCache.getStayID(1,30, getSession().getLocale()));

        UniqueItemNonPool uniqueItemNonPool = new UniqueItemNonPool();
        uniqueItemNonPool.setBusinessUnit(businessUnitOfUniqueItem);
        String primaryID = scannedItem.getIdCode();
        // Only an exactly empty code triggers generation from the business unit's ID and code. A
        // null code does not equal "", so it is kept as null.
        if ("".equals(primaryID)) {
            primaryID = scanService.generateIdCodeBU(1, businessUnitOfUniqueItem.getID(), businessUnitOfUniqueItem.getCode());
        }
        uniqueItemNonPool.setPrimaryID(primaryID);
        uniqueItemNonPool.setIdCodeSequenceNumber(1);
        uniqueItemNonPool.setStatus(statusInCirculation);
        // Date.valueOf(LocalDate) gives local midnight, and getTime() / 1000 turns it into epoch
        // seconds. Applying the current zone offset turns that back into local midnight. For
        // example, with offset +02:00, midnight is 22:00 UTC the day before, and adding two hours
        // gives 00:00 today. Status and stay change dates therefore hold the start of today, while
        // the last scan date holds the current time.
        uniqueItemNonPool.setStatusChangeDate(Timestamp.valueOf(
            LocalDateTime.ofEpochSecond(today.getTime() / 1000, 0, ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))));
        uniqueItemNonPool.setStay(stayInscanSoilReceived);
        uniqueItemNonPool.setStayChangeDate(Timestamp.valueOf(
            LocalDateTime.ofEpochSecond(today.getTime() / 1000, 0, ZoneId.systemDefault().getRules().getOffset(LocalDateTime.now()))));
        uniqueItemNonPool.setLastScanDate(Timestamp.valueOf(LocalDateTime.now()));
        uniqueItemNonPool.setProduct(wearerInventory.getProduct());
        uniqueItemNonPool.setSizeDefinition(wearerInventory.getSizeDefinition());
        uniqueItemNonPool.setFinishingMethod(wearerInventory.getFinishingMethod());
        uniqueItemNonPool.setPoolItem(2);
        uniqueItemNonPool.setCustomerOwned(true);
        uniqueItemNonPool.setPlannedDeliveryDate(null);
        uniqueItemNonPool.setDeliveryFromStock(false);
        uniqueItemNonPool.setStartRentFrom(0);
        // Sets the loaded customer on the shared wearer. getRelatedCustomer and later steps then
        // see this customer on the wearer.
        wearerEmployment.getWearer().setCustomer(customer);
        uniqueItemNonPool.setRelatedCustomer(getRelatedCustomer(customer));
        pdProduct.loadInfo(wearerInventory.getProduct());
        // With advanced purchasing, the product's supplier is replaced by the default supplier for
        // the business unit. Because the product object is shared, the fixed info of this and
        // every later item gets this supplier, while the batch currency was chosen earlier from
        // the supplier that was there before.
        if (garmentService.hasAdvancedPurchasing()) {
            // check for default product supplier
            wearerInventory.getProduct().setSupplier(
                stockRoomService.getProductDefaultSupplierForAdvancePurchasing(businessUnitOfUniqueItem.getID()));
        }
        if (wearerInventory.getProduct().getSupplier() != null) {
            pdSupplier.loadInfo(wearerInventory.getProduct().getSupplier());
        }

        uniqueItemNonPool.setItemInfoUpdateDate(today);
        uniqueItemNonPool.setFreeExtraGarment(false);
        uniqueItemNonPool.setWearerInventory(wearerInventory);
        uniqueItemNonPool.setWearerEmployment(wearerEmployment);
        // The garment sequence number comes from scanService per wearer inventory ID, so items of
        // one batch are numbered one after another within the same line.
        uniqueItemNonPool.setGarmentSequenceNumber(scanService.getNextSequenceWearerInventory(wearerInventory.getID()));

        return uniqueItemNonPool;
    }

    /**
     * Picks the customer by the customerRelated code. 0 and 1 give the customer itself, 2 the
     * debtor, 3 the master account, 4 the common customer and 5 the other customer. Any other code
     * gives null.
     */
    private static Customer getRelatedCustomer(Customer customer) {
        Customer customer1;
        switch (customer.getCustomerRelated()) {
            case 0:
            case 1:
                customer1 = customer;
                break;
            case 2:
                customer1 = customer.getDebtor();
                break;
            case 3:
                customer1 = customer.getMasterAccount();
                break;
            case 4:
                customer1 = customer.getCommonCustomer();
                break;
            case 5:
                customer1 = customer.getOtherCustomer();
                break;
            default:
                customer1 = null;
                break;
        }
        return customer1;
    }

    /**
     * Purchase date and full-rent end date are set to the ABS max date, and the first and last
     * issue dates to today with one issue. Attaching the fixed info and calling
     * pdUniqueItem.create persists the item, and the returned ID is stored on it.
     */
    private void createUniqueItemFixedInfo(ScannedItemDTO scannedItem,
                                           WearerInventory wearerInventory,
                                           UniqueItemNonPool uniqueItemNonPool,
                                           QualityGrade qualityGrade,
                                           Currency currency) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        UniqueItemFixedInfo uniqueItemFixedInfo = new UniqueItemFixedInfo();
        uniqueItemFixedInfo.setPurchaseDate(ABSDateUtils.getABSMaxDate());
        uniqueItemFixedInfo.setFirstIssueDate(today);
        uniqueItemFixedInfo.setLastIssueDate(today);
        uniqueItemFixedInfo.setNumberOfIssues(1);
        uniqueItemFixedInfo.setEndDateFullRent(ABSDateUtils.getABSMaxDate());
        uniqueItemFixedInfo.setQualityGrade(qualityGrade);
        uniqueItemFixedInfo.setSupplier(wearerInventory.getProduct().getSupplier());
        uniqueItemFixedInfo.setCurrency(currency);
        uniqueItemFixedInfo.setReasonCode(new ReasonCode(scannedItem.getReasonCodeID()));
        uniqueItemNonPool.setUniqueItemFixedInfo(uniqueItemFixedInfo);
        uniqueItemNonPool.setID(pdUniqueItem.create(uniqueItemNonPool));
    }

    private void createGarmentDispenserTransaction(WearerEmployment wearerEmployment,
                                                   UniqueItemNonPool uniqueItemNonPool,
                                                   WearerInventory wearerInventory,
                                                   String uniqueItemSizeCode) throws ServerArchipelException {
        // Employments without a garment dispenser get no dispenser transaction.
        if (wearerEmployment.getGarmentDispenser() == null) {
            return;
        }
        long gdTransactionStatusID = appServerCache.getStatusID("GD", "10", getSession().getLocale());

        GDTransaction gdTransaction = uniqueItemNonPool.makeGDTransactionForIssue(gdTransactionStatusID);
        gdTransaction.setPersonalizedItem(wearerInventory.isPersonalizedGarment());
        gdTransaction.setDummyForPool(wearerEmployment.getWearer().isDummyForPool());
        gdTransaction.setSecondaryID(uniqueItemNonPool.getSecondaryID());
        gdTransaction.setAdminNr(wearerEmployment.getWearer().getCustomerEmployeeNumber());
        gdTransaction.setWearerName(wearerEmployment.getWearer().getFullName());
        gdTransaction.setCustomerOwned(uniqueItemNonPool.isCustomerOwned());
        // Follows the employment's distribution point, department and cost center. Each of these
        // must be non-null, or this line throws NullPointerException.
        gdTransaction.setCostCenterCode(wearerEmployment.getDistributionPoint().getDepartment().getCostCenter().getCode());
        // Keeps a size code already set on the transaction, and only fills in the batch size code
        // when it is empty.
        if (ABSStringUtils.isEmpty(gdTransaction.getSizeCode())) {
            gdTransaction.setSizeCode(uniqueItemSizeCode);
        }
        pdGDTransaction.create(gdTransaction);
    }

    private void createScan(UniqueItemNonPool uniqueItemNonPool) throws ServerArchipelException {
        // The scan is built by the item for the session user, and its timestamp is then set to the
        // current time before it is created.
        Scan scan = uniqueItemNonPool.makeScan(getSession().toUserSession(), 29L);
        scan.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pdScan.create(scan);
    }


    private void createIssueHistory(UniqueItemNonPool uniqueItemNonPool,
                                    Customer customer,
                                    WearerEmployment wearerEmployment,
                                    ScanProcedures scanProcedures,
                                    QualityGrade qualityGrade,
                                    BusinessUnit invoicedBusinessUnit) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());

        // The issue history uses today's date and the batch issue grade. Stock room, currency,
        // substitutes and work order are cleared, and invoice header and prep charge are set to
        // zero.
        IssueHistory issueHistory = uniqueItemNonPool.makeIssueHistory(getSession().toUserSession(), today, customer, qualityGrade.getID(),false);
        issueHistory.setWearerEmployment(wearerEmployment);
        issueHistory.setDistributionPoint(wearerEmployment.getDistributionPoint());
        issueHistory.setIssueGrade(qualityGrade);
        issueHistory.setStockRoom(null);
        issueHistory.setInvoiceHeaderID(0);
        issueHistory.setPrepCharge(0.);
        issueHistory.setCurrency(null);
        issueHistory.setSubstituteProduct(null);
        issueHistory.setSubstituteSizeDefinition(null);
        issueHistory.setWorkOrder(null);
        // set invoiced business unit
        issueHistory.setInvoicedBusinessUnit(invoicedBusinessUnit);
        // invoice once
        scanProcedures.postIssueHistoryStatusToFreeOfChargeForPrepOrEmblemChargeOnFirstWearerInvoice(issueHistory, issueHistory.getProcessBusinessUnit(),
                                                                                                     uniqueItemNonPool, wearerEmployment);
        // add issue history
        scanProcedures.createIssueHistory(issueHistory);
    }

}
