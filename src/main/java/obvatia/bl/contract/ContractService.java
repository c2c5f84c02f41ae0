/*
 * Serves the contract screens and the processes with database work, done mostly as direct SQL
 * through DbUtils plus GenericService's generic create, update and load for whole objects. The
 * delivery-date methods form a chain: DeliverySchemeProcedures gives the next delivery date,
 * getNextDeliveryDateWithRouteStop filters it by ROUTESTOP rows, and routeStopOn then picks the
 * stop itself for callers that need it. Special charges live in three tables:
 * CONTRACTSPECIALCHARGE for the contract, CONTRACTSPECIALCHARGECUST for the contract's link to a
 * customer, and CUSTOMERSPECIALCHARGE for the customer. The add and remove methods change the last
 * two together. Prices all go through findPrice, which reads the customer's active price lists.
 * The two injected collaborators are the only state the methods share.
 */
package obvatia.bl.contract;

import java.io.File;
import java.io.FileWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.LostBusiness;
import obvatia.bl.customer.MatOrderingInfo;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.callback.CallbackObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractComponentNonGrmCharges;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDAutoSoilQuantity;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.DTONumber;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractPriceList;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSServerUtils;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

/**
 * The contract services that the contract manager and the processes (scanning, route orders,
 * delivery) share: delivery dates with a route stop, temporary rent stops, the special charges
 * of the contracts, the wearer inventory maximums, the automatic soil quantities, and the
 * messages of the processes' logs.
 */
@Service
public class ContractService extends GenericService {

    /** How many delivery dates in a row are tried for one with a route stop. */
    private static final int MAX_DELIVERY_DATES = 10;

    private final DeliverySchemeProcedures deliverySchemeProcedures;
    private final SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Spring passes both collaborators when it builds the service; they are kept in final fields.
     */
    public ContractService(DeliverySchemeProcedures deliverySchemeProcedures, SystemSettingsAndModulesMgr systemSettingsAndModulesMgr) {
        this.deliverySchemeProcedures = deliverySchemeProcedures;
        this.systemSettingsAndModulesMgr = systemSettingsAndModulesMgr;
    }

    /** A new log file of the process in the folder (below the log folder when one is set), named with the time. */
    public static File createLogFile(String processName, String folderName) {
        // When a log folder is set, folderName becomes a subfolder of it; otherwise folderName is
        // used as given. The folder is made before the File is built, so the caller can open it
        // for writing at once.
        String folder = ABSFolders.getInstance().getLogFolder().length() > 0
                ? ABSFolders.getInstance().getLogFolder() + File.separatorChar + folderName : folderName;
        HelperTools.makeFolder(folder);
        // The name has minute precision: process "Invoices" gives "Invoices_yyyyMMdd_HHhmm.log"
        // with the current time filled in, so two calls in the same minute give the same File.
        return new File(folder, processName + "_" + DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now()) + ".log");
    }

    /** Shows the message in the client's progress window (when there is one) and writes it to the log (when there is one). */
    public void showMessage(ProxyCallbackProgressListener proxyPL, FileWriter log, String message) {
        // Delegates to ABSServerUtils; the last argument is the text used when the log cannot be
        // written.
        ABSServerUtils.showMessage(message, proxyPL, log, "Cannot write into the log");
    }

    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, FileWriter log, String message) {
        ABSServerUtils.showErrorMessage(message, proxyPL, log, "Cannot write into the log");
    }

    public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String message) throws ServerArchipelException {
        // The progress window and the log are tested separately, so either may be null; with both
        // null the message goes nowhere.
        if (proxyPL != null) {
            proxyPL.setMessage(message);
        }
        if (log != null) {
            log.addMessageLine(message);
        }
    }

    public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String message) throws ServerArchipelException {
        if (proxyPL != null) {
            // Only the progress window marks the text as an error; the log gets the same plain
            // line that showMessage writes.
            proxyPL.setErrorMessage(message);
        }
        if (log != null) {
            log.addMessageLine(message);
        }
    }

    public boolean hasModuleContactManager() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.CONTACTMANAGER);
    }

    /**
     * The first delivery date of the customer (and department) from the date on which a route
     * stop of the customer (at the delivery point, when one is given) is driven; a customer without
     * route stops is delivered on its delivery days. Null when there is none.
     */
    public Date getNextDeliveryDateWithRouteStop(Date fromDate, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Date date = fromDate;
        // Asked once before the loop. Any ROUTESTOP row of the customer turns the route-stop test
        // on, whatever its dates, delivery point or active flag. A customer with no row takes the
        // first delivery date.
        boolean hasRouteStops = !DbUtils.queryRows("select 1 from ROUTESTOP where CUSTOMER_ID = ?", customerID).isEmpty();
        // At most MAX_DELIVERY_DATES delivery dates are tried; after that null is returned, even
        // if a later date would have a stop.
        for (int i = 0; i < MAX_DELIVERY_DATES; i++) {
            // Example: delivery days are Monday and Thursday, and a route stop is driven only on
            // Thursday. From a Monday, the scheme gives that Monday, which has no stop, so the
            // date moves to Tuesday. The scheme then gives Thursday, which has a stop, and
            // Thursday is returned.
            date = deliverySchemeProcedures.getNextDeliveryDate(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
            if (date == null || !hasRouteStops || hasRouteStopOn(customerID, deliveryPointID, date)) {
                return date;
            }
            // The next search starts from the day after the rejected date.
            date = ABSDateUtils.getDatePlusDays(date, 1);
        }
        return null;
    }

    private boolean hasRouteStopOn(long customerID, long deliveryPointID, Date date) throws ServerArchipelException {
        // A stop counts when its route's driving day has the date's day number from
        // ABSDateUtils.getABSDayOfWeek, ACTIVE is null or 'Y', and the date lies in [DATEACTIVE,
        // DATEINACTIVE). A delivery point of 0 or less matches any stop of the customer, which is
        // why it is bound twice.
        return !DbUtils.queryRows("select 1 from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID join DAY D on D.DAY_ID = R.DRIVINGDAY_ID "
                + "where RS.CUSTOMER_ID = ? and (? <= 0 or RS.DELIVERYPOINT_ID = ?) and D.DAYNUMBER = ? and (RS.ACTIVE is null or RS.ACTIVE = 'Y') "
                + "and (RS.DATEACTIVE is null or RS.DATEACTIVE <= ?) and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > ?)",
                customerID, deliveryPointID, deliveryPointID, ABSDateUtils.getABSDayOfWeek(date), date, date).isEmpty();
    }

    /**
     * The next delivery date from the date plus the number of days; with lookForStopMovedIn (or a
     * delivery point) it must have a route stop of the customer.
     */
    public Date getNextDeliveryDateWithinTrans(Date date, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
            boolean lookForStopMovedIn, long addNrDays, long deliveryPointID) throws ServerArchipelException {
        // addNrDays is cast to int before it is added, so it must fit in an int.
        Date from = ABSDateUtils.getDatePlusDays(date, (int) addNrDays);
        // A delivery point above 0 forces the route-stop search even without lookForStopMovedIn.
        if (lookForStopMovedIn || deliveryPointID > 0) {
            return getNextDeliveryDateWithRouteStop(from, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        }
        // Without route checks the date comes straight from the delivery scheme, with the same
        // final false flag that the route-stop search passes.
        return deliverySchemeProcedures.getNextDeliveryDate(from, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, false);
    }

    /** The open temporary rent stop of the item's wearer inventory ends on the date. */
    public void setTemporaryRentStopEndDate(UniqueItem uniqueItem, Date endDate) throws ServerArchipelException {
        // Only non-pool items with a wearer inventory are handled; any other item leaves the
        // tables untouched. Every open stop of that inventory (no ENDDATE) gets the date, not just
        // the latest one.
        if (uniqueItem instanceof UniqueItemNonPool && ((UniqueItemNonPool) uniqueItem).getWearerInventory() != null) {
            DbUtils.update("update TEMPORARYRENTSTOP set ENDDATE = ? where WEARERINVENTORY_ID = ? and ENDDATE is null", endDate,
                    ((UniqueItemNonPool) uniqueItem).getWearerInventory().getID());
        }
    }

    /** The product lines by product code, then size code. */
    public List<ProductListPerCustomer> sortByProductCodes(List<ProductListPerCustomer> products) {
        // The input list is copied, so the caller's order stays. Codes are compared as strings
        // through String.valueOf, so "10" sorts before "9". A missing product or size sorts as the
        // empty string, ahead of all others.
        List<ProductListPerCustomer> sorted = new ArrayList<>(products);
        sorted.sort(Comparator.comparing((ProductListPerCustomer p) -> p.getProduct() == null ? "" : String.valueOf(p.getProduct().getCode()))
                .thenComparing(p -> p.getSizeDefinition() == null ? "" : String.valueOf(p.getSizeDefinition().getCode())));
        return sorted;
    }

    /** Sorts the standard delivery lines by the count sequence of their product lines. */
    public void sortbyPlpdCountSequence(List<StandardDeliveryLine> standardDeliveryLines) {
        // Sorts in place. A line without a distribution-point line counts as 0, so it goes before
        // lines with a positive count sequence. List.sort is stable, so lines with equal keys keep
        // their order.
        standardDeliveryLines.sort(Comparator.comparingInt(l -> l.getProductListPerDistrPoint() == null ? 0 : l.getProductListPerDistrPoint().getCountSequence()));
    }

    /**
     * The automatic soil quantities of the product line are the delivery days (1-7) given, each
     * with the fixed rent quantity of the product line's active standard delivery lines (at the
     * distribution point's product line, when one is given).
     */
    public void storeAutoSoilQuantities(long plpcID, long plpdID, List<Byte> days) throws ServerArchipelException {
        // All existing rows go first, so null or empty days leave the product line with no
        // automatic soil quantities.
        DbUtils.update("delete from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        if (days == null) {
            return;
        }
        for (Byte day : days) {
            // The query does not depend on the day, so every day gets the same sum: days [1, 3]
            // with lines of 4 and 6 give rows (1, 10) and (3, 10). Only DATEINACTIVE is tested, so
            // lines that start in the future count too. A plpdID of 0 or less takes lines at every
            // distribution point.
            long quantity = DbUtils.queryLong(0, "select sum(SDL.FIXEDRENTQUANTITY) from STANDARDDELIVERYLINE SDL where SDL.PRODUCTLISTPERCUSTOMER_ID = ? "
                    + "and (? <= 0 or SDL.PRODUCTLISTPERDISTRIBPOINT_ID = ?) and (SDL.DATEINACTIVE is null or SDL.DATEINACTIVE > current_date)", plpcID, plpdID, plpdID);
            DbUtils.update("insert into AUTOSOILQUANTITY (PRODUCTLISTPERCUSTOMER_ID, DAY, QUANTITY) values (?, ?, ?)", plpcID, day, quantity);
        }
    }

    /** The maximum inventory that the contract sets for the product and finishing method, 0 when it sets none. */
    public int getContractProductWICMaxInventory(long contractID, long productID, long finishingMethodID) {
        try {
            // No row gives 0. A failing query is logged and also gives 0, so callers cannot tell
            // "no maximum" from an error.
            return (int) DbUtils.queryLong(0, "select MAXINVENTORY from CONTRACTPRODUCTWIC where CONTRACT_ID = ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ?",
                    contractID, productID, finishingMethodID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            return 0;
        }
    }

    /** The active wearer inventories of the customer's product above the control maximum are set to it. */
    public void updateInventoryExceedingControlMax(long customerID, long productID, long finishingMethodID, int controlMaxInventory) throws ServerArchipelException {
        // A control maximum of 0 or less means there is none, and nothing is changed.
        if (controlMaxInventory <= 0) {
            return;
        }
        // Example: with a control maximum of 5, inventories of 8 and 6 become 5 and one of 3
        // stays. Only inventories of the product and finishing method that are still active today,
        // held under an employment of a wearer of the customer, are touched.
        DbUtils.update("update WEARERINVENTORY set MAXINVENTORY = ? where MAXINVENTORY > ? and PRODUCT_ID = ? and FINISHINGMETHOD_ID = ? "
                + "and (DATEINACTIVE is null or DATEINACTIVE > current_date) and WEAREREMPLOYMENT_ID in (select WE.WEAREREMPLOYMENT_ID "
                + "from WEAREREMPLOYMENT WE join WEARER W on W.WEARER_ID = WE.WEARER_ID where W.CUSTOMER_ID = ?)",
                controlMaxInventory, controlMaxInventory, productID, finishingMethodID, customerID);
    }

    /** The contract's special charges are the given ones. */
    public List<ContractSpecialCharge> storeAllContractSpecialCharges(long contractID, List<SpecialCharge> specialCharges) throws ServerArchipelException {
        // Only the contract-level rows (no customer) are replaced; the contract's customer-level
        // rows stay.
        DbUtils.update("delete from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and CUSTOMER_ID is null", contractID);
        List<ContractSpecialCharge> result = new ArrayList<>();
        for (SpecialCharge specialCharge : specialCharges) {
            DbUtils.update("insert into CONTRACTSPECIALCHARGE (CONTRACTSPECIALCHARGE_ID, CONTRACT_ID, SPECIALCHARGE_ID) values (SEQ_CONTRACTSPECIALCHARGE.NEXTVAL, ?, ?)",
                    contractID, specialCharge.getID());
            // The returned object carries the special charge's ID, because the row's own ID comes
            // from the sequence inside the insert and is not read back.
            ContractSpecialCharge charge = new ContractSpecialCharge(specialCharge.getID());
            charge.setContractID(contractID);
            charge.setSpecialCharge(specialCharge);
            result.add(charge);
        }
        return result;
    }

    /** Whether a customer of the contract that is active today has the contract's special charge. */
    public boolean existSPChargeOnActiveContractCustomers(long contractID, long specialChargeID) throws ServerArchipelException {
        // Uses the same rules for "active" as the list it tests for emptiness.
        return !getActiveContractCustomersEligibleForSPChargeDeletion(contractID, specialChargeID).isEmpty();
    }

    /** The customers (IDs) active under the contract today that have the special charge from the contract. */
    public List<Long> getActiveContractCustomersEligibleForSPChargeDeletion(long contractID, long specialChargeID) throws ServerArchipelException {
        // A customer counts when its contract-customer row covers today, both ends included, and a
        // CONTRACTSPECIALCHARGECUST row links it to the contract and the charge. distinct keeps
        // each customer once, even with several contract-customer rows.
        return DbUtils.queryLongs("select distinct CC.CUSTOMER_LINK_ID from CONTRACTCUSTOMER CC join CONTRACTSPECIALCHARGECUST CSCC "
                + "on CSCC.CONTRACT_ID = CC.CONTRACT_ID and CSCC.CUSTOMER_ID = CC.CUSTOMER_LINK_ID where CC.CONTRACT_ID = ? and CSCC.SPECIALCHARGE_ID = ? "
                + "and (CC.STARTDATE is null or CC.STARTDATE <= current_date) and (CC.ENDDATE is null or CC.ENDDATE >= current_date) "
                + "order by CC.CUSTOMER_LINK_ID", contractID, specialChargeID);
    }

    /** Removes the special charge from the customer. */
    public void deleteSPChargeAtCustomerLevel(long customerID, long specialChargeID) throws ServerArchipelException {
        // Removes the charge from the customer whatever contract it came from; the contract's link
        // rows are left to deleteContractSpecialCharge.
        DbUtils.update("delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
    }

    /** Removes the special charge from the contract (customerID -1), or its link to the customer. */
    public void deleteContractSpecialCharge(long contractID, long specialChargeID, long customerID) throws ServerArchipelException {
        // With customerID 0 or less, every CONTRACTSPECIALCHARGE row of the contract and charge
        // goes, whatever its CUSTOMER_ID, and the CONTRACTSPECIALCHARGECUST links stay.
        if (customerID > 0) {
            DbUtils.update("delete from CONTRACTSPECIALCHARGECUST where CONTRACT_ID = ? and SPECIALCHARGE_ID = ? and CUSTOMER_ID = ?", contractID, specialChargeID, customerID);
        } else {
            DbUtils.update("delete from CONTRACTSPECIALCHARGE where CONTRACT_ID = ? and SPECIALCHARGE_ID = ?", contractID, specialChargeID);
        }
    }

    /** Per year, per month the days (1-31) on which the customer is visited (delivered). */
    public Map<Integer, Map<Integer, List<Integer>>> calculateVisitScheme(List<Integer> years, Customer customer) {
        // TreeMaps keep years and months in ascending order. A month without any delivery is
        // absent, not an empty list.
        Map<Integer, Map<Integer, List<Integer>>> scheme = new TreeMap<>();
        for (Integer year : years) {
            Map<Integer, List<Integer>> months = new TreeMap<>();
            // Each year is walked from its first day, asking the scheme with department -1, type
            // of merchandise 0 and non-business days checked.
            Date date = Date.valueOf(LocalDate.of(year, 1, 1));
            try {
                while (date != null && date.toLocalDate().getYear() == year) {
                    date = deliverySchemeProcedures.getNextDeliveryDate(date, customer.getID(), -1L, 0, true, false);
                    // The walk ends at a null date or at the first date in another year, so only
                    // days of this year are kept; after each kept date it resumes the next day.
                    // Example: a delivery every Monday gives each month the list of its Mondays.
                    if (date == null || date.toLocalDate().getYear() != year) {
                        break;
                    }
                    months.computeIfAbsent(date.toLocalDate().getMonthValue(), m -> new ArrayList<>()).add(date.toLocalDate().getDayOfMonth());
                    date = ABSDateUtils.getDatePlusDays(date, 1);
                }
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
            }
            scheme.put(year, months);
        }
        return scheme;
    }

    /** The secondary contracts of the primary contract that the criteria name (PRIMARYCONTRACT_ID). */
    public List<ContractDTO> getSecondaryContracts(SelectionCriteria sc) throws ServerArchipelException {
        // Only the PRIMARYCONTRACT_ID condition is read from the criteria. Null criteria, or
        // criteria without that condition, give an empty list.
        SelectionCriteria.ConditionObject co = sc == null ? null : sc.getConditionForField("PRIMARYCONTRACT_ID");
        List<ContractDTO> result = new ArrayList<>();
        if (co == null) {
            return result;
        }
        // Ordered by contract code; only ID, code, description and start date are filled.
        for (Object[] row : DbUtils.queryRows("select C.CONTRACT_ID, C.CODE, C.DESCRIPTION, C.STARTDATE from CONTRACT C join CONTRACTPRIMARYTOSECLINK L "
                + "on L.SECONDARYCONTRACT_ID = C.CONTRACT_ID where L.PRIMARYCONTRACT_ID = ? order by C.CODE", co.getValue())) {
            ContractDTO dto = new ContractDTO(DbUtils.asLong(row[0]));
            dto.setCode((String) row[1]);
            dto.setDescription((String) row[2]);
            dto.setStartDate(DbUtils.asDate(row[3]));
            result.add(dto);
        }
        return result;
    }

    /** Removes the product line of the customer with its lines at the distribution points and their standard deliveries. */
    public void deleteProductListPerCustomer(long plpcID) throws ServerArchipelException {
        // Children go before the parent: standard delivery lines, then distribution-point lines,
        // then automatic soil quantities, then the product line itself. Standard delivery lines
        // are found only through the distribution-point lines.
        DbUtils.update("delete from STANDARDDELIVERYLINE where PRODUCTLISTPERDISTRIBPOINT_ID in (select PRODUCTLISTPERDISTRIBPOINT_ID "
                + "from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERCUSTOMER_ID = ?)", plpcID);
        DbUtils.update("delete from PRODUCTLISTPERDISTRIBPOINT where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        DbUtils.update("delete from AUTOSOILQUANTITY where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
        DbUtils.update("delete from PRODUCTLISTPERCUSTOMER where PRODUCTLISTPERCUSTOMER_ID = ?", plpcID);
    }

    /** The customer's active contracts end today: the customer is lost. */
    public void recordLostBusiness(CallbackObject pl, Customer customer, LostBusiness lostBusiness) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        // Only contract-customer rows still open, or ending after today, get today as end date;
        // rows that already ended keep their date.
        DbUtils.update("update CONTRACTCUSTOMER set ENDDATE = ? where CUSTOMER_LINK_ID = ? and (ENDDATE is null or ENDDATE > ?)", today, customer.getID(), today);
    }

    /**
     * Checks a new start date of the customer under the contract; the message (null when it is
     * fine): it may not lie after the end date, nor before the contract's start.
     */
    public String checkContractCustomerStartDate(ContractCustomer contractCustomer, long newStartDate, long oldStartDate) throws ServerArchipelException {
        Date start = ABSDateUtils.fromLongToDate(newStartDate);
        List<Object[]> rows = DbUtils.queryRows("select CC.ENDDATE, C.STARTDATE from CONTRACTCUSTOMER CC join CONTRACT C on C.CONTRACT_ID = CC.CONTRACT_ID "
                + "where CC.CONTRACTCUSTOMER_ID = ?", contractCustomer.getID());
        // An unchanged date, or a contract customer not found in the database, gives null without
        // any check.
        if (rows.isEmpty() || newStartDate == oldStartDate) {
            return null;
        }
        // Both bounds are inclusive: a start equal to the end date, or equal to the contract's
        // start, passes. A null end date or contract start leaves that side open.
        if (rows.get(0)[0] != null && start.after((java.util.Date) rows.get(0)[0])) {
            return getResourceBundle("ContractComponents_Res").getString("msgStartDateAfterEndDate");
        }
        if (rows.get(0)[1] != null && start.before((java.util.Date) rows.get(0)[1])) {
            return getResourceBundle("ContractComponents_Res").getString("msgStartDateBeforeContractStart");
        }
        return null;
    }
    /** Public for the services of other packages (the residual value schemes of the returns to stock). */
    @Override
    public <R> R genericLoad(long id, Class<? extends PersistentObject> poClass) throws ServerArchipelException {
        // Only widens the access of the inherited load; the load itself is unchanged.
        return super.genericLoad(id, poClass);
    }

    /** The price of the type on the date for a product line of a customer, from the customer's active price lists; null for other objects or when there is none. */
    public GenericPrice findPrice(int priceType, PersistentObject po, Date date) throws ServerArchipelException {
        // Any other persistent object, or a product line without a customer, gives null.
        if (!(po instanceof ProductListPerCustomer) || ((ProductListPerCustomer) po).getCustomer() == null) {
            return null;
        }
        ProductListPerCustomer plpc = (ProductListPerCustomer) po;
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        // The customer's price lists of the type that are active on the date are collected first,
        // and the price is then chosen among them for this product line.
        List<PriceListPerCustomer> priceLists = pricesPDHelper.getAllActivePriceLists(plpc.getCustomer(), priceType, date, PriceListPerCustomer.class);
        return pricesPDHelper.findPriceForPriceLists(priceType, priceLists, plpc, date);
    }

    /** The product line's prices of today per price type (wash, rent, replacement, sales), the types without a price left out. */
    public Map<Integer, GenericPrice> getAllProductListPerCustomerPrices(ProductListPerCustomer plpc) throws ServerArchipelException {
        Map<Integer, GenericPrice> prices = new HashMap<>();
        Date today = Date.valueOf(LocalDate.now());
        // Types 1 to 4 are looked up one by one for today, so each type costs its own price-list
        // queries.
        for (int priceType = 1; priceType <= 4; priceType++) {
            GenericPrice price = findPrice(priceType, plpc, today);
            if (price != null) {
                prices.put(priceType, price);
            }
        }
        return prices;
    }

    /** The replacement price (type 3) of the product line on the date, null when it has none. */
    public GenericPrice findReplacementPriceForResidualValueDisplay(ProductListPerCustomer plpc, Date date) throws ServerArchipelException {
        // Type 3 is the replacement price among the types that getAllProductListPerCustomerPrices
        // walks.
        return findPrice(3, plpc, date);
    }

    /** The general price lists of the contract's price lists that the criteria also select. */
    public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc, long contractID) throws ServerArchipelException {
        // The contract's list IDs are read first, and the lists the criteria select are then
        // filtered in memory, keeping the order that getCollection returns.
        List<Long> ids = DbUtils.queryLongs("select distinct GENERALPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = ?", contractID);
        List<GeneralPriceList> result = new ArrayList<>();
        for (Object list : Main.getBean(PDGeneralPriceList.class).getCollection(sc)) {
            if (ids.contains(((GeneralPriceList) list).getID())) {
                result.add((GeneralPriceList) list);
            }
        }
        return result;
    }

    /** The next free priority of the customer's price lists of the contract price list's type. */
    public short getAvailablePriorityForCustomerAndPriceType(ContractCustomer contractCustomer, ContractPriceList contractPriceList) throws ServerArchipelException {
        long customerID = contractCustomer.getCustomer() == null ? -1 : contractCustomer.getCustomer().getID();
        // The result is one above the highest priority in use, not the lowest gap: priorities 1
        // and 3 give 4. A contract customer without a customer is looked up under -1. The result
        // is cast to short.
        return (short) (DbUtils.queryLong(0, "select max(PRIORITY) from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and PRICETYPE = ?",
                customerID, contractPriceList.getPriceType()) + 1);
    }

    public void addStandardDeliveryLine(StandardDeliveryLine sdl, boolean withAutosoil, long routeAssistantTransactionID) throws ServerArchipelException {
        // Creates the line through PDStandardDeliveryLine; addProductListPerCustomerAndSDL calls
        // this for each of its lines.
        Main.getBean(PDStandardDeliveryLine.class).create(sdl);
    }

    /** Adds the line; the result: the line's ID, the product line, and whether the product line's automatic soil quantities were recalculated. */
    public DTONumberBoolean addStandardDeliveryLineWithAutosoilCheck(StandardDeliveryLine sdl, long routeAssistantTransactionID, long plpcID) throws ServerArchipelException {
        // The line is created before the check. Automatic soil quantities are recalculated only
        // when the product line already has some, so none are started here.
        long id = Main.getBean(PDStandardDeliveryLine.class).create(sdl);
        boolean autosoil = Main.getBean(PDAutoSoilQuantity.class).hasRecords(plpcID);
        if (autosoil) {
            Main.getBean(PDAutoSoilQuantity.class).updateAutosoil(new ProductListPerCustomer(plpcID));
        }
        return new DTONumberBoolean(id, plpcID, autosoil);
    }

    public long addRentalQuantityAdjustment(PersistentObject rentalQuantityAdjustment, long routeAssistantTransactionID) throws ServerArchipelException {
        // Returns the ID that genericCreate gives the new adjustment.
        return genericCreate(rentalQuantityAdjustment);
    }

    /** Stores the contract's billing comments, creating them when they are new. */
    public void storeContractBillingComments(ContractBillingComments comments) throws ServerArchipelException {
        // An ID above 0 marks comments that already exist.
        if (comments.getID() > 0) {
            genericUpdate(comments);
        } else {
            genericCreate(comments);
        }
    }

    public void storeContractComponents(PersistentObject component) throws ServerArchipelException {
        genericUpdate(component);
    }

    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        genericCreate(component);
    }

    /** The contract's emblem template is given to each of the customers that does not have it yet. */
    public void copyContractEmblemTemplateToCustomers(CallbackObject pl, ContractEmbTemp contractEmbTemp, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
        // A template without a contract is stored under contract -1.
        long contractID = contractEmbTemp.getContract() == null ? -1 : contractEmbTemp.getContract().getID();
        Long templateID = DbUtils.idOf(contractEmbTemp.getEmblemTemplate());
        for (ContractCustomer contractCustomer : contractCustomers) {
            long customerID = contractCustomer.getCustomer().getID();
            // Existence is checked per customer, so running the copy again adds no duplicate rows.
            if (DbUtils.queryRows("select 1 from CONTRACTEMBTEMP where CONTRACT_ID = ? and CUSTOMER_ID = ? and EMBLEMTEMPLATE_ID = ?", contractID, customerID, templateID).isEmpty()) {
                DbUtils.update("insert into CONTRACTEMBTEMP (CONTRACTEMBTEMP_ID, CONTRACT_ID, CUSTOMER_ID, EMBLEMTEMPLATE_ID) values (SEQ_CONTRACTEMBTEMP.NEXTVAL, ?, ?, ?)",
                        contractID, customerID, templateID);
            }
        }
    }

    /** Each of the customers gets the contract's special charge, linked to the contract. */
    public void addContractSpecialChargeToCustomers(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        // The charge's ID is taken from its special charge when that is set, else from the
        // ContractSpecialCharge itself.
        long specialChargeID = contractSpecialCharge.getSpecialCharge() != null ? contractSpecialCharge.getSpecialCharge().getID() : contractSpecialCharge.getID();
        for (ContractCustomer contractCustomer : contractCustomers == null ? List.<ContractCustomer>of() : contractCustomers) {
            long customerID = contractCustomer.getCustomer().getID();
            // The two inserts are checked separately. A customer that already had the charge on
            // its own still gets the contract link, and a rerun adds nothing. The user is the
            // session's, or 0 without one.
            if (DbUtils.queryRows("select 1 from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID).isEmpty()) {
                DbUtils.update("insert into CUSTOMERSPECIALCHARGE (CUSTOMER_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
                        customerID, specialChargeID, sysUserID(), Timestamp.valueOf(LocalDateTime.now()));
            }
            if (DbUtils.queryRows("select 1 from CONTRACTSPECIALCHARGECUST where CONTRACT_ID = ? and CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?",
                    contractSpecialCharge.getContractID(), customerID, specialChargeID).isEmpty()) {
                // This link row ties contract, customer and charge together;
                // getActiveContractCustomersEligibleForSPChargeDeletion joins on it.
                DbUtils.update("insert into CONTRACTSPECIALCHARGECUST (CONTRACT_ID, CUSTOMER_ID, SPECIALCHARGE_ID) values (?, ?, ?)",
                        contractSpecialCharge.getContractID(), customerID, specialChargeID);
            }
            // The bar moves once per customer, whether or not anything was inserted.
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
        }
    }

    /** The customers lose the contract's special charge and its link to the contract. */
    public void removeContractSpecialChargesFromCustomer(ProxyCallbackProgressListener proxyPL, ContractSpecialCharge contractSpecialCharge, List<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        long specialChargeID = contractSpecialCharge.getSpecialCharge() != null ? contractSpecialCharge.getSpecialCharge().getID() : contractSpecialCharge.getID();
        for (ContractCustomer contractCustomer : contractCustomers == null ? List.<ContractCustomer>of() : contractCustomers) {
            // The customer's own charge goes even if it was given outside the contract, then the
            // contract link; the bar moves once per customer.
            deleteSPChargeAtCustomerLevel(contractCustomer.getCustomer().getID(), specialChargeID);
            deleteContractSpecialCharge(contractSpecialCharge.getContractID(), specialChargeID, contractCustomer.getCustomer().getID());
            if (proxyPL != null) {
                proxyPL.incrementBar();
            }
        }
    }

    /** The route stop of the customer (at the delivery point, when one is given) that is driven on the date, -1 when there is none. */
    private long routeStopOn(long customerID, long deliveryPointID, Date date) throws ServerArchipelException {
        // Uses the same filter as hasRouteStopOn, ordered by STOPNUMBER; -1 when no stop is driven
        // that day.
        return DbUtils.queryLong(-1, "select RS.ROUTESTOP_ID from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID join DAY D on D.DAY_ID = R.DRIVINGDAY_ID "
                + "where RS.CUSTOMER_ID = ? and (? <= 0 or RS.DELIVERYPOINT_ID = ?) and D.DAYNUMBER = ? and (RS.ACTIVE is null or RS.ACTIVE = 'Y') "
                + "and (RS.DATEACTIVE is null or RS.DATEACTIVE <= ?) and (RS.DATEINACTIVE is null or RS.DATEINACTIVE > ?) order by RS.STOPNUMBER",
                customerID, deliveryPointID, deliveryPointID, ABSDateUtils.getABSDayOfWeek(date), date, date);
    }

    /** The next delivery date with a route stop at the wearer's delivery point (the customer's, when the wearer has none), and that route stop. */
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long fromDate, long customerID, long departmentID, int typeOfMerchandise,
            boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
        // The wearer's delivery point comes from its employment with the highest ID that has one.
        // Without a wearer, or without such an employment, it is -1, which matches any stop of the
        // customer.
        long deliveryPointID = wearerID > 0 ? DbUtils.queryLong(-1, "select DELIVERYPOINT_ID from WEAREREMPLOYMENT where WEARER_ID = ? "
                + "and DELIVERYPOINT_ID is not null order by WEAREREMPLOYMENT_ID desc", wearerID) : -1;
        Date date = getNextDeliveryDateWithRouteStop(ABSDateUtils.fromLongToDate(fromDate), customerID, departmentID, typeOfMerchandise,
                checkNonBusinessDays, deliveryPointID);
        // The stop is looked up only for a found date, with the same delivery point as the date
        // search; no date gives stop -1.
        return new DTODeliveryDateWithRouteStop(date, date == null ? -1 : routeStopOn(customerID, deliveryPointID, date));
    }

    /** The next delivery date with a route stop and the number of the driver of its route (0 when the route has none). */
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(Date fromDate, long processingPlantID, long customerID, int typeOfMerchandise,
            boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        DTORouteDeliveryDateInfo info = new DTORouteDeliveryDateInfo();
        // The department is -1 here. Without a date the driver number is left unset.
        Date date = getNextDeliveryDateWithRouteStop(fromDate, customerID, -1L, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        info.setDeliveryDate(date);
        if (date != null) {
            // The driver is read through the stop found for the date; no stop, or a route without
            // a driver, gives 0.
            info.setDriverNumber(DbUtils.queryLong(0, "select E.EMPLOYEENUMBER from ROUTESTOP RS join ROUTE R on R.ROUTE_ID = RS.ROUTE_ID "
                    + "join EMPLOYEE E on E.EMPLOYEE_ID = R.DRIVER_ID where RS.ROUTESTOP_ID = ?", routeStopOn(customerID, deliveryPointID, date)));
        }
        return info;
    }

    /** The sizes of the customer's product lines of the product, by size. */
    public List<SizeDefinition> getAllProductContractSizesFast(long customerID, long productID) throws ServerArchipelException {
        List<SizeDefinition> sizes = new ArrayList<>();
        // Distinct sizes, ordered by size ID, each loaded on its own; product lines without a size
        // are left out.
        for (Long id : DbUtils.queryLongs("select distinct SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
                + "and SIZEDEFINITION_ID is not null order by SIZEDEFINITION_ID", customerID, productID)) {
            sizes.add(genericLoadInfo(id, SizeDefinition.class));
        }
        return sizes;
    }

    /**
     * The sizes of the customer's product lines of the product active on the delivery date (with
     * the finishing method and at the distribution point, when given; without the converted ones
     * when asked); a line without a size stands for all the product's sizes when asked.
     */
    public List<? extends SizeDefinition> getAllProductContractSizes(long customerID, long productID, boolean takeSizesFromProductWhenSizeStar,
            long distributionPointID, boolean excludeConvertedPlpc, long finishingMethodID, long deliveryDate, Map<Long, ProductSize> productSizesMap)
            throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(deliveryDate);
        // Every filter given as 0 or less is off, which is why those IDs are bound twice. The
        // product line must be active on the delivery date, both ends included. The converted flag
        // is bound as 1 or 0.
        List<Object[]> rows = DbUtils.queryRows("select distinct P.SIZEDEFINITION_ID from PRODUCTLISTPERCUSTOMER P where P.CUSTOMER_ID = ? and P.PRODUCT_ID = ? "
                + "and (? <= 0 or P.FINISHINGMETHOD_ID = ?) and (P.DATEACTIVE is null or P.DATEACTIVE <= ?) and (P.DATEINACTIVE is null or P.DATEINACTIVE >= ?) "
                + "and (? <= 0 or exists (select 1 from PRODUCTLISTPERDISTRIBPOINT D where D.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID and D.DISTRIBUTIONPOINT_ID = ?)) "
                + "and (? = 0 or not exists (select 1 from PRODUCTCONVERSIONCPL C where C.PRODUCTLISTPERCUSTOMER_ID = P.PRODUCTLISTPERCUSTOMER_ID))",
                customerID, productID, finishingMethodID, finishingMethodID, date, date, distributionPointID, distributionPointID, excludeConvertedPlpc ? 1 : 0);
        // The LinkedHashSet keeps the first-found order and drops duplicates.
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : rows) {
            if (row[0] != null) {
                ids.add(DbUtils.asLong(row[0]));
            } else if (takeSizesFromProductWhenSizeStar) {
                ids.addAll(DbUtils.queryLongs("select SIZEDEFINITION_ID from PRODUCTSIZE where PRODUCT_ID = ? and (ACTIVE is null or ACTIVE = 'Y') "
                        + "order by SEQUENCENUMBER", productID));
            }
        }
        List<SizeDefinition> sizes = new ArrayList<>();
        for (Long id : ids) {
            sizes.add(genericLoadInfo(id, SizeDefinition.class));
        }
        return sizes;
    }

    /** The customer's product line of the product, size and finishing method active on the date with its current prices; without one, an unsaved line (with getDummy) or null. */
    public ProductListPerCustomer getProductListPerCustomerAndActivePrices(long customerID, long productID, long sizeDefinitionID, long finishingMethodID,
            Date date, boolean getDummy) throws ServerArchipelException {
        // Size and finishing method must match exactly, and the line must be active on the date,
        // both ends included.
        long id = DbUtils.queryLong(-1, "select PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
                + "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE >= ?)",
                customerID, productID, sizeDefinitionID, finishingMethodID, date, date);
        ProductListPerCustomer plpc;
        if (id > 0) {
            plpc = genericLoadInfo(id, ProductListPerCustomer.class);
        } else if (getDummy) {
            plpc = new ProductListPerCustomer();
            plpc.setCustomer(new Customer(customerID));
            plpc.setProduct(new Product(productID));
            plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
            plpc.setFinishingMethod(new FinishingMethod(finishingMethodID));
        } else {
            return null;
        }
        // Prices are those of today, not of the given date.
        plpc.setCurrPrices(getAllProductListPerCustomerPrices(plpc));
        return plpc;
    }

    /** An unsaved product line of the contract's customer for the product, to look the contract's prices up with. */
    public ProductListPerCustomer createDummyPLPC(Contract contract, Product product) {
        // The line is active from today and has no size or finishing method.
        ProductListPerCustomer plpc = new ProductListPerCustomer();
        plpc.setCustomer(contract.getCustomer());
        plpc.setProduct(product);
        plpc.setDateActive(Date.valueOf(LocalDate.now()));
        return plpc;
    }

    /** The product line with its current prices, when asked. */
    public ProductListPerCustomer getProductListPerCustomerForGrid(long productListPerCustomerID, boolean loadPrices) throws ServerArchipelException {
        ProductListPerCustomer plpc = genericLoadInfo(productListPerCustomerID, ProductListPerCustomer.class);
        if (loadPrices) {
            plpc.setCurrPrices(getAllProductListPerCustomerPrices(plpc));
        }
        return plpc;
    }

    /** The contract's price list of the type, with its and the contract's end date; null when there is none. */
    public DTOContractPriceList getDTOContractPriceList(int priceType, long contractID) throws ServerArchipelException {
        // With several price lists of the type, the one with the lowest priority value is taken.
        List<Object[]> rows = DbUtils.queryRows("select CPL.CONTRACTPRICELIST_ID, CPL.ENDDATE, C.ENDDATE from CONTRACTPRICELIST CPL join CONTRACT C "
                + "on C.CONTRACT_ID = CPL.CONTRACT_ID where CPL.CONTRACT_ID = ? and CPL.PRICETYPE = ? order by CPL.PRIORITY", contractID, priceType);
        if (rows.isEmpty()) {
            return null;
        }
        // The contract price list's ID is both the DTO's ID and its cplID.
        DTOContractPriceList dto = new DTOContractPriceList(DbUtils.asLong(rows.get(0)[0]));
        dto.setCplID(DbUtils.asLong(rows.get(0)[0]));
        dto.setCplEndDate(DbUtils.asDate(rows.get(0)[1]));
        dto.setContractEndDate(DbUtils.asDate(rows.get(0)[2]));
        return dto;
    }

    /** The customer leaves the contract: its contract customer and the price lists it had from the contract go, the general price lists' customer links too. */
    public void removeContractCustomer(List<GeneralPriceList> generalPriceLists, long contractID, long customerID, long contractCustomerID) throws ServerArchipelException {
        for (GeneralPriceList list : generalPriceLists == null ? List.<GeneralPriceList>of() : generalPriceLists) {
            // Price lists are removed only for the general price lists passed in; a null list
            // removes none.
            DbUtils.update("delete from PRICELISTPERCUSTOMER where CUSTOMER_ID = ? and GENERALPRICELIST_ID = ?", customerID, list.getID());
        }
        // Brand rows go first, since they refer to the contract customer about to be deleted.
        DbUtils.update("delete from CONTRACTCUSTOMERBRAND where CONTRACTCUSTOMER_ID = ?", contractCustomerID);
        DbUtils.update("delete from CONTRACTCUSTOMER where CONTRACTCUSTOMER_ID = ?", contractCustomerID);
    }

    /**
     * The contract ends on the termination date: its customers (and, with the components, its
     * products) that run longer end then too.
     */
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long terminationDate,
            boolean shouldTerminateComponents) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(terminationDate);
        // TERMINATIONDATE and ENDDATE both get the date; reactivateContract later uses
        // TERMINATIONDATE to find the customers ended here.
        DbUtils.update("update CONTRACT set TERMINATIONDATE = ?, ENDDATE = ? where CONTRACT_ID = ?", date, date, contract.getID());
        // Customers that are open or end later end on the date; those that end earlier keep their
        // date.
        DbUtils.update("update CONTRACTCUSTOMER set ENDDATE = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)", date, contract.getID(), date);
        if (shouldTerminateComponents) {
            DbUtils.update("update CONTRACTPRODUCT set ENDDATE = ? where CONTRACT_ID = ? and (ENDDATE is null or ENDDATE > ?)", date, contract.getID(), date);
        }
    }

    /** The contract runs to the new end date (for the new duration, renegotiated on the date given); the customers that ended with it run on too. */
    public void extendContract(CallbackObject pl, ProxyCallbackProgressListener proxyPL, Contract contract, long contractEndDate, int newDuration,
            long newEndDate, long newRenegotiationDate) throws ServerArchipelException {
        Date oldEnd = ABSDateUtils.fromLongToDate(contractEndDate);
        Date newEnd = ABSDateUtils.fromLongToDate(newEndDate);
        // A renegotiation date of 0 or less is stored as null.
        DbUtils.update("update CONTRACT set ENDDATE = ?, DURATION = ?, RENEGOTIATIONDATE = ? where CONTRACT_ID = ?", newEnd, newDuration,
                newRenegotiationDate > 0 ? ABSDateUtils.fromLongToDate(newRenegotiationDate) : null, contract.getID());
        // Only customers whose end date equals the old contract end move. Customers with their own
        // earlier or later end stay: with old end D, only customers ending on D get the new end.
        DbUtils.update("update CONTRACTCUSTOMER set ENDDATE = ? where CONTRACT_ID = ? and ENDDATE = ?", newEnd, contract.getID(), oldEnd);
    }

    /** A terminated contract runs again to the new end date, with the customers that ended with it. */
    public void reactivateContract(CallbackObject pl, Contract contract, long newContractEndDate) throws ServerArchipelException {
        Date newEnd = ABSDateUtils.fromLongToDate(newContractEndDate);
        // The termination date is read before the update clears it; read afterwards it would be
        // null and no customer would move.
        List<Object[]> rows = DbUtils.queryRows("select TERMINATIONDATE from CONTRACT where CONTRACT_ID = ?", contract.getID());
        DbUtils.update("update CONTRACT set TERMINATIONDATE = null, ENDDATE = ? where CONTRACT_ID = ?", newEnd, contract.getID());
        // Customers whose end date equals that termination date, as terminateContract sets it, get
        // the new end; a contract never terminated moves no customer.
        if (!rows.isEmpty() && rows.get(0)[0] != null) {
            DbUtils.update("update CONTRACTCUSTOMER set ENDDATE = ? where CONTRACT_ID = ? and ENDDATE = ?", newEnd, contract.getID(),
                    DbUtils.asDate(rows.get(0)[0]));
        }
    }

    /**
     * The active customers (with the currency, national account and chain, when given, and whose
     * name or number matches, when given) that are not under the contract from the date, as new
     * contract customers.
     */
    public List<ContractCustomer> getAvailableCustomersForAddingToPrimaryContract(long contractID, long currencyID, long nationalAccountID, long chainID,
            String customerName, long customerNumber, Date fromStartDate) throws ServerArchipelException {
        // A blank or null name turns the name filter off. Otherwise it matches anywhere in the
        // name regardless of case: "  smith " becomes "%SMITH%".
        String name = customerName == null || customerName.isBlank() ? null : "%" + customerName.trim().toUpperCase() + "%";
        List<ContractCustomer> result = new ArrayList<>();
        // Numeric filters of 0 or less are off. A customer is left out when it is inactive before
        // fromStartDate, or when it has a row under this contract still running on that date (end
        // null or not before it).
        for (Object[] row : DbUtils.queryRows("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from CUSTOMER C where (C.DATEINACTIVE is null or C.DATEINACTIVE >= ?) "
                + "and (? <= 0 or C.CURRENCY_ID = ?) and (? <= 0 or C.NATIONALACCOUNT_ID = ?) and (? <= 0 or C.CHAIN_ID = ?) "
                + "and (? is null or upper(C.NAME) like ?) and (? <= 0 or C.CUSTOMERNUMBER = ?) and not exists (select 1 from CONTRACTCUSTOMER CC "
                + "where CC.CONTRACT_ID = ? and CC.CUSTOMER_LINK_ID = C.CUSTOMER_ID and (CC.ENDDATE is null or CC.ENDDATE >= ?)) order by C.CUSTOMERNUMBER",
                fromStartDate, currencyID, currencyID, nationalAccountID, nationalAccountID, chainID, chainID, name, name, customerNumber, customerNumber,
                contractID, fromStartDate)) {
            // The contract customers are unsaved. Each carries a customer with ID, number and
            // name, the contract by ID, and fromStartDate as start.
            ContractCustomer contractCustomer = new ContractCustomer(new Customer(DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), (String) row[2]));
            contractCustomer.setContract(new Contract(contractID));
            contractCustomer.setStartDate(fromStartDate);
            result.add(contractCustomer);
        }
        return result;
    }

    /** Per attribute of the contract (its ID) the compliancy rule that applies to the contract product. */
    public Map<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException {
        Map<Integer, DTOCompliancyProductAttributes> rules = new HashMap<>();
        // Every rule of the contract is returned with the same contract product ID on each; if an
        // attribute has several rows, the last one read wins.
        for (Object[] row : DbUtils.queryRows("select CONTRACTATTRIBUTE_ID, COMPLIANCYRULE from CONTRACTCOMPLIANCY where CONTRACT_ID = ?", contractID)) {
            DTOCompliancyProductAttributes dto = new DTOCompliancyProductAttributes();
            dto.setContractProductID(contractProductID);
            dto.setCompliancyRule((int) DbUtils.asLong(row[1]));
            rules.put((int) DbUtils.asLong(row[0]), dto);
        }
        return rules;
    }

    /**
     * Stores the product line; with updateUnderlyingSDLEndDate its standard delivery lines that run
     * longer end with it. The message of billing method 6 (null: none).
     */
    public String updateProductListPerCustomer(ProductListPerCustomer plpc, boolean updateUnderlyingSDLEndDate, boolean quitMat,
            boolean updateActualCostReportPrice) throws ServerArchipelException {
        genericUpdate(plpc);
        // Standard delivery lines are only shortened: open lines, and lines running past the
        // product line's new inactive date, get that date; lines ending earlier keep theirs.
        if (updateUnderlyingSDLEndDate && plpc.getDateInactive() != null) {
            DbUtils.update("update STANDARDDELIVERYLINE set DATEINACTIVE = ? where PRODUCTLISTPERCUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)",
                    plpc.getDateInactive(), plpc.getID(), plpc.getDateInactive());
        }
        return null;
    }

    /** Creates the product line and its standard delivery lines; the result: the product line's ID and the number of lines. */
    public DTONumber addProductListPerCustomerAndSDL(ProductListPerCustomer plpc, List<StandardDeliveryLine> sdlLines, MatOrderingInfo matInfo,
            long routeAssistantTransactionID, boolean updateActualCostReportPrice, boolean loadContractCode) throws ServerArchipelException {
        // The product line is created first, so that each standard delivery line can point to it.
        long plpcID = genericCreate(plpc);
        int lines = 0;
        // A null list creates no lines and gives a count of 0.
        for (StandardDeliveryLine sdl : sdlLines == null ? List.<StandardDeliveryLine>of() : sdlLines) {
            sdl.setProductListPerCustomer(plpc);
            addStandardDeliveryLine(sdl, false, routeAssistantTransactionID);
            lines++;
        }
        return new DTONumber(plpcID, lines);
    }

    private long sysUserID() {
        // 0 without a session or without a user profile.
        return getSession() == null || getSession().getSysUserProfile() == null ? 0 : getSession().getSysUserProfile().getID();
    }

    /** Creates the contract with its wash (1) and rent (2) price lists; the contract's code. */
    public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException {
        // The contract row is created first; the contract price list rows then use
        // contract.getID().
        genericCreate(contract);
        // Each of the two types gets a general price list, active and named by the contract's code
        // and description. It also gets a contract price list row: agreed, priority 1, starting on
        // the contract's start date.
        for (int priceType = 1; priceType <= 2; priceType++) {
            long priceListID = Main.getBean(PDGeneralPriceList.class).getTableNextID("GENERALPRICELIST");
            DbUtils.update("insert into GENERALPRICELIST (GENERALPRICELIST_ID, CODE, DESCRIPTION, PRICETYPE, ACTIVE) values (?, ?, ?, ?, 'Y')", priceListID,
                    contract.getCode(), contract.getDescription(), priceType);
            // Both IDs come from getTableNextID, one per table, before the inserts.
            DbUtils.update("insert into CONTRACTPRICELIST (CONTRACTPRICELIST_ID, AGREED, CONTRACT_ID, GENERALPRICELIST_ID, PRICETYPE, PRIORITY, STARTDATE)"
                    + " values (?, 'Y', ?, ?, ?, 1, ?)", Main.getBean(PDGeneralPriceList.class).getTableNextID("CONTRACTPRICELIST"), contract.getID(),
                    priceListID, priceType, contract.getStartDate());
        }
        return contract.getCode();
    }

    /** Stores the contract and gives its wash and rent price lists the contract's code and description. */
    public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException {
        genericUpdate(contract);
        // Only the price lists of types 1 and 2 linked to the contract are renamed; other types
        // keep their code and description.
        DbUtils.update("update GENERALPRICELIST set CODE = ?, DESCRIPTION = ? where GENERALPRICELIST_ID in (select GENERALPRICELIST_ID from CONTRACTPRICELIST"
                + " where CONTRACT_ID = ? and PRICETYPE in (1, 2))", contract.getCode(), contract.getDescription(), contract.getID());
    }

    /** Sets the amount of the active standard delivery lines of the plant's customers to the average delivered in the last 13 weeks. */
    public void averageCalculationStandardDeliveries(PlantProcess plantProcess) throws ServerArchipelException {
        // The 91 days are the 13 weeks, and the average delivered amount is rounded. A packing
        // note counts when it goes to the standard delivery's distribution point for the same
        // product line. The exists clause limits the update to lines with such deliveries, so a
        // line with none keeps its amount instead of taking the null of an empty average.
        // Customers belong to the plant through their default business unit.
        DbUtils.update("update STANDARDDELIVERYLINE sdl set AMOUNT = (select round(avg(pnl.DELIVEREDAMOUNT)) from PACKINGNOTELINE pnl, PACKINGNOTE pn,"
                + " STANDARDDELIVERY sd where pn.PACKINGNOTE_ID = pnl.PACKINGNOTE_ID and sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID"
                + " and pn.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID and pnl.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID"
                + " and pn.DELIVERYDATE >= current_date - 91) where (sdl.DATEINACTIVE is null or sdl.DATEINACTIVE > current_date)"
                + " and exists (select 1 from PACKINGNOTELINE pnl, PACKINGNOTE pn, STANDARDDELIVERY sd where pn.PACKINGNOTE_ID = pnl.PACKINGNOTE_ID"
                + " and sd.STANDARDDELIVERY_ID = sdl.STANDARDDELIVERY_ID and pn.DISTRIBUTIONPOINT_ID = sd.DISTRIBUTIONPOINT_ID"
                + " and pnl.PRODUCTLISTPERCUSTOMER_ID = sdl.PRODUCTLISTPERCUSTOMER_ID and pn.DELIVERYDATE >= current_date - 91)"
                + " and sdl.PRODUCTLISTPERCUSTOMER_ID in (select p.PRODUCTLISTPERCUSTOMER_ID from PRODUCTLISTPERCUSTOMER p, CUSTOMER c"
                + " , BUSINESSUNIT b where c.CUSTOMER_ID = p.CUSTOMER_ID and b.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID and b.PLANT_ID = ?)", plantProcess.getPlant().getID());
    }

    /** The replacement price of the line today, down to its percentage after depreciation once the item was issued before. */
    public double calculateActualReplacementPrice(ProductListPerCustomer plpc, UniqueItemFixedInfo uif) throws ServerArchipelException {
        GenericPrice replacementPrice = findReplacementPriceForResidualValueDisplay(plpc, Date.valueOf(LocalDate.now()));
        double price = replacementPrice == null ? 0 : replacementPrice.getPrice();
        // Example: a replacement price of 80 with 60 percent after depreciation gives 48 once the
        // item has been issued. An item never issued, or a line without a percentage, gives 80; no
        // price gives 0.
        if (uif != null && uif.getNumberOfIssues() > 0 && plpc.getPercentageAfterDepreciation() > 0) {
            return price * plpc.getPercentageAfterDepreciation() / 100d;
        }
        return price;
    }

    /**
     * Moves the customer's items and standard delivery lines of each old product line (those whose index is in val, all when
     * val is null) to the new line's finishing method and line, in the department and distribution point ranges; with
     * includeAlsoPrices the new line takes the old line's price list.
     */
    public void changeFinishingMethod(CallbackObject pl, String dialogCode, List<ProductListPerCustomer> plpcOld, List<ProductListPerCustomer> plpcNew,
            List<Integer> val, long minDepID, long maxDepID, long minDepCode, long maxDepCode, long minDipID, long maxDipID, long minDipCode,
            long maxDipCode, long minFunctionID, long maxFunctionID, String minFunctionCode, String maxFunctionCode, long reasonCodeID, String reasonCode,
            boolean includeAlsoPrices) throws ServerArchipelException {
        // Old and new lines are paired by index, and the loop stops at the shorter list. With val
        // [0, 2] and three pairs, only pairs 0 and 2 are moved.
        for (int i = 0; i < plpcOld.size() && i < plpcNew.size(); i++) {
            if (val != null && !val.contains(i)) {
                continue;
            }
            ProductListPerCustomer from = plpcOld.get(i);
            ProductListPerCustomer to = plpcNew.get(i);
            Long toFM = DbUtils.idOf(to.getFinishingMethod());
            // Items of the old line's customer, product, size and finishing method get the new
            // finishing method. The department range applies only when maxDepID is above 0, and
            // the distribution point range only when maxDipID is; both ranges include their
            // bounds.
            DbUtils.update("update UNIQUEITEM set FINISHINGMETHOD_ID = ? where CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ?"
                    + " and (? <= 0 or DEPARTMENT_ID between ? and ?) and (? <= 0 or DISTRIBUTIONPOINT_ID between ? and ?)", toFM, from.getCustomer().getID(),
                    from.getProduct().getID(), DbUtils.idOf(from.getSizeDefinition()), DbUtils.idOf(from.getFinishingMethod()), maxDepID, minDepID, maxDepID,
                    maxDipID, minDipID, maxDipID);
            // All standard delivery lines of the old line move to the new one, whatever the
            // ranges.
            DbUtils.update("update STANDARDDELIVERYLINE set PRODUCTLISTPERCUSTOMER_ID = ? where PRODUCTLISTPERCUSTOMER_ID = ?", to.getID(), from.getID());
            if (includeAlsoPrices) {
                // The new line takes the old line's GENERALPRICELIST_ID, a null value included.
                DbUtils.update("update PRODUCTLISTPERCUSTOMER set GENERALPRICELIST_ID = (select GENERALPRICELIST_ID from PRODUCTLISTPERCUSTOMER"
                        + " where PRODUCTLISTPERCUSTOMER_ID = ?) where PRODUCTLISTPERCUSTOMER_ID = ?", from.getID(), to.getID());
            }
        }
    }

    /** True when the price has no size billing group or the standard one (only rent and sales prices have groups). */
    public boolean checkSizeBillingGroupStandard(int priceType, GenericPrice price) throws ServerArchipelException {
        // For other price types there is no group table, and the result is true. A price passes
        // when its row has no group or a group with STANDARD 'Y'; a price not found in the table
        // gives false.
        String table = sizeBillingGroupPriceTable(priceType);
        return table == null || DbUtils.queryLong(0, "select count(*) from " + table + " p left join SIZEBILLINGGROUP g on g.SIZEBILLINGGROUP_ID"
                + " = p.SIZEBILLINGGROUP_ID where p." + table + "_ID = ? and (p.SIZEBILLINGGROUP_ID is null or g.STANDARD = 'Y')", price.getID()) > 0;
    }

    /** Deletes the prices of the price's list and product that have a size billing group other than the standard one. */
    public void deleteNotStandardSizeBillingGroupPrice(int priceType, GenericPrice price) throws ServerArchipelException {
        String table = sizeBillingGroupPriceTable(priceType);
        if (table != null) {
            // Every price of the same general price list and product with a non-standard group
            // goes, including groups whose STANDARD is null. Prices without a group stay, since
            // "in" never matches a null.
            DbUtils.update("delete from " + table + " where GENERALPRICELIST_ID = (select GENERALPRICELIST_ID from " + table + " where " + table + "_ID = ?)"
                    + " and PRODUCT_ID = (select PRODUCT_ID from " + table + " where " + table + "_ID = ?) and SIZEBILLINGGROUP_ID in (select SIZEBILLINGGROUP_ID"
                    + " from SIZEBILLINGGROUP where STANDARD is null or STANDARD <> 'Y')", price.getID(), price.getID());
        }
    }

    private static String sizeBillingGroupPriceTable(int priceType) {
        // Example: suffix "RENT" gives GENERALRENTPRICE, with the ID column GENERALRENTPRICE_ID;
        // every suffix other than RENT and SALES gives null.
        String suffix = PricesPDHelper.getPriceTableSuffix(priceType);
        return "RENT".equals(suffix) || "SALES".equals(suffix) ? "GENERAL" + suffix + "PRICE" : null;
    }

    /** Gives each of the contract customers the contract's wearer function when it does not have it yet. */
    public void copyContractWearerFunctionToCustomers(CallbackObject pl, ContractWearerFunction contractWearerFunction, List<ContractCustomer> contractCustomers)
            throws ServerArchipelException {
        for (ContractCustomer contractCustomer : contractCustomers) {
            long customerID = contractCustomer.getCustomer().getID();
            // A customer already has the function when a row of the same contract and wearer
            // function carries its ID. The copy takes the given row's contract, function and
            // compliancy rule, with this customer.
            if (DbUtils.queryLong(0, "select count(*) from CONTRACTWEARERFUNCTION c, CONTRACTWEARERFUNCTION t where t.CONTRACTWEARERFUNCTION_ID = ?"
                    + " and c.CONTRACT_ID = t.CONTRACT_ID and c.WEARERFUNCTION_ID = t.WEARERFUNCTION_ID and c.CUSTOMER_ID = ?", contractWearerFunction.getID(),
                    customerID) == 0) {
                DbUtils.update("insert into CONTRACTWEARERFUNCTION (CONTRACTWEARERFUNCTION_ID, CONTRACT_ID, CUSTOMER_ID, WEARERFUNCTION_ID, COMPLIANCYRULE)"
                        + " select SEQ_CONTRACTWEARERFUNCTION.NEXTVAL, CONTRACT_ID, ?, WEARERFUNCTION_ID, COMPLIANCYRULE from CONTRACTWEARERFUNCTION"
                        + " where CONTRACTWEARERFUNCTION_ID = ?", customerID, contractWearerFunction.getID());
            }
        }
    }

    /** Creates the contract's garment and non-garment component charges. */
    public void createContractComponentCharges(ContractComponentProductSettingsChargesDTO charges) throws ServerArchipelException {
        Contract contract = new Contract(charges.getContractID());
        // Each charge gets a Contract holding only the ID before it is created.
        for (ContractComponentGrmCharges garmentCharges : charges.getGarmentCharges()) {
            garmentCharges.setContract(contract);
            Main.getBean(PDContractComponentGrmCharges.class).create(garmentCharges);
        }
        for (ContractComponentNonGrmCharges nonGarmentCharges : charges.getNonGarmentCharges()) {
            nonGarmentCharges.setContract(contract);
            Main.getBean(PDContractComponentNonGrmCharges.class).create(nonGarmentCharges);
        }
    }

    /** Stores the contract's garment and non-garment component charges (new ones are created). */
    public void storeContractComponentCharges(ContractComponentProductSettingsChargesDTO charges) throws ServerArchipelException {
        // Garment and then non-garment charges are stored through their own persistence classes,
        // with the contract's ID.
        Main.getBean(PDContractComponentGrmCharges.class).storeAll(charges.getContractID(), charges.getGarmentCharges());
        Main.getBean(PDContractComponentNonGrmCharges.class).storeAll(charges.getContractID(), charges.getNonGarmentCharges());
    }

    /** The highest price of the product (size, finishing method) in the active cost price lists (of the currency and price type), or null. */
    public Double getMaxPriceFromActiveCostPriceListForAProduct(long currencyID, long productID, long sizeDefinitionID, long finishingMethodID, int priceType)
            throws ServerArchipelException {
        // Currency, price type, size and finishing method filters of 0 or less are off, but the
        // product must always match.
        List<Object[]> rows = DbUtils.queryRows("select max(d.PRICE) from COSTPRICELISTDETAIL d, COSTPRICELIST c where c.COSTPRICELIST_ID = d.COSTPRICELIST_ID"
                + " and c.ACTIVE = 'Y' and (? <= 0 or c.CURRENCY_ID = ?) and (? <= 0 or c.PRICETYPE = ?) and d.PRODUCT_ID = ? and (? <= 0 or d.SIZEDEFINITION_ID = ?)"
                + " and (? <= 0 or d.FINISHINGMETHOD_ID = ?)", currencyID, currencyID, priceType, priceType, productID, sizeDefinitionID, sizeDefinitionID,
                finishingMethodID, finishingMethodID);
        // The aggregate always returns one row, so null here means no matching price.
        return rows.isEmpty() || rows.get(0)[0] == null ? null : DbUtils.asDouble(rows.get(0)[0]);
    }

    /** Stores the prices (new ones created) in the contract's price list of the type; that contract price list, or null. */
    public ContractPriceList saveAllGeneralContractPrices(int priceType, Contract contract, List prices) throws ServerArchipelException {
        // The contract price list is looked up before the prices are stored; with several, the one
        // with the lowest priority value is taken.
        long contractPriceListID = DbUtils.queryLong(-1, "select CONTRACTPRICELIST_ID from CONTRACTPRICELIST where CONTRACT_ID = ? and PRICETYPE = ?"
                + " order by PRIORITY", contract.getID(), priceType);
        for (Object o : prices) {
            PersistentObject price = (PersistentObject) o;
            // An ID of 0 or less marks a new price.
            if (price.getID() <= 0) {
                genericCreate(price);
            } else {
                genericUpdate(price);
            }
        }
        // The prices are stored whether or not the contract has a price list of the type.
        return contractPriceListID <= 0 ? null : genericLoad(contractPriceListID, ContractPriceList.class);
    }

    /**
     * For a new special size charge price list (price type 12): a price (0, from today) for each product size of a size
     * billing group other than the standard one, to be filled in.
     */
    public void createSpecialSizePrices(GeneralPriceList priceList) throws ServerArchipelException {
        if (priceList.getPriceType() != 12) {
            return;
        }
        // Every product size in a non-standard group gets a row, groups with a null STANDARD
        // included. Each row has price 0, priority 1, type 12 and today as start.
        for (Object[] row : DbUtils.queryRows("select ps.PRODUCT_ID, ps.SIZEDEFINITION_ID from PRODUCTSIZE ps, SIZEBILLINGGROUP g where g.SIZEBILLINGGROUP_ID"
                + " = ps.SIZEBILLINGGROUP_ID and (g.STANDARD is null or g.STANDARD <> 'Y')")) {
            DbUtils.update("insert into GENERALSPECSIZECHARGEPRICE (GENERALSPECSIZECHARGEPRICE_ID, GENERALPRICELIST_ID, PRICE, PRIORITY, PRICETYPE, STARTDATE,"
                    + " PRODUCT_ID, SIZEDEFINITION_ID) values (?, ?, 0, 1, 12, ?, ?, ?)", Main.getBean(PDGeneralPriceList.class)
                    .getTableNextID("GENERALSPECSIZECHARGEPRICE"), priceList.getID(), Date.valueOf(LocalDate.now()), row[0], row[1]);
        }
    }

    /**
     * The replacement price that the line's residual value scheme names: the historical price at first (type 2) or last (type
     * 3) use, else the line's replacement price of today (0 when none).
     */
    public double calculateActualReplacementPrice(ProductListPerCustomer plpc, double histReplacementPriceFirstUse, double histReplacementPriceLastUse)
            throws ServerArchipelException {
        // Without a scheme, type 1 applies, which falls through to today's replacement price. Type
        // 2 returns the first-use price exactly as passed in.
        int type = plpc.getResidualValueScheme() == null ? 1 : plpc.getResidualValueScheme().getReplacementPriceType();
        if (type == 2) {
            return histReplacementPriceFirstUse;
        }
        if (type == 3) {
            return histReplacementPriceLastUse;
        }
        GenericPrice price = findReplacementPriceForResidualValueDisplay(plpc, Date.valueOf(LocalDate.now()));
        return price == null ? 0 : price.getPrice();
    }
}
