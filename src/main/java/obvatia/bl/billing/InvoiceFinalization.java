/*
 * Finalizes invoice headers: it checks each one, assigns its number and final status, posts an
 * accounts-receivable transaction split by turnover group and business unit, and triggers loss
 * processing for lost items. Every finalizeInvoices overload funnels into the widest one. That one
 * reads plant settings, validates the tax and turnover-group setup, builds turnover-group lookup
 * tables, loads and groups the headers, then calls processInvoiceFinalization once per group. That
 * method throws when any check fails, so the group counts as failed while later groups continue.
 * Instance fields carry counters, totals, the tax-group cache and settings read before the first
 * group.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionDetail;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDClientInvoiceHeader;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerInventoryMovement;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRagReason;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope means the container hands out a new instance per lookup or injection, so the
 * counters, running total, tax cache and settings fields below belong to one run. Reusing one
 * instance for a second run adds to the earlier count and total, because nothing in this class
 * resets them.
 */
@Service
@Scope("prototype")
public class InvoiceFinalization implements MethodObject {
    private static final String SP = " ";
    /**
     * Base log file name for ordinary runs; revenue runs name their log FinalizeInvoicesForRevenue
     * instead, as chosen where the main finalizeInvoices creates its log.
     */
    private static final String PROCESSING_FILE_NAME = "FinalizeInvoices";
    /**
     * Captured when the instance is built, so the session object current at construction supplies
     * the business unit, language and user profile for every later call.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    protected BillingService billingService;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDARTransaction pdARTransaction;
    private PDARTransactionType pdARTransactionType;
    private PDARTransactionDetail pdARTransactionDetail;
    private PDStatus pdStatus;
    private PDTaxGroup pdTaxGroup;
    private PDPlant pdPlant;
    private PDInvoiceLineType pdInvoiceLineType;
    private PDCountry pdCountry;
    private PDCluster pdCluster;
    private PDInvoiceFrequency pdInvoiceFrequency;
    private PDCurrency pdCurrency;
    private PDCustomerActivities pdCustomerActivities;
    private PDPlantInvoiceLineType pdPlantInvoiceLineType;
    private PDCustomer pdCustomer;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDRagReason pdRagReason;
    private PDReasonCode pdReasonCode;
    private PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
    private PDUniqueItemFlag pdUniqueItemFlag;
    private PDNonUniqueItem pdNonUniqueItem;
    private PDBusinessUnit pdBusinessUnit;
    private PDClientInvoiceHeader pdClientInvoiceHeader;
    private PDUniqueItemNonPool pdUniqueItemNonPool;
    private PDWearerInventory pdWearerInventory;
    private PDRouteStop pdRouteStop;
    private PDWeekStatistics pdWeekStatistics;
    private PDClientContactPerson pdClientContactPerson;
    private PDClientBillingInfo pdClientBillingInfo;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;
    private PDClient pdClient;
    private PDTurnoverGroup pdTurnoverGroup;
    private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private UniqueItemProcessor uniqueItemProcessor;
    /**
     * Tax groups loaded for all countries when turnover groups are used outside the US tax
     * definition. getTaxes appends a country's groups the first time that country is missing from
     * the list, so the list grows across the groups of one run.
     */
    private List<TaxGroup> taxes = null;
    /**
     * Tax authorities for the US tax definition, replaced by getTaxes with those of the invoice
     * currently being processed.
     */
    private TaxAuthoritiesDTO taxAuthoritiesUS = null;
    /**
     * Counts finalized invoices across all groups, including simulated ones. It lives in a field
     * so it keeps its value after the exception that ends each simulated group.
     */
    private int numberOfFinalizedInvoices;
    private long firstInvNo = 0;
    /**
     * Holds the number most recently drawn by calculateInvoiceNumber in
     * processInvoiceFinalization; it stays 0 when no number is drawn.
     */
    private long lastInvNo = 0;
    /**
     * Set from the SERVICECOSTS module at the start of each run and read by
     * updateTurnoverGroupInvLine to decide whether line type 28 gets the service-cost subtype
     * table.
     */
    protected boolean hasSERVICECOSTS = false;
    private boolean directInvoiceAllServices;
    /**
     * Read from EXCHANGERATEDETERMINATION. When non-zero and the currencies differ, createArTrans
     * looks up a dated exchange rate between the invoice currency and the plant currency instead
     * of taking the plant currency's own rate.
     */
    protected int exchangeRateDetermination;
    protected int exchangeRateDateDetermination;
    protected ABSResourceBundle res;
    protected ABSResourceBundle resSettlement;
    protected ABSResourceBundle resUndExport;
    /**
     * Running sum of finalized amounts: pre-billed amount, plus the credit-limit amount under
     * credit squeeze type 1. It stays unrounded while summing and is rounded to plant currency
     * decimals once, at the end of the run.
     */
    private double totalAmnt = 0.0D;
    /**
     * Both are read at run start from the session business unit's plant, and setInvInvoiceDate
     * uses them to move invoice dates to today. If that read fails they keep their previous
     * values, which are false on a new instance.
     */
    private boolean isRestrictInvoiceDateSS, isAllowManualInvoiceDateSS;
    /**
     * Static so the static createLogFileForInvoice can read it. Every constructor call overwrites
     * it, so all instances share the value read for the newest session's plant.
     */
    private static int settingLogDestination;
    private PDWearerInventoryMovement pdWearerInventoryMovement;
    protected Logger logger = LogManager.getLogger();
    /**
     * Server messages use the session language code, lowercased, combined with the JVM default
     * country; for example language EN and default country GB give locale en_GB. The settlement
     * and export bundles are loaded without an explicit locale.
     */
    public InvoiceFinalization() throws ServerArchipelException{
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        languageCode = languageCode.toLowerCase();
        res = ABSResourceBundle.getBundle("ServerMessages_Res", new Locale(languageCode, country));
        resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
        resUndExport = ABSResourceBundle.getBundle("ExportInvoicesToUnd_Res");
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
    }
    /**
     * Shortest scheduled-run entry. It passes directInvoiceAllServices false and no caller log, so
     * the main method opens and closes its own log file.
     */
    public List<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, List invoices, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, boolean printInvoices, Date fromDate, Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics) throws Exception    {
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit, 
                finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, false, null);
    }
    /**
     * Stores directInvoiceAllServices in its field, then maps the scheduled-run arguments onto the
     * main method. Invoice numbers are always drawn (changeInvoiceNumber true); the run is not a
     * special order, not a simulation, uses job ID -1 and is not from invoice maintenance. A
     * non-null logProcessing makes the main method write to it without closing it and without
     * writing the summary lines.
     */
    public List<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, List invoices, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, boolean printInvoices,Date fromDate, Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics, boolean directInvoiceAllServices, ScheduledProcessLogFile logProcessing) throws Exception  
    {
        this.directInvoiceAllServices = directInvoiceAllServices;
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, true, 
                false, printInvoices, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, false, 
                -1, startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, logProcessing,false);
    }
    /**
     * Minimal entry. It prints and selects customers but not clients, with no client range and no
     * end date. External and pay-by invoices are excluded, the run is real with job ID -1, and it
     * takes the session's business unit (startBusinessUnit null). Revenue, ledger posting and week
     * statistics are skipped.
     */
    public List<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, List invoices, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder)  throws ServerArchipelException, IOException{
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber, calledFromSpecialOrder, true, null, true, false, -1,-1, false, false, false, -1, null, false, false, false);
    }
    /**
     * Same as the next overload with fromMaintainInvoices false, so skipping and print dates
     * follow the normal print rules.
     */
    public List<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, List invoices, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder, boolean printInvoices,Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices, boolean simulationJob, long absLogProcessJob_ID, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics) throws ServerArchipelException, IOException    
    {
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber, calledFromSpecialOrder, printInvoices, toDate, pwbCustomers, pwbClients, 
                minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, simulationJob, absLogProcessJob_ID, startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, null,false);
    }
    /**
     * Passes a null log, so the main method creates and closes its own log file.
     */
    public List<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, List invoices, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder, boolean printInvoices,Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices, boolean simulationJob, long absLogProcessJob_ID, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics,boolean fromMaintainInvoices) throws ServerArchipelException, IOException    
    {
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber, calledFromSpecialOrder, printInvoices, toDate, pwbCustomers, pwbClients, 
                minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, simulationJob, absLogProcessJob_ID, startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, null,fromMaintainInvoices);
    }
    /*
    Finalizes the given invoices, each one (or each split-up group per debtor) in its own nested transaction
    */
    public List<InvoiceHeader> finalizeInvoices(ProxyCallbackProgressListener proxyPL, List invoices, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, Date fromDate, boolean changeInvoiceNumber, boolean calledFromSpecialOrder, boolean printInvoices,Date toDate, boolean pwbCustomers, boolean pwbClients, long minClientNo, long maxClientNo, boolean includeExternalInvoices, boolean includePayByInvoices, boolean simulationJob, long absLogProcessJob_ID, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean fillWeekStatistics,ScheduledProcessLogFile logProcessingDirect,boolean fromMaintainInvoices) throws ServerArchipelException, IOException    
    {
        // A missing business unit falls back to the session's current one. Its plant then decides
        // the modules, settings and plant invoice line types for the whole run.
        if (startBusinessUnit == null) {
            startBusinessUnit = session.getCurrentBusinessUnit();
        }
        List<PlantInvoiceLineType> plantInvoiceLineTypes = null;
        boolean hasVariableServices = systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.VARIABLESERVICES);
        boolean hasTextileControlling = systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.TEXTILECONTROLLING);
        // Budget-management invoicing is folded into hasTextileControlling, so either module
        // enables the budget subtype table for line type 31.
        boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.BUDGETMGMTINVOICING);
        hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
        hasSERVICECOSTS = systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.SERVICECOSTS);
        try {
            // These settings come from the session business unit's plant, not from
            // startBusinessUnit's. A read failure is only logged, and the run continues with the
            // fields' previous values.
            exchangeRateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), 
                    "EXCHANGERATEDETERMINATION");
            exchangeRateDateDetermination = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), 
                    "EXCHRATEDATEDETERMINATION");     /*Value: 0. INVOICE DATE, 1. Day Before*/
            isAllowManualInvoiceDateSS=systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWMANUALINVOICEDATE");
            isRestrictInvoiceDateSS=systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"RESTRICTINVOICEDATE");
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
        String msg = null;
        int roundTotalAmntInvoice;
        ReasonCode reasonCodeProcessLostItems;
        RagReason ragReasonProcessLostItems;
        ScheduledProcessLogFile logProcessing = null;
        // A log is created only when the caller supplies none. Every closeLog call and the summary
        // messages in this method are guarded by logProcessingDirect == null, so a caller-supplied
        // log stays open for the caller.
        if (logProcessingDirect == null) {
            logProcessing = createLogFileForInvoice(finalizeRevenueInvoices ? "FinalizeInvoicesForRevenue" : PROCESSING_FILE_NAME, absLogProcessJob_ID);
        }else 
            logProcessing = logProcessingDirect;
        List<InvoiceLineSubType> invoiceLineSubTypesRepair = null;
        List<InvoiceLineSubType> invoiceLineSubTypesBudget = null;
        List<InvoiceLineSubType> invoiceLineSubTypesServiceCosts = null;
        List<InvoiceLineSubType> invoiceLineSubTypesLoss = null;
        List<InvoiceLineSubType> invoiceLineSubTypesEmblem = null;
        try {
            SelectionCriteria sc = new SelectionCriteria();
            // Plant invoice line types are required. If none are configured for the start plant,
            // the run reports it and returns null before any header is locked.
            sc.addCondition("plant", 1, Long.valueOf(startBusinessUnit.getPlant().getID()), 9);
            plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);
            if ((plantInvoiceLineTypes == null) || (plantInvoiceLineTypes.isEmpty())) {
                showMessage(proxyPL, logProcessing, res.getString("msgNo_invoice_line"), true);
                return null;
            }
            // Outside simulations the selected headers are locked first. The list may hold
            // InvoiceHeader objects or plain IDs: IDs are taken from the header objects, and when
            // no header object is found the list itself is passed on as IDs.
            if (!simulationJob) {
                List<Long> invoicesIDs = new ArrayList();
                for (Object ih : invoices) {
                    if ((ih instanceof InvoiceHeader)) {
                        invoicesIDs.add(Long.valueOf(((InvoiceHeader)ih).getID()));
                    }
                }
                if (!invoicesIDs.isEmpty()) {
                    pdInvoiceHeader.lockInvoiceHeaders(invoicesIDs);
                } else {
                    pdInvoiceHeader.lockInvoiceHeaders(invoices);
                }
            }
        } catch (Exception e) {
            // Any failure while loading line types or locking ends the run with null after the
            // error is reported.
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_invoice"), true);
            showMessage(proxyPL,logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
            ExceptionHandlerServer.handle(e, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_invoice"), false, true);
            return null;
        }
        // Null here means nothing was processed. Once processing has started, the method returns a
        // list, which may be empty.
        if((invoices == null) || (invoices.isEmpty())) {
            msg = res.getString("msgNo_test_invoices"); 
            showMessage(proxyPL,logProcessing, msg, false);
            if (logProcessingDirect == null) {
                closeLog(logProcessing);
            }

            return null;
        }
        // The bar gets one unit per selected entry, but processInvoiceFinalization advances it
        // once per call. A split-up group of several invoices therefore advances it by one.
        if(proxyPL != null) { 
            proxyPL.setNoOfSubunitsBar(invoices.size()); 
        }
        // This and the following messages only echo the selection (business unit, cluster,
        // frequency, customer and client ranges, dates) into the log and listener; they do not
        // filter the invoices.
        msg = res.getString("msgInvoice_Business_Unit") + SP + startBusinessUnit.getCode() + SP + 
                startBusinessUnit.getDescription();
        showMessage(proxyPL,logProcessing, msg, false);
        if (clusterID > 0) {
            Cluster cluster = new Cluster(clusterID);         
            pdCluster.loadInfo( cluster );
            msg = res.getString("msgCluster") + SP + cluster.getCode() + SP + cluster.getDescription();
            showMessage(proxyPL,logProcessing, msg, false);
        }
        if (invoiceFrequencyID > 0) {
            InvoiceFrequency invoiceFrequency = new InvoiceFrequency(invoiceFrequencyID);
            pdInvoiceFrequency.loadInfo( invoiceFrequency );
            msg = res.getString("msgInvoice_frequency") + SP + invoiceFrequency.getInvoiceFrequencyNumber() + SP + ( invoiceFrequency.getDescription( session.getCurrentLanguage() ) == null ? null : invoiceFrequency.getDescription( session.getCurrentLanguage() ).getDescription() );
            showMessage(proxyPL,logProcessing, msg, false);
        }
        if (pwbCustomers) {
            if (minCustomerNr >= 0) {
                msg = res.getString("msgCustomerInv") + ":" + SP + 
                        res.getString("msgFrom_customer") + SP + minCustomerNr + SP + 
                        res.getString("msgto") + SP + maxCustomerNr;
                showMessage(proxyPL,logProcessing, msg, false);
            } else {
                msg = res.getString("msgCustomerInv");
                showMessage(proxyPL,logProcessing, msg, false);
            }
        }
        if (pwbClients) {
            if (minCustomerNr >= 0) {
                msg = res.getString("msgClientInv") + ":" + SP + 
                        res.getString("msgFrom_customer") + SP + minCustomerNr + SP + 
                        res.getString("msgto") + SP + maxCustomerNr;
                showMessage(proxyPL,logProcessing, msg, false);
                if (minClientNo >= 0) {
                    msg = res.getString("msgFrom_client") + SP + minClientNo + SP + 
                            res.getString("msgto") + SP + maxClientNo;
                    showMessage(proxyPL,logProcessing, msg, false);
                }
            } else {
                msg = res.getString("msgClientInv");
                showMessage(proxyPL,logProcessing, msg, false);
            }
        }
        // With only fromDate set the single invoice date is logged; with toDate set, the from-to
        // range is logged.
        if (toDate == null) {
            if (fromDate != null) {
                msg = res.getString("msgInvoice_date") + SP + fromDate;
            }
        } else {
            msg = res.getString("msgFromInvoice_date") + SP + fromDate + SP + res.getString("msgToInvoice_date") + SP + toDate;
        }
        showMessage(proxyPL,logProcessing, msg, false);
        boolean isTaxDefinitionUS = false;
        boolean isUseTurnoverGroup;
        try {
            // The US tax flag, USETURNOVERGROUP and CREDITSQUEEZETOAR are mandatory. A read
            // failure closes the run's own log and aborts with null.
            isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(session);
            isUseTurnoverGroup = false;
        } catch (Exception e1) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_TAXDEFINITION"), true);
            if (logProcessingDirect == null) {
                closeLog(logProcessing);
            }
            ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_TAXDEFINITION"), false, true);
            return null;
        }
        boolean isCreditSqueezeToAR;
        try {
            isUseTurnoverGroup = systemSettingsAndModulesMgr.getBooleanSettingValue(startBusinessUnit.getPlant(), "USETURNOVERGROUP");
            isCreditSqueezeToAR = false;
        } catch (Exception e1) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_USETURNOVERGROUP"), true);           
            if (logProcessingDirect == null) {
                closeLog(logProcessing);
            }
            ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_USETURNOVERGROUP"), false, true);
            return null;
        }
        int creditSqueezeType;
        try {
            isCreditSqueezeToAR = systemSettingsAndModulesMgr.getBooleanSettingValue(startBusinessUnit.getPlant(), 
                    "CREDITSQUEEZETOAR");
            creditSqueezeType = 0;
        } catch (Exception ex) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_CREDITSQUEEZETOAR"), true);            
            if (logProcessingDirect == null) {
                closeLog(logProcessing);
            }
            ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_CREDITSQUEEZETOAR"), false, true);
            return null;
        }      
        try {
            // CREDITSQUEEZETYPE alone is optional. On failure it is reported and taken as 0, which
            // skips the credit-squeeze turnover-group check below.
            creditSqueezeType = systemSettingsAndModulesMgr.getIntSettingValue(startBusinessUnit.getPlant(), 
                    "CREDITSQUEEZETYPE");
        } catch (Exception e1) {
            creditSqueezeType = 0;
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_CREDITSQUEEZETYPE"), true);
            ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_CREDITSQUEEZETYPE"), false, true);           
        }
        roundTotalAmntInvoice = 0;
        try {
            // ROUNDTOTALINVOICEAMNT is mandatory. A value above 0 later requires the plant's
            // rounding turnover group.
            roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue(startBusinessUnit.getPlant(), 
                    "ROUNDTOTALINVOICEAMNT");
        } catch (Exception e) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), true);            
            if (logProcessingDirect == null) {
                closeLog(logProcessing);       
            }
            ExceptionHandlerServer.handle(e, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), false, true);
            return null;
        }
        reasonCodeProcessLostItems = null;
        // The first reason code and the first rag reason flagged for lost items are used for the
        // whole run; chargeResidualValue is cleared only on these in-memory objects. Either may
        // stay null, and the loss steps that need one throw in that case.
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("processlostitems", 1, "Y", 9);
        List<ReasonCode> listRC = pdReasonCode.getCollection(sc);
        if (listRC != null && !listRC.isEmpty()) {
            reasonCodeProcessLostItems = listRC.get(0);
            reasonCodeProcessLostItems.setChargeResidualValue(false);
        }
        ragReasonProcessLostItems = null;
        sc.resetConditions();
        sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
        List<RagReason> listRG = pdRagReason.getCollection(sc);
        if (listRG != null && !listRG.isEmpty()) {
            ragReasonProcessLostItems = listRG.get(0);
            ragReasonProcessLostItems.setChargeResidualValue(false);
        }
        // Loads the status with type IN and code 2 by its unique index. Every invoice that passes
        // finalization is given this status.
        Status statusFinal = new Status();
        statusFinal.setStatusType("IN");
        statusFinal.setCode("2");
        pdStatus.loadByUniqueIndex(statusFinal);
        TurnoverGroup tgCreditSqueeze = null;
        TurnoverGroup tgRoundInvoiceAmnt = null;
        // Indexed directly by invoice line type, so types 0 to 37 fit. The subtype arrays below
        // are also indexed by subtype number: for example, the repair array has 11 slots for
        // subtypes 0 to 10, and the budget array has only slot 0.
        TurnoverGroup[] turnoverGroups = new TurnoverGroup[38];
        TurnoverGroup[] turnoverGroupsPerSubtypesRepair = null;
        TurnoverGroup[] turnoverGroupsPerSubtypesBudget = null;
        TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts = null;
        HashMap turnoverGroupsPerSubtypesLoss = null;
        HashMap<Long, TurnoverGroup> turnoverGroupsPerSubtypesEmblem = null;
        // Subtype lists are loaded only for the modules in use: repair subtypes of line type 6,
        // budget subtypes of 31 and service-cost subtypes of 28. Loss (9) and emblem (12) subtypes
        // are always loaded. A load failure is reported and the run continues.
        if(hasVariableServices) {
            try {
                invoiceLineSubTypesRepair = pdInvoiceLineType.getInvoiceLineSubtypePerType(6);
            } catch (Exception e) {
                showMessage(proxyPL,logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
            }
            turnoverGroupsPerSubtypesRepair = new TurnoverGroup[11];
        }
        if(hasTextileControlling) {
            try {
                invoiceLineSubTypesBudget = pdInvoiceLineType.getInvoiceLineSubtypePerType(31);
            }catch(Exception e) {
                showMessage(proxyPL,logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
            }
            turnoverGroupsPerSubtypesBudget = new TurnoverGroup[1];
        }   
        if(hasSERVICECOSTS) {
            try {
                invoiceLineSubTypesServiceCosts = pdInvoiceLineType.getInvoiceLineSubtypePerType(28);
            } catch (Exception e) {
                showMessage(proxyPL,logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
            }
            turnoverGroupsPerSubtypesServiceCosts = new TurnoverGroup[6];
        }
        try {
            invoiceLineSubTypesLoss = pdInvoiceLineType.getInvoiceLineSubtypePerType(9);
        } catch (Exception e) {
            showMessage(proxyPL,logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
        }
        turnoverGroupsPerSubtypesLoss = new HashMap();  
        try {
            invoiceLineSubTypesEmblem = pdInvoiceLineType.getInvoiceLineSubtypePerType(12);
        } catch (Exception e) {
            showMessage(proxyPL,logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
        }
        turnoverGroupsPerSubtypesEmblem = new HashMap();
        Plant plant = startBusinessUnit.getPlant();
        pdPlant.loadInfo(plant);
        TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing = 
                Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
        Map<Integer,TurnoverGroup> turnoverGroupsPerLineTypes = Main.getBean(InvoiceUtilityBean.class).retrieveTurnoverGroupPerInvoiceLineType();
        // Turnover-group validation and the lookup tables are built only with USETURNOVERGROUP.
        // Otherwise the tables stay empty, and processInvoiceFinalization, which rereads the
        // setting, skips turnover-group and AR work.
        if (isUseTurnoverGroup) {
            if (!isTaxDefinitionUS) {
                // Outside the US tax definition, every tax group needs a turnover group or a
                // not-allocatable turnover group. A group with neither aborts the run; a group
                // with only the turnover group gets a warning and the run goes on.
                taxes = pdTaxGroup.loadTaxGroupsForAllCountries();
                if (taxes == null || taxes.isEmpty()) {
                    msg = res.getString("msgNo_tax_group_found");
                    showMessage(proxyPL,logProcessing, msg, true);
                    if (logProcessingDirect == null) {
                        closeLog(logProcessing);
                    }
                    return null;
                }
                Iterator itt = taxes.iterator();
                TaxGroup tg = null;
                while(itt.hasNext()) {
                    tg = (TaxGroup)itt.next();
                    if (tg.getTurnoverGroup() == null && tg.getNotAllocatableTurnoverGroup() == null)  {
                        msg = res.getString("msgTurnover_group_for") + SP + tg.getCode() + ", " + 
                                res.getString("msgTurnover_group_for_country") + SP + tg.getCountry().getCode() + SP + res.getString("msgis_not_defined");
                        showMessage(proxyPL,logProcessing, msg, true);
                        msg = res.getString("msgTurnover_group_for1") + SP + tg.getCode() + ", " + 
                                res.getString("msgTurnover_group_for_country") + SP + tg.getCountry().getCode() + SP + res.getString("msgis_not_defined");
                        showMessage(proxyPL,logProcessing, msg, true);
                        if (logProcessingDirect == null) {
                            closeLog(logProcessing);
                        }
                        return null;
                    }
                    if (tg.getTurnoverGroup() != null && tg.getNotAllocatableTurnoverGroup() == null){
                        msg = res.getString("msgTurnover_group_for1") + SP + tg.getCode() + SP + res.getString("msgis_not_defined1");
                        showMessage(proxyPL,logProcessing, msg, false);
                    }
                }
            }
            // Posting credit squeeze to AR with type 1 needs the plant's credit-squeeze turnover
            // group, because addCreditSqueezeAmountToARTDetail keys the squeeze amount by its ID.
            if (isCreditSqueezeToAR && creditSqueezeType == 1) {
                tgCreditSqueeze = plant.getCreditSqueezeTurnoverGroup();
                if (tgCreditSqueeze == null) {
                    msg = res.getString("msgTurnover_group_forCreditSqueeze");
                    showMessage(proxyPL,logProcessing, msg, true);
                    if (logProcessingDirect == null) {
                        closeLog(logProcessing);
                    }
                    return null;
                }   
            }   
            // Rounding the total invoice amount needs the plant's rounding turnover group, which
            // createARTransDetail uses for the rounding difference.
            if (roundTotalAmntInvoice > 0) {
                tgRoundInvoiceAmnt = plant.getRoundAmntTurnoverGroup();
                if (tgRoundInvoiceAmnt == null) {
                    msg = res.getString("msgTurnover_group_forRoundInvAmnt");
                    showMessage(proxyPL,logProcessing, msg, true);
                    if (logProcessingDirect == null) {
                        closeLog(logProcessing);
                    }
                    return null;
                }   
            }  
            // Each plant line type writes its turnover group into the slot of its type number;
            // types the plant lacks stay null.
            Arrays.fill(turnoverGroups , null);
            for (Object pilt : plantInvoiceLineTypes) {
                turnoverGroups[((PlantInvoiceLineType)pilt).getInvoiceLineType().getType()] = 
                        ((PlantInvoiceLineType)pilt).getInvoiceLineType().getTurnoverGroup();
            }
            // Each subtype table is cleared and then filled from its loaded subtype list, with the
            // slot number taken from the subtype.
            if(hasVariableServices) {
                if(turnoverGroupsPerSubtypesRepair != null) {
                    for(int i=0;i < turnoverGroupsPerSubtypesRepair.length;i++) {
                        turnoverGroupsPerSubtypesRepair[i] = null;
                    } 
                    Iterator<InvoiceLineSubType> ilsubtypeit = invoiceLineSubTypesRepair.iterator();
                    while (ilsubtypeit.hasNext()) {
                        InvoiceLineSubType ilsubtype = ilsubtypeit.next();
                        turnoverGroupsPerSubtypesRepair[(int)ilsubtype.getSubtype()] = ilsubtype.getTurnoverGroup();
                    }  
                }
            }
            if(hasTextileControlling) {
                if(turnoverGroupsPerSubtypesBudget != null) {
                    for(int i=0;i < turnoverGroupsPerSubtypesBudget.length;i++) {
                        turnoverGroupsPerSubtypesBudget[i] = null;
                    }
                    Iterator ilsubtypeit = invoiceLineSubTypesBudget.iterator();
                    while(ilsubtypeit.hasNext()) {
                        InvoiceLineSubType ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                        turnoverGroupsPerSubtypesBudget[(int)ilsubtype.getSubtype()] = ilsubtype.getTurnoverGroup();
                    }
                }
            }
            if(hasSERVICECOSTS) {
                if(turnoverGroupsPerSubtypesServiceCosts != null) {
                    for (int i=0; i < turnoverGroupsPerSubtypesServiceCosts.length; i++){
                        turnoverGroupsPerSubtypesServiceCosts[i] = null;
                    }
                    Iterator ilsubtypeit =  invoiceLineSubTypesServiceCosts.iterator();
                    while(ilsubtypeit.hasNext()) {
                        InvoiceLineSubType ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                        turnoverGroupsPerSubtypesServiceCosts[(int)ilsubtype.getSubtype()] = ilsubtype.getTurnoverGroup();
                    } 
                }
            }
            // Emblem and loss subtypes go into maps keyed by subtype, so their subtype numbers
            // need no upper bound.
            if (invoiceLineSubTypesEmblem != null) {
                for(InvoiceLineSubType ilsubtype: invoiceLineSubTypesEmblem) {
                    turnoverGroupsPerSubtypesEmblem.put(ilsubtype.getSubtype(), ilsubtype.getTurnoverGroup());
                }
            }
            if(turnoverGroupsPerSubtypesLoss != null) {
                Iterator ilsubtypeit = invoiceLineSubTypesLoss.iterator();
                while(ilsubtypeit.hasNext()) {
                    InvoiceLineSubType ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                    turnoverGroupsPerSubtypesLoss.put(ilsubtype.getSubtype(), ilsubtype.getTurnoverGroup());
                }
            }
        }
        // Reloads the plant and takes its country's default currency as the plant currency. That
        // currency is used to round the run total and to convert AR detail amounts.
        pdPlant.loadInfo(startBusinessUnit.getPlant());
        Country plantCountry = startBusinessUnit.getPlant().getCountry();
        pdCountry.loadInfo(plantCountry);
        Currency plantCurrency = plantCountry.getDefaultCurrency();
        List<InvoiceHeader> returnedData = null;
        BusinessUnit theOnlyBU = null;
        // theOnlyBU is set only when exactly one business unit exists. buildARTTransaction then
        // uses it as the process business unit without a database lookup.
        List<BusinessUnit> allBUs = pdBusinessUnit.getCollection(null);
        if (allBUs != null && allBUs.size() == 1) {
            theOnlyBU = allBUs.get(0);
        }
        // One DTO serves every invoice line of the run; updateTurnoverGroupInvLine sets its
        // per-line fields before each turnover-group call.
        TurnoverGroupForInvoiceLineProcessingDTO tgForInvoiceLineProcessingDTO = new TurnoverGroupForInvoiceLineProcessingDTO();
        tgForInvoiceLineProcessingDTO.setTaxes(taxes);
        tgForInvoiceLineProcessingDTO.setTaxDefinitionUS(systemSettingsAndModulesMgr.isTaxDefinitionUS(session));
        tgForInvoiceLineProcessingDTO.setTurnoverGroups(turnoverGroups);
        tgForInvoiceLineProcessingDTO.setUpdateInvoiceLine(false);
        tgForInvoiceLineProcessingDTO.setTaxAuthoritiesUS(taxAuthoritiesUS);
        tgForInvoiceLineProcessingDTO.setTurnoverGroupsPerLineTypes(turnoverGroupsPerLineTypes);
        // Headers are fully loaded, then split. Headers without a split-up code are finalized one
        // per call; those with a code are grouped by debtor ID, and each group is finalized in one
        // call. For example, A without a code, B and C with codes for debtor 7, and D with a code
        // for debtor 9 give the calls [A], then [B, C] and [D].
        List<InvoiceHeader> invoiceToProcessList = getInvoicesToProcess(invoices);
        returnedData =  new ArrayList<>();
        Map<Long,List<InvoiceHeader>> splitInvoicesPerDebtor = invoiceToProcessList.stream().filter(ih1 -> ih1.getSplitUpCode() != null)
        		.collect(Collectors.groupingBy(ih1 -> ih1.getDebtor().getID()));
        List<InvoiceHeader> notSplitInvoices = invoiceToProcessList.stream().filter(ih1 -> ih1.getSplitUpCode() == null)
        		.collect(Collectors.toList());
        // Unsplit headers come first, one per call. A failure leaves processInvoiceFinalization as
        // an exception that the empty catch drops, so the loop goes on, and the failure shows only
        // in the messages written before.
        for(InvoiceHeader ih: notSplitInvoices) {
            try {
                // The call goes through runThroughProxy(this) rather than directly on this. Each
                // returned list is appended to the run result.
                List<InvoiceHeader> returnedDataFinalized = runThroughProxy(this).processInvoiceFinalization(proxyPL, changeInvoiceNumber, calledFromSpecialOrder, printInvoices, includeExternalInvoices, includePayByInvoices, simulationJob, startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, fromMaintainInvoices, hasTextileControlling, logProcessing, reasonCodeProcessLostItems, ragReasonProcessLostItems, statusFinal, tgCreditSqueeze, tgRoundInvoiceAmnt, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesBudget, turnoverGroupsPerSubtypesServiceCosts, turnoverGroupsPerSubtypesLoss, turnoverGroupsPerSubtypesEmblem, turnoverGroupForInvoiceLineProcessing, plantCurrency, List.of(ih), theOnlyBU, tgForInvoiceLineProcessingDTO);
                returnedData.addAll(returnedDataFinalized);
            } catch (Exception e) {
            }
        }
        // Each debtor's split-up invoices are finalized together in one call, so one failing
        // invoice makes the whole group fail.
        for( Map.Entry<Long, List<InvoiceHeader>> invoiceEntry : splitInvoicesPerDebtor.entrySet() ) {
             try {
                List<InvoiceHeader> returnedDataFinalized = runThroughProxy(this).processInvoiceFinalization(proxyPL, changeInvoiceNumber, calledFromSpecialOrder, printInvoices, includeExternalInvoices, includePayByInvoices, simulationJob, startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, fromMaintainInvoices, hasTextileControlling, logProcessing, reasonCodeProcessLostItems, ragReasonProcessLostItems, statusFinal, tgCreditSqueeze, tgRoundInvoiceAmnt, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesBudget, turnoverGroupsPerSubtypesServiceCosts, turnoverGroupsPerSubtypesLoss, turnoverGroupsPerSubtypesEmblem, turnoverGroupForInvoiceLineProcessing, plantCurrency, invoiceEntry.getValue(), theOnlyBU, tgForInvoiceLineProcessingDTO);
                returnedData.addAll(returnedDataFinalized);
            } catch (Exception e) {
            }
        }
        // Summary lines are written only to a log created by this method. The total is rounded to
        // plant currency decimals first; for example, 1234.5678 with 2 decimals becomes 1234.57.
        msg = res.getString("msgNumber_of_invoices") + SP + numberOfFinalizedInvoices;
        if (logProcessingDirect == null) {
            showMessage(proxyPL,logProcessing, msg, false);
        }
        totalAmnt = ABSNumberUtils.round(totalAmnt, plantCurrency.getInvoiceAmountDecimals());
        msg = res.getString("msgTotal_amount") + SP + totalAmnt;
        if (logProcessingDirect == null) {
            showMessage(proxyPL,logProcessing, msg, false);
        }
        if (logProcessingDirect == null) {
            closeLog(logProcessing);
        }
        return returnedData;
    }
    /**
     * Accepts either InvoiceHeader objects or Long IDs, judged by the first element only, and
     * loads every header fully. The caller has already returned for empty input, so get(0) always
     * has an element here.
     */
    private List<InvoiceHeader> getInvoicesToProcess(List invoices) throws ServerArchipelException {
        List<InvoiceHeader> invoiceToProcessList = new ArrayList<>();
        if (invoices.get(0) instanceof InvoiceHeader) {
            for (InvoiceHeader inv : (List<InvoiceHeader>)invoices ) {
                pdInvoiceHeader.load(inv);
                invoiceToProcessList.add(inv);
            }
        } else {
            for(long ihID : (List<Long>)invoices) {
                InvoiceHeader inv = new InvoiceHeader(ihID);
                pdInvoiceHeader.load(inv);
                invoiceToProcessList.add(inv);
            }
        }
        return invoiceToProcessList;
    }
    /**
     * Finalizes one header, or one split-up group for one debtor. Checks run first and set
     * doRollback; the per-invoice loop then prepares turnover groups, AR details and loss data,
     * and persists them only when nothing failed. Any failure, and every simulated run, ends in an
     * exception wrapped as NestedTransactionProcessException, so the caller sees the group as
     * failed. The returned list holds printing copies of the invoices that passed.
     */
    @AbsTransactional(propagation = AbsPropagation.NESTED)
    public List<InvoiceHeader> processInvoiceFinalization(ProxyCallbackProgressListener proxyPL, boolean changeInvoiceNumber,
                                                          boolean calledFromSpecialOrder, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
                                                          boolean simulationJob, BusinessUnit startBusinessUnit, boolean finalizeRevenueInvoices, boolean postRevenueToLedger,
                                                          boolean fillWeekStatistics, boolean fromMaintainInvoices, boolean hasTextileControlling,
                                                          ScheduledProcessLogFile logProcessing, ReasonCode reasonCodeProcessLostItems, RagReason ragReasonProcessLostItems,
                                                          Status statusFinal, TurnoverGroup tgCreditSqueeze, TurnoverGroup tgRoundInvoiceAmnt,
                                                          TurnoverGroup[] turnoverGroupsPerSubtypesRepair, TurnoverGroup[] turnoverGroupsPerSubtypesBudget,
                                                          TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts, HashMap turnoverGroupsPerSubtypesLoss,
                                                          HashMap<Long,TurnoverGroup> turnoverGroupsPerSubtypesEmblem, TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
                                                          Currency plantCurrency, List<InvoiceHeader> invoices, BusinessUnit theOnlyBU, TurnoverGroupForInvoiceLineProcessingDTO tgForInvoiceLineProcessingDTO)   throws ServerArchipelException
    {
        // Settings are reread on every call from startPlant. Most of the helper reads close the
        // log and fall back to 0 or false on failure.
        Plant startPlant = startBusinessUnit.getPlant();
        int createPDFInvoice = getCreatePDFInvoice(proxyPL, logProcessing);
        int createInvoicePDFToEmail = getCreateInvoicePDFToEmail(proxyPL, logProcessing);
        boolean isUseTurnoverGroup = systemSettingsAndModulesMgr.getBooleanSettingValue(startPlant, "USETURNOVERGROUP");
        boolean deleteZeroInvoiceLine =  isDeleteZeroInvoiceLine(proxyPL, logProcessing, startPlant);
        int acceptGiroFormat = getAcceptGiroFormat(proxyPL, logProcessing, startPlant);
        int roundTotalAmntInvoice = getRoundTotalAmntInvoice(proxyPL, logProcessing, startPlant);
        boolean isBFinalizeZeroAmount = isBFinalizeZeroAmount(proxyPL, logProcessing, startPlant);
        boolean isBAllowManualInvDate = isBAllowManualInvDate(proxyPL, logProcessing, startPlant);
        int fillARTransactionDateSysSetting = getFillARTransactionDateSysSetting(proxyPL, logProcessing, startPlant);
        // The AR transaction type with codes D and 1, shared by every AR transaction built in this
        // call.
        ARTransactionType arTransactionType = pdARTransactionType.getARTransactionType("D", 1);
        if (proxyPL != null) {
            proxyPL.incrementSubUnitsBar();
        }
        List<InvoiceHeader> returnedData = new ArrayList<>();
        try {
            // A group containing a consolidated invoice that doesn't qualify returns an empty list
            // with no messages, no counting and no exception.
            if(!loadInvoiceForProcess(simulationJob, finalizeRevenueInvoices, invoices)) {
                return returnedData;
            }
            // Each check is placed before '|| doRollback', so it still runs and writes its message
            // even after an earlier check has failed; all problems of the group are reported in
            // one pass. The status and currency checks look only at the first invoice.
            boolean invoiceWasAlreadyFinalized = isInvoiceAlreadyFinalized(proxyPL, logProcessing, invoices.get(0));
            boolean doRollback = invoiceWasAlreadyFinalized;
            doRollback = checkIhCurrency(proxyPL, logProcessing, invoices.get(0)) || doRollback;
            // Dates are adjusted before anything reads the invoice date. Debtor information is
            // loaded before the checks whose messages print debtor data.
            setInvInvoiceDate(proxyPL, logProcessing, invoices);
            pdCurrency.loadInfo(invoices.get(0).getCurrency());
            loadDebtorInfo(invoices.get(0));
            doRollback = (!simulationJob && checkFoapalCode(proxyPL, logProcessing, invoices, startPlant)) || doRollback;
            doRollback = checkIhNotFinalizedAmountZero(proxyPL, logProcessing, invoices, isBFinalizeZeroAmount) || doRollback;
            doRollback = isProcessForEDIFAKTOIORollback(proxyPL, simulationJob, logProcessing, invoices, startPlant) || doRollback;
            boolean hasVariableServices = systemSettingsAndModulesMgr.hasModuleForPlant(startPlant.getCode(), ABSModules.VARIABLESERVICES);
            // The customer, debtor and pay-by customer loaded for the first invoice are copied to
            // every invoice of the group. The grouping guarantees one debtor per group.
            for (InvoiceHeader ih : invoices) {
                ih.setCustomer(invoices.get(0).getCustomer());
                ih.setDebtor(invoices.get(0).getDebtor());
                ih.setPayByCustomer(invoices.get(0).getPayByCustomer());
                ARTransaction arTrans = null;
                List<ARTransactionDetail> arDetails = new ArrayList<>();
                // Condition for creating AR Transactions
                boolean isCreateARTransaction = !(simulationJob) && (!(finalizeRevenueInvoices) || (postRevenueToLedger));
                // The AR header is built only while no check has failed and turnover groups are
                // used; getTaxes first makes sure the tax groups of the customer's country are
                // cached. Otherwise arTrans stays null, and the AR detail list stays empty because
                // the same conditions gate it.
                if (!doRollback && isUseTurnoverGroup) {
                    getTaxes(invoices.get(0));
                    arTrans = buildARTTransaction(ih, theOnlyBU, fillARTransactionDateSysSetting, arTransactionType, startPlant, isCreateARTransaction);            
                }
                // Possible-loss processing runs only when nothing has failed, the customer's
                // chargeLossCharge flag is off, and the run is neither a simulation nor a revenue
                // run. Otherwise an empty list comes back.
                List<Long> wiLinesForRagInBatchOrMakeCOG = processPossibleLoss(reasonCodeProcessLostItems, ragReasonProcessLostItems, ih, startPlant, !doRollback && !ih.getCustomer().isChargeLossCharge() && !simulationJob && !finalizeRevenueInvoices);
                List<Long> wiLinesForMakeCOGGracePeriod = new ArrayList<>();
                List<Long> wiLinesForMakeCOGGracePeriodInactivateWearerInventory = new ArrayList<>();
                // Outside simulation the lines are reread from the database and replace the
                // header's in-memory lines. A simulation keeps the lines the header already
                // carries.
                loadLinesForNoSimulation(simulationJob, ih);
                List<InvoiceLine> lines = ih.getInvoiceLines();
                boolean allHaveTurnover = true;
                // A header without lines is allowed only when zero-amount finalization is enabled.
                // Otherwise it is reported and the group rolls back.
                if (!(lines.isEmpty()) || isBFinalizeZeroAmount){
                    Iterator<InvoiceLine> itl = lines.iterator();
                    // The loop stops at the first line that fails, so later lines are neither
                    // flagged nor given turnover groups.
                    while (!doRollback && itl.hasNext() && allHaveTurnover) {
                        InvoiceLine il = itl.next();
                        // checkNOPriceInvLine is evaluated first, so its message is written even
                        // when allHaveTurnover is already false.
                        allHaveTurnover = checkNOPriceInvLine(proxyPL, logProcessing, deleteZeroInvoiceLine, ih, il) && allHaveTurnover; 
                        doRollback = doRollback || !allHaveTurnover;
                        doRollback = checkFopalErrCode(proxyPL, logProcessing, ih, il, simulationJob, startPlant) || doRollback;
                        if (doRollback) {
                            break;
                        }
                        // Zero-amount lines are flagged for deletion ('D') when deletion is
                        // configured, except for line type ID 15 and in revenue or week-statistics
                        // runs. In week-statistics runs, exportWeekStatistics deletes them later,
                        // after the statistics have been filled with them.
                        if (!finalizeRevenueInvoices && 
                                !fillWeekStatistics && 
                                il.getAmount() == 0 && deleteZeroInvoiceLine && 
                                il.getInvoiceLineType().getID() != 15) {
                            il.setDbFlag('D');
                        } else if (isUseTurnoverGroup) {
                            il.setDbFlag('U');
                            il.setInvoiceHeader(ih);
                            if (isInvLineTypeForProcess( il.getInvoiceLineType().getType())) {
                                // The turnover group is determined first, and its success gates
                                // the AR detail. Loss processing runs only for product lines, and
                                // the item IDs it returns feed the grace-period lists.
                                allHaveTurnover = updateTurnoverGroupInvLine(tgForInvoiceLineProcessingDTO, hasTextileControlling, turnoverGroupsPerSubtypesRepair, turnoverGroupsPerSubtypesBudget, turnoverGroupsPerSubtypesServiceCosts, turnoverGroupsPerSubtypesLoss, turnoverGroupsPerSubtypesEmblem, turnoverGroupForInvoiceLineProcessing, il, hasVariableServices, proxyPL, logProcessing) && allHaveTurnover;
                                List<Long> al = processLossLine(reasonCodeProcessLostItems, ragReasonProcessLostItems, ih, startPlant, il, wiLinesForRagInBatchOrMakeCOG, !simulationJob && !finalizeRevenueInvoices && il instanceof InvoiceLineProduct);                                
                                fillWiLinesFoCOGrGracePeriod(startPlant, wiLinesForMakeCOGGracePeriod, wiLinesForMakeCOGGracePeriodInactivateWearerInventory, il, al);
                                createUpdateARTDetailForInvLine(arDetails, isCreateARTransaction, allHaveTurnover, il);
                            } else if (il.getInvoiceLineType().getType() == 14 && !il.isExtend()) {
                                // do nothing!                                    
                            } else {
                                // Line types outside the processed set can't be finalized, except
                                // non-extended type 14, which is left alone. The line is reported
                                // and the group rolls back.
                                allHaveTurnover = false;
                                showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_not_implemented"), getMessageCodeAndDescription(il));
                                showMessageNotFinalized(proxyPL, logProcessing, false, null, getMessageCustomerAndDate(ih));
                            }
                        }
                    }
                    // Rounds the collected AR details and reconciles them with the AR header
                    // amount; see setArDetailsAmount.
                    setArDetailsAmount(ih, arTrans, arDetails);
                } else {
                    showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_no_lines"), getMessageCustomerAndDate(ih));
                    doRollback = true;
                }
                // lines without a price are not processed, so allHaveTurnover could be false
                doRollback = doRollback || !allHaveTurnover;
                // A simulation counts the invoice and then throws, so nothing further runs. In a
                // split-up group only the first invoice is reached, so the group counts once.
                if (simulationJob) {
                    numberOfFinalizedInvoices++;
                    throw new ServerArchipelException("simulation");
                }
                // Credit handling and the write-back of line flags happen only on success. On
                // rollback, the 'U' and 'D' flags set above are never persisted.
                if (!doRollback) {
                    processCredit(finalizeRevenueInvoices, ih, startPlant, isUseTurnoverGroup, lines);
                }
                // Batch rag or COG processing runs only when lost-item IDs were collected,
                // PROCESSLOSSINSETTLEMENT is above 0 and the run is not a revenue run.
                // Grace-period processing likewise needs WEEKSLOSSGRACEPERIOD above 0.
                processForRagItems(reasonCodeProcessLostItems, ragReasonProcessLostItems, startPlant, wiLinesForRagInBatchOrMakeCOG, wiLinesForRagInBatchOrMakeCOG != null && !wiLinesForRagInBatchOrMakeCOG.isEmpty() && systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT") > 0 && !finalizeRevenueInvoices);
                processForChargedForLoss(reasonCodeProcessLostItems, ih, wiLinesForMakeCOGGracePeriod, wiLinesForMakeCOGGracePeriodInactivateWearerInventory, wiLinesForMakeCOGGracePeriod != null && !wiLinesForMakeCOGGracePeriod.isEmpty() && systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "WEEKSLOSSGRACEPERIOD") > 0 && !finalizeRevenueInvoices);
                // A header whose debtor is missing is reloaded so the messages below can print
                // debtor data.
                if(ih.getDebtor() == null) {
                    ExceptionHandlerServer.addToLogOnly("Debtor null !!! invoiceID "+ih.getID());
                    pdInvoiceHeader.loadInfo(ih);
                }
                boolean skipInvoice = false;
                boolean exportToPDF = false;
                // On rollback, the split-up message is written only for groups of several invoices
                // that weren't already finalized.
                if (doRollback ) {
                    if (invoices.size() > 1 && !invoiceWasAlreadyFinalized) {
                        showMessageNotFinalizedSplitUp(proxyPL, logProcessing, ih);
                        showMessage(proxyPL,logProcessing, res.getString("msgInvoice_not_finalized10"), true);
                    }
                } else {
                    // An invoice is deleted when its pre-billed plus credit-limit amount is 0 and
                    // zero-amount finalization is off. checkIhNotFinalizedAmountZero has already
                    // rolled back such invoices that have no split-up code, so deletion only
                    // reaches split-up invoices. For example, in a group of two where one invoice
                    // sums to 0, that one is removed and the other is finalized.
                    boolean deleteInvoice = ih.getPreBilledAmount() + ih.getCreditLimitAmount() == 0 && !isBFinalizeZeroAmount;
                    if (deleteInvoice) {
                        pdInvoiceHeader.remove(ih.getID());
                        showMessage(proxyPL,logProcessing, res.getString("msgInvoice_not_finalized11"), true);
                    } else {
                        // With zero-amount finalization, an invoice with zero pre-billed amount
                        // gets invoice number 0. Otherwise a number is drawn only when numbering
                        // is requested and the run is not a revenue run, and lastInvNo follows
                        // that number.
                        if (isBFinalizeZeroAmount && ih.getPreBilledAmount() == 0) {
                            ih.setInvoiceNumber(0); 
                        } else {  
                            if (changeInvoiceNumber && !finalizeRevenueInvoices) { 
                                calculateInvoiceNumber(startBusinessUnit, ih);
                                pdInvoiceHeader.updateCreditInvoiceSeries(ih);
                                lastInvNo = ih.getInvoiceNumber();
                            }
                        }
                        // Without manual invoice dates, every invoice of type 2 is dated today,
                        // and that date is written through updateSubsetExtraInfo.
                        if(!isBAllowManualInvDate && ih.getInvoiceType() == 2) {
                            ih.setInvoiceDate(Date.valueOf(LocalDate.now()));
                            pdInvoiceHeader.updateSubsetExtraInfo(ih.getID(), ih.getInvoiceDate());
                        }
                        // the payment terms description of the invoice header is updated with the invoice number
                        pdInvoiceHeader.updateInvHeaderPaymentTermsDescWithInvoiceNo(ih.getID(), ih.getInvoiceNumber());
                        // Status, skip flag, PDF and e-mail decision and print dates are all set
                        // on the header before updateInvoiceForFinalizeInvoices writes it. The
                        // print date is set only when printing is requested outside invoice
                        // maintenance and the invoice isn't skipped.
                        ih.setStatus(statusFinal);
                        skipInvoice = isSkipInvoice(includeExternalInvoices, includePayByInvoices, fromMaintainInvoices, ih);
                        exportToPDF = isInvExportToPDF(createPDFInvoice, createInvoicePDFToEmail, ih);
                        setInvoicePrintDates(includeExternalInvoices, startPlant, ih, !fromMaintainInvoices && printInvoices && !skipInvoice);
                        pdInvoiceHeader.updateInvoiceForFinalizeInvoices(ih);
                        if ( systemSettingsAndModulesMgr.hasModule(ABSModules.EXTINVOICESTRALFORS  ) && ih.getPayByCustomer() != null   ) {
                            pdInvoiceHeader.updateInvoiceExtraPayCustForFinalizeInvoices(ih);
                        }
                        // Accept giro fields are filled only for a positive amount to pay and a
                        // non-zero ACCEPTGIROFORMAT.
                        if (acceptGiroFormat != 0 && ih.getPayThisAmount() > 0) {                        
                            fillAcceptGiroFields(ih,acceptGiroFormat,logProcessing, plantCurrency);                        
                        }
                    }
                    logger.debug("Checking conditions for creating ARTransaction isUseTurnoverGroup =" + isUseTurnoverGroup + ", finalizeRevenueInvoices =" + finalizeRevenueInvoices  + ", postRevenueToLedger =" + postRevenueToLedger + ", bFinalizeZeroAmount =" + isBFinalizeZeroAmount + ", ihAux.getPreBilledAmount() =" + ih.getPreBilledAmount() + ", deleteInvoice =" + deleteInvoice);
                    // Under these conditions arTrans is non-null: it was built with the same
                    // revenue and posting test, a simulation would already have thrown, and
                    // doRollback is false. In zero-amount mode, an invoice with zero pre-billed
                    // amount gets no AR transaction.
                    if (isUseTurnoverGroup && 
                            (!(finalizeRevenueInvoices) || (postRevenueToLedger)) && 
                            !deleteInvoice && 
                            (!(isBFinalizeZeroAmount) || 
                            ((ih.getPreBilledAmount() != 0) ))) {
                        createArTrans(startBusinessUnit, ih, fillARTransactionDateSysSetting, ih, arTrans);
                        // Detail amounts are converted to plant currency only when the invoice
                        // currency differs from it. The credit-squeeze and rounding details are
                        // added before all details are written.
                        boolean calculateAmount = ih.getCurrency().getID() != plantCurrency.getID();
                        addCreditSqueezeAmountToARTDetail(tgCreditSqueeze, startPlant, ih, arDetails);
                        createARTransDetail(tgRoundInvoiceAmnt, plantCurrency, roundTotalAmntInvoice, calculateAmount, ih, arTrans, arDetails);
                        showMessageAmountNotInBalance(proxyPL, logProcessing, ih, arTrans);
                    }
                    if (deleteInvoice) {
                        showMessageNotFinalizedSplitUp(proxyPL, logProcessing, ih);
                    } else {
                        // The reported and summed amount is the pre-billed amount, plus the
                        // credit-limit amount under credit squeeze type 1; for example, 100.0 and
                        // 5.0 give 105.0. totalAmnt gets the unrounded value, and the message
                        // shows it rounded to the invoice currency decimals.
                        double amnt = ih.getPreBilledAmount();
                        if (systemSettingsAndModulesMgr.getBooleanSettingValue(startPlant, "CREDITSQUEEZETOAR") && 
                                systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "CREDITSQUEEZETYPE") == 1) {
                            amnt += ih.getCreditLimitAmount();
                        }
                        totalAmnt += amnt;
                        amnt = ABSNumberUtils.round(amnt, ih.getCurrency().getInvoiceAmountDecimals());
                        String msg = res.getString("msgCustomer2") + SP + ih.getDebtor().getNumber() + 
                                res.getString("msginvoice") + SP + ih.getInvoiceNumber() + 
                                res.getString("msginvoiceamount") + SP + amnt + 
                                res.getString("msginvoiceperiod") + SP + ih.getStartDate() + SP +
                                res.getString("msgto") + SP + ih.getEndDate();
                        showMessage(proxyPL,logProcessing, msg, false);
                        numberOfFinalizedInvoices++;
                        // Only invoices returned here appear in the result list: those not
                        // skipped, or those needed for revenue, statistics or PDF.
                        InvoiceHeader ih1 = exportWeekStatistics(finalizeRevenueInvoices, fillWeekStatistics, isUseTurnoverGroup, deleteZeroInvoiceLine, ih, skipInvoice, exportToPDF);
                        if(ih1 != null) {
                            returnedData.add(ih1);
                        }
                        // Export failures are only reported, so they don't roll back the invoice.
                        exportIhToAxapta(proxyPL, logProcessing, startPlant, ih);
                    }
                }
                // Show-on-web data is written for each successful invoice in normal runs.
                if (!finalizeRevenueInvoices && !simulationJob && !doRollback) {
                    setIhShowOnWeb(ih);
                }
            }
            // The exception is thrown only after every invoice of the group has been handled and
            // reported. Throwing makes the caller treat the entire group as failed, including
            // invoices already written above.
            if (doRollback) {
                throw new ServerArchipelException(res.getString("msgInvNotFPleaseCheck"));
            }
            return returnedData;
        }
        catch (Exception e) {
            // Every failure, including the simulation marker exception, is reported as not
            // finalized for the first invoice and rethrown wrapped; the caller's loop drops it.
            showMessageNotFinalized(proxyPL, logProcessing, true, null, getMessageCustomerAndDate(invoices.get(0)));
            String msg = res.getString("msgError") + e.getMessage();
            showMessage(proxyPL,logProcessing, msg, true);
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError1"));
            throw new NestedTransactionProcessException(e);
        }

    }
    /**
     * Returns the printing copy of a finalized invoice, or null when the invoice is skipped and no
     * revenue run, week statistics or PDF export needs it. The number assigned in memory is copied
     * onto the reloaded copy. Week statistics are filled from a copy before zero lines are
     * deleted, which is why the main loop keeps those lines in week-statistics runs.
     */
    private InvoiceHeader exportWeekStatistics(boolean finalizeRevenueInvoices,
                                          boolean fillWeekStatistics,
                                          boolean isUseTurnoverGroup,
                                          boolean deleteZeroInvoiceLine,
                                          InvoiceHeader ih,
                                          boolean skipInvoice,
                                          boolean exportToPDF) throws ServerArchipelException {
        if (skipInvoice && !finalizeRevenueInvoices && !fillWeekStatistics && !exportToPDF) {
            return null;
        }
        long invoiceNumber = ih.getInvoiceNumber();
        InvoiceHeader ih1 = pdInvoiceHeader.getInvoiceInfoForPrinting(ih.getID(), -1);
        ih1.setInvoiceNumber(invoiceNumber);
        if (fillWeekStatistics && !finalizeRevenueInvoices) {
            pdWeekStatistics.fillWeekStatistics(new ArrayList(List.of(ih1.makeCopy())), false);
            deleteZeroLinesWhenseTurnoverGroup(isUseTurnoverGroup, deleteZeroInvoiceLine, ih);
        }
        return ih1;
    }
    /**
     * Adds the credit-limit amount as one detail keyed by the credit-squeeze turnover group and
     * the invoice's business unit, merging into an existing detail with the same pair. It applies
     * only with CREDITSQUEEZETOAR, type 1 and a non-zero amount.
     */
    private void addCreditSqueezeAmountToARTDetail(TurnoverGroup tgCreditSqueeze,
                                                   Plant startPlant,
                                                   InvoiceHeader ih,
                                                   List<ARTransactionDetail> arDetails) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.getBooleanSettingValue(startPlant, "CREDITSQUEEZETOAR") && 
                ih.getCreditLimitAmount() != 0 && systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "CREDITSQUEEZETYPE") == 1){
            HashMap mapCreditSequeeze = new HashMap(1);
            mapCreditSequeeze.put(tgCreditSqueeze.getID()+"||"+ih.getInvoiceBusinessUnit().getID(), ih.getCreditLimitAmount());
            fillARTransactionDetailForInvoiceLine(arDetails, mapCreditSequeeze);
        }
    }
    /**
     * With a non-zero WEEKSLOSSGRACEPERIOD, all item IDs from processLossLine go to the make-COG
     * list. Subtypes 33, 34 and 35 also go to the list whose wearer inventories are marked
     * inactive.
     */
    private void fillWiLinesFoCOGrGracePeriod(Plant startPlant,
                                              List<Long> wiLinesForMakeCOGGracePeriod,
                                              List<Long> wiLinesForMakeCOGGracePeriodInactivateWearerInventory,
                                              InvoiceLine il,
                                              List<Long> al) throws ServerArchipelException{
        if(systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "WEEKSLOSSGRACEPERIOD") != 0 ) {
            wiLinesForMakeCOGGracePeriod.addAll(al);
            if(il.getInvoiceLineSubType() == 33 || il.getInvoiceLineSubType() == 35 || 
                    il.getInvoiceLineSubType() == 34) {
                wiLinesForMakeCOGGracePeriodInactivateWearerInventory.addAll(al);
            }
        }
    }
    /**
     * Starts from the CREATEPDFINVOICE rule in calculateExportToPDF, then applies the debtor rules
     * for ordinary invoices or the client rules when the header belongs to a client.
     */
    private boolean isInvExportToPDF(int createPDFInvoice, int createInvoicePDFToEmail, InvoiceHeader ih) throws ServerArchipelException{
        boolean exportToPDF = calculateExportToPDF(ih, createPDFInvoice);
        if (ih.getInvoiceHeaderClient() == null || ih.getInvoiceHeaderClient().getClient() == null) {
            return calculateInvoiceEmailStatus(createInvoicePDFToEmail, ih, exportToPDF);
        }
        return calculateClientInvoiceEmailAddress(createInvoicePDFToEmail, ih, exportToPDF);
    }
    /**
     * A price of -999.0 fails the line, unless the line would be deleted anyway (billed quantity
     * 0, zero-line deletion on, line type ID other than 15). A failure writes two messages and
     * returns false.
     */
    private boolean checkNOPriceInvLine(ProxyCallbackProgressListener proxyPL,
                                        ScheduledProcessLogFile logProcessing, boolean deleteZeroInvoiceLine, InvoiceHeader ih, InvoiceLine il) {
        if (il.getPrice() == -999.0) {
            if (!(il.getBilledQty() == 0 && deleteZeroInvoiceLine && il.getInvoiceLineType().getID() != 15)) {
                showMessageNotFinalized(proxyPL,logProcessing, true, res.getString("msgInvoice_not_finalized_no_price") + " (" + getLineDescription(il.getInvoiceLineType().getType()) + ")", getMessageCodeAndDescription(il));
                showMessageNotFinalized(proxyPL,logProcessing, false, null, getMessageCustomerAndDate(ih));
                return false;
            }
        }
        return true;
    }

    /**
     * The print date becomes today or is cleared. The external print date is set only with
     * EXPORTINVOICESSMG, when the debtor's printInvoice value isn't 2 or external invoices are
     * included.
     */
    private void setInvoicePrintDates(boolean includeExternalInvoices, Plant startPlant, InvoiceHeader ih, boolean setPrintDate) {
        if(setPrintDate) {
            ih.setPrintDate(Date.valueOf(LocalDate.now()));
        } else {
            ih.setPrintDate(null);
        }
        if(systemSettingsAndModulesMgr.hasModuleForPlant(startPlant.getCode(), ABSModules.EXPORTINVOICESSMG) && 
                ((ih.getDebtor().getCustomerBillingInfo() != null &&  ih.getDebtor().getCustomerBillingInfo().getPrintInvoice() != 2) || 
                        includeExternalInvoices)) {
            ih.setExternalPrintDate( Date.valueOf(LocalDate.now()));
        }
    }

    /**
     * Only extended lines with a non-zero amount contribute, and only when the AR transaction is
     * being created and the line got its turnover groups. Their amounts per turnover group and
     * business unit are merged into arDetails.
     */
    private static void createUpdateARTDetailForInvLine(List<ARTransactionDetail> arDetails, boolean isCreateARTransaction, boolean allHaveTurnover, InvoiceLine il) {
        if ( isCreateARTransaction && allHaveTurnover && il.getAmount() != 0 ) {
            if (il.isExtend()) {
                fillARTransactionDetailForInvoiceLine(arDetails, il.getAmountPerCustomerTurnoverGroupAndBU());
            }
        }
    }

    /**
     * Client invoices draw their number from the client series. Other invoices draw from the
     * invoice business unit for type 2 and from the start business unit otherwise.
     */
    private void calculateInvoiceNumber(BusinessUnit startBusinessUnit, InvoiceHeader ih) throws ServerArchipelException{
        if (ih.getInvoiceHeaderClient() == null) {
              pdInvoiceHeader.getInvoiceNumber(ih, ih.getInvoiceType() == 2 ? ih.getInvoiceBusinessUnit() : startBusinessUnit);
        } else {
            pdClientInvoiceHeader.getInvoiceNumber(ih, startBusinessUnit);
        }      
    }

    /**
     * Runs after week statistics: removes zero-amount lines (except line type ID 15) when deletion
     * is configured, and only when turnover groups are used.
     */
    private void deleteZeroLinesWhenseTurnoverGroup(boolean isUseTurnoverGroup, boolean deleteZeroInvoiceLine, InvoiceHeader ih) throws ServerArchipelException {
        if(!isUseTurnoverGroup) {
            return;
        }
        List<InvoiceLine> lines = ih.getInvoiceLines();
        for (InvoiceLine il : lines) {
            if (il.getAmount() == 0 && deleteZeroInvoiceLine && il.getInvoiceLineType().getID() != 15) {
                pdInvoiceLine.remove(il.getID());
            }
        }
    }

    /**
     * For client invoices with a non-zero amount to pay, the client's billing info and contact
     * person decide e-mailing. Either source with sendInvoiceBy 1 turns export on and sets e-mail
     * status 3, unless CREATEINVOICEPDFEMAIL is 1, which turns export off again. The address is
     * the client's, the contact person's, or both joined with ';'. When neither applies, the
     * header's address is set to null.
     */
    private boolean calculateClientInvoiceEmailAddress(int createInvoicePDFToEmail, InvoiceHeader ih, boolean exportToPDF) throws ServerArchipelException {
        Client invoiceHeaderClient = ih.getInvoiceHeaderClient().getClient();
        invoiceHeaderClient.setBillingInfo( new ClientBillingInfo( invoiceHeaderClient.getID() ) );
        ClientBillingInfo billingInfo = invoiceHeaderClient.getBillingInfo();
        pdClientBillingInfo.loadInfo( billingInfo );
        ClientContactPerson clientContactPerson = pdClientContactPerson.getContactPersonForType(invoiceHeaderClient.getID(), -1);
        boolean isExportPdf = exportToPDF;
        if (ih.getPayThisAmount()!= 0) {
            String eMail = null;
            if((billingInfo != null) && (billingInfo.getSendInvoiceBy() == 1)) { 
                isExportPdf = true;
                ih.setEmailStatus(3);
                if (createInvoicePDFToEmail == 1) {
                    isExportPdf = false;
                }
                Client client = pdClient.getClientByID(invoiceHeaderClient.getID());
                eMail = client.getEmail();
            }
            if (clientContactPerson != null && clientContactPerson.getSendInvoiceBy() == 1 && clientContactPerson.getEmail() != null)  {
                isExportPdf = true;
                ih.setEmailStatus(3);
                if (createInvoicePDFToEmail == 1) {
                    isExportPdf = false;
                }
                eMail = eMail != null && !eMail.isEmpty() ? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();   // Email address of a Client link defined with invoice with multiple CC
            }
            ih.setEmailAddress(eMail);
        }
        return isExportPdf;
    }

    /**
     * Sets e-mail status 3 when exporting a non-zero amount; CREATEINVOICEPDFEMAIL 1 turns export
     * off. With the KLHCUSTOM module, a sendInvoiceBy from 4 to 8 forces export on with e-mail
     * status 0; for example, 6 exports even when CREATEINVOICEPDFEMAIL is 1.
     */
    private boolean calculateInvoiceEmailStatus(int createInvoicePDFToEmail, InvoiceHeader ih, boolean exportToPDF) {
        if (exportToPDF && ih.getPayThisAmount()!= 0) {
            ih.setEmailStatus(3);
        }
        boolean isExport = exportToPDF;
        if(createInvoicePDFToEmail == 1) {
            isExport = false;
        }
        int customerSendInvoiceBy = ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy();
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM) && (customerSendInvoiceBy >= 4 && customerSendInvoiceBy <= 8)){
            ih.setEmailStatus(0);
            isExport = true;
        }
        return isExport;
    }

    /**
     * Handles the lost items collected for batch processing. Duplicates are removed first. Setting
     * 1 rags unique and non-unique items, setting 2 calls makeCOGFromCompleteSettlement, and in
     * both cases the wearer inventories get their inactive date. The lost-items reason code is
     * required, plus the rag reason for setting 1.
     */
    private void processForRagItems(ReasonCode reasonCodeProcessLostItems,
                                    RagReason ragReasonProcessLostItems,
                                    Plant startPlant,
                                    List<Long> wiLinesForRagInBatchOrMakeCOG,
                                    boolean isProcessRag) throws Exception, ServerArchipelException {
        if(!isProcessRag) {
            return;    
        }
        reasonCodeProcessLostItemsException(reasonCodeProcessLostItems);
        wiLinesForRagInBatchOrMakeCOG = ABSCollectionsUtils.removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
        if (systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT") == 1) {
            ragReasonProcessLostItemsException(ragReasonProcessLostItems);
            uniqueItemProcessor.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
            pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
        }
        if (systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT") == 2) {
            uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForRagInBatchOrMakeCOG,reasonCodeProcessLostItems);
        }
        pdWearerInventory.updateWearerInventoriesDateInactiveInSettlement(wiLinesForRagInBatchOrMakeCOG);
    }

    /**
     * For the grace-period lists, makeCOGFromCompleteSettlement runs on all collected IDs. When
     * automatic flag 14 exists in the cache, it is attached to unique and non-unique items with
     * the invoice date. Wearer inventories on the second list get the invoice date as their
     * inactive date in every case.
     */
    private void processForChargedForLoss(ReasonCode reasonCodeProcessLostItems,
                                          InvoiceHeader ih,
                                          List<Long> wiLinesForMakeCOGGracePeriod,
                                          List<Long> wiLinesForMakeCOGGracePeriodInactivateWearerInventory,
                                          boolean isChargeLoss) throws Exception {
        if(!isChargeLoss) {
            return;
        }
        reasonCodeProcessLostItemsException(reasonCodeProcessLostItems);
        uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod,reasonCodeProcessLostItems);
        Flag lossFlag = appServerCache.getAutoFlag(14);
        if(lossFlag != null) {
            pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), ih.getInvoiceDate());
            pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), ih.getInvoiceDate());
        }
        for(long weareInventoryId: wiLinesForMakeCOGGracePeriodInactivateWearerInventory) {
            pdWearerInventory.updateWearerInventoryDateInactiveForFinalizeInvoice(weareInventoryId, ih.getInvoiceDate());
        }
    }    
    /**
     * Throws with the settlement message when no reason code is flagged for lost items.
     */
    private void reasonCodeProcessLostItemsException( ReasonCode reasonCodeProcessLostItems) throws Exception {
        if (reasonCodeProcessLostItems == null) {
            throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
        }
    }
    /**
     * Returns false as soon as any invoice is consolidated and is either marked to be added to a
     * consolidated invoice or of a type other than 2, unless its document type is 3 or 5.
     */
    private static boolean loadInvoiceForProcess(boolean simulationJob,
                                                 boolean finalizeRevenueInvoices, 
                                                 List<InvoiceHeader> invoices) throws ServerArchipelException {
        for(InvoiceHeader ih : invoices) {
            boolean isConsolidatedInvoice = isConsolidated(ih);
            if (isConsolidatedInvoice && (ih.isAddtoConsolidatedInv() || ih.getInvoiceType() != 2 ) &&  ih.getDocumentType() != 3 && ih.getDocumentType() != 5)  {
                return false;                      
            }           
        }
        return true;   
    }
    /**
     * Line types finalized with turnover groups: 1 to 13, 15 to 32, 36 and 37. Type 14 and types
     * 33 to 35 are excluded, and the caller handles type 14 separately.
     */
    private static boolean isInvLineTypeForProcess(int ilt){
        return ilt == 1 ||  
                          ilt == 2 ||  
                          ilt == 7 ||  
                          ilt == 8 ||
                          ilt == 9 ||
                          ilt == 3 ||
                          ilt == 4 ||
                          ilt == 5 ||
                          ilt == 6 ||
                          ilt == 10||
                          ilt == 12||
                          ilt == 13||
                          ilt == 15 ||
                          ilt == 16 ||  
                          ilt == 17 ||
                          ilt == 18 ||
                          ilt == 19 ||
                          ilt == 20 ||
                          ilt == 21 ||
                          ilt == 22 ||
                          ilt == 23 ||
                          ilt == 24 ||
                          ilt == 25 ||
                          ilt == 27 ||
                          ilt == 26 ||
                          ilt == 11 ||
                          ilt == 28 ||
                          ilt == 29 ||
                          ilt == 30 ||
                          ilt == 31 || 
                          ilt == 32 || 
                          ilt == 36 || 
                          ilt == 37 ;
    }
    /**
     * creditedFlag comes from the CREDITED column of the credited invoice; it is 0 when there is
     * none or the lookup fails. Outside revenue runs, type 1 invoices with flag 0 store customer
     * activities. A credited invoice with flag 2 has its additional info cleaned, and for type 1
     * its cut-off date restored. Finally, the line flags set in the main loop are persisted.
     */
    private void processCredit(boolean finalizeRevenueInvoices, InvoiceHeader ih, Plant startPlant, boolean isUseTurnoverGroup, List<InvoiceLine> lines) throws ServerArchipelException {
        int creditedFlag = getIhCreditInvoiceHeader(ih);
        if (ih.getInvoiceType() == 1 && creditedFlag == 0 && !(finalizeRevenueInvoices)) {
            storeCustActivities(ih, startPlant);
        }
        if (ih.getCreditedInvoiceHeader() != null && creditedFlag == 2) {
            pdInvoiceHeader.loadMinInfo(ih.getCreditedInvoiceHeader());
            if (ih.getCreditedInvoiceHeader().getInvoiceType() == 1) {
                pdInvoiceHeader.restoreCutOffDate(ih.getCreditedInvoiceHeader().getID());      
                if(systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX)) {
                    pdWearerInventoryMovement.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(ih.getCreditedInvoiceHeader().getEndDate(), ih.getCreditedInvoiceHeader().getCustomer().getID());
                }
            }
            ArrayList addInvoices = new ArrayList();
            addInvoices.add(ih.getCreditedInvoiceHeader()); 
            pdInvoiceHeader.cleanAdditionalInfo(addInvoices, true);
            if (ih.getInvoiceType() == 7) {
                pdInvoiceHeader.updateInvoiceLineExcessAmountForCredit(ih.getCreditedInvoiceHeader().getID());
            }
        }
        // Lines flagged 'U' get their turnover group ID written when one was found; lines flagged
        // 'D' are removed.
        for (InvoiceLine il : lines) {
            if (il.getDbFlag() == 'U' && isUseTurnoverGroup) {
                if (il.getTurnoverGroup() != null) {
                    pdInvoiceLine.updateColumn("INVOICELINE", "TURNOVERGROUP_ID", il.getID(), Long.valueOf(il.getTurnoverGroup().getID()), 2);
                }
            } else if (il.getDbFlag() == 'D') {
                pdInvoiceLine.remove(il.getID());
            }   
        }
    }

    /**
     * Rounds each detail to invoice decimals and moves any difference from the AR amount onto the
     * first detail. For example, details 10.004 and 20.004 with 2 decimals become 10.00 and 20.00,
     * summing to 30.00. Against an AR amount of 30.01, the first becomes 10.00 - (30.00 - 30.01) =
     * 10.01. A sum of 0 is left alone, and arTrans is non-null whenever details exist.
     */
    private static void setArDetailsAmount(InvoiceHeader ih, ARTransaction arTrans, List<ARTransactionDetail> arDetails) {
        if ( arDetails.isEmpty() ){
            return;
        }
        int invoiceAmountDec = ih.getCurrency().getInvoiceAmountDecimals();
        arDetails.stream().forEach(t-> t.setAmount(ABSNumberUtils.round(t.getAmount(), invoiceAmountDec)));
        double sumAmount = arDetails.stream().mapToDouble(ARTransactionDetail::getAmount).sum();
        if (sumAmount != 0 && ABSNumberUtils.compareDoubles(sumAmount, arTrans.getAmount()) != 0) {
            ARTransactionDetail firstArTransDetail = arDetails.get(0); 
            firstArTransDetail.setAmount(ABSNumberUtils.round( firstArTransDetail.getAmount() - (sumAmount - arTrans.getAmount()), invoiceAmountDec ));
        }
    }

    /**
     * Outside simulation, replaces the header's lines with a fresh load. One load option is
     * switched on only when the company short name equals the UND customer code.
     */
    private void loadLinesForNoSimulation(boolean simulationJob, InvoiceHeader ih) throws ServerArchipelException {
        if (!simulationJob) {
             SelectionCriteria sc1 = new SelectionCriteria();
             sc1.addCondition("invoiceHeader", 1, Long.valueOf(ih.getID()), 9);
             ih.setInvoiceLines(pdInvoiceLine.getCollection(sc1, false, false, CustomerCode.UND.getCode().equalsIgnoreCase(getCompanyShortName()), false, true));
        }    
    }
    /**
     * A zero sum of pre-billed and credit-limit amount, for example 50.0 and -50.0, blocks
     * finalization unless zero-amount finalization is on. Invoices with a split-up code are exempt
     * here and are deleted later instead. Only the first blocking invoice is reported.
     */
    private boolean checkIhNotFinalizedAmountZero(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, List<InvoiceHeader> invoices, boolean bFinalizeZeroAmount) {
        if(bFinalizeZeroAmount) {
            return false;
        }
        for(InvoiceHeader ih: invoices) {
            if (ih.getPreBilledAmount() + ih.getCreditLimitAmount() == 0 && ih.getSplitUpCode() == null) {
                showMessageNotFinalized(proxyPL,logProcessing, true, res.getString("msgInvoice_not_finalized_amount_zero"), getMessageCustomerAndDate(ih));
                return true;
            }
        }
        return false;
    }
    /**
     * With the INVOICECURRENCY module, the header needs stored invoice-header currencies; without
     * them the group rolls back.
     */
    private boolean checkIhCurrency(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader ih) throws ServerArchipelException {
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY) && !pdInvoiceHeaderCurrency.existsInvoiceHeaderCurrencies(ih.getID())) {
            showMessageNotFinalized(proxyPL,logProcessing, true, res.getString("msgInvoice_not_finalized_currency"), getMessageCustomerAndDate(ih));
            return true;
        }
        return false;
    }
    /**
     * Any status other than type IN with code 1 counts as already finalized. The group rolls back,
     * and no split-up message is added later.
     */
    private boolean isInvoiceAlreadyFinalized(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,InvoiceHeader ih) throws ServerArchipelException {        
        if (ih.getStatus().getID() != appServerCache.getStatusID("IN", "1", session.getLocale())) {
            showMessageNotFinalized(proxyPL,logProcessing, true, res.getString("msgInvoice_not_finalized12"), getMessageCustomerAndDate(ih));
            return true;
        }
        return false;
    }
    /**
     * Applies only to product lines (the caller checks this) of invoices not in status IN/3, with
     * line type ID 9, a subtype other than 16, and extended. processLossInvoiceLine returns the
     * affected item IDs. Subtypes 36 and 39 are settled at once; other subtypes record the
     * loss-charge date on unique items and are queued for batch processing. Both paths record the
     * loss-charge date on wearer inventories.
     */
    private List<Long> processLossLine(ReasonCode reasonCodeProcessLostItems,
            RagReason ragReasonProcessLostItems,
            InvoiceHeader ih,
            Plant startPlant,
            InvoiceLine il,
            List<Long> wiLinesForRagInBatchOrMakeCOG,
            boolean shouldProcess) throws Exception {
        List<Long> al = new ArrayList<>();
        if(!shouldProcess) {
            return al;
        }
        InvoiceLineProduct invoiceline = (InvoiceLineProduct)il;                                    
        long statusCancelledInvoiceID = appServerCache.getStatusID("IN", "3", session.getLocale());
        if (ih.getStatus().getID() != statusCancelledInvoiceID && invoiceline.getInvoiceLineType().getID() == 9 && 
                invoiceline.getInvoiceLineSubType() != 16 && invoiceline.isExtend()) {
            String referenceNumber = null;
            long wearerEmplID = 0;
            if (invoiceline.getWearerEmployment() != null) {
                referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
                wearerEmplID = invoiceline.getWearerEmployment().getID();
            }
            boolean hasToUpdatePLPC = billingService.hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(invoiceline, ih.getInvoiceType() == 2, null);      
            // The quantity is billed plus adjustment quantity; for example, 3 and -1 give 2. The
            // second-to-last flag is true when a grace period is set or loss isn't processed in
            // settlement: WEEKSLOSSGRACEPERIOD 0 with PROCESSLOSSINSETTLEMENT 1 gives false.
            al = pdInvoiceLine.processLossInvoiceLine(ih.getCustomer().getID(), 
                    invoiceline.getProduct()!=null?invoiceline.getProduct().getID():-1,
                            invoiceline.getSizeDefinition()!=null?invoiceline.getSizeDefinition().getID():-1,
                                    invoiceline.getFinishingMethod()!=null?invoiceline.getFinishingMethod().getID():-1,
                                            wearerEmplID, ih.getInvoiceDate(),
                                            invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty(),
                                            invoiceline.getInvoiceLineSubType(), invoiceline.getRelatedProduct(), referenceNumber, 
                                            systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT"),
                                            systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "WEEKSLOSSGRACEPERIOD") != 0 || systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT") == 0, 
                                                    invoiceline.getID(), hasToUpdatePLPC);
            if(al.isEmpty()) {
                return al;
            }
            if (invoiceline.getInvoiceLineSubType() == 36 || invoiceline.getInvoiceLineSubType() == 39) {
                processLossInSettlement(reasonCodeProcessLostItems, ragReasonProcessLostItems, ih, invoiceline, al, startPlant);
            } else {
                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoiceline.getInvoiceHeader().getInvoiceDate());
                wiLinesForRagInBatchOrMakeCOG.addAll(al);
            }
            pdWearerInventory.updateLossChargeDate(invoiceline.getID(), invoiceline.getInvoiceHeader().getInvoiceDate());
        }
        return al;
    }

    /**
     * Reads FILLARTRANSACTIONDATE. On failure it reports the error, closes the passed log (even
     * one owned by the caller) and returns 0.
     */
    private int getFillARTransactionDateSysSetting(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant) throws ServerArchipelException {
        int fillARTransactionDateSysSetting;
        try {
            fillARTransactionDateSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "FILLARTRANSACTIONDATE");
        } catch (Exception ex) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_system") +" FILLARTRANSACTIONDATE", true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_system") +" FILLARTRANSACTIONDATE", false, true);
            return 0;
        }
        return fillARTransactionDateSysSetting;
    }

    /**
     * Same pattern: a failure closes the log and yields false, so manual invoice dates count as
     * not allowed.
     */
    private boolean isBAllowManualInvDate(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant) throws ServerArchipelException {
        boolean isBAllowManualInvDate;
        try {
            isBAllowManualInvDate = systemSettingsAndModulesMgr.getBooleanSettingValue(startPlant, "ALLOWMANUALINVOICEDATE");
        } catch (Exception ex) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), false, true);
            return false;
        }
        return isBAllowManualInvDate;
    }

    /**
     * A failure closes the log and yields false, which disables zero-amount finalization for this
     * call.
     */
    private boolean isBFinalizeZeroAmount(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant) throws ServerArchipelException {
        boolean isBFinalizeZeroAmount;
        try {
            isBFinalizeZeroAmount = systemSettingsAndModulesMgr.getBooleanSettingValue(startPlant, "FINALIZEZEROAMTINVOICES");
        } catch (Exception ex) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"), true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"), false, true);
            return false;
        }
        return isBFinalizeZeroAmount;
    }

    /**
     * A failure closes the log and yields 0, so no rounding detail is added.
     */
    private int getRoundTotalAmntInvoice(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant) throws ServerArchipelException {
        int roundTotalAmntInvoice = 0;
        try {
            roundTotalAmntInvoice = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "ROUNDTOTALINVOICEAMNT");
        } catch (Exception e) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(e, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), false, true);
            return 0;
        }
        return roundTotalAmntInvoice;
    }

    /**
     * Unlike its neighbours, a failure here leaves the log open and returns 0, which skips the
     * accept giro fields.
     */
    private int getAcceptGiroFormat(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant) throws ServerArchipelException {
        int acceptGiroFormat = 0;
        try {
            acceptGiroFormat = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "ACCEPTGIROFORMAT");
        } catch (Exception e1) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_ACCEPTGIROFORMAT"), true);
            ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_ACCEPTGIROFORMAT"), false, true);
        }
        return acceptGiroFormat;
    }

    /**
     * Zero-amount lines are deleted only when ZEROAMOUNTINVOICELINES is exactly 2. A read failure
     * closes the log and yields false.
     */
    private boolean isDeleteZeroInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant) throws ServerArchipelException {
        boolean deleteZeroInvoiceLine;
        try {
            deleteZeroInvoiceLine = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "ZEROAMOUNTINVOICELINES") == 2;
        } catch (Exception ex) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_ZEROAMOUNTINVOICELINES"), true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(ex,  res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_ZEROAMOUNTINVOICELINES"), false, true);
            return false;
        }
        return deleteZeroInvoiceLine;
    }

    /**
     * Read from the session business unit's plant, not startPlant. A value of 1 turns PDF export
     * off in both e-mail status methods.
     */
    private int getCreateInvoicePDFToEmail(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing)
            throws ServerArchipelException {
        int createInvoicePDFToEmail = 0;
        try {
            createInvoicePDFToEmail = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CREATEINVOICEPDFEMAIL"); 
        } catch (Exception e1) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"), true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(e1,  res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"), false, true);
            return 0;
        }
        return createInvoicePDFToEmail;
    }

    /**
     * Read from the session business unit's plant; calculateExportToPDF interprets the value.
     */
    private int getCreatePDFInvoice(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        int createPDFInvoice = 0;
        try {
            createPDFInvoice = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "CREATEPDFINVOICE");          
        } catch (Exception e1) {
            showMessage(proxyPL,logProcessing, res.getString("msgError_getting_CREATEPDFINVOICE"), true);
            closeLog(logProcessing);
            ExceptionHandlerServer.handle(e1,  res.getString("msgFinalization_Invoices"), res.getString("msgError_getting_CREATEPDFINVOICE"), false, true);
            return 0;
        }
        return createPDFInvoice;
    }
    /**
     * Only with the AXAPTADK module: the first entry of this invoice's resend list is exported.
     * Any failure is logged and swallowed.
     */
    private void exportIhToAxapta(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Plant startPlant, InvoiceHeader ihAux) {
        List<InvoiceHeader> ihList;
        try {
            if (systemSettingsAndModulesMgr.hasModuleForPlant(startPlant.getCode(), ABSModules.AXAPTADK)) {
                ihList = pdInvoiceHeader.getExportResendPostingToAxapta(ihAux.getID());
                if (ihList != null && !ihList.isEmpty()) {
                    pdInvoiceHeader.export_AxaptaDK(ihList.get(0));
                }
            }
        } catch (Exception e) {
            showMessage(proxyPL,logProcessing, "ExportResendPostingToAxapta failed", true);
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError1"));
        }          
    }
    /**
     * Writes SHOWINVOICESONWEB (0 on read failure) to the header. For 0, the current user, when
     * known, and the current time are also recorded.
     */
    private void setIhShowOnWeb(InvoiceHeader ih) throws ServerArchipelException {
        int showInvoicesOnWeb = 0;
        try {
            showInvoicesOnWeb = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SHOWINVOICESONWEB");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            showInvoicesOnWeb = 0;
        }
        ih.setShowOnWeb(showInvoicesOnWeb);
        if (showInvoicesOnWeb == 0) {
            if (session.getSysUserProfile() != null) {
                ih.setShowOnWebSystemUserId(session.getSysUserProfile().getID());
            }
            ih.setShowOnWebTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        }
        pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(ih);        
    }
    /**
     * Marks the customer's activities invoiced by this business unit: the cut-off date becomes the
     * invoice end date and the final-invoice flag is set. With INVOICEPERACTIVITY, only the
     * activities of this invoice are selected. Their in-advance period is copied from the
     * invoice's next period, or cleared when the invoice has none.
     */
    private void storeCustActivities(InvoiceHeader ih, Plant startPlant) throws ServerArchipelException {
        boolean hasInvoicesPerActivity = systemSettingsAndModulesMgr.hasModuleForPlant(startPlant.getCode(), ABSModules.INVOICEPERACTIVITY);
        List<CustomerActivities> custActivities = 
                pdCustomerActivities.getAllActivitiesInvoicedByBU(ih.getCustomer().getID(), ih.getInvoiceBusinessUnit().getID(), null, hasInvoicesPerActivity?ih.getID():-1);
        if ((custActivities != null) && (!custActivities.isEmpty())) {
            for (CustomerActivities ca : custActivities) {
                ca.setCutOffDate(ih.getEndDate());
                ca.setFinalInvoiceCreated(true);
                if (hasInvoicesPerActivity) {
                    if (ih.getNextPeriodStartDate() != null) {
                        ca.setFromDateInAdvance(ih.getNextPeriodStartDate());
                        ca.setToDateInAdvance(ih.getNextPeriodEndDate());
                    } else {
                        ca.setFromDateInAdvance(null);
                        ca.setToDateInAdvance(null);
                    }
                }
                pdCustomerActivities.store(ca);
            }
        }
    }
    /**
     * Looks up CREDITED for the credited invoice by its ID. A missing credited invoice or a failed
     * lookup yields 0.
     */
    private static int getIhCreditInvoiceHeader(InvoiceHeader ih) {
        int creditedFlag = 0;
        if (ih.getCreditedInvoiceHeader() != null) {
            try {
                creditedFlag = (int)HelperService.getIDByCode("INVOICEHEADER", "INVOICEHEADER_ID", "CREDITED", Long.valueOf(ih.getCreditedInvoiceHeader().getID()));
            } catch (Exception e) {
            }
        }
        return creditedFlag;
    }    

    /**
     * Settles lost items at once for subtypes 36 and 39. The cut-off date passed on is the invoice
     * date minus WEEKSWARNLOSSCHARGE weeks; for example, 2 weeks gives 14 days earlier. Setting 1
     * rags and setting 2 calls makeCOGFromCompleteSettlement; either needs the reason code, and
     * setting 1 also needs the rag reason. Extended lines with a wearer employment then update the
     * quantity to be returned per item, flagged by subtype 36.
     */
    private void processLossInSettlement(ReasonCode reasonCodeProcessLostItems,
            RagReason ragReasonProcessLostItems,
            InvoiceHeader ih,
            InvoiceLineProduct invoiceline,
            List<Long> al,
            Plant startPlant) throws Exception, ServerArchipelException {
        int processLossInSettlement = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT");
        if (processLossInSettlement > 0) {
            reasonCodeProcessLostItemsException(reasonCodeProcessLostItems);
        }                                      
        int weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "WEEKSWARNLOSSCHARGE");
        if (processLossInSettlement == 1) {
            ragReasonProcessLostItemsException(ragReasonProcessLostItems);
            uniqueItemProcessor.ragInBatch(al, reasonCodeProcessLostItems, ragReasonProcessLostItems, 
                    true, ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1*weeksWarnLossCharge*7), true, -1);
            pdNonUniqueItem.ragInBatch(al, reasonCodeProcessLostItems, ragReasonProcessLostItems, true, 
                    ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1*weeksWarnLossCharge*7), true);
        } else if (processLossInSettlement == 2) {
            uniqueItemProcessor.makeCOGFromCompleteSettlement(al, reasonCodeProcessLostItems, true, ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1*weeksWarnLossCharge*7));
        }
        pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(), invoiceline.getInvoiceHeader().getInvoiceDate());
        if (invoiceline.getWearerEmployment() != null && invoiceline.isExtend()) {
            for(Object l : al) {
                pdWearerInventory.updateQtytoBeReturned((Long)l, invoiceline.getInvoiceLineSubType() == 36, invoiceline.getBilledQty());
            }
        }
    }

    /**
     * Throws with the settlement message when no rag reason is flagged for lost items.
     */
    private void ragReasonProcessLostItemsException(RagReason ragReasonProcessLostItems) throws Exception {
        if (ragReasonProcessLostItems == null) {
            throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
        }
    }
    /**
     * Only with EDIFAKTOIO or PEPPOL and outside simulation. Non-blank incomplete EDI information
     * on any invoice stops the scan at that invoice and triggers rollback; complete invoices get
     * an EDI info record created when it is missing.
     */
    private boolean isProcessForEDIFAKTOIORollback(ProxyCallbackProgressListener proxyPL, boolean simulationJob, ScheduledProcessLogFile logProcessing, List<InvoiceHeader> invoices, Plant plant) throws ServerArchipelException {
        boolean hasEDIFAKTOIO = systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), 
                ABSModules.EDIFAKTOIO);
        boolean hasPeppol =  systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), 
                ABSModules.PEPPOL);
        for (InvoiceHeader ih: invoices) {
            if (!(hasEDIFAKTOIO || hasPeppol) || simulationJob)  {
                continue;
            }
            String strIncompleteEDIInfo = pdInvoiceHeader.getIncompleteEDIInformation(ih);
            if (strIncompleteEDIInfo != null && !"".equals(strIncompleteEDIInfo.trim())) {
                showMessageNotFinalizedEDI(proxyPL, logProcessing, ih, strIncompleteEDIInfo);
                return true;
            } else {
                if(!pdInvoiceHeader.existsEDIInfo(ih)){
                    pdInvoiceHeader.createOrUpdateEDIInfo(ih, false);
                }
            }
        }
        return false;
    }
    /**
     * Outside invoice maintenance, an invoice is skipped for printing when the debtor's
     * printInvoice is 0, or 2 without external invoices included. It is also skipped when the
     * debtor has a pay-by customer and either pay-by invoices are excluded or that customer's
     * pay-by type is 1.
     */
    private static boolean isSkipInvoice(boolean includeExternalInvoices, boolean includePayByInvoices, boolean fromMaintainInvoices, InvoiceHeader ih) {
        return !fromMaintainInvoices && ((ih.getDebtor().getCustomerBillingInfo().getPrintInvoice() == 0 )  || 
                (ih.getDebtor().getCustomerBillingInfo().getPrintInvoice() == 2 && !includeExternalInvoices) || 
                (ih.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null && 
                (!includePayByInvoices || (ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()  == 1))));
    }

    /**
     * Without INVOICECURRENCY, the unbalanced AR amount is fetched; a non-zero amount is reported
     * as a warning to the listener, or as an error line in the log when there is no listener.
     */
    private void showMessageAmountNotInBalance(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            InvoiceHeader ihAux,
            ARTransaction arTransAux) throws ServerArchipelException {
        double amountNotInBalance = 0;
        if (!systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
            amountNotInBalance = pdARTransaction.getNotInBalanceAmount(arTransAux.getID());
        }
        if(amountNotInBalance != 0) { 
            if (proxyPL != null) {
                proxyPL.setWarningMessage(resSettlement.getString("msgCompleteSettlement_22") + SP + 
                        ihAux.getInvoiceNumber() + SP + resSettlement.getString("msgCompleteSettlement_23") + SP + 
                        amountNotInBalance + ihAux.getCurrency().getCode() + ".");
            } else {
                showMessage(null,logProcessing, resSettlement.getString("msgCompleteSettlement_22") + SP + 
                        ihAux.getInvoiceNumber() + SP + resSettlement.getString("msgCompleteSettlement_23") + SP + 
                        amountNotInBalance + ihAux.getCurrency().getCode() + ".", true);
            }
        }
    }
    /**
     * Adds the rounding detail when rounding is enabled and the invoice has a rounding amount,
     * then writes every detail linked to arTrans. When the currencies differ, the plant-currency
     * amount is amount times rate, rounded to plant decimals; for example, 100.0 at 0.9 gives
     * 90.00 with 2 decimals. Otherwise it is the amount rounded to invoice decimals.
     */
    private void createARTransDetail(TurnoverGroup tgRoundInvoiceAmnt,
            Currency plantCurrency,
            int roundTotalAmntInvoice,
            boolean calculateAmount,
            InvoiceHeader ih,
            ARTransaction arTrans,
            List<ARTransactionDetail> arDetails) throws ServerArchipelException {
        if (roundTotalAmntInvoice > 0 && ih.getRoundingAmount() != 0) {
            HashMap mapRoundInvoiceAmnt = new HashMap(1);
            mapRoundInvoiceAmnt.put(tgRoundInvoiceAmnt.getID()+"||"+ih.getInvoiceBusinessUnit().getID(), ih.getRoundingAmount());
            fillARTransactionDetailForInvoiceLine(arDetails, mapRoundInvoiceAmnt);
        }
        for (ARTransactionDetail arTransDetail : arDetails) {
            arTransDetail.setArtransaction(arTrans);
            if (calculateAmount) {
                if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
                    // With INVOICECURRENCY the plant currency's rate is used; otherwise the
                    // invoice currency's rate is used.
                    arTransDetail.setAmountInPlantCurrency(arTransDetail.getAmount()*plantCurrency.getExchangeRate());
                } else {
                    arTransDetail.setAmountInPlantCurrency(arTransDetail.getAmount()*ih.getCurrency().getExchangeRate());
                }
                arTransDetail.setAmountInPlantCurrency(ABSNumberUtils.round(arTransDetail.getAmountInPlantCurrency(),plantCurrency.getInvoiceAmountDecimals()));
            } else {
                arTransDetail.setAmountInPlantCurrency(ABSNumberUtils.round(arTransDetail.getAmount(), ih.getCurrency().getInvoiceAmountDecimals()));
            }
            pdARTransactionDetail.create(arTransDetail);
        }
    }
    /**
     * Completes and stores the AR header with its number and date. With INVOICECURRENCY, the
     * exchange-rate date is the invoice date or the day before. When EXCHANGERATEDETERMINATION is
     * set and the currencies differ, the rate and its actual date come from the rate table,
     * keeping 1.0 and the computed date when none is found. Otherwise the plant currency's rate is
     * used.
     */
    private void createArTrans(BusinessUnit startBusinessUnit, InvoiceHeader ih, int fillARTransactionDateSysSetting, InvoiceHeader ihAux, ARTransaction arTransAux) throws ServerArchipelException {
        arTransAux.setInvoiceNumber(ihAux.getInvoiceNumber());                
        arTransAux.setArtransactionDate(AbstractInvoiceGenerator_OldMechanism.computeArTransactionDate(ihAux, fillARTransactionDateSysSetting));
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
            Date exchangeRateDate = exchangeRateDateDetermination == 0?ih.getInvoiceDate():ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1);
            Currency plantCountryCurrency = pdCurrency.getPlantCurrencyByBU(startBusinessUnit.getID()); 
            double exchangeRate=1.0;
            if (exchangeRateDetermination != 0 && plantCountryCurrency.getID() != arTransAux.getCurrency().getID() ) {
                ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(arTransAux.getCurrency().getID(), plantCountryCurrency.getID(), exchangeRateDate);
                if (!exchangeRateValues.isEmpty()) {
                    exchangeRate = (Double)exchangeRateValues.get(0);
                    exchangeRateDate = (Date)exchangeRateValues.get(1);                 
                }
            } else {
                exchangeRate = plantCountryCurrency.getExchangeRate();
            }
            arTransAux.setExchangeRate(exchangeRate);
            arTransAux.setExchangeRateDate(exchangeRateDate);        
            arTransAux.setPlantCountryCurrency(plantCountryCurrency);
        }
        pdARTransaction.create(arTransAux);
    }
    /**
     * An invoice counts as consolidated when either the loaded debtor billing info or the DTO
     * debtor billing info says so; missing parts count as not consolidated.
     */
    private static boolean isConsolidated(InvoiceHeader ih) {
        return (ih.getDebtor() != null && 
              ih.getDebtor().getCustomerBillingInfo() != null &&
              ih.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) 
          ||
              (ih.getDTODebtor() != null && 
               ih.getDTODebtor().getDTOCustomerBillingInfo() != null && 
               ih.getDTODebtor().getDTOCustomerBillingInfo().isConsolidateInvoice());
    }
    /**
     * Fills the shared DTO for this line and lets TurnoverGroupForInvoiceLineProcessing set its
     * turnover group. The subtype table passed depends on the line type: 6 repair, 28 service
     * costs, 31 budget, 12 emblem, otherwise loss; the first three need their module. Any
     * exception is reported for the line and returns false.
     */
    private boolean updateTurnoverGroupInvLine(TurnoverGroupForInvoiceLineProcessingDTO data, boolean hasTextileControlling,
            TurnoverGroup[] turnoverGroupsPerSubtypesRepair,
            TurnoverGroup[] turnoverGroupsPerSubtypesBudget,
            TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts,
            HashMap turnoverGroupsPerSubtypesLoss,
            HashMap<Long,TurnoverGroup> turnoverGroupsPerSubtypesEmblem,
            TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing,
            InvoiceLine il,
            boolean hasVariableServices,
            ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
        int ilt = il.getInvoiceLineType().getType();
        try {
            boolean existsTurnoverGroupOnCustomerLevel = pdTurnoverGroup.existsTurnoverGroupOnCustomerLevel(il.getInvoiceHeader().getCustomer().getID());
            data.setInvoiceline(il);data.setCustomer(il.getInvoiceHeader().getCustomer());
            data.setCurrency(il.getInvoiceHeader().getCurrency());
            data.setTurnoverGroupObligated(true);
            data.setShouldDetermineTurnoverGroupOnCustomerLevel(existsTurnoverGroupOnCustomerLevel);
            if(hasVariableServices && ilt == 6){
                data.setTurnoverGroupsPerSubtypesRepair(turnoverGroupsPerSubtypesRepair);
            }else if (hasSERVICECOSTS && ilt==28){
                data.setTurnoverGroupsPerSubtypesServiceCosts(turnoverGroupsPerSubtypesServiceCosts);
            }else if(hasTextileControlling && ilt == 31){ // budget added lines
                data.setTurnoverGroupsPerSubtypesBudget(turnoverGroupsPerSubtypesBudget);
            }else if(ilt == 12){                                         
                data.setTurnoverGroupsPerSubtypesEmblem(turnoverGroupsPerSubtypesEmblem);                                                                      
            }else
                data.setTurnoverGroupsPerSubtypesLoss(turnoverGroupsPerSubtypesLoss);
            turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
        } catch (Exception ex) {
            ExceptionHandlerServer.writeExceptionToLog(ex, getMessageCustomerAndDate(il.getInvoiceHeader()));
            showMessageNotFinalized(proxyPL,logProcessing, true, ex.getMessage(), getMessageCodeAndDescription(il));
            showMessageNotFinalized(proxyPL,logProcessing, false, null, getMessageCustomerAndDate(il.getInvoiceHeader()));
            return false;
        }  
        return true;
    }
    /**
     * Only for the UND company and outside simulation: validates the credit FOAPAL code of a
     * product line's finishing method, unless FOAPALVALIDATION equals the backslash literal. Code
     * -3 and any other non-zero code fail the line with a message. -1 and -4 have their own
     * messages, and the validator's last message is appended to every failure except -3.
     */
    private boolean checkFopalErrCode(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            InvoiceHeader ih,
            InvoiceLine il,
            boolean simulationJob,
            Plant startPlant) throws ServerArchipelException {
        if (!simulationJob && CustomerCode.UND.getCode().equalsIgnoreCase(getCompanyShortName()) 
                && il instanceof InvoiceLineProduct && ((InvoiceLineProduct)il).getFinishingMethod() != null) {                                            
            if ((!("\\\\".equalsIgnoreCase(systemSettingsAndModulesMgr.getStringSettingValue(startPlant,"FOAPALVALIDATION"))))) {                                                            
                String foapalCode = ((InvoiceLineProduct)il).getFinishingMethod().getCreditFoapalCode();
                ArrayList retValid = ExportInvoicesToUnd.getFoapalOperationCodesAndParts(foapalCode);
                int errCode = ExportInvoicesToUnd.isFoapalCodeValid(systemSettingsAndModulesMgr.getStringSettingValue(startPlant,"FOAPALVALIDATION"), 
                        systemSettingsAndModulesMgr.getIntSettingValue(startPlant,"FOAPALVALIDATIONRESPONSE"), 
                        retValid, foapalCode, true);    
                if (errCode == -3) { 
                    String errMsg = resUndExport.getString("msgIllegalFoapal");
                    showMessageNotFinalized(proxyPL,logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
                    return true;
                }
                if (errCode != 0) {
                    String errMsg = errCode == -1 ? 
                            resUndExport.getString("msgFoapalCodeEmpty") + SP + resUndExport.getString("errFinMeth1") + SP + 
                                    ((InvoiceLineProduct)il).getFinishingMethod().getCode() + resUndExport.getString("errFinMeth2") :
                                    (errCode == -4 ? resUndExport.getString("msgFoapalExpired"):   
                                        resUndExport.getString("msgFoapal") + SP + foapalCode + SP + resUndExport.getString("errFinMeth1") + 
                                        SP + ((InvoiceLineProduct)il).getFinishingMethod().getCode() + resUndExport.getString("errFinMeth2") + 
                                        SP + resUndExport.getString("msgIllegalChars")) + SP + ExportInvoicesToUnd.lastErrorMsg;                                                                     
                    showMessageNotFinalized(proxyPL,logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Builds the AR header without storing it: debit 'D' for the invoice's business unit, with the
     * debtor as bill-to link and the customer as DelTo link. Under credit squeeze type 1 the
     * amount is pre-billed plus credit limit rounded to 6 decimals; otherwise it is pre-billed
     * alone. The transaction is open when the amount is non-zero. Payment type is 0 for collection
     * type 1, else 1. The route comes from the RAS lookup at the invoice end date or from the
     * header's route stop.
     */
    private ARTransaction buildARTTransaction(InvoiceHeader ih, BusinessUnit theOnlyBU, int fillARTransactionDateSysSetting, ARTransactionType arTransactionType, Plant startPlant, boolean isCreateARTransaction) throws ServerArchipelException {
        if (!isCreateARTransaction) {
            return null;
        }
        ARTransaction arTrans = new ARTransaction();
        arTrans.setBusinessUnit(ih.getInvoiceBusinessUnit());
        arTrans.setBillToCustomerLinK( new CustomerLink(ih.getDebtor().getID()) );
        arTrans.setDelToCustomerLink( new CustomerLink(ih.getCustomer().getID()) );
        arTrans.setArtransactionDate(AbstractInvoiceGenerator_OldMechanism.computeArTransactionDate(ih, fillARTransactionDateSysSetting));
        arTrans.setDebitCredit("D");
        arTrans.setARTransactionType(arTransactionType);
        arTrans.setCurrency(ih.getCurrency());
        arTrans.setTotalAppliedAmount(0);
        if (systemSettingsAndModulesMgr.getBooleanSettingValue(startPlant, "CREDITSQUEEZETOAR") &&
                systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "CREDITSQUEEZETYPE") == 1) {
            arTrans.setAmount(ABSNumberUtils.round(ih.getPreBilledAmount()+ih.getCreditLimitAmount(),6));
        } else {         
            arTrans.setAmount(ih.getPreBilledAmount());
        }
        if (ih.getRealCollectionType() == 1) {
            arTrans.setPaymenttype(0);
        } else {
            arTrans.setPaymenttype(1);
        }
        arTrans.setInvoiceHeader(ih);
        arTrans.setIsOpen_YN(arTrans.getAmount() != 0.0);
        if(systemSettingsAndModulesMgr.hasModuleForPlant(startPlant.getCode(), ABSModules.RAS)) {
               Route r = pdRouteStop.getMinRouteForCustomer(ih.getCustomer().getID(), ih.getEndDate());
               arTrans.setRoute(r);
        } else {
            arTrans.setRoute(ih.getRouteStop() != null ? ih.getRouteStop().getRoute() : null);
        }
        arTrans.setOrigin(1);
        // theOnlyBU avoids the lookup when only one business unit exists. A lookup returning null
        // falls back to the customer's default business unit.
        BusinessUnit processBU = theOnlyBU != null ? theOnlyBU:pdInvoiceHeader.getProcessBUForARTransaction(ih.getID(), true, ih.getCustomer().getDefaultBU().getID());
        if (processBU == null) {
            processBU = ih.getCustomer().getDefaultBU();
        }
        arTrans.setProcessBusinessUnit(processBU);   
        if ( ih.getInvoiceHeaderClient() != null && ih.getInvoiceHeaderClient().getClient() != null) {
            arTrans.setClientLink( new ClientLink(ih.getInvoiceHeaderClient().getClient().getID()) );
        }
        return arTrans;
    }
    /**
     * Type 2 invoices with a positive amount to pay are dated today unless manual invoice dates
     * are allowed. Other invoices are moved to today only with RESTRICTINVOICEDATE, when their
     * date falls in an earlier month, and a message names both dates. A date earlier in the
     * current month is kept.
     */
    private void setInvInvoiceDate(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, List<InvoiceHeader> invoices) {
        for (InvoiceHeader ih : invoices) {
            if(ih.getInvoiceType() == 2 && ih.getPayThisAmount() > 0){
                if(!isAllowManualInvoiceDateSS){
                    ih.setInvoiceDate(Date.valueOf(LocalDate.now()));
                } 
            }else{
                if(isRestrictInvoiceDateSS && ABSDateUtils.compareSQLDateMonths(ih.getInvoiceDate(), Date.valueOf(LocalDate.now()))  < 0) {
                    Date currentDate =  Date.valueOf(LocalDate.now());
                    String msg = res.getString("msgInvoiceDateChange1")+SP+ABSStringUtils.getABSDateFormatted(Locale.getDefault(), ih.getInvoiceDate())+SP+res.getString("msgInvoiceDateChange2")+SP+ABSStringUtils.getABSDateFormatted(Locale.getDefault(), currentDate)+SP+res.getString("msgInvoiceDateChange3");
                    showMessage(proxyPL,logProcessing,msg,false);
                    ih.setInvoiceDate(Date.valueOf(LocalDate.now()));
                }
            }
        }
    }
    /**
     * CREATEPDFINVOICE 0 exports when the debtor's sendInvoiceBy is 2, 1 exports always, and 2
     * exports when it is 2 or 3. Any other value, or missing billing info under 0 or 2, means no
     * export.
     */
    private static boolean calculateExportToPDF(InvoiceHeader ih,
            int createPDFInvoice) {
        return switch (createPDFInvoice) {
            case 0 -> ih.getDebtor().getCustomerBillingInfo()!=null && ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 2;
            case 1 -> true;
            case 2 ->
                    ih.getDebtor().getCustomerBillingInfo() != null && (ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 2 || ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 3);
            default -> false;
        };
    }
    /**
     * Reloads customer data for invoicing but keeps the name held before the reload as the legal
     * name. The debtor's billing info, and that of its pay-by customer, is loaded only when
     * absent. Without a pay-by customer on the header, a debtor with ID -1 is replaced by the
     * customer's debtor. The pay-by customer then comes from the debtor's billing info, or is the
     * debtor itself when its pay-by type is above 0; load errors there are ignored.
     */
    private void loadDebtorInfo(InvoiceHeader ih) throws ServerArchipelException {
        String customerName = ih.getCustomer().getName();
        pdCustomer.loadCustomerInfoForInvoice(ih.getCustomer());
        ih.getCustomer().setLegalName(customerName);
        if (ih.getDebtor().getCustomerBillingInfo() == null) {
            ih.getDebtor().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getID()));
            pdCustomerBillingInfo.loadInfo((ih.getDebtor().getCustomerBillingInfo()), false);
            if (ih.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID()));
                pdCustomerBillingInfo.loadInfo(ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo(), false);
            }
        }
        if ((ih.getPayByCustomer() == null) && (ih.getDebtor() != null)) {
            if (ih.getDebtor().getID() == -1) {
                ih.setDebtor(ih.getCustomer().getDebtor());
            }
            CustomerBillingInfo cbi = new CustomerBillingInfo(ih.getDebtor().getID());
            try {
                pdCustomerBillingInfo.loadInfo(cbi, false);
                if (cbi.getPayByCustomer() != null) {
                    ih.setPayByCustomer(cbi.getPayByCustomer());
                } else if (cbi.getPayByCustomerType() > 0) {
                    ih.setPayByCustomer(ih.getDebtor());
                }
            } catch (Exception e) {
            }
        }
    }
    /**
     * Marks the customer's possibly lost items as charged for loss and returns the
     * wearer-inventory IDs to process later. With PROCESSLOSSINSETTLEMENT above 0, inventories
     * with a negative max inventory are settled at once, one by one: 1 rags them and needs the rag
     * reason, 2 calls makeCOGFromCompleteSettlement. The rest are returned; with 0, nothing is
     * returned.
     */
    private List<Long> processPossibleLoss(ReasonCode reasonCodeProcessLostItems, RagReason ragReasonProcessLostItems, InvoiceHeader ih, Plant startPlant, boolean isProcess) throws ServerArchipelException {
        List<Long> wiLinesForRagInBatchOrMakeCOG = new ArrayList<>();
        if (!isProcess) {
            return wiLinesForRagInBatchOrMakeCOG;
        }
        int weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "WEEKSWARNLOSSCHARGE");
        int processLossInSettlement = systemSettingsAndModulesMgr.getIntSettingValue(startPlant, "PROCESSLOSSINSETTLEMENT");
        ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(ih.getCustomer().getID(), ih.getInvoiceDate(), ih.getCustomer().getGarmentInsurance(), weeksWarnLossCharge, processLossInSettlement > 0);
        if (al != null && !al.isEmpty()){ 
            pdUniqueItemNonPool.updateChargedForLoss(al, null, null, true);
            pdNonUniqueItem.updateChargedForLoss(al, null, null);
            if (processLossInSettlement > 0) {
                Iterator itt = al.iterator();
                while (itt.hasNext()) {
                    WearerInventory wi = (WearerInventory)itt.next();
                    if (wi.getMaxInventory() < 0){
                        List<Long> wiList = new ArrayList<>();
                        wiList.add(wi.getID());
                        if (processLossInSettlement == 1) {
                            if (ragReasonProcessLostItems == null ) {
                                throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_30"));
                            }
                            uniqueItemProcessor.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, 
                                    true, ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1*weeksWarnLossCharge*7), true, -1);
                            pdNonUniqueItem.ragInBatch(wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems, 
                                    true, ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1*weeksWarnLossCharge*7), true);
                        } else {
                            if (processLossInSettlement == 2) {
                                uniqueItemProcessor.makeCOGFromCompleteSettlement(wiList, reasonCodeProcessLostItems, true, 
                                        ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(), -1*weeksWarnLossCharge*7));    
                            }
                        }
                    } else {
                        wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
                    }
                }
            }
        }
        return wiLinesForRagInBatchOrMakeCOG;
    }
    /**
     * Outside the US tax definition, the tax groups of the customer's country are appended to the
     * cache unless a group for that country is already there; a country without tax groups throws.
     * Under the US definition, the invoice's tax authorities replace taxAuthoritiesUS.
     */
    private void getTaxes(InvoiceHeader ih) throws ServerArchipelException {
        if (!systemSettingsAndModulesMgr.isTaxDefinitionUS(session)) {
            if (taxes.stream().anyMatch((t -> t.getCountry().getID() == ih.getCustomer().getCountry().getID()))) {
                return;
            }
            List<TaxGroup> countryTaxes = pdTaxGroup.loadTaxGroupsForCountry(ih.getCustomer().getCountry().getID());
            if (countryTaxes == null || countryTaxes.isEmpty()) {
                throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
            }
            taxes.addAll(countryTaxes);
        } else {
            taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(ih);
        }
    }
    /**
     * Only for the UND company: each customer's remark is validated as a FOAPAL code, unless it is
     * NO FOAPAL or FOAPALVALIDATION equals the backslash literal. The first invalid code is
     * reported and returns true. -1 and -4 have their own messages, and only the generic message
     * carries the validator's last message.
     */
    private boolean checkFoapalCode(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            List<InvoiceHeader> invoices,
            Plant startPlant) throws ServerArchipelException {
        if (CustomerCode.UND.getCode().equalsIgnoreCase(getCompanyShortName())) {
            String foapalValidation = systemSettingsAndModulesMgr.getStringSettingValue(startPlant,"FOAPALVALIDATION"); 
            for (InvoiceHeader ih : invoices) {    
                String foapalCode = ih.getCustomer().getRemark();
                if (!("NO FOAPAL".equals(foapalCode)) && (!("\\\\".equalsIgnoreCase(foapalValidation)))) {
                    ArrayList retValid = ExportInvoicesToUnd.getFoapalOperationCodesAndParts(foapalCode);
                    int errCode = ExportInvoicesToUnd.isFoapalCodeValid(foapalValidation, 
                            systemSettingsAndModulesMgr.getIntSettingValue(startPlant,"FOAPALVALIDATIONRESPONSE"), 
                            retValid, foapalCode, true); 
                    if (errCode == -3) {
                        String errMsg = resUndExport.getString("msgIllegalFoapal");
                        showMessageNotFinalized(proxyPL,logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
                        return true;
                    }
                    if (errCode != 0) {
                        String errMsg = errCode == -1 ? 
                                    resUndExport.getString("msgFoapalCust1") + SP + ih.getCustomer().getNumber() + SP + 
                                    resUndExport.getString("msgFoapalCust2"): 
                                        (errCode == -4 ? resUndExport.getString("msgFoapalExpired"):   
                                            resUndExport.getString("msgFoapal") + SP + foapalCode + SP + resUndExport.getString("errCust1") + 
                                            SP + ih.getCustomer().getNumber() + resUndExport.getString("errCust2") + 
                                            SP + resUndExport.getString("msgIllegalChars") + SP + ExportInvoicesToUnd.lastErrorMsg);       
                        showMessageNotFinalized(proxyPL,logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
                        return true;                                        
                    }
                }
            }
        }        
        return false;
    }
    /**
     * Delegates to an AcceptGiroReferenceProcedures bean fetched on each call, passing this
     * instance's message bundle.
     */
    public void fillAcceptGiroFields(InvoiceHeader ih, int acceptGiroFormat, ScheduledProcessLogFile logProcessing,Currency plantCurrency) throws ServerArchipelException, IOException{
        AcceptGiroReferenceProcedures acceptGiroReferenceProcedures = Main.getBean(AcceptGiroReferenceProcedures.class);
        acceptGiroReferenceProcedures.fillAcceptGiroFields(res, ih, acceptGiroFormat, logProcessing,plantCurrency);                                
    }
    /**
     * Tolerates a null log; a failure while ending it is only logged.
     */
    private void closeLog(ScheduledProcessLogFile logProcessing) {
        try {
            if (logProcessing != null) {
                logProcessing.end();
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError_closing"));
        }
    }

    /**
     * Merges the amounts into arDetails. For example, key 12||3 with 40.0 adds 40.0 to the detail
     * for turnover group 12 and business unit 3, or appends a new detail flagged 'I' with that
     * amount. A null or empty map changes nothing.
     */
    private static void fillARTransactionDetailForInvoiceLine(List<ARTransactionDetail> arDetails, Map<String,Double> amountPerTog) {
        if (amountPerTog == null || amountPerTog.size() < 1) {
            return;
        }
        // keys have the form "<turnoverGroupID>||<businessUnitID>"
        for (Map.Entry<String,Double> entry : amountPerTog.entrySet()) {
            boolean found = false;
            String key = entry.getKey();
            double amount = entry.getValue();
            for (ARTransactionDetail arTransDetail : arDetails) {
                if (arTransDetail.getTurnoverGroup().getID() == Long.parseLong(key.substring(0, key.indexOf("||"))) && 
                        (arTransDetail.getBusinessUnit().getID() == Long.parseLong(key.substring(key.indexOf("||")+2)))) {
                    arTransDetail.setAmount(arTransDetail.getAmount()+amount);
                    found = true;
                    break;
                }
            }
            if (!found) {
                ARTransactionDetail arTransDetail;
                arTransDetail = new ARTransactionDetail();
                arTransDetail.setDbFlag('I');
                arTransDetail.setAmount(amount);
                arTransDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));
                arTransDetail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||")+2))));
                arDetails.add(arTransDetail);
            }
        }
    }
    /**
     * Synchronized and static, reading the shared settingLogDestination. Logs go to an INVOICE
     * subfolder of the configured log folder, or to a relative INVOICE folder when none is set.
     * The file is stamped with the current time in the pattern yyyyMMdd_HHhmm. A creation failure
     * is logged and returns null.
     */
    protected static synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName, long absLogProcessJobID) {
        Calendar cal = ABSCalendar.getInstance();
        String folder = null;
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() +File.separatorChar+ "INVOICE";
        } else {
            folder = "INVOICE";
        }
        try {
            return new ScheduledProcessLogFile(fileName, 
                DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(cal.getTime().toInstant().atZone(ZoneId.systemDefault())), 
                absLogProcessJobID, settingLogDestination, folder);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return null;
        }
    }
    /**
     * Mirrors a message to the listener, when present, as an error or normal message, and always
     * to the log: errors at priority 3, others at 1.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message, boolean error) {
        if (proxyPL != null) {
            if (error) {
                proxyPL.setErrorMessage(message);
            } else {
                proxyPL.setMessage(message);
            }
        }
        if(error) {
            addToLog(fw, message, 3);
        } else {
            addToLog(fw, message, 1);
        }
    }
    private void addToLog(ScheduledProcessLogFile fw, String message) {
        addToLog(fw, message, -1);    
    }
    /**
     * A ServerArchipelException while writing is only logged, so a log write problem doesn't stop
     * finalization.
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        try {
            fw.addMessageLinePlusNewLine(message, priority);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }
    /**
     * Names line types 1 to 25 for messages; higher types such as 26 or 37 print the unknown text.
     */
    private String getLineDescription(int ilt) {
        return switch (ilt) {
            case 1 -> SP + res.getString("msgRENT") + SP;
            case 2 -> SP + res.getString("msgWASH") + SP;
            case 3 -> SP + res.getString("msgSOIL_WEIGHT") + SP;
            case 4 -> SP + res.getString("msgCLEAN_WEIGHT") + SP;
            case 5 -> SP + res.getString("msgSALES") + SP;
            case 6 -> SP + res.getString("msgREPAIR") + SP;
            case 7 -> SP + res.getString("msgREPLACEMENT") + SP;
            case 8 -> SP + res.getString("msgAUTO_REPLACEMENT") + SP;
            case 9 -> SP + res.getString("msgLOSS") + SP;
            case 10 -> SP + res.getString("msgRESIDUALVALUE") + SP;
            case 11 -> SP + res.getString("msgOVERUSE") + SP;
            case 12 -> SP + res.getString("msgPREPEMBLEM") + SP;
            case 13 -> SP + res.getString("msgFINANCE") + SP;
            case 14 -> SP + res.getString("msgCASH_DELAY") + SP;
            case 15 -> SP + res.getString("msgMISCELLANEOUS") + SP;
            case 16 -> SP + res.getString("msgSPECIALCHARGE") + SP;
            case 17 -> SP + res.getString("msgMINIMUMINVOICEAMOUNT") + SP;
            case 18 -> SP + res.getString("msgTAX") + SP;
            case 19 -> SP + res.getString("msgEMBLEMRENT") + SP;
            case 20 -> SP + res.getString("msgLOCKERRENT") + SP;
            case 21 -> SP + res.getString("msgLOCKERSERVICE") + SP;
            case 22 -> SP + res.getString("msgLEASE") + SP;
            case 23 -> SP + res.getString("msgSTOCKCHARGE") + SP;
            case 24 -> SP + res.getString("msgLOST_CUST_RESVAL_CHARGE") + SP;
            case 25 -> SP + res.getString("msgLOST_REVENUE_CHARGE") + SP;
            default -> res.getString("msgUNKNOWN");
        };
    }
    /**
     * Describes the customer number, the debtor name, the client number and name when a client
     * header exists, and the invoice date. A null header yields the no-test-invoices text.
     */
    private String getMessageCustomerAndDate(InvoiceHeader ih) {
        if (ih != null) {
            return res.getString("msgCustomer1") + ih.getCustomer().getNumber() + SP + ih.getDebtor().getName() + SP + 
                    (ih.getInvoiceHeaderClient() != null? res.getString("msgCustomer1") + SP + (ih.getInvoiceHeaderClient() != null ? ih.getInvoiceHeaderClient().getClient().getClientNumber() : -1) + SP + (ih.getInvoiceHeaderClient() != null ? ih.getInvoiceHeaderClient().getClient().getName() : -1) + SP : "") + 
                    res.getString("msginvoice_date1") + SP + ih.getInvoiceDate();
        } else {
            return res.getString("msgNo_test_invoices");
        }
    }
    private String getMessageCodeAndDescription(InvoiceLine il) {
        return res.getString("msgCode") + SP + il.getCode() + res.getString("msgdescription") + SP + il.getDescription();
    }
    /**
     * Composes an optional not-finalized prefix, an optional extra text and the message, and
     * always reports the result as an error.
     */
    private void showMessageNotFinalized(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            boolean invoiceNotFinalized,
            String extraMessage,
            String message) {
        String msg = "";
        msg =  (invoiceNotFinalized?res.getString("msgInvoice_not_finalized")+SP:"") +
                    (extraMessage!=null?extraMessage+SP:"")+
                          message;
        showMessage(proxyPL,logProcessing, msg, true);
    }
    /**
     * Reports a split-up invoice by debtor number and name, invoice date and split-up code.
     */
    private void showMessageNotFinalizedSplitUp(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            InvoiceHeader ih) {
        String msg = "";
        msg =        res.getString("msgInvoice_not_finalized9")+SP+
                     res.getString("msgCustomer1")+SP+ih.getDebtor().getNumber()+SP+ih.getDebtor().getName()+SP+
                     res.getString("msginvoice_date1")+SP+ih.getInvoiceDate()+SP+
                     res.getString("msgInvoice_splitup_code")+SP+ih.getSplitUpCode();
        showMessage(proxyPL,logProcessing, msg, true);
    }
    /**
     * Reports missing EDI information by debtor and invoice date, followed by the text the EDI
     * check returned.
     */
    private void showMessageNotFinalizedEDI(ProxyCallbackProgressListener proxyPL,
            ScheduledProcessLogFile logProcessing,
            InvoiceHeader ih,
            String extraSTR) {
        String msg = "";
        msg =        res.getString("msgInvoice_not_finalized")+SP+
                     res.getString("msgCustomer1")+SP+ih.getDebtor().getNumber()+SP+ih.getDebtor().getName()+SP+
                     res.getString("msginvoice_date1")+SP+ih.getInvoiceDate()+SP+
                     res.getString("msgInvoice_not_finalized13")+SP+
                     extraSTR;
        showMessage(proxyPL,logProcessing, msg, true);
    }
    /**
     * Lets callers reset or preset the counter, which finalizeInvoices only ever increments.
     */
    public void setNumberOfFinalizedInvoices(int numberOfFinalizedInvoices) {
        this.numberOfFinalizedInvoices = numberOfFinalizedInvoices;
    }
    public int getNumberOfFinalizedInvoices() {
        return numberOfFinalizedInvoices;
    }
    public void setFirstInvNo(long firstInvNo) {
        this.firstInvNo = firstInvNo;
    }
    public long getFirstInvNo() {
        return firstInvNo;
    }
    public void setLastInvNo(long lastInvNo) {
        this.lastInvNo = lastInvNo;
    }
    public long getLastInvNo() {
        return lastInvNo;
    }
    /**
     * Total of the run, rounded to plant currency decimals once finalizeInvoices ends; while
     * groups are still running it holds the unrounded sum.
     */
    public double getTotalAmnt() {
        return totalAmnt;
    }
}
