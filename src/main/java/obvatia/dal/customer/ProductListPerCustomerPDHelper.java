/*
 * Loads product-list-per-customer records for search screens. dynamicGetCollection turns a
 * SelectionCriteria and a comma-separated list of visible column numbers into one large SQL
 * select, binds its placeholders, and maps every row into a ProductListPerCustomer, optionally
 * with prices, conversions, stockrooms and BM6 data. The show flags, module checks, settings and
 * the nrOfConditionDecrease counter are shared state that must keep three things in lockstep: the
 * select items and joins added, the placeholders bound and their order, and the result positions
 * read per row. Flag conditions such as customerId or loadPrices are removed from the criteria
 * first.
 */
package obvatia.dal.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerCostSpecification;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SeasonType;
import obvatia.bl.garment.FinishingCode;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.DiscountListPerCustomer;
import obvatia.bl.price.GenericPrice;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOFinishingMethodCodeDesc;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.product.DTOProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import obvatia.util.SelectionCriteria.ConditionObject;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Class ProductListPerCustomerPDHelper manages the database access for loading ProductListPerCustomer collections.
 */
@Service
@Scope("prototype")
public class ProductListPerCustomerPDHelper implements MethodObject {

    /**
     * Supplies the standard size billing group passed to fillPrices for every priced row and,
     * through getSizeBillingGroups, the list of special size billing groups used for star-size
     * prices.
     */
    private PDSizeBillingGroup pdSizeBillingGroup;

    /**
     * Loads details into the single-entry conversion map built for a row that has an open product
     * conversion; it is called before pdProductConversionSize works on the same map.
     */
    private PDProductConversion pdProductConversion;

    private PDRentalQuantityAdjustment pdRentQtyAdj;

    /**
     * Loads size data into the same per-row conversion map after pdProductConversion has filled
     * it.
     */
    private PDProductConversionSize pdProductConversionSize;

    /**
     * Main persistence helper for the entity: it builds the WHERE text from the remaining
     * criteria, supplies the PersistenceDelegate that prepares the statement and binds criteria
     * values, fills prices per row, looks up a fallback default stockroom and reads the BM6
     * inventory maintenance factor.
     */
    private PDProductListPerCustomer pdProductListPerCustomer;

    /**
     * Counts unique items in service for a record; queried once per row when the unique item
     * service module is active and the service quantity column is visible.
     */
    private PDUniqueItem pdUniqueItem;

    /**
     * Source of every module flag and integer setting read at the start of dynamicGetCollection;
     * most settings are read for the plant of the session's current business unit,
     * MAXORDERQTYWEBPDA without a plant.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Captured when the instance is created; with prototype scope each bean obtained from the
     * container holds the session that was current at that moment, and it supplies the plant, the
     * language ID for the SQL and the language for description objects.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    /**
     * The show flags below are shared between the visibility parsers, the SQL builders and the row
     * mapper. A flag that adds items to the select must still have the same value when the row
     * mapper decides whether to read or skip those positions, otherwise every later column is read
     * from the wrong index.
     */
    private boolean showProduct;
    private boolean showFinMethod;
    private boolean showSizeDef;
    private boolean showGainReason;
    private boolean showLostReason;
    private boolean showLostTo;
    private boolean showGainFrom;
    private boolean showRezValueScheme;
    private boolean showEmblemTemp;
    private boolean showWashProcesses;
    private boolean showSales;
    private boolean showColor;
    private boolean showLoadFixQty;
    private boolean showRentQty;
    private boolean showSiteInv;
    private boolean showCustomer;
    private boolean showStockroom;
    private boolean showContractPO;
    private boolean showMinTurnAroundValue;
    private boolean showWeeklyCharge;
    private boolean showWearerBudget;
    private boolean showTextileControlling;
    private boolean showSelfPayment;
    private boolean showSeasonalRent;
    private boolean showSrcPerDeliveredQty;
    /**
     * Number of two-argument description sub-selects left out of the column list for the current
     * query. Each one left out removes one language-ID placeholder, so the binding step binds 9
     * minus this value language IDs; it is reset to zero before the column helpers run.
     */
    private int nrOfConditionDecrease;
    private boolean showNominalCircInv;
    private boolean showChargeableCircInv;
    private boolean showFreeOfChargeCircInv;
    private boolean showServiceQty;
    private boolean showPricesRent;
    private boolean showPricesWash;
    private boolean showPricesSales;
    private boolean showPricesReplacement;
    private boolean showPricesInsurance;

    /**
     * Parses the visible column list of the standard product list layout into the show flags. A
     * null or empty list becomes the bare marker ",", which isVisibleCol treats as every column
     * visible, so with no list all optional parts are loaded.
     */
    private void setVisibleColumns(String visibleColumns) {
        if (visibleColumns != null && !"".equals(visibleColumns)) {
            // Wrapping in commas lets each column be searched as ",n,": for "3,12" the text
            // becomes ",3,12,", so column 12 matches but column 1 does not.
            visibleColumns = "," + visibleColumns + ",";
        }
        else {
            visibleColumns = ",";
        }

        // The customer columns are never requested by this layout; dynamicGetCollection turns the
        // flag on later when prices are loaded or a customer-related condition is present.
        showCustomer = false;

        // Each flag is true when any of the listed column numbers is visible; the last argument is
        // how many entries of the array are tested, counted from the start.
        showProduct = isVisibleCol(visibleColumns, new int[]{1,2,44,45,46,186,132}, 7);
        showFinMethod = isVisibleCol(visibleColumns, new int[]{5,6}, 2);
        showSizeDef = isVisibleCol(visibleColumns, new int[]{3,4}, 2);
        showGainReason = isVisibleCol(visibleColumns, new int[]{34,35,36}, 3);
        showLostReason = isVisibleCol(visibleColumns, new int[]{36,37}, 2);
        showLostTo = isVisibleCol(visibleColumns, new int[]{38,39}, 2);
        showGainFrom = isVisibleCol(visibleColumns, new int[]{40,41}, 2);
        showRezValueScheme = isVisibleCol(visibleColumns, new int[]{42,43}, 2);
        showEmblemTemp = isVisibleCol(visibleColumns, new int[]{50,51}, 2);
        showWashProcesses = isVisibleCol(visibleColumns, new int[]{52,53}, 2);
        showSales = isVisibleCol(visibleColumns, new int[]{65,66}, 2);
        showColor = isVisibleCol(visibleColumns, new int[]{63,64}, 2);
        showLoadFixQty = isVisibleCol(visibleColumns, new int[]{69}, 1);
        showRentQty = isVisibleCol(visibleColumns, new int[]{60}, 1);
        showSiteInv = isVisibleCol(visibleColumns, new int[]{60,126}, 2);
        showStockroom = isVisibleCol(visibleColumns, new int[]{78,79,80,81}, 4);
        showContractPO = isVisibleCol(visibleColumns, new int[]{159,160,161}, 3);
        showMinTurnAroundValue = isVisibleCol(visibleColumns, new int[]{133}, 1);
        showWeeklyCharge = isVisibleCol(visibleColumns, new int[]{134}, 1);
        showWearerBudget = isVisibleCol(visibleColumns, new int[]{137,136}, 1);
        showTextileControlling = isVisibleCol(visibleColumns, new int[]{138,139,140,167,168,169,170}, 7);
        showSelfPayment = isVisibleCol(visibleColumns, new int[]{148}, 1);
        showSeasonalRent = isVisibleCol(visibleColumns, new int[]{158}, 1);
        showSrcPerDeliveredQty = isVisibleCol(visibleColumns, new int[]{187}, 1);
        showNominalCircInv = isVisibleCol(visibleColumns, new int[]{189}, 1);
        showChargeableCircInv = isVisibleCol(visibleColumns, new int[]{190}, 1);
        showFreeOfChargeCircInv = isVisibleCol(visibleColumns, new int[]{191}, 1);
        showServiceQty = isVisibleCol(visibleColumns, new int[]{196}, 1);
        // The five price flags choose which price list types loadPriceAndDiscountLists reads when
        // prices are loaded: rent is stored under key 2, wash under 1, replacement under 3, sales
        // under 4 and insurance under 9.
        showPricesRent = isVisibleCol(visibleColumns, new int[]{172,173,174,175,82,86,88,132}, 8);
        showPricesWash = isVisibleCol(visibleColumns, new int[]{83,87,89,132}, 4);
        showPricesSales = isVisibleCol(visibleColumns, new int[]{176,177,178,179,85,91,170,132}, 8);
        showPricesReplacement = isVisibleCol(visibleColumns, new int[]{180,181,182,183,84,90}, 6);
        showPricesInsurance = isVisibleCol(visibleColumns, new int[]{102}, 1);
    }

    /**
     * Parses the visible column list of the products-in-service layout, whose column numbers
     * differ from the standard layout, e.g. product is 0, 1, 35, 36 or 37 here. Flags for parts
     * that layout never shows are forced false; flags not assigned here, such as the price, weekly
     * charge and circulating inventory flags, keep the value the instance already holds, false on
     * a fresh instance.
     */
    private void setVisibleColumnsProdInService(String visibleColumns){
        if (visibleColumns != null && !"".equals(visibleColumns)) {
            visibleColumns = "," + visibleColumns + ",";
        }
        else {
            visibleColumns = ",";
        }
        showProduct = isVisibleCol(visibleColumns, new int[]{0,1,35,36,37}, 5);
        // Unlike the standard layout, this layout can show the customer columns directly.
        showCustomer = isVisibleCol(visibleColumns, new int[]{49,50,51,52}, 4);
        showFinMethod = isVisibleCol(visibleColumns, new int[]{4,5}, 2);
        showSizeDef = isVisibleCol(visibleColumns, new int[]{2,3}, 2);
        showGainReason = false;
        showLostReason = false;
        showLostTo = false;
        showGainFrom = false;
        showRezValueScheme = isVisibleCol(visibleColumns, new int[]{33,34}, 2);
        showEmblemTemp = false;
        showWashProcesses = isVisibleCol(visibleColumns, new int[]{41,42}, 2);
        showSales = false;
        showColor = false;
        showLoadFixQty = isVisibleCol(visibleColumns, new int[]{54}, 1);
        showRentQty = isVisibleCol(visibleColumns, new int[]{53}, 1);
        showSiteInv = isVisibleCol(visibleColumns, new int[]{53}, 1);
        showStockroom = false;
        showContractPO = false;
    }

    /**
     * Tests the first colNr entries of cols against the comma-wrapped list; the bare marker ","
     * stands for no restriction and makes every call true. Example: list ",5,60,", cols {60,126},
     * colNr 2: the token ",60," is found and true is returned without checking 126.
     */
    private boolean isVisibleCol(String visibleColumns, int[] cols, int colNr) {
        for (int i = 0; i < colNr; i++) {
            String colToken = "," + cols[i] + ",";
            if (",".equals(visibleColumns) || visibleColumns.indexOf(colToken) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every column helper returns the same number of select items whichever branch runs, so the
     * fixed result positions used by the row mapper stay valid: positions 51 to 53 hold either the
     * scheme ID, code and description, or the ID and two empty literals. Only the visible branch
     * has a description sub-select, so the hidden branch counts one language placeholder less.
     */
    private String getRezValueStr() {
        if (showRezValueScheme) {
            return "PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID, RESIDUALVALUESCHEME.CODE RVSCODE, " +
                   PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID", "RESIDUALVALUESCHEME") + " RVSDESC, ";
        }
        else {
            nrOfConditionDecrease++;
            return "PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID,'' C0, '' C1, ";
        }
    }

    /**
     * Fills positions 42 to 44 with the lost reason ID, code and description; the LR alias it uses
     * is joined only when showLostReason is true, and the hidden branch lowers the language
     * placeholder count by one.
     */
    private String getGainLostStr() {
        if (showLostReason) {
            return "PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, LR.CODE LRCODE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.LOSTREASON_ID", "GAINLOSTREASON") + "LRDESC, ";
        }
        else {
            nrOfConditionDecrease++;
            return "PRODUCTLISTPERCUSTOMER.LOSTREASON_ID, '' B0, '' B1, ";
        }
    }

    /**
     * Fills positions 39 to 41 with the gain reason; the GR alias is joined only when
     * showGainReason is true, and the hidden branch lowers the language placeholder count by one.
     */
    private String getGainReasonStr() {
        if (showGainReason) {
            return "PRODUCTLISTPERCUSTOMER.GAINREASON_ID, GR.CODE GRCODE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.GAINREASON_ID", "GAINLOSTREASON") + " GRDESC, ";
        }
        else {
            nrOfConditionDecrease++;
            return "PRODUCTLISTPERCUSTOMER.GAINREASON_ID, '' A0, '' A1, ";
        }
    }

    /**
     * Fills positions 59 to 61. The template description is a plain column rather than a
     * description sub-select, so neither branch carries a language placeholder and the counter is
     * left alone.
     */
    private String getEmblemStr() {
        if (showEmblemTemp) {
            return "PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID, EMBLEMTEMPLATE.CODE ETCODE, EMBLEMTEMPLATE.DESCRIPTION ETDESC, ";
        }
        else {
            return "PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID , '' E0, '' E1, ";
        }
    }

    /**
     * Fills positions 82 to 84. The visible branch needs the COLOR table, which is added to the
     * FROM list and joined through PRODUCT.COLOR_ID only when showColor is true; the hidden branch
     * returns three empty literals and counts one placeholder less.
     */
    private String getColorStr() {
        if (showColor) {
            return "COLOR.COLOR_ID CLID, COLOR.CODE CLCODE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("COLOR.COLOR_ID", "COLOR") + " CLDESC, ";
        }
        else {
            nrOfConditionDecrease++;
            return "'' K0, '' K1, '' K2, ";
        }
    }

    /**
     * Fills positions 85 to 87; the EMPLOYEE join exists only when showSales is true. Neither
     * branch has a placeholder, so the counter is not changed.
     */
    private String getSalesStr() {
        if (showSales) {
            return "PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID PLPCSID, EMPLOYEE.EMPLOYEENUMBER, EMPLOYEE.NAME EMPNAME, ";
        }
        else {
            return " PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID, 0 L0, '' L1,";
        }
    }

    /**
     * Fills positions 65 to 67 with the washing process; the hidden branch keeps the ID column,
     * adds two empty literals and counts one placeholder less.
     */
    private String getWashStr() {
        if (showWashProcesses) {
            return "PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, WASHINGPROCESS.CODE WPCODE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID", "WASHINGPROCESS") + " WPDESC, ";
        }
        else {
            nrOfConditionDecrease++;
            return " PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID, '' H0, '' H1,";
        }
    }

    /**
     * Returns the relational operator for the specific field.<br>
     * This method is optionally override.
     * <br>
     * @param relOperator int.
     * @return Relational operator for the specific field.
     */
    protected String getRelationalOperator(int relOperator) {
        // Maps the criteria operator code to SQL: 1 gives "=", both 11 and 12 give LIKE, and
        // getBinding supplies the matching wildcard. Any other code yields null.
        String realOpr;
        switch (relOperator) {
            case 1 :
                realOpr = "=";
                break;
            case 11 :
                realOpr = "LIKE";
                break;
            case 12 :
                realOpr = "LIKE";
                break;
            default :
                realOpr = null;
        }
        return realOpr;
    }

    /**
     * Returns the String that needs to be bound to the PreparedStatement.<br>
     * This method is optionally override.
     * <br>
     * @return String that needs to be bound to the PreparedStatement.
     * @param  value Object.
     * @param  relOperator int.
     */
    protected String getBinding(Object value, int relOperator) {
        // Builds the text bound for a customer condition: code 11 appends % for a prefix match, 12
        // wraps the value in % for a contains match, other codes use the value's text unchanged.
        // Example: "ABC" with 11 binds "ABC%", with 12 binds "%ABC%". A null value throws here
        // because toString is called on it.
        String bindString;
        switch (relOperator) {
            case 11 :
                bindString = value.toString() + '%';
                break;
            case 12 :
                bindString = "%" + value.toString() + "%";
                break;
            default :
                bindString = value.toString();
        }
        return bindString;
    }

    /**
     * Gets a collection of entities by dynamic SelectionCriteria.<br>
     * @param sc SelectionCriteria.
     * @param visibleColumn comma separated list of the visible column numbers
     * @return dynamic collection as <code>ArrayList</code>
     * @throws ServerArchipelException the Exception
     */
    public ArrayList dynamicGetCollection(SelectionCriteria sc, String visibleColumn) throws ServerArchipelException {

        // A missing criteria object is treated as an empty one, so the method loads without any
        // filter beyond the fixed joins.
        if (sc == null) {
            sc = new SelectionCriteria();
        }

        // Module flags and settings are read once per call; the same local values decide both the
        // SQL built below and how each row is read, so the select and the mapping always agree
        // within one call.
        boolean recordOnSiteInventory = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
        boolean hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
        PricesPDHelper pdPrices = Main.getBean(PricesPDHelper.class);
        HashMap allProdConversions = new HashMap();
        int minMaxQtyToDeliverSetting = 0;
        // A failing setting lookup is only logged and leaves the setting at 0, which leaves out
        // the min and max quantity columns unless the web PDA setting asks for them; the three
        // other plant settings below follow the same pattern.
        try {
            minMaxQtyToDeliverSetting = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "MINMAXQTYTODELIVER");
        }
        catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        boolean hasEdiFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKT);
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
        boolean hasWearerGarmentsBudget = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModule(ABSModules.TEXTILECONTROLLING);
        boolean hasBudgetMGMInvoiceing = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETMGMTINVOICING);
        boolean hasWebPortalBI = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPORTALBI);
        boolean hasBudgetControl = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETCONTROL);
        // Budget BI counts as active only when both the budget control and web portal BI modules
        // are present; it is one of three modules that enable the textile controlling columns.
        boolean hasBudgetBI = hasBudgetControl && hasWebPortalBI;
        boolean hasSelfPayingClients = systemSettingsAndModulesMgr.hasModule(ABSModules.SELFPAYINGCLIENTS);
        boolean hasCommission = systemSettingsAndModulesMgr.hasModule(ABSModules.COMMISSION);
        boolean hasBM6 = systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6);
        boolean hasUIS = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        int settingDEFINEDEFAULTSUPPLIERPLPC = 0;
        try {
            settingDEFINEDEFAULTSUPPLIERPLPC = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DEFINEDEFAULTSUPPLIERPLPC");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        int settingPLPCRESETRVONREISSUE = 0;
        try {
            settingPLPCRESETRVONREISSUE = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLPCRESETRVONREISSUE");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        int settingPLPCDETERMINEENDRENTDATE = 0;
        try {
            settingPLPCDETERMINEENDRENTDATE = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PLPCDETERMINEENDRENTDATE");
        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }

        boolean hasChargeSpecialSize = systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE);
        boolean hasContractManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENT);
        boolean hasMasterAccManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        boolean hasContractManagementBrand = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTMANAGEMENTBRAND);
        int settingMaxOrderQtyWebPda = systemSettingsAndModulesMgr.getIntSettingValue("MAXORDERQTYWEBPDA");
        boolean hasRentOnStock = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK);
        // Contract columns, the contract joins and the QRY_CONTRACTCUSTPLPC common table
        // expression are added when either contract or master account management is present.
        boolean includeContractColumns = hasContractManagement || hasMasterAccManagement;

        Connection con = Transaction.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList resultArrayList = null;
        String sqlColumns = null;
        // Reset before any column helper runs, because the helpers increment it while the select
        // list is built and a value left from an earlier call on this instance would bind too few
        // language IDs.
        nrOfConditionDecrease = 0;

        long languageID = session.getCurrentLanguage().getID();
        boolean testInvoicePeriodClosed = false;
        boolean prodInService = false;
        boolean onlyActive = false;
        boolean loadPrices = false;
        // -1 means no single customer: no customer placeholder is added, rows are ordered by
        // customer, and price lists are loaded per customer while reading.
        long customerID = -1;

        // The following fields are flags rather than real column conditions; each is read and
        // removed so it reaches neither getSQLWhere nor the condition binding and counting below.
        if (sc.getConditionForField("testInvoicePeriodClosed") != null) {
            testInvoicePeriodClosed = true;
            sc.removeCondition(sc.getConditionForField("testInvoicePeriodClosed"));
        }
        // A loop rather than a single check removes every prodInService entry, so no duplicate can
        // remain in the criteria.
        while (sc.getConditionForField("prodInService") != null) {
            prodInService = true;
            sc.removeCondition(sc.getConditionForField("prodInService"));
        }
        if (sc.getConditionForField("onlyActive") != null) {
            // The value must be a Boolean here and for loadPrices, and a Long for customerId; any
            // other type fails the cast.
            onlyActive = (Boolean) sc.getConditionForField("onlyActive").getValue();
            sc.removeCondition(sc.getConditionForField("onlyActive"));
        }
        if (sc.getConditionForField("loadPrices") != null) {
            loadPrices = (Boolean) sc.getConditionForField("loadPrices").getValue();
            sc.removeCondition(sc.getConditionForField("loadPrices"));
        }
        if (sc.getConditionForField("customerId") != null) {
            customerID = (Long) sc.getConditionForField("customerId").getValue();
            sc.removeCondition(sc.getConditionForField("customerId"));
        }

        try {

            // begin of usages for VISIBLE_COLUMNS
            if (prodInService) {
                // Chooses the column numbering that matches the calling screen; the resulting
                // flags are then adjusted below before any SQL is built.
                setVisibleColumnsProdInService(visibleColumn);
            }
            else {
                setVisibleColumns(visibleColumn);
            }
            // end of usages for VISIBLE_COLUMNS

            //Check if Employee1 is part of search criteria
            boolean hasEmployee1InSc = false;

            // A condition on the first sales employee's name needs the EMPLOYEE join, so its
            // presence forces showSales on, which adds that join and reads positions 85 to 87 as
            // the sales person.
            if (sc.getConditions() != null) {
                for (ConditionObject co : sc.getConditions()) {
                    if (co != null && co.getField().equals("PLPC_SALESEMPLOYEE1_NAME")) {
                        hasEmployee1InSc = true;
                    }
                }
            }
            if (hasEmployee1InSc) {
                showSales = true;
            }

            // These customer conditions are turned into sub-queries on CUSTOMER further down;
            // their presence also switches on the customer columns and the CURRENCY table through
            // showCustomer.
            boolean connectedCustomerTable = (sc.getConditionForField("PostalZipCode") != null) || (sc.getConditionForField("DeliveryZipCode") != null) || (sc.getConditionForField("InvoicingZipCode") != null)
                || (sc.getConditionForField("City") != null) || (sc.getConditionForField("BillToCustomerNumber") != null) || (sc.getConditionForField("MasterAccountNumber") != null)
                || (sc.getConditionForField("Chain") != null) || (sc.getConditionForField("NationalAccount") != null) || (sc.getConditionForField("Ranking") != null)
                || (sc.getConditionForField("SalesArea") != null);

            if (loadPrices || connectedCustomerTable) {
                showCustomer = true;
            }

            // Loaded before the query so the list is ready for the special size prices filled per
            // row; it is only used when prices are loaded.
            List<SizeBillingGroup> specialSizeBillingGroupList = getSizeBillingGroups();

            Date currDate = Date.valueOf(LocalDate.now());

            Customer cust = null;

            HashMap allPricelists = new HashMap();
            HashMap allDiscountlists = new HashMap();
            long prevCustomerID = 0;
            // With a single customer the price and discount lists are loaded once here and
            // prevCustomerID is set to that customer, so the per-row check never reloads them. A
            // count select skips this because no rows are mapped.
            if (customerID > 0) {
                cust = new Customer(customerID);
                if (!PersistenceDelegate.isCountSelect(sc) && (loadPrices || (showWeeklyCharge && hasBM2Excess))) {
                    allPricelists = new HashMap();
                    allDiscountlists = new HashMap();
                    loadPriceAndDiscountLists(pdPrices, cust, currDate, allPricelists, allDiscountlists, loadPrices, showPricesRent, showPricesWash, showPricesReplacement, showPricesSales,
                                              showPricesInsurance);
                }
                prevCustomerID = customerID;
            }

            // The first 117 select items always exist in this order: hidden parts keep their slots
            // filled with literals such as '' or 0, so the row mapper can read them by fixed
            // number, e.g. the customer ID at 72 and the open product conversion at 117. Items
            // appended later are optional and are read with a running index in the same order. The
            // status placeholder in the conversion sub-select is bound to 1.
            sqlColumns =
                " distinct PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, PRODUCTLISTPERCUSTOMER.DATEACTIVE, PRODUCTLISTPERCUSTOMER.DATEINACTIVE,\n"
                    +
                " PRODUCTLISTPERCUSTOMER.CODEUNIQUELY, PRODUCTLISTPERCUSTOMER.SOILWEIGHT, PRODUCTLISTPERCUSTOMER.ONSITEINVENTORYCOUNT,\n"
                    +
                " PRODUCTLISTPERCUSTOMER.RENTPRICEPERFREQUENCY, PRODUCTLISTPERCUSTOMER.CHANGESPERWEEK, PRODUCTLISTPERCUSTOMER.PERCENTAGEAFTERDEPRECIATION,\n"
                    +
                " PRODUCTLISTPERCUSTOMER.BILLINGMETHOD, PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD, \n" +
                "PRODUCTLISTPERCUSTOMER.SRCMETHOD, PRODUCTLISTPERCUSTOMER.CLEANCOUNT, PRODUCTLISTPERCUSTOMER.SRCPERCENTAGESOILCOUNT,\n"
                    +
                " PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEINVENTORY, PRODUCTLISTPERCUSTOMER.SRCQUANTITY, PRODUCTLISTPERCUSTOMER.SRCFREQUENCY,\n"
                    +
                " PRODUCTLISTPERCUSTOMER.CHARGEOVERUSE, PRODUCTLISTPERCUSTOMER.CHARGESTOCKROOMINVENTORY, PRODUCTLISTPERCUSTOMER.MINIMUMTURNAROUND, \n"
                    +
                "PRODUCTLISTPERCUSTOMER.MINIMUMQUANTITY, PRODUCTLISTPERCUSTOMER.QTYFREEOFCHARGE, \n" +
                "PRODUCTLISTPERCUSTOMER.CUSTOMCODE, PRODUCTLISTPERCUSTOMER.CUSTOMDESCRIPTION, PRODUCTLISTPERCUSTOMER.CUSTOMBUNDLESIZE, \n"
                    +
                "PRODUCTLISTPERCUSTOMER.DELAYEDEVENEXCHANGE, PRODUCTLISTPERCUSTOMER.SYSTEMUSER_ID,  PRODUCTLISTPERCUSTOMER.TIMESTAMP, \n"
                    +
                "PRODUCTLISTPERCUSTOMER.PRODUCT_ID, PRODUCT.CODE, \n" +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.PRODUCT_ID", "PRODUCT") + " PRODUCTDESC, \n" +

                "PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID, FINISHINGMETHOD.CODE FMCODE, \n" +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID", "FINISHINGMETHOD") + " FMDESC, FINISHINGMETHOD.COLOR, \n" +

                "PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID, SIZEDEFINITION.CODE SDCODE, \n" +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID", "SIZEDEFINITION") + "SDDESC, \n" +
                getGainReasonStr() +
                getGainLostStr() +
                "PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID, GC.CODE GCCODE, GC.NAME GCNAME, \n" +
                "PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID, LC.CODE LCCODE, LC.NAME LCNAME,\n " +
                getRezValueStr() +
                "PRODUCT.TYPEOFMERCHANDISE, PRODUCT.PACK, PRODUCT.MODEL, \n" +
                "0 D0, PRODUCTLISTPERCUSTOMER.INVENTORYBILLINGTYPE,  \n" +
                getEmblemStr() +
                "PRODUCTLISTPERCUSTOMER.AUTOMATICSALES, PRODUCTLISTPERCUSTOMER.CUSTOMERRELATED, PRODUCTLISTPERCUSTOMER.AUTOREPLAFTERLIFETIME, \n" +
                getWashStr() +
                "PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID, SEASONTYPE.CODE STCODE, \n" +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID", "SEASONTYPE") + " STDESC, \n" +
                "PRODUCTLISTPERCUSTOMER.SPECIFICPUTUPTYPE, PRODUCTLISTPERCUSTOMER.CUSTOMER_ID PLPCCID, \n" +
            (!showCustomer ? " 0 F0,'' F1, " :
              " CUSTOMER.CUSTOMERNUMBER CUSTNO, CUSTOMER.NAME CUSTNAME, \n") +
                (!showCustomer ? " 0 G0,'' G1,0 G2, " : "CURRENCY.CURRENCY_ID CID, CURRENCY.CODE CCODE, CURRENCY.DECIMALS, \n") +
                " PRODUCTLISTPERCUSTOMER.STRAIGHTEVENEXCHANGE, PRODUCTLISTPERCUSTOMER.EANNUMBER, \n" +
                " PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID PLPCFCID, FINISHINGCODE.FINISHINGCODE FCCODE,\n " +
                getColorStr() +
                getSalesStr() +
                "PRODUCTLISTPERCUSTOMER.CHARGEWASHESONLYFORCOG, PRODUCTLISTPERCUSTOMER.RETURNSTOCKALLOWED, PRODUCTLISTPERCUSTOMER.MAXWASHES, PRODUCTLISTPERCUSTOMER.NUMBERWASHESSPECIALTREATMENT, \n"
                +
                "PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKALLOWED CDEPALLOWED, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKLOCATION, PRODUCTLISTPERCUSTOMER.DEPOSITSTOCKCHARGEPERCENTAGE,\n"
                +
                (!showCustomer ? " '' M0,  " : "CUSTOMER.DEPOSITSTOCKALLOWED, ") +
                "PRODUCTLISTPERCUSTOMER.ALLOWTOREPLACE, PRODUCTLISTPERCUSTOMER.REMARK \n, PRODUCTLISTPERCUSTOMER.WEARERGARMENTSBUDGETVALUE \n, PRODUCTLISTPERCUSTOMER.LOCATION, \n"
                +
                "PRODUCTLISTPERCUSTOMER.CHARGERESVALUENEWONLY, PRODUCTLISTPERCUSTOMER.UNIQUELOCATION, \n" +
                "PRODUCTLISTPERCUSTOMER.AUTOREPLACEMENTDIFFERENCE, PRODUCTLISTPERCUSTOMER.PRICEUSAGE, \n" +
                "PRODUCTLISTPERCUSTOMER.SRCCHARGERENT, PRODUCTLISTPERCUSTOMER.SPECIFICFILLPERCENTAGE, \n" +
                " PRODUCTLISTPERCUSTOMER.IMAGECARE, PRODUCTLISTPERCUSTOMER.CHARGERENTNORETURNPOOLAFTERWKS, PRODUCTLISTPERCUSTOMER.BM1RENTCPWMAX, \n"
                +
                " TCS.TREATMENTCHECKSCHEME_ID, TCS.CODE TCSCODE, TCS.DESCRIPTION TCSDESC, PRODUCTLISTPERCUSTOMER.BUDGETRELEVANT, PRODUCTLISTPERCUSTOMER.CLIENTFILTERSTANDARD, \n"
                +
                " LL.LABELLAYOUT_ID, LL.CODE LLCODE, LL.DESCRIPTION LLDESC, \n" +
                " ( \n" +
                "  select min(pcl.productconversion_id) \n" +
                "    from productconversionline pcl, productconversion pc" +
                "    where pcl.sourceplpc_id = productlistpercustomer.productlistpercustomer_id \n" +
                "     and pc.productconversion_id = pcl.productconversion_id \n" +
                "     and pc.status = ? \n" +
                ") PCLPCID \n";
            // Adds P00, the fixed rent quantity summed over standard delivery lines for billing
            // method 1 without changes per week, excluding lines stopped by a year-week, week or
            // date range stop. It holds 13 placeholders, bound in text order as date, week, year,
            // week, year, year, week, year, week, week, week, date, date. A week stop whose start
            // week exceeds its end week wraps over the year end: start 50, end 3 stops weeks 50
            // onwards and 1 to 3.
            if (showLoadFixQty) {
                sqlColumns += ", case when PRODUCTLISTPERCUSTOMER.Billingmethod = 1 and PRODUCTLISTPERCUSTOMER.Changesperweek = 'N' then \n" +
                    " ( select coalesce(sum(SDL1.FIXEDRENTQUANTITY), 0) \n" +
                    "     from STANDARDDELIVERYLINE SDL1 \n" +
                    "     where SDL1.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID and \n" +
                    "           ? between SDL1.DATEACTIVE and SDL1.DATEINACTIVE and \n" +
                    "           (nvl(SDL1.SEASON_ID, 0) = 0 or  \n" +
                    "             exists (select 1 from SEASONWEEK SW where SW.SEASON_ID = SDL1.SEASON_ID and SW.WEEKNUMBER = ?)) and \n" +
                    "not exists (select 1 from temporarydeliverystop yws \n" +
                    "            where yws.standarddeliveryline_id = sdl1.standarddeliveryline_id and \n" +
                    "                  yws.tempstoprentforyearweek = 'Y' and yws.temporarystopstartyear != 0 and \n" +
                    "                  ((? = yws.temporarystopstartyear and ? >= yws.tempstopstartweekforyear) or ? > yws.temporarystopstartyear) and \n" +
                    "                  ((? = yws.temporarystopendyear and ? <= yws.tempstopendweekforyear) or ? < yws.temporarystopendyear)) and \n"+
                    "not exists (select 1 from temporarydeliverystop ws \n" +
                    "            where ws.standarddeliveryline_id = sdl1.standarddeliveryline_id and \n" +
                    "                  ws.tempstoprentforweek = 'Y' and ws.temporarystopstartweek != 0 and \n" +
                    "                  ((ws.temporarystopstartweek <= ws.temporarystopendweek and \n" +
                    "                   ? between ws.temporarystopstartweek and ws.temporarystopendweek) or \n" +
                    "                  (ws.temporarystopstartweek > ws.temporarystopendweek and \n" +
                    "                   (? >= ws.temporarystopstartweek or ? <= ws.temporarystopendweek)))) \n" +
                    "and not exists (select 1 from temporarydeliverystop ws \n" +
                    "            where ws.standarddeliveryline_id = sdl1.standarddeliveryline_id \n" +
                    "              and ws.tempstoprentfordate = 'Y' \n" +
                    "              and ws.startdate <= ? " +
                    "              and ws.enddate >= ? ) \n";
                sqlColumns += " ) else null end P00 \n";
            }
            // Circulating inventory up to the bound date for the customer, product, size and
            // finishing method, summed over the customer's distribution points; it is used for the
            // rent quantity column unless related loan billing is active, in which case a database
            // function is selected instead. Either form carries one date placeholder and fills one
            // position.
            String sqlCirculatingInventory = ",\n" +
                "(select sum(RQA.QUANTITY)\n" +
                "  from RENTALQTYADJUSTMENT        RQA,\n" +
                "       PRODUCTLISTPERDISTRIBPOINT PLPDP,\n" +
                "       DISTRIBUTIONPOINT          DIP,\n" +
                "       DEPARTMENT                 DEP\n" +
                "   where RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\n" +
                "       PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID\n" +
                "   and PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID\n" +
                "   and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
                "   and DEP.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID\n" +
                "   and PLPDP.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\n" +
                "   and PLPDP.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\n" +
                "\t and PLPDP.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\n" +
                "\t and RQA.ADJUSTMENTDATE <= ?\n" +
                "   ) as FGETRQA\n";
            if (showRentQty) {
                sqlColumns += hasRelatedLoanBilling ? ", f_get_rqa_forRelLoanBilling(PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID, ?) FGETRQALOAN \n" : sqlCirculatingInventory;
            }

            // On-site inventory is summed only for soil-count records whose size code is not '*';
            // other rows get 0. It carries one date placeholder and is read as one position when
            // both the setting and the flag are true.
            if (recordOnSiteInventory && showSiteInv) {
                sqlColumns += "\n,  case \n" +
                    "           when (PRODUCTLISTPERCUSTOMER.SOILCOUNTMETHOD > 0 and SIZEDEFINITION.CODE <> '*') then " +
                    "            (select COALESCE(sum(OSIA.QUANTITY), 0) \n" +
                    "                                      from ONSITEINVENTORYADJUSTMENT OSIA, " +
                    "                                          (select distinct B.PRODUCTLISTPERDISTRIBPOINT_ID, " +
                    "                                                           B.PRODUCTLISTPERCUSTOMER_ID " +
                    "                                             from STANDARDDELIVERYLINE B) TT " +
                    "                                    where OSIA.PRODUCTLISTPERDISTRIBPOINT_ID = " +
                    "                                          TT.PRODUCTLISTPERDISTRIBPOINT_ID " +
                    "                                      and TT.PRODUCTLISTPERCUSTOMER_ID = " +
                    "                                          PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID " +
                    "               and OSIA.INVENTORYDATE <= ? )\n" +
                    "           else \n" +
                    "            0 \n" +
                    "         end   FGETOSIA \n";
            }

            // Both branches add exactly one item, so the invoice period column is always read. The
            // flagged form yields 'N' when the customer's activity has a cutoff date earlier than
            // the record's inactive date, otherwise 'Y'; without the flag every row gets 'Y'.
            if (testInvoicePeriodClosed) {
                sqlColumns += ",CASE WHEN EXISTS "
                    + "    (SELECT CA.CUTOFFDATE"
                    + "            FROM CUSTOMERACTIVITIES CA"
                    + "           WHERE ACTIVITY.ACTIVITY_ID = CA.ACTIVITY_ID"
                    + "             AND CA.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID"
                    + "             AND CA.CUTOFFDATE IS NOT NULL"
                    + "             AND PRODUCTLISTPERCUSTOMER.DATEINACTIVE > CA.CUTOFFDATE) THEN"
                    + "     'N'"
                    + "    ELSE"
                    + "     'Y'"
                    + "  END "
                    + " P01";
            }
            else {
                sqlColumns += ", 'Y' P0 ";
            }

            sqlColumns += ",PRODUCTLISTPERCUSTOMER.INVOICEFREQRELATEDRENTPRICE, PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATION, PRODUCTLISTPERCUSTOMER.TOTALINCIRCULATIONCHARGED, PRODUCT.ACTIVE PACTIVE, FINISHINGMETHOD.ACTIVE FMACTIVE";
            // The second sales employee name comes from the EMPLOYEE2 join, which is always
            // present, unlike the join for the first employee.
            sqlColumns += ", PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID, EMPLOYEE2.NAME EMPLNAME, PRODUCTLISTPERCUSTOMER.ALLOWRETURNTOSTOCK ";
            // The min and max delivery quantity columns are added under exactly the same setting
            // test as when they are read, so a value of 1 or 2 in either setting adds two
            // positions.
            if (minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2 || settingMaxOrderQtyWebPda == 1 || settingMaxOrderQtyWebPda == 2) {
                sqlColumns += " , PRODUCTLISTPERCUSTOMER.MINQTYTODELIVER, PRODUCTLISTPERCUSTOMER.MAXQTYTODELIVER ";
            }
            if (showContractPO) {
                sqlColumns += " , PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID, CONTRACTPURCHASEORDER.PURCHASEORDERNUMBER, CONTRACTPURCHASEORDER.EXPIRATIONDATE CPOEXPDATE " +
                    ", PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDERLINE.LINENUMBER ";
            }
            if (showStockroom) {
                sqlColumns += " , PRODUCTLISTPERCUSTOMER.DEFAULTSTOCKROOM_ID, PRODUCTLISTPERCUSTOMER.FIXEDSTOCKROOM, st.CODE stockCode, st.NAME stockName\n";
            }
            sqlColumns += " , CCS.CODE CCSCODE, CCS.DESCRIPTION CCSDESC, PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTS, PRODUCTLISTPERCUSTOMER.CHARGESERVICECOSTSFOR, PRODUCTLISTPERCUSTOMER.CHARGEWASHESPACK ";
            // This weighing category description sub-select receives the language ID as a text
            // argument and is not one of the nine bound language IDs; the product group and
            // activity descriptions below are built the same way.
            sqlColumns += " , PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWASHSALESPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLRENTPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLWEIGHTPRICE, PRODUCTLISTPERCUSTOMER.COSTPRICEINCLCOSTREPORTPRICE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID", "weighingcategory", String.valueOf(languageID)) +
                " PLPCSPECIFICDESC," +
                "(select wcl.code from weighingcategory_link wcl where wcl.weighingcategory_link_id=PRODUCTLISTPERCUSTOMER.SPECIFICWEIGHINGCATEGORY_ID) WCLCODE," +
                "PRODUCT.theoreticalweight PTHEORETICALW, PRODUCT.WEIGHINGCATEGORY_ID PWEIGHINGCAT";
            if (hasEdiFakt) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.NANNUMBER ";
            }
            sqlColumns += ", PRODUCTLISTPERCUSTOMER.BM4ALLOWSALES ";
            if (hasInternalCalc) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGELOG, PRODUCTLISTPERCUSTOMER.INTERNALCALCPERCENTAGECOG ";
            }
            sqlColumns += ", PRODUCTGROUP.PRODUCTGROUP_ID, PRODUCTGROUP.CODE PGCODE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("PRODUCTGROUP.PRODUCTGROUP_ID", "PRODUCTGROUP", String.valueOf(languageID));
            sqlColumns += " PGDESC , ACTIVITY.ACTIVITY_ID, ACTIVITY.CODE ACTCODE, " +
                PersistenceDelegate.getCFsDescriptionSubSelect("ACTIVITY.ACTIVITY_ID", "ACTIVITY", String.valueOf(languageID));
            sqlColumns += " ACTDESC, PRODUCTLISTPERCUSTOMER.RENTBUSINESSUNIT_ID,\n" +
                "\t\t\t            BU.CODE BUCODE,\n" +
                "\t\t\t            BU.DESCRIPTION BUDESC ";

            // Actual chargeable circulating inventory up to today, excluding origin 2 and sample
            // items, for the PLPD row of the standard delivery line join that the FROM part adds
            // under the same condition; it feeds the minimum turnaround value.
            if ((showMinTurnAroundValue || showWeeklyCharge) && hasBM2Excess) { // needed for the minimum turnaround value and the weekly charge
                sqlColumns += " , nvl((select sum(rqa.quantity)\n" +
                    "  from rentalqtyadjustment rqa\n" +
                    " where rqa.adjustmentDate <= trunc(sysdate)\n" +
                    "   and rqa.origin <> 2 /*not Loan*/\n" +
                    "   and rqa.productlistperdistribpoint_id = plpd.productlistperdistribpoint_id\n" +
                    "   and rqa.sampleitem = 'N'\n" +
                    "),0) actual_chargeable_circ_inv ";
            }
            if (showWearerBudget && hasWearerGarmentsBudget) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORSALES, PRODUCTLISTPERCUSTOMER.ALLOWMODIFICATIONSFORRENT";
            }
            // Adds 13 positions: budget usage, then ID, code, description, start and end date for
            // each of the general, rent and sales budget definitions; the three aliases are joined
            // whenever showTextileControlling is true.
            if (showTextileControlling && (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.BUDGETUSAGE, " +
                    "PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID CBDID, CUSTOMERBUDGETDEFINITION.CODE CBDCODE, CUSTOMERBUDGETDEFINITION.DESCRIPTION CBDDESC\n, CUSTOMERBUDGETDEFINITION.STARTDATE CBDSTARTD, CUSTOMERBUDGETDEFINITION.ENDDATE CBDENDDATE \n" +
                    ", PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID, " +
                    " CUSTOMERBUDGETDEFINITIONRENT.CODE CBDR, CUSTOMERBUDGETDEFINITIONRENT.DESCRIPTION CBDRDESC, \n CUSTOMERBUDGETDEFINITIONRENT.STARTDATE CBDRSTARTDATE, CUSTOMERBUDGETDEFINITIONRENT.ENDDATE CBDRENDDATE \n" +
                    ", PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID, " +
                    " CUSTOMERBUDGETDEFINITIONSALES.CODE CBDSCODE, CUSTOMERBUDGETDEFINITIONSALES.DESCRIPTION CBDSDESC,\n CUSTOMERBUDGETDEFINITIONSALES.STARTDATE CBDSSTARTDATE, CUSTOMERBUDGETDEFINITIONSALES.ENDDATE CBDSENDDATE \n";
            }
            if (showSelfPayment && hasSelfPayingClients) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.SELFPAYMENT \n";
            }
            if (hasCommission) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.COMMISSIONPAYABLE, PRODUCTLISTPERCUSTOMER.COMMISSIONENDDATE \n";
            }
            if (hasRelatedLoanBilling) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.NOTCHARGEOUTSTANDINGLOANS \n";
            }
            sqlColumns += ", PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEBILLEDQTY \n";
            // The supplier columns and the SUPPLIER join are both added only for setting value 1,
            // and the reader checks the same value.
            if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.DEFAULTSUPPLIER_ID, SUPPLIER.NAME, SUPPLIER.SUPPLIERNUMBER \n";
            }
            if (settingPLPCRESETRVONREISSUE == 1) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.RESETRVUPONREISSUE \n";
            }
            if (settingPLPCDETERMINEENDRENTDATE == 1) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.ENDRENTDATEMETHOD \n";
            }
            if (showSeasonalRent) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.SEASONALRENT \n";
            }
            sqlColumns += ", PRODUCTLISTPERCUSTOMER.SHOWFOCRENTONINVOICE,  PRODUCTLISTPERCUSTOMER.ALLOWPREWASH, PRODUCTLISTPERCUSTOMER.GDIMPORTRELEVANT \n";
            // Called again while reading each row; both calls must give the same answer so the
            // column is read only when it was selected.
            if (shouldConsiderMinResValAmt()) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.MINRESIDUALVALUEAMOUNT \n";
            }

            // These three items are always selected, but they are mapped only when prices are
            // loaded; otherwise the reader skips all three positions.
            sqlColumns += ", CUSTOMER.CONTRACTCOEFFICIENT COEFF, CUSTOMER.USEPRODSIZESURCHARGEPRICING, PRODUCTLISTPERCUSTOMER.CHARGELOSSFORPOOL \n";
            if (includeContractColumns) {
                // The contract code and dates come from the QRY_CONTRACTCUSTPLPC expression that
                // is prepended to the statement after it has been prepared.
                sqlColumns += ", (QRY_CONTRACTCUSTPLPC.CODE) CONTRACTNO1,  (QRY_CONTRACTCUSTPLPC.STARTDATE) CCSTARTDATE,  (QRY_CONTRACTCUSTPLPC.ENDDATE) CCENDDATE";
            }

            sqlColumns += ", PRODUCT.RECORDPASSIVESTOCK ";
            if (hasRentOnStock) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.CHARGERENTONSTOCK " +
                    ", PRODUCTLISTPERCUSTOMER.RENTONSTOCKSTOCKCHARGEPERCENTAGE ";
            }
            // BRANDLESS needs the CONTRACTPRODUCTPLPC join, which is added for the brand module
            // even without contract columns.
            if (hasContractManagementBrand) {
                sqlColumns += " ,CONTRACTPRODUCTMISCELLANEOUS.BRANDLESS ";
            }
            // Outstanding loans: origin 2 adjustments that are not sample items, dated by the
            // delivery date of their delivery variation when one is linked and by the adjustment
            // date otherwise, up to the bound date. Its placeholder is the last column
            // placeholder, bound after the rent quantity and on-site inventory dates.
            if (hasRelatedLoanBilling) {
                sqlColumns += ", (select SUM(RQA.QUANTITY) " +
                    "from RENTALQTYADJUSTMENT RQA left outer join DELIVERYVARIATIONS DV on RQA.DELIVERYVARIATIONS_ID = DV.DELIVERYVARIATIONS_ID " +
                    ",PRODUCTLISTPERDISTRIBPOINT PLPDP," +
                    "DISTRIBUTIONPOINT DIP," +
                    "DEPARTMENT DEP " +
                    "where RQA.PRODUCTLISTPERDISTRIBPOINT_ID = PLPDP.PRODUCTLISTPERDISTRIBPOINT_ID and " +
                    "PLPDP.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and " +
                    "DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID and " +
                    "( decode( nvl(RQA.DELIVERYVARIATIONS_ID, 0), 0, RQA.ADJUSTMENTDATE , DV.DELIVERYDATE) <= ? ) and " +
                    "DEP.CUSTOMER_ID = PRODUCTLISTPERCUSTOMER.CUSTOMER_ID and " +
                    "PLPDP.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID and " +
                    "PLPDP.SIZEDEFINITION_ID = PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID and " +
                    "RQA.SAMPLEITEM = 'N' and " +
                    "PLPDP.FINISHINGMETHOD_ID = PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID and " +
                    "RQA.ORIGIN = 2)";
            }
            // Product ranking ID and ranking are always selected and read only when showProduct is
            // true; otherwise both positions are skipped.
            sqlColumns += ", PRODUCT.PRODUCTRANKING_ID " +
                " , (select PR.RANKING from PRODUCTRANKING PR where PR.PRODUCTRANKING_ID = PRODUCT.PRODUCTRANKING_ID) RANKING ";
            if (showSrcPerDeliveredQty) {
                sqlColumns += ", PRODUCTLISTPERCUSTOMER.SRCPERCENTAGEDELIVEREDQTY ";
            }
            if (showNominalCircInv) {
                sqlColumns += ", CIRCINV.NOMINALCIRCINV";
            }
            if (showChargeableCircInv) {
                sqlColumns += ", CIRCINV.CHARGEABLECIRCINV";
            }
            // The free-of-charge quantity is nominal minus chargeable, i.e. the quantity whose
            // SAMPLEITEM is not 'N': nominal 120 and chargeable 100 give 20. All three values come
            // from the CIRCINV derived table, joined when any of the three flags is set.
            if (showFreeOfChargeCircInv) {
                sqlColumns += ", CIRCINV.NOMINALCIRCINV - CIRCINV.CHARGEABLECIRCINV";
            }

            // Weekly usage comes from the PLPCBM6 join added under the same module flag and is the
            // last position read for a row.
            if (hasBM6) {
                sqlColumns += ", PLPCBM6.WEEKLYUSAGE \n";
            }

            // FROM
            String sqlFromWhere = " from PRODUCTLISTPERCUSTOMER \n" +
                (showStockroom ? " left outer join STOCKROOM st on st.STOCKROOM_ID = PRODUCTLISTPERCUSTOMER.DEFAULTSTOCKROOM_ID \n" :
                 "") +
                " left outer join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PRODUCTLISTPERCUSTOMER.RENTBUSINESSUNIT_ID " +
                " left outer join TREATMENTCHECKSCHEME TCS on TCS.TREATMENTCHECKSCHEME_ID = PRODUCTLISTPERCUSTOMER.TREATMENTCHECKSCHEME_ID " +
                " left outer join LABELLAYOUT LL on LL.LABELLAYOUT_ID = PRODUCTLISTPERCUSTOMER.DELIVERYLABELLAYOUT_ID " +
            (!showGainReason ? "" : "  left outer join GAINLOSTREASON GR on PRODUCTLISTPERCUSTOMER.GAINREASON_ID = GR.GAINLOSTREASON_ID ") +
            (!showLostReason ? "" : "  left outer join GAINLOSTREASON LR on PRODUCTLISTPERCUSTOMER.LOSTREASON_ID = LR.GAINLOSTREASON_ID ") +
            "                     left outer join COMPETITOR GC on PRODUCTLISTPERCUSTOMER.GAINCOMPETITOR_ID = GC.COMPETITOR_ID " +
            "                     left outer join COMPETITOR LC on PRODUCTLISTPERCUSTOMER.LOSTCOMPETITOR_ID = LC.COMPETITOR_ID " +
            (!showEmblemTemp ? "" : "  left outer join EMBLEMTEMPLATE on PRODUCTLISTPERCUSTOMER.EMBLEMTEMPLATE_ID = EMBLEMTEMPLATE.EMBLEMTEMPLATE_ID ") +
            (!showWashProcesses ? "" : "  left outer join WASHINGPROCESS on PRODUCTLISTPERCUSTOMER.WASHINGPROCESS_ID = WASHINGPROCESS.WASHINGPROCESS_ID ") +
            (!showTextileControlling ? "" :
             " left outer join CUSTOMERBUDGETDEFINITION on PRODUCTLISTPERCUSTOMER.CUSTOMERBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITION.CUSTOMERBUDGETDEFINITION_ID " +
             "  left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONRENT on PRODUCTLISTPERCUSTOMER.RENTCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONRENT.CUSTOMERBUDGETDEFINITION_ID " +
             " left outer join CUSTOMERBUDGETDEFINITION CUSTOMERBUDGETDEFINITIONSALES on PRODUCTLISTPERCUSTOMER.SALESCUSTBUDGETDEFINITION_ID = CUSTOMERBUDGETDEFINITIONSALES.CUSTOMERBUDGETDEFINITION_ID ") +
            "                     left outer join SEASONTYPE on PRODUCTLISTPERCUSTOMER.SEASONTYPE_ID = SEASONTYPE.SEASONTYPE_ID " +
            "                     left outer join FINISHINGCODE on PRODUCTLISTPERCUSTOMER.FINISHINGCODE_ID = FINISHINGCODE.FINISHINGCODE_ID " +
            "                     left outer join EMPLOYEE EMPLOYEE2 on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE2_ID = EMPLOYEE2.EMPLOYEE_ID " +
            (!showSales ? "" : "    left outer join EMPLOYEE on PRODUCTLISTPERCUSTOMER.SALESEMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID ") +
            (!showRezValueScheme ? "" :
             " left outer join RESIDUALVALUESCHEME on PRODUCTLISTPERCUSTOMER.RESIDUALVALUESCHEME_ID = RESIDUALVALUESCHEME.RESIDUALVALUESCHEME_ID  ") +
                " LEFT OUTER JOIN CUSTOMERCOSTSPECIFICATION CCS ON CCS.CUSTOMERCOSTSPECIFICATION_ID = PRODUCTLISTPERCUSTOMER.CUSTOMERCOSTSPECIFICATION_ID  " +
                (showContractPO ?
                 " left outer join CONTRACTPURCHASEORDER on CONTRACTPURCHASEORDER.CONTRACTPURCHASEORDER_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDER_ID " +
                 " left outer join CONTRACTPURCHASEORDERLINE on CONTRACTPURCHASEORDERLINE.CONTRACTPURCHASEORDERLINE_ID = PRODUCTLISTPERCUSTOMER.CONTRACTPURCHASEORDERLINE_ID " :
                 "") +
                ( includeContractColumns ?
                  " left outer join QRY_CONTRACTCUSTPLPC on QRY_CONTRACTCUSTPLPC.PRODUCTLISTPERCUSTOMER_ID =  PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID"
                 : ""
                )
                + (!includeContractColumns && !hasContractManagementBrand? "" :  " left outer join CONTRACTPRODUCTPLPC on CONTRACTPRODUCTPLPC.PRODUCTLISTPERCUSTOMER_ID =  PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID")

                + (hasContractManagementBrand?
                    " left outer join CONTRACTPRODUCTMISCELLANEOUS  "+
                    "                 \t  on CONTRACTPRODUCTMISCELLANEOUS.CONTRACTPRODUCT_ID = CONTRACTPRODUCTPLPC.CONTRACTPRODUCT_ID ":"") +

                (!(showMinTurnAroundValue || showWeeklyCharge) || !hasBM2Excess ? "" :
                " left outer join STANDARDDELIVERYLINE SDL on SDL.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID" +
                "\n left outer join PRODUCTLISTPERDISTRIBPOINT PLPD\n" +
                "    on SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID ") +
                (!showNominalCircInv && !showChargeableCircInv && !showFreeOfChargeCircInv ? "" :
                 " left outer join (select PLPD.PRODUCT_ID,\r\n" +
                 "                                         PLPD.FINISHINGMETHOD_ID,\r\n" +
                 "                                         PLPD.SIZEDEFINITION_ID,\r\n" +
                 "                                         DP.CUSTOMER_ID,\r\n" +
                 "                                         sum(RQA.QUANTITY) as NOMINALCIRCINV,\r\n" +
                 "                                         sum(case\r\n" +
                 "                                               when RQA.SAMPLEITEM = 'N' then\r\n" +
                 "                                                RQA.QUANTITY\r\n" +
                 "                                               else\r\n" +
                 "                                                0\r\n" +
                 "                                             end) as CHARGEABLECIRCINV\r\n" +
                 "                                    from RENTALQTYADJUSTMENT RQA\r\n" +
                 "                                    join PRODUCTLISTPERDISTRIBPOINT PLPD\r\n" +
                 "                                      on RQA.PRODUCTLISTPERDISTRIBPOINT_ID =\r\n" +
                 "                                         PLPD.PRODUCTLISTPERDISTRIBPOINT_ID\r\n" +
                 "                                    join DISTRIBUTIONPOINT CP\r\n" +
                 "                                      on CP.DISTRIBUTIONPOINT_ID =\r\n" +
                 "                                         PLPD.DISTRIBUTIONPOINT_ID\r\n" +
                 "                                    join DEPARTMENT DP\r\n" +
                 "                                      on DP.DEPARTMENT_ID = CP.DEPARTMENT_ID\r\n" +
                 "                                   where RQA.ADJUSTMENTDATE <= sysdate \r\n" +
                 "                                     and RQA.ORIGIN <> 2\r\n" +
                 "                                   group by PLPD.PRODUCT_ID,\r\n" +
                 "                                            PLPD.FINISHINGMETHOD_ID,\r\n" +
                 "                                            PLPD.SIZEDEFINITION_ID,\r\n" +
                 "                                            DP.CUSTOMER_ID) CIRCINV\r\n" +
                 "                    on CIRCINV.PRODUCT_ID = PRODUCTLISTPERCUSTOMER.PRODUCT_ID\r\n" +
                 "                   and CIRCINV.FINISHINGMETHOD_ID =\r\n" +
                 "                       PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID\r\n" +
                 "                   and CIRCINV.SIZEDEFINITION_ID =\r\n" +
                 "                       PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID\r\n" +
                 "                   and CIRCINV.CUSTOMER_ID =\r\n" +
                 "                       PRODUCTLISTPERCUSTOMER.CUSTOMER_ID ") +
                (hasBM6 ? " left outer join PLPCBM6\r\n" +
                           "       on PLPCBM6.PRODUCTLISTPERCUSTOMER_ID = PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID " : "") +
                (settingDEFINEDEFAULTSUPPLIERPLPC == 1 ? " left outer join SUPPLIER on SUPPLIER.SUPPLIER_ID = PRODUCTLISTPERCUSTOMER.DEFAULTSUPPLIER_ID \n" : "") +
                ", PRODUCT, FINISHINGMETHOD, SIZEDEFINITION, CUSTOMER \n " + (showCustomer ? ", CURRENCY " : "") +
                (!showColor ? "" : ", COLOR ") + ", PRODUCTGROUP, ACTIVITY";
            // WHERE
            String sqlWhere = customerID > 0 ? " PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = ? and " : " ";

            // The FROM part above left-joins optional lookups only under the same flags that add
            // their columns, and lists PRODUCT, FINISHINGMETHOD, SIZEDEFINITION, CUSTOMER,
            // PRODUCTGROUP, ACTIVITY and, when shown, CURRENCY and COLOR as plain tables; the
            // conditions here and at the end of the WHERE text join those tables, so a record
            // without a matching product, size or finishing method row is not returned.
            sqlWhere += "PRODUCTLISTPERCUSTOMER.CUSTOMER_ID = CUSTOMER.CUSTOMER_ID and " + (showCustomer ? "CUSTOMER.CURRENCY_ID = CURRENCY.CURRENCY_ID and " : "") +
                "PRODUCTLISTPERCUSTOMER.PRODUCT_ID = PRODUCT.PRODUCT_ID and PRODUCTLISTPERCUSTOMER.FINISHINGMETHOD_ID = FINISHINGMETHOD.FINISHINGMETHOD_ID and PRODUCTLISTPERCUSTOMER.SIZEDEFINITION_ID = SIZEDEFINITION.SIZEDEFINITION_ID   " +
                (!showColor ? "" : " AND PRODUCT.COLOR_ID = COLOR.COLOR_ID ");

            boolean hasProductGroupRange = false;
            String minProductGroupCode = null;
            String maxProductGroupCode = null;
            // The range is applied only when both bounds are present; a lone MIN or MAX stays in
            // the criteria and is handled by getSQLWhere like any other condition. Its two
            // placeholders are bound right after the customer ID.
            if ((sc.getConditionForField("productGroupMIN") != null) && (sc.getConditionForField("productGroupMAX") != null)) {
                hasProductGroupRange = true;
                minProductGroupCode = (String) (sc.getConditionForField("productGroupMIN").getValue());
                maxProductGroupCode = (String) (sc.getConditionForField("productGroupMAX").getValue());
                sqlWhere = sqlWhere.concat(" and exists(select pg.code from productgroup pg  where pg.productgroup_id = PRODUCT.productgroup_id  and pg.code >= ? and pg.code <= ?)");
                sc.removeCondition(sc.getConditionForField("productGroupMIN"));
                sc.removeCondition(sc.getConditionForField("productGroupMAX"));
            }

            boolean hasProductGroupCode = false;
            String productGroupCode = null;
            if (sc.getConditionForField("productGroupCode") != null) {
                hasProductGroupCode = true;
                productGroupCode = (String) (sc.getConditionForField("productGroupCode").getValue());
                sqlWhere = sqlWhere.concat(" and exists(select pg.code from productgroup pg  where pg.productgroup_id = PRODUCT.productgroup_id  and pg.code = ? )");
                sc.removeCondition(sc.getConditionForField("productGroupCode"));
            }

            // extended selection criteria by main business unit
            if (sc.getConditionForField("customerDefaultBusinessUnitID") != null) {
                // The business unit ID is written into the SQL as a number instead of a
                // placeholder, so nothing is bound for it; a null value only removes the
                // condition.
                Long buID = (Long) (sc.getConditionForField("customerDefaultBusinessUnitID").getValue());
                if(buID!=null) {
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.DEFAULTBUSINESSUNIT_ID = " + buID+" ");
                }
                sc.removeCondition(sc.getConditionForField("customerDefaultBusinessUnitID"));
            }

            long invBUID = -1;
            long procBUID = -1;
            ConditionObject cond;
            cond = sc.getConditionForField("INV_BU");
            if (cond != null) {
                invBUID = (Long) cond.getValue();
                sc.removeCondition(cond);
            }
            cond = sc.getConditionForField("PROC_BU");
            if (cond != null) {
                procBUID = (Long) cond.getValue();
                sc.removeCondition(cond);
            }
            // Builds one IN sub-query for either business unit: with both set it reads
            // "CA.INVOICEBUSINESSUNIT_ID = ? OR CA.PROCESSBUSINESSUNIT_ID = ?", and the invoice
            // unit is bound before the process unit.
            if (invBUID != -1 || procBUID != -1) {
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.CUSTOMER_ID IN(" + "SELECT CA.CUSTOMER_ID FROM CUSTOMERACTIVITIES CA " + "WHERE ");
                if (invBUID != -1) {
                    sqlWhere = sqlWhere.concat("CA.INVOICEBUSINESSUNIT_ID = ?" + (procBUID != -1 ? " OR " : ""));
                }
                if (procBUID != -1) {
                    sqlWhere = sqlWhere.concat("CA.PROCESSBUSINESSUNIT_ID = ?");
                }
                sqlWhere = sqlWhere.concat(" )");
            }
            // Values are stored already wrapped by getBinding, so a prefix search on "ABC" is
            // bound as "ABC%".
            List<String> customerStrs = new ArrayList<>();
            cond = sc.getConditionForField("searchName");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND UPPER(CUSTOMER.SEARCHNAME) " + getRelationalOperator(cond.getRelOperator()) + " ? ");
                sc.removeCondition(cond);
            }
            cond = sc.getConditionForField("customerNumber");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND UPPER(CUSTOMER.CUSTOMERNUMBER) " + getRelationalOperator(cond.getRelOperator()) + " ? ");
                sc.removeCondition(cond);
            }
            cond = sc.getConditionForField("PostalZipCode");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.MAILADDRESS_ID IN " +
                    "(SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.ZIPCODE) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? " +
                    ")");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("DeliveryZipCode");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.VISITADDRESS_ID IN " +
                    "(SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.ZIPCODE) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? " +
                    ")");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("InvoicingZipCode");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.INVOICEADDRESS_ID IN " +
                    "(SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.ZIPCODE) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? " +
                    ")");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("City");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.VISITADDRESS_ID IN " +
                    "(SELECT A.ADDRESS_ID FROM ADDRESS A WHERE UPPER(A.CITY) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? " +
                    ")");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("BillToCustomerNumber");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.DEBTOR_ID IN (SELECT CCCC.CUSTOMER_ID from CUSTOMER CCCC where UPPER(CCCC.CUSTOMERNUMBER) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? )");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("MasterAccountNumber");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.MASTERACCOUNT_ID IN (SELECT CCCC.CUSTOMER_ID from CUSTOMER CCCC where UPPER(CCCC.CUSTOMERNUMBER) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? )");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("Chain");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.CHAIN_ID IN (SELECT CCCC.CHAIN_ID from CHAIN CCCC where UPPER(CCCC.CODE) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? )");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("NationalAccount");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.NATIONALACCOUNT_ID IN (SELECT NA.NATIONALACCOUNT_ID from NATIONALACCOUNT NA where UPPER(NA.NAME) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? )");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("Ranking");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.CUSTOMERRANKING_ID IN (SELECT CR.CUSTOMERRANKING_ID from CUSTOMERRANKING CR where UPPER(CR.RANKING) " +
                    getRelationalOperator(cond.getRelOperator()) + " ? )");
                sc.removeCondition(cond);
            }

            cond = sc.getConditionForField("SalesArea");
            if (cond != null) {
                customerStrs.add(getBinding(cond.getValue(), cond.getRelOperator()));
                // The language ID is written into the text directly, so this sub-query adds only
                // the one placeholder for the description.
                sqlWhere = sqlWhere.concat(" AND CUSTOMER.SALESAREA_ID IN (SELECT SAD.SALESAREA_ID FROM SALESAREA_DESC SAD " +
                    "\t WHERE SAD.LANGUAGE_ID = " + session.getCurrentLanguage().getID() + "" +
                    "\t\t AND UPPER(SAD.DESCRIPTION) " + getRelationalOperator(cond.getRelOperator()) + " ? )");
                sc.removeCondition(cond);
            }

            // The placeholder is bound to today's date as the last fixed WHERE value.
            if (onlyActive) {
                sqlWhere = sqlWhere.concat(" and ? between PRODUCTLISTPERCUSTOMER.DATEACTIVE and PRODUCTLISTPERCUSTOMER.DATEINACTIVE ");
            }

            if (sc.getConditionForField("onlyactivecustomers") != null) {
                // Another flag condition: only its presence matters, its value is not read.
                sqlWhere += " and CUSTOMER.ACTIVE = 'Y' ";
                sc.removeCondition(sc.getConditionForField("onlyactivecustomers"));
            }

            sqlWhere +=
                "AND PRODUCT.PRODUCTGROUP_ID = PRODUCTGROUP.PRODUCTGROUP_ID AND PRODUCTGROUP.ACTIVITY_ID = ACTIVITY.ACTIVITY_ID ";

            // Only conditions still left in the criteria reach getSQLWhere; a null result means
            // none, and the WHERE part then starts directly with the fixed conditions.
            String whereClause = pdProductListPerCustomer.getSQLWhere(sc);
            if (whereClause != null) {
                sqlFromWhere = sqlFromWhere + " where " + whereClause + " and " + sqlWhere;
            }
            else {
                sqlFromWhere = sqlFromWhere + " where " + sqlWhere;
            }
            // Without a single customer, ordering by customer ID keeps each customer's rows
            // together, so the price lists are reloaded only when the customer changes and not for
            // every row.
            if (customerID <= 0) {
                sqlFromWhere += " order by PRODUCTLISTPERCUSTOMER.CUSTOMER_ID ";
            }
            else {
                sqlFromWhere += " order by PRODUCT.CODE, SIZEDEFINITION.CODE, FINISHINGMETHOD.CODE ";
            }

            String sqlStatement = "select " + sqlColumns + sqlFromWhere;
            // The delegate combines columns, FROM and WHERE part, ID column and full statement
            // into the SQL actually run, taking the criteria into account; whether it is a count
            // select is decided from the same criteria and changes the binding below.
            String sqlToExecute = pdProductListPerCustomer.getPersistenceDelegate().prepareDynamicSql(sc , sqlFromWhere , sqlColumns , "PRODUCTLISTPERCUSTOMER.PRODUCTLISTPERCUSTOMER_ID" , pdProductListPerCustomer , sqlStatement);

            if (includeContractColumns) {
                // The common table expression must precede the select, so its single date
                // placeholder becomes parameter 1 and is bound before all others.
                sqlToExecute = "with QRY_CONTRACTCUSTPLPC as (" +
                "select ct.CODE, cc.STARTDATE, cc.ENDDATE, plpc.PRODUCTLISTPERCUSTOMER_ID" +
                "    from PRODUCTLISTPERCUSTOMER plpc" +
                "    join CONTRACTPRODUCTPLPC cplpc on cplpc.PRODUCTLISTPERCUSTOMER_ID = plpc.PRODUCTLISTPERCUSTOMER_ID" +
                "    join CONTRACTPRODUCT cp on cp.PRODUCT_ID = plpc.PRODUCT_ID and cp.CONTRACTPRODUCT_ID = cplpc.CONTRACTPRODUCT_ID" +
                "    join CONTRACT ct on ct.CONTRACT_ID = cp.CONTRACT_ID" +
                "    join CONTRACTCUSTOMER cc on cc.CUSTOMER_LINK_ID = plpc.CUSTOMER_ID and cc.CONTRACT_ID = cp.CONTRACT_ID" +
                "   where cc.CONTRACT_ID in (select CONTRACT_ID from (" +
                "                             select * from (" +
                "                               select CONTRACT_ID, 1 as NUM, STARTDATE" +
                "                                 from CONTRACTCUSTOMER" +
                "                                where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID" +
                "                                  and ? between STARTDATE and ENDDATE" +
                "                               union" +
                "                               select CONTRACT_ID, 2 as NUM, STARTDATE" +
                "                                 from CONTRACTCUSTOMER" +
                "                                where CUSTOMER_LINK_ID = cc.CUSTOMER_LINK_ID" +
                "                             ) order by NUM, STARTDATE desc" +
                "                         ))) " + sqlToExecute;
            }

            // returns preparedStatement with parameter, which need to be bind
            stmt = con.prepareStatement(sqlToExecute);

            // Bind the Criterion values to the Statement in incremental order

            int numberOfConditions = 0;
            // Today's date plus its week-based year and week number feed the fixed rent quantity
            // sub-select; the date also fills every other date placeholder.
            java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());
            int currentYear = ABSDateUtils.getYearNumberOfWeek(currentDate);
            int currentWeek = ABSDateUtils.getWeekNumber(currentDate);

            if (includeContractColumns) {
                numberOfConditions++;
                stmt.setDate(numberOfConditions, currentDate);
            }
            // Column placeholders are bound only for a non-count select; a count select starts
            // directly with the criteria values.
            if (!PersistenceDelegate.isCountSelect(sc)) {
                int startIdx = 1 + numberOfConditions;
                // Example: no contract columns and all five optional description sub-selects
                // hidden give 9 - 5 = 4 language IDs at parameters 1 to 4 and the conversion
                // status at 5; with contract columns everything moves up by one.
                numberOfConditions += 9 - nrOfConditionDecrease;
                for (int idx = startIdx; idx <= numberOfConditions; idx++) {
                    stmt.setLong(idx, languageID);
                }
                // The conversion status placeholder in the always-present conversion sub-select is
                // bound to 1.
                numberOfConditions += 1;
                stmt.setInt(numberOfConditions, 1);
                if (showLoadFixQty) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, currentDate);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentWeek);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentYear);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentWeek);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentYear);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentYear);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentWeek);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentYear);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentWeek);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentWeek);
                    numberOfConditions++;
                    stmt.setInt(numberOfConditions, currentWeek);
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, currentDate);
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, currentDate);
                }

                // Rent quantity, on-site inventory and outstanding loan dates follow in
                // select-list order; each is bound under the same condition that added its
                // sub-select.
                if (showRentQty) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, currentDate);
                }
                if (showSiteInv && recordOnSiteInventory) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, currentDate);
                }
                if (hasRelatedLoanBilling) {
                    numberOfConditions++;
                    stmt.setDate(numberOfConditions, currentDate);
                }
            }
            // Counts the criteria conditions whose operator is neither 13 nor 14; after
            // doBindVariables the running index advances by this count to reach the fixed WHERE
            // placeholders.
            int noOfConditions = 0;
            if (sc.getConditions() != null) {
                Iterator it = sc.getConditions().iterator();
                while (it.hasNext()) {
                    ConditionObject co = (ConditionObject) it.next();
                    if ((co.getRelOperator() != 13) &&
                                    (co.getRelOperator() != 14)) {
                        noOfConditions++;
                    }
                }
            }

            if (whereClause != null) {
                ConditionObject co = sc.getConditionForField("ALLOWSALES"); // ALLOWSALES is bound as 1/0 instead of Y/N
                if (co != null) {
                    // The value is overwritten inside the criteria before binding: "Y" becomes 1,
                    // anything else 0.
                    if ("Y".equals(co.getValue())) {
                        co.setValue(1);
                    }
                    else {
                        co.setValue(0);
                    }
                }
                // Criteria values start right after the column placeholders because getSQLWhere's
                // text precedes the fixed conditions in the WHERE part.
                pdProductListPerCustomer.getPersistenceDelegate().doBindVariables(numberOfConditions +1, stmt, sc);
                numberOfConditions = numberOfConditions + noOfConditions;
            }
            // The fixed WHERE placeholders follow in the order they were appended: customer,
            // product group range, product group code, business units, customer texts, active
            // date.
            if (customerID > 0) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, customerID);
            }
            if (hasProductGroupRange) {
                numberOfConditions++;
                stmt.setString(numberOfConditions, minProductGroupCode);
                numberOfConditions++;
                stmt.setString(numberOfConditions, maxProductGroupCode);
            }
            if (hasProductGroupCode) {
                numberOfConditions++;
                stmt.setString(numberOfConditions, productGroupCode);
            }

            if (invBUID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, invBUID);
            }
            if (procBUID != -1) {
                numberOfConditions++;
                stmt.setLong(numberOfConditions, procBUID);
            }
            // Each customer text condition appends its own placeholder, and its value is bound
            // here in the same order.
            for (String customerStr : customerStrs) {
                numberOfConditions++;
                stmt.setString(numberOfConditions, customerStr);
            }
            if (onlyActive) {
                numberOfConditions++;
                stmt.setDate(numberOfConditions, currentDate);
            }
            PersistenceDelegate.doBindRowLoadVariables(stmt, sc);

            rs = stmt.executeQuery();
            resultArrayList = new ArrayList();
            ProductListPerCustomer plpc;
            Product prod = null;
            SizeDefinition sizeDef = null;
            FinishingMethod finMethod = null;

            // Rows of several customers switch the price lists per customer, which needs a
            // Customer object whose ID can be reset for each customer.
            if ((loadPrices || (showWeeklyCharge && hasBM2Excess)) && cust == null) {
                cust = new Customer();
            }

            // A count select returns a one-element list holding the row count and maps no rows.
            if (PersistenceDelegate.isCountSelect(sc)) {
                // a count select only returns the number of rows
                if (rs.next()) {
                    resultArrayList.add(rs.getLong(1));
                    return resultArrayList;
                }
            }

            //loading of the standard size billing group
            SizeBillingGroup standardSizeBillingGroup = pdSizeBillingGroup.getStandardSizeBillingGroup();

            while (rs.next()) {
                // Fixed positions 1 to 28, 62 to 64, 71 and 88 to 104 feed the constructor, with
                // 'Y' text columns turned into booleans. The customer ID argument is the method's
                // customerID, so it is -1 when no single customer was requested.
                plpc = new ProductListPerCustomer(rs.getLong(1), customerID, rs.getDate(2), rs.getDate(3), "Y".equals(rs.getString(4)), rs.getDouble(5), "Y".equals(rs.getString(6)), "Y".equals(rs.getString(7)), "Y".equals(rs.getString(8)), rs.getInt(9), rs.getInt(10), rs.getInt(11),
                                   rs.getInt(12), "Y".equals(rs.getString(13)), rs.getFloat(14), rs.getFloat(15), rs.getInt(16), rs.getInt(17), "Y".equals(rs.getString(18)), "Y".equals(rs.getString(19)), rs.getDouble(20), rs.getInt(21), rs.getInt(22), rs.getString(23), rs.getString(24),
                                   rs.getInt(25), rs.getInt(26), "Y".equals(rs.getString(62)), "Y".equals(rs.getString(63)), "Y".equals(rs.getString(64)), rs.getInt(71), rs.getInt(88), "Y".equals(rs.getString(89)), rs.getInt(90), rs.getInt(91), "Y".equals(rs.getString(92)), rs.getString(93),
                                   rs.getDouble(94), "Y".equals(rs.getString(96)), rs.getString(97), rs.getInt(98), rs.getString(99), "Y".equals(rs.getString(100)), "Y".equals(rs.getString(101)), "Y".equals(rs.getString(102)), rs.getInt(103), rs.getInt(104),
                                   rs.getLong(27), rs.getTimestamp(28));

                // Product, finishing method and size DTOs are also built when prices or service
                // quantities are needed, because fillPrices and the unique item count read their
                // IDs.
                if (showProduct || loadPrices || showServiceQty) {
                    plpc.setDTOProduct(new DTOProduct(rs.getLong(29), rs.getString(30),
                                                      new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(31)), rs.getInt(54), "Y".equals(rs.getString(55)), "Y".equals(rs.getString(56))));
                }
                if (showFinMethod || loadPrices || showServiceQty) {
                    plpc.setDTOFinMethod(new DTOFinishingMethodCodeDesc(rs.getLong(32), rs.getString(33),
                                                                        new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(34)), rs.getString(35)));
                }
                if (showSizeDef || loadPrices || showServiceQty) {
                    plpc.setDTOSizeDefinition(new DTOCodeDesc(rs.getLong(36), rs.getString(37), new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(38))));
                }

                // Positions 39 to 53 hold real values only when the matching flag is set; a NULL
                // ID, detected with wasNull, leaves the reference empty.
                if (showGainReason) {
                    long id = rs.getLong(39);
                    if (rs.wasNull()) {
                        plpc.setGainReason(null);
                    }
                    else {
                        plpc.setGainReason(new GainLostReason(id, rs.getString(40),
                                                              new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(41))));
                    }
                }
                if (showLostReason) {
                    long id = rs.getLong(42);
                    if (rs.wasNull()) {
                        plpc.setLostReason(null);
                    }
                    else {
                        plpc.setLostReason(new GainLostReason(id, rs.getString(43),
                                                              new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(44))));
                    }
                }
                if (showGainFrom) {
                    long id = rs.getLong(45);
                    if (rs.wasNull()) {
                        plpc.setGainedFrom(null);
                    }
                    else {
                        plpc.setGainedFrom(new Competitor(id, rs.getString(46), rs.getString(47)));
                    }
                }
                if (showLostTo) {
                    long id = rs.getLong(48);
                    if (rs.wasNull()) {
                        plpc.setLostTo(null);
                    }
                    else {
                        plpc.setLostTo(new Competitor(id, rs.getString(49), rs.getString(50)));
                    }
                }
                if (showRezValueScheme) {
                    long id = rs.getLong(51);
                    if (rs.wasNull()) {
                        plpc.setDTOResidualValueScheme(null);
                    }
                    else {
                        plpc.setDTOResidualValueScheme(new DTOCodeDesc(id, rs.getString(52),
                                                                       new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(53))));
                    }
                }

                plpc.setInventoryBillingType(rs.getInt(58));

                if (showEmblemTemp) {
                    long id = rs.getLong(59);
                    if (rs.wasNull()) {
                        plpc.setDTOEmblemTemplate(null);
                    }
                    else {
                        plpc.setDTOEmblemTemplate(new DTOCodeDesc(id, rs.getString(60), rs.getString(61)));
                    }
                }
                if (showWashProcesses) {
                    long id = rs.getLong(65);
                    if (rs.wasNull()) {
                        plpc.setWashProcess(null);
                    }
                    else {
                        plpc.setWashProcess(new WashingProcess(id, rs.getString(66),
                                                               new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(67))));
                    }
                }

                // Season type is always selected; a NULL ID leaves it empty.
                long id = rs.getLong(68);
                if (rs.wasNull()) {
                    plpc.setSeasonType(null);
                }
                else {
                    plpc.setSeasonType(new SeasonType(id, rs.getString(69),
                                                      new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(70))));
                }

                // The customer of each row comes from position 72; when it differs from the
                // previous row and price lists are needed, the lists are replaced by those of the
                // new customer.
                long cust_id = rs.getLong(72);
                if ((prevCustomerID != cust_id) && (loadPrices || (showWeeklyCharge && hasBM2Excess))) {
                    cust.setID(cust_id);
                    allPricelists = new HashMap();
                    allDiscountlists = new HashMap();
                    loadPriceAndDiscountLists(pdPrices, cust, currDate, allPricelists, allDiscountlists, loadPrices, showPricesRent, showPricesWash, showPricesReplacement, showPricesSales,
                                              showPricesInsurance);
                    prevCustomerID = cust_id;
                }

                // Positions 73 to 77 hold customer number, name and currency only when the
                // customer columns were selected.
                if (showCustomer) {
                    plpc.setDTOCustomer(new DTOCustomer(cust_id, rs.getLong(73), rs.getString(74),
                                                        new Currency(rs.getLong(75), rs.getString(76), 0, rs.getInt(77))));
                }

                plpc.setStraightEvenExchange("Y".equals(rs.getString(78)));
                // A NULL EAN number is stored as -999; the NAN number and the internal calculation
                // percentages below use the same marker.
                plpc.setEANNumber(rs.getLong(79));
                if (rs.wasNull()) {
                    plpc.setEANNumber(-999);
                }

                long finishingCodeId = rs.getLong(80);
                if (rs.wasNull()) {
                    plpc.setFinishingCode(null);
                }
                else {
                    plpc.setFinishingCode(new FinishingCode(finishingCodeId, rs.getString(81)));
                }

                // Color needs both flags because it is attached to the product DTO, which is
                // created when showProduct is true.
                if ((showProduct && showColor)) {
                    plpc.getDTOProduct().setDTOColor(new DTOCodeDesc(rs.getLong(82), rs.getString(83),
                                                                     new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(84))));
                }

                if (showSales) {
                    long salesPersonId = rs.getLong(85);
                    if (rs.wasNull()) {
                        plpc.setDTOSalesPerson(null);
                    }
                    else {
                        plpc.setDTOSalesPerson(new DTONumber(salesPersonId, rs.getLong(86), rs.getString(87)));
                    }
                }

                // A NULL fill percentage is kept as null rather than 0.
                int specificFillPercentage = rs.getInt(105);
                if (rs.wasNull()) {
                    plpc.setSpecificFillPercentage(null);
                }
                else {
                    plpc.setSpecificFillPercentage(specificFillPercentage);
                }

                plpc.setImageCare(rs.getInt(106));
                plpc.setChargeRentNoReturnPoolAfterWeeks(rs.getInt(107));
                plpc.setBM1RentCPWMax(rs.getInt(108));

                // From here the running index follows the select list; each optional block must
                // read or skip exactly the positions its SQL part added. Example: with a NULL
                // treatment check scheme at 109, the code and description at 110 and 111 are
                // skipped by adding 2.
                int index = 108;
                long theID = rs.getLong(++index);
                if (rs.wasNull()) {
                    plpc.setTreatmentCheckScheme(null);
                    index += 2;
                }
                else {
                    TreatmentCheckScheme tcs = new TreatmentCheckScheme(theID);
                    tcs.setCode(rs.getString(++index));
                    tcs.setDescription(rs.getString(++index));
                    plpc.setTreatmentCheckScheme(tcs);
                }
                plpc.setBudgetRelevant("Y".equals(rs.getString(++index)));
                plpc.setClientFilterStandardProductFm(rs.getInt(++index));
                theID = rs.getLong(++index);
                if (rs.wasNull()) {
                    plpc.setDeliveryLabelLayout(null);
                    index += 2;
                }
                else {
                    LabelLayout ll = new LabelLayout(theID);
                    ll.setCode(rs.getString(++index));
                    ll.setDescription(rs.getString(++index));
                    plpc.setDeliveryLabelLayout(ll);
                }

                // Position 117 holds the lowest product conversion with status 1 whose line uses
                // this record as source. The shared map is cleared first so both loaders work only
                // on this row's conversion.
                index++;
                theID = rs.getLong(index);
                if (!rs.wasNull()) {
                    ProductConversion pc = new ProductConversion(theID);
                    plpc.setProductConversion(pc);
                    allProdConversions.clear();
                    allProdConversions.put(pc.getID(), pc);
                    if (!allProdConversions.isEmpty()) {
                        pdProductConversion.loadInfoForAllProdConversions(allProdConversions);
                        pdProductConversionSize.loadInfoForAllProdConversionSizes(allProdConversions);
                    }
                }

                // A NULL fixed quantity, which the CASE gives for records outside billing method 1
                // without changes per week, is stored as -999.
                if (showLoadFixQty) {
                    index++;
                    int val = rs.getInt(index);
                    if (rs.wasNull()) {
                        plpc.setFixedQuantity(-999);
                    }

                    else {
                        plpc.setFixedQuantity(val);
                    }
                }
                // One position whichever variant was selected: the circulating inventory
                // sub-select or the related-loan function.
                if (showRentQty) {
                    index++;
                    plpc.setInventoryInCirc(rs.getInt(index));
                }

                if (recordOnSiteInventory && showSiteInv) {
                    try {
                        index++;
                        plpc.setOnSiteInventory(rs.getInt(index));
                    }
                    catch (SQLException ex) {
                        // value does not fit: mark the on-site inventory as overflowed
                        plpc.setOnSiteInventory(99999);
                        plpc.setOverflowOnSiteInventory(true);
                    }
                }

                // Always present: either P01 or the constant 'Y'.
                index++;
                plpc.setInvoicePeriodClosed("Y".equalsIgnoreCase(rs.getString(index)));
                index++;
                plpc.setInvoiceFreqRelatedRentPrice("Y".equalsIgnoreCase(rs.getString(index)));
                index++;
                plpc.setTotalInCirculation(rs.getInt(index));
                index++;
                plpc.setTotalInCirculationCharged(rs.getInt(index));
                index++;
                plpc.setProductActive("Y".equalsIgnoreCase(rs.getString(index)));
                index++;
                plpc.setFinishingMethodActive("Y".equalsIgnoreCase(rs.getString(index)));
                index++;
                // A NULL second sales employee skips the name position; otherwise the name is read
                // with ++index.
                long emplId = rs.getLong(index);
                if (!rs.wasNull()) {
                    plpc.setDTOSalesEmployee2(new DTONumber(emplId, 0, rs.getString(++index)));
                }
                else {
                    index++;
                }
                index++;
                plpc.setAllowReturnToStock(rs.getInt(index));

                // A NULL minimum or maximum is stored as -1.
                if (minMaxQtyToDeliverSetting == 1 || minMaxQtyToDeliverSetting == 2 || settingMaxOrderQtyWebPda == 1 || settingMaxOrderQtyWebPda == 2) {
                    index++;
                    int res = rs.getInt(index);
                    if (rs.wasNull()) {
                        plpc.setMinQtyToDeliver(-1);
                    }
                    else {
                        plpc.setMinQtyToDeliver(res);
                    }
                    index++;
                    res = rs.getInt(index);
                    if (rs.wasNull()) {
                        plpc.setMaxQtyToDeliver(-1);
                    }
                    else {
                        plpc.setMaxQtyToDeliver(res);
                    }
                }
                // Reads five positions: order ID, number and expiry date, then line ID and line
                // number; a NULL order ID skips its two detail positions and a NULL line ID skips
                // one.
                if (showContractPO) {
                    index++;
                    long idContractPo = rs.getLong(index);
                    if (rs.wasNull()) {
                        plpc.setContractPurchaseOrder(null);
                        index++;
                        index++;
                    }
                    else {
                        plpc.setContractPurchaseOrder(new ContractPurchaseOrder(idContractPo));
                        ContractPurchaseOrder contractPurchaseOrder = plpc.getContractPurchaseOrder();
                        contractPurchaseOrder.setPurchaseOrderNumber(rs.getString(++index));
                        ContractPurchaseOrder contractPurchaseOrder1 = plpc.getContractPurchaseOrder();
                        contractPurchaseOrder1.setExpirationDate(rs.getDate(++index));
                    }
                    index++;
                    long idContractPol = rs.getLong(index);
                    if (rs.wasNull()) {
                        plpc.setContractPurchaseOrderLine(null);
                        index++;
                    }
                    else {
                        plpc.setContractPurchaseOrderLine(new ContractPurchaseOrderLine(idContractPol));
                        ContractPurchaseOrderLine contractPurchaseOrderLine = plpc.getContractPurchaseOrderLine();
                        contractPurchaseOrderLine.setLineNumber(rs.getInt(++index));
                    }
                }
                // Reads four positions: stockroom ID, fixed flag, code and name.
                if (showStockroom) {
                    index++;
                    long idStock = rs.getLong(index);
                    if (rs.wasNull()) {
                        plpc.setDefaultStockroom(null);
                    }
                    else {
                        plpc.setDefaultStockroom(new StockRoom(idStock));
                    }
                    index++;
                    plpc.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index)));
                    // Without a stockroom on the record, a default is looked up from the customer,
                    // product (position 29), size (36) and finishing method (32), and the code and
                    // name positions are skipped.
                    if (plpc.getDefaultStockroom() == null) { // just in case that it has not been assigned
                        plpc.setDefaultStockroom(pdProductListPerCustomer.getDefaultStockroomForPLPC(customerID, rs.getLong(29), rs.getLong(36), rs.getLong(32), -1, false));
                        index++;
                        index++;
                    }
                    else {
                        StockRoom defaultStockroom = plpc.getDefaultStockroom();
                        defaultStockroom.setCode(rs.getString(++index));
                        defaultStockroom = plpc.getDefaultStockroom();
                        defaultStockroom.setName(rs.getString(++index));
                        plpc.getDefaultStockroom().setFixedStockroom(plpc.isFixedStockRoom());
                        plpc.getDefaultStockroom().setStockroomDefinedAtLevel(10); //plpc der Level 10
                        plpc.getDefaultStockroom().setStockroomIsNotOfPLPC(false);
                    }
                }

                // Only code and description are selected, so the specification gets ID -1; wasNull
                // checks the description, so a NULL description leaves the specification empty.
                index++;
                String ccsCode = rs.getString(index);
                index++;
                String ccsDescription = rs.getString(index);
                if (rs.wasNull()) {
                    plpc.setCustomerCostSpecification(null);
                }
                else {
                    CustomerCostSpecification ccs = new CustomerCostSpecification(-1);
                    plpc.setCustomerCostSpecification(ccs);
                    plpc.getCustomerCostSpecification().setCode(ccsCode);
                    plpc.getCustomerCostSpecification().setDescription(ccsDescription);
                }
                index++;
                plpc.setChargeServiceCosts(rs.getInt(index));
                index++;
                plpc.setChargeServiceCostsFor(rs.getInt(index));
                index++;
                plpc.setChargeWashesPack(rs.getInt(index));
                index++;
                // The weighing category description and code sit after the four cost price flags;
                // they are read only when the specific category ID was not NULL, else both
                // positions are skipped.
                long specificWCateg = rs.getLong(index);
                if (rs.wasNull()) {
                    plpc.setSpecificWeighingCategory(null);
                }
                else {
                    plpc.setSpecificWeighingCategory(new WeighingCategory(specificWCateg));
                }
                index++;
                plpc.setCostPriceInclWashSalesPrice(rs.getInt(index));
                index++;
                plpc.setCostPriceInclRentPrice(rs.getInt(index));
                index++;
                plpc.setCostPriceInclWeightPrice(rs.getInt(index));
                index++;
                plpc.setCostPriceInclCostReportPrice(rs.getInt(index));
                if (plpc.getSpecificWeighingCategory() != null) {
                    plpc.getSpecificWeighingCategory().addDescription(new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index)));
                    WeighingCategory specificWeighingCategory = plpc.getSpecificWeighingCategory();
                    specificWeighingCategory.setCode(rs.getString(++index));
                }
                else {
                    index++;
                    index++;
                }

                // prod is declared outside the loop and replaced per row only when the product
                // columns are mapped; with those off it stays null for every row and the
                // theoretical weight and weighing category positions are skipped.
                if (showProduct || loadPrices || showServiceQty) {
                    prod = new Product();
                    prod.setID(plpc.getDTOProduct().getID());
                }
                if (prod != null) {
                    prod.setTheoreticalWeight(rs.getDouble(++index));
                    prod.setWeighingCategory(new WeighingCategory(rs.getLong(++index)));
                }
                else {
                    index++;
                    index++;
                }

                if (hasEdiFakt) {
                    index++;
                    plpc.setNANNumber(rs.getLong(index));
                    if (rs.wasNull()) {
                        plpc.setNANNumber(-999);
                    }
                }

                index++;
                plpc.setAllowSales(rs.getInt(index));

                if (hasInternalCalc) {
                    index++;
                    double intCalc = rs.getDouble(index);
                    if (rs.wasNull()) {
                        plpc.setInternalCalcPercentageLog(-999);
                    }
                    else {
                        plpc.setInternalCalcPercentageLog(intCalc);
                    }
                    index++;
                    intCalc = rs.getDouble(index);
                    if (rs.wasNull()) {
                        plpc.setInternalCalcPercentageCog(-999);
                    }
                    else {
                        plpc.setInternalCalcPercentageCog(intCalc);
                    }
                }

                // Product group and activity are always selected; if no product DTO exists yet, a
                // DTOProduct with ID -1 is created to hold them.
                index++;
                id = rs.getLong(index);

                if (rs.wasNull()) {
                    if (plpc.getDTOProduct() == null) {
                        plpc.setDTOProduct(new DTOProduct(-1));
                    }
                    plpc.getDTOProduct().setDTOProductGroup(null);
                    index += 2;
                }
                else {
                    if (plpc.getDTOProduct() == null) {
                        plpc.setDTOProduct(new DTOProduct(-1));
                    }
                    plpc.getDTOProduct().setDTOProductGroup(new DTOCodeDesc(id, rs.getString(++index),
                                                                            new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index))));
                }
                index++;
                id = rs.getLong(index);
                if (rs.wasNull()) {
                    if (plpc.getDTOProduct() == null) {
                        plpc.setDTOProduct(new DTOProduct(-1));
                    }
                    plpc.getDTOProduct().setDTOActivity(null);
                    index += 2;
                }
                else {
                    if (plpc.getDTOProduct() == null) {
                        plpc.setDTOProduct(new DTOProduct(-1));
                    }
                    plpc.getDTOProduct().setDTOActivity(new DTOCodeDesc(id, rs.getString(++index),
                                                                        new DescriptionObject('X', session.getCurrentLanguage(), rs.getString(++index))));
                }

                // The rent business unit object is created for every row; a NULL ID becomes 0
                // because getLong returns 0 for SQL NULL.
                index++;
                long buID = rs.getLong(index);
                plpc.setRentBusinessUnit(new BusinessUnit(buID));
                BusinessUnit rentBusinessUnit = plpc.getRentBusinessUnit();
                rentBusinessUnit.setCode(rs.getString(++index));
                rentBusinessUnit = plpc.getRentBusinessUnit();
                rentBusinessUnit.setDescription(rs.getString(++index));
                // The minimum turnaround value is a percentage of the actual chargeable
                // circulating inventory, rounded: minimum turnaround 80 with 250 in circulation
                // gives round(80 * 250 / 100.0) = 200. Without a percentage the minimum quantity
                // is used, and every branch that does not read the circulating inventory skips its
                // position.
                if ((showMinTurnAroundValue || showWeeklyCharge) && hasBM2Excess) {
                    if (plpc.getMinimumTurnAround() != 0) {
                        double minimumTurnAround = plpc.getMinimumTurnAround();
                        plpc.setMinimumTurnAroundValue(Math.round(minimumTurnAround * rs.getLong(++index) / 100.0));
                    }
                    else if (plpc.getMinimumQuantity() != 0){
                        plpc.setMinimumTurnAroundValue(plpc.getMinimumQuantity());
                        index++;
                    }
                    else {
                        index++;
                    }
                }
                if (showWearerBudget && hasWearerGarmentsBudget) {
                    index++;
                    plpc.setAllowModificationsForSales("Y".equalsIgnoreCase(rs.getString(index)));
                    index++;
                    plpc.setAllowModificationsForRent("Y".equalsIgnoreCase(rs.getString(index)));
                }
                // Each of the three budget definitions takes five positions; a NULL ID skips the
                // four detail positions, and for rent and sales nothing is set on the record.
                if (showTextileControlling && (hasTextileControlling || hasBudgetMGMInvoiceing || hasBudgetBI)) {
                    index++;
                    plpc.setBudgetUsage(rs.getInt(index));
                    index++;
                    id = rs.getLong(index);
                    if (rs.wasNull()) {
                        plpc.setCustomerBudegetDef(null);
                        index++;
                        index++;
                        index++;
                        index++;
                    }
                    else {
                        plpc.setCustomerBudegetDef(new CustomerBudgetDefinition(id));
                        plpc.getCustomerBudegetDef().setCode(rs.getString(++index));
                        plpc.getCustomerBudegetDef().setDescription(rs.getString(++index));
                        plpc.getCustomerBudegetDef().setStartDate(rs.getDate(++index));
                        plpc.getCustomerBudegetDef().setEndDate(rs.getDate(++index));
                    }

                    index++;
                    id = rs.getLong(index);
                    if (rs.wasNull()) {
                        index++;
                        index++;
                        index++;
                        index++;
                    }
                    else {
                        plpc.setRentCustBudgetDefinition(new CustomerBudgetDefinition(id));
                        plpc.getRentCustBudgetDefinition().setCode(rs.getString(++index));
                        plpc.getRentCustBudgetDefinition().setDescription(rs.getString(++index));
                        plpc.getRentCustBudgetDefinition().setStartDate(rs.getDate(++index));
                        plpc.getRentCustBudgetDefinition().setEndDate(rs.getDate(++index));
                    }

                    index++;
                    id = rs.getLong(index);
                    if (rs.wasNull()) {
                        index++;
                        index++;
                        index++;
                        index++;
                    }
                    else {
                        plpc.setSalesCustBudgetDefinition(new CustomerBudgetDefinition(id));
                        plpc.getSalesCustBudgetDefinition().setCode(rs.getString(++index));
                        plpc.getSalesCustBudgetDefinition().setDescription(rs.getString(++index));
                        plpc.getSalesCustBudgetDefinition().setStartDate(rs.getDate(++index));
                        plpc.getSalesCustBudgetDefinition().setEndDate(rs.getDate(++index));
                    }
                }
                if (showSelfPayment && hasSelfPayingClients) {
                    index++;
                    plpc.setSelfPayment(rs.getInt(index));
                }
                if (hasCommission) {
                    index++;
                    plpc.setCommissionPayable("Y".equals(rs.getString(index)));
                    index++;
                    plpc.setCommissionEndDate(rs.getDate(index));
                }
                if (hasRelatedLoanBilling) {
                    index++;
                    plpc.setNotChargeOutstandingLoans("Y".equals(rs.getString(index)));
                }
                // Always present; the optional blocks around it must keep the same order as the
                // select list.
                index++;
                plpc.setSrcPercentageBilledQty(rs.getFloat(index));
                if (settingDEFINEDEFAULTSUPPLIERPLPC == 1) {
                    index++;
                    long supplierId = rs.getLong(index);
                    if (rs.wasNull()) {
                        plpc.setDefaultSupplier(null);
                        index++;
                        index++;
                    }
                    else {
                        Supplier supplier = new Supplier(supplierId);
                        supplier.setName(rs.getString(++index));
                        supplier.setSupplierNumber(rs.getInt(++index));
                        plpc.setDefaultSupplier(supplier);
                    }
                }
                if (settingPLPCRESETRVONREISSUE == 1) {
                    index++;
                    plpc.setResetRvUponReissue(rs.getInt(index));
                }
                if (settingPLPCDETERMINEENDRENTDATE == 1) {
                    index++;
                    plpc.setEndRentDateMethod(rs.getInt(index));
                }
                if (showSeasonalRent) {
                    index++;
                    plpc.setSeasonalRent(rs.getInt(index));
                }
                index++;
                plpc.setShowFOCRentOnInvoice("Y".equals(rs.getString(index)));
                index++;
                plpc.setAllowPreWash(rs.getInt(index));
                index++;
                plpc.setGdImportRelevant("Y".equals(rs.getString(index)));
                if (shouldConsiderMinResValAmt()) {
                    index++;
                    plpc.setMinResidualValueAmount("Y".equals(rs.getString(index)));
                }

                // Prices need product, finishing method and size entities carrying their IDs; the
                // DTOs and the product object they come from exist because loadPrices also forces
                // them above. Either coefficient branch reads COEFF once, then the surcharge flag
                // and the pool loss flag follow.
                if (loadPrices) {
                    Customer rowCust = new Customer(cust_id);
                    plpc.setCustomer(rowCust);
                    if (plpc.getCustomer() != null && plpc.getCustomer().getNumber() > 0) {
                        plpc.getCustomer().setContractCoefficient( rs.getDouble(++index));
                    }
                    else {
                        index++;
                        rowCust.setContractCoefficient(rs.getDouble(index));
                        plpc.setCustomer(rowCust); // for loading of the prices we need the customer with set coefficient
                    }
                    plpc.getCustomer().setUseProdSizeSurchargePricing("Y".equals(rs.getString(++index)));
                    plpc.setChargeLossForPool("Y".equals(rs.getString(++index)));

                    sizeDef = new SizeDefinition();
                    finMethod = new FinishingMethod();
                    prod.setTypeOfMerchandise(plpc.getDTOProduct().getTypeOfMerchandise());
                    plpc.setProduct(prod);
                    finMethod.setID(plpc.getDTOFinMethod().getID());
                    plpc.setFinishingMethod(finMethod);
                    sizeDef.setID(plpc.getDTOSizeDefinition().getID());
                    plpc.setSizeDefinition(sizeDef);
                    // fillPrices uses the lists of this row's customer, loaded once per customer
                    // by the check above, with today's date and the standard size billing group.
                    pdProductListPerCustomer.fillPrices(plpc, allPricelists, allDiscountlists, currDate, false, 0, true, standardSizeBillingGroup, plpc.getCustomer().isUseProdSizeSurchargePricing());

                    pdPrices.setCustIsUseProdSizeSurchargePricing(plpc.getCustomer().isUseProdSizeSurchargePricing());
                    // Special size prices are attempted only when non-standard size billing groups
                    // exist; fillPLPCSpecialSizePrices then applies its own conditions.
                    if (specialSizeBillingGroupList != null && !specialSizeBillingGroupList.isEmpty()) {
                        fillPLPCSpecialSizePrices(pdPrices, specialSizeBillingGroupList, hasChargeSpecialSize, currDate, allPricelists, plpc);
                    }
                }
                else {
                    index++;
                    index++;
                    index++;
                }

                if (includeContractColumns) {
                    index++;
                    plpc.setContractCode(rs.getString(index));
                    index++;
                    plpc.setContractCustomerStartDate(rs.getDate(index));
                    index++;
                    plpc.setContractCustomerEndDate(rs.getDate(index));
                }

                index++;
                boolean recordPassiveStock = "Y".equals(rs.getString(index));
                if (hasRentOnStock) {
                    index++;
                    // Rent on stock is charged only when the column is 'Y', the product records
                    // passive stock and the record is code-uniquely.
                    plpc.setChargeRentOnStock("Y".equals(rs.getString(index)) && recordPassiveStock && plpc.isCodeUniquely());
                    index++;
                    plpc.setRentOnStockChargePercentage(rs.getDouble(index));
                }
                if (hasContractManagementBrand){
                    index++;
                    plpc.setBrandless("Y".equals(rs.getString(index)));
                }
                if (hasRelatedLoanBilling) {
                    index++;
                    plpc.setOutstandingLoan(rs.getInt(index));
                }
                // The weekly charge is the minimum turnaround value times the rent price: 200 at a
                // price of 1.5 gives 300. With loaded prices the record's current rent price is
                // used; otherwise the price is looked up in the rent lists stored under key 2.
                if (showWeeklyCharge && hasBM2Excess) {
                    GenericPrice gp = null;
                    if (loadPrices) {
                        gp = plpc.getCurrentPrice(2);
                    }
                    else if (allPricelists != null) {
                        gp = pdPrices.findPriceForPriceLists(2, (ArrayList) allPricelists.get(2), plpc, currDate, true);
                    }
                    if (gp != null) {
                        plpc.setWeeklyCharge(plpc.getMinimumTurnAroundValue() * gp.getPrice());
                    }
                }
                if (showProduct) {
                    plpc.getDTOProduct().setDtoProductRanking(new DTOCodeDesc( rs.getLong(++index), rs.getString(++index)));
                }
                else {
                    index += 2;
                }
                if (showSrcPerDeliveredQty) {
                    index++;
                    plpc.setSrcPercentageDeliveredQty(rs.getFloat(index));
                }
                if(showNominalCircInv) {
                    index++;
                    plpc.setNominalCircInv(rs.getInt(index));
                }
                if(showChargeableCircInv) {
                    index++;
                    plpc.setChargeableCircInv(rs.getInt(index));
                }
                if(showFreeOfChargeCircInv) {
                    index++;
                    plpc.setFreeOfChargeCircInv(rs.getInt(index));
                }
                // BM6 data is created for every row when the module is active; the maintenance
                // percentage is only loaded for billing method 6.
                if (hasBM6) {
                    PLPCBM6 plpcBM6 = new PLPCBM6(plpc.getID());
                    index++;
                    plpcBM6.setWeeklyUsage(rs.getInt(index));
                    loadBM6Info(plpc.getBillingMethod(), plpc.getID(), plpcBM6);
                    plpc.setPlpcBM6(plpcBM6);
                }
                // The service quantity is a separate count query per row, run only with the unique
                // item service module and the column visible.
                if (hasUIS && showServiceQty && plpc != null) {
                    plpc.setServiceQty(pdUniqueItem.countUniqueItemsServiceQty(plpc.getCustomerID(), plpc.getDTOProduct().getID(), plpc.getDTOSizeDefinition().getID(),
                                                                               plpc.getDTOFinMethod().getID(), plpc.isActive(currDate)));
                }
                if (!resultArrayList.add(plpc)) { //END while
                    break;
                }
            }
            cust = null;
        }
        catch (SQLException e) {
            // SQL errors go to the server exception handler and the caller receives null instead
            // of a list.
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            // The result set and statement are closed in every case; the connection comes from
            // Transaction and is not closed here.
            DbUtils.close(rs, stmt);
        }
        return resultArrayList;
    }

    /**
     * The minimum residual value column is used only with its module and without the JSGCUSTOM
     * module.
     */
    private boolean shouldConsiderMinResValAmt() {
        return !systemSettingsAndModulesMgr.hasModule(ABSModules.JSGCUSTOM) && systemSettingsAndModulesMgr.hasModule(ABSModules.MINRESIDUALVALUEAMOUNT);
    }

    public static void fillPLPCSpecialSizePrices(PricesPDHelper pdPrices, List<SizeBillingGroup> specialSizeBillingGroupList, boolean hasChargeSpecialSize, Date currDate, Map<Integer, List> allPricelists,
                                                 ProductListPerCustomer plpc) throws ServerArchipelException {
        // Only records with size code '*' get special size prices, and only when the module flag
        // is set and price lists exist; rent, sales and replacement lists are taken from keys 2, 4
        // and 3.
        if (hasChargeSpecialSize && plpc != null && plpc.getSizeDefinition() != null && "*".equals(plpc.getSizeDefinition().getCode()) && allPricelists != null) {
            pdPrices.fillRentSpecialSizePrices(specialSizeBillingGroupList, (ArrayList) allPricelists.get(2), plpc, currDate, true);
            pdPrices.fillSalesSpecialSizePrices(specialSizeBillingGroupList, (ArrayList) allPricelists.get(4), plpc, currDate);
            pdPrices.fillReplacementSpecialSizePrices(specialSizeBillingGroupList, (ArrayList) allPricelists.get(3), plpc, currDate);
        }
    }
    /**
     * Load values from DB, for Calc the BM6 Charge.
     * @param plpcBM6 Entity, which parameters will set with values from DB
     */
    public void loadBM6Info(int billingMethod, long plpcId, PLPCBM6 plpcBM6) {
        // Only billing method 6 loads the inventory maintenance factor; a failure is handled, the
        // factor is not set, and loading of the remaining rows continues.
        if (billingMethod == 6) {
            try {
                double invMaintPerc = pdProductListPerCustomer.getBM6InventoryMaintPercFactor(plpcId);
                plpcBM6.setInventoryMaintPerc(invMaintPerc);
            }
            catch (Exception ex) {
                ExceptionHandler.handle(ex);
            }
        }
    }

    /**
     * Loads all PriceLists and DiscountLists for customer into given HashMaps.
     * @param cust Customer
     * @param currDate Current Date
     * @param allPricelists Empty HashMap
     * @param allDiscountlists Empty HashMap
     * @throws ServerArchipelException if there is an Error during select of the pricelists
     */
    private void loadPriceAndDiscountLists(PricesPDHelper pdPrices, Customer cust, Date currDate, HashMap<Integer, List> allPricelists, HashMap<Integer, List> allDiscountlists, boolean loadPrices,
                                           boolean showPricesRent, boolean showPricesWash, boolean showPricesReplacement, boolean showPricesSales, boolean showPricesInsurance)
        throws ServerArchipelException {
        // Fills the given maps keyed by price type. With loadPrices each requested type adds its
        // price lists, 2 rent, 1 wash, 3 replacement, 4 sales, 9 insurance, and discount lists are
        // added only for rent and wash; without loadPrices only key 2 is filled.
        if (loadPrices) {
            if (showPricesRent) {
                allPricelists.put(2, pdPrices.getAllActivePriceLists(cust, 2, currDate, PriceListPerCustomer.class));
            }

            if (showPricesWash) {
                allPricelists.put(1, pdPrices.getAllActivePriceLists(cust, 1, currDate, PriceListPerCustomer.class));
            }
            if (showPricesReplacement) {
                allPricelists.put(3, pdPrices.getAllActivePriceLists(cust, 3, currDate, PriceListPerCustomer.class));
            }
            if (showPricesSales) {
                allPricelists.put(4, pdPrices.getAllActivePriceLists(cust, 4, currDate, PriceListPerCustomer.class));
            }
            if (showPricesInsurance) {
                allPricelists.put(9, pdPrices.getAllActivePriceLists(cust, 9, currDate, PriceListPerCustomer.class));
            }

            if (showPricesRent) {
                allDiscountlists.put(2, pdPrices.getAllActivePriceLists(cust, 2, currDate, DiscountListPerCustomer.class));
            }

            if (showPricesWash) {
                allDiscountlists.put(1, pdPrices.getAllActivePriceLists(cust, 1, currDate, DiscountListPerCustomer.class));
            }
        }
        else {
            // the rent price lists are needed for the weekly charge
            allPricelists.put(2, pdPrices.getAllActivePriceLists(cust, 2, currDate, PriceListPerCustomer.class));
        }
    }

    /**
     * Returns the List of available Size Billing Groups.
     * @exception ServerArchipelException
     * @return List
     */
    private List<SizeBillingGroup> getSizeBillingGroups() throws ServerArchipelException {
        // Builds criteria on STANDARD with the value "N" and returns the matching groups from
        // pdSizeBillingGroup; dynamicGetCollection uses them as the special size billing groups.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("STANDARD", 1, "N", 9);
        return pdSizeBillingGroup.getCollection(sc);
    }

}
