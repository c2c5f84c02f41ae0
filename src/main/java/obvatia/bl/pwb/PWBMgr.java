/*
 * Serves the residential-item screens, scanners, sort devices and web portal by turning each
 * request into calls on the data-access objects held in fields, on PWBService, and on
 * PWBProcedures, ScanProcedures and ClientDeliveryNoteProcessing beans fetched through
 * Main.getBean at the moment of use. Most methods are single delegations; the longer ones build
 * residential item scans, client delivery notes, flags, delivery and weighing history or
 * sort-session locations from loaded objects and store them in a fixed order. Methods marked
 * doCommit commit their work, and the SUPPORTS methods only read or set per-session batch state
 * kept by ServerSessionMgr. The one method that needs its own transaction is entered through
 * runThroughProxy. Each method that reads getShowFlagsPerDialog first calls initialize(null) on
 * the ScanProcedures bean it just fetched.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.CustomerService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.SpecialScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDGender;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.pwb.PDBatch;
import obvatia.dal.pwb.PDBatchColor;
import obvatia.dal.pwb.PDBatchFinishingMethod;
import obvatia.dal.pwb.PDBatchPickUp;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientCategoryInventory;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.pwb.PDClientDeliveryNoteLine;
import obvatia.dal.pwb.PDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.PDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.PDClientFinishingMethod;
import obvatia.dal.pwb.PDClientInvoiceCategory;
import obvatia.dal.pwb.PDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.PDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.PDClientProdFinishingMethod;
import obvatia.dal.pwb.PDClientRentAdjustment;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDDepartmentRoom;
import obvatia.dal.pwb.PDInventoryCategory;
import obvatia.dal.pwb.PDInventoryCategoryProduct;
import obvatia.dal.pwb.PDLTXSortSession;
import obvatia.dal.pwb.PDLTXSortSessionLocContents;
import obvatia.dal.pwb.PDLTXSortSessionLocation;
import obvatia.dal.pwb.PDLTXSortingDeviceMessage;
import obvatia.dal.pwb.PDLTXSortingStation;
import obvatia.dal.pwb.PDLTXSortingStationLocation;
import obvatia.dal.pwb.PDNoBudgetClient;
import obvatia.dal.pwb.PDPresortBatch;
import obvatia.dal.pwb.PDRaggedResidentialItem;
import obvatia.dal.pwb.PDReserveBoxesInBatch;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.pwb.PDResidentialRent;
import obvatia.dal.pwb.PDSortingCabinetBox;
import obvatia.dal.pwb.PDTouchScreenPage;
import obvatia.dal.pwb.PDUniqueResidItemImage;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dal.pwb.PDUniqueResidentialItemFlag;
import obvatia.dal.pwb.PDUniqueResidentialItemProduct;
import obvatia.dal.scan.PDResidentialRepair;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;
import obvatia.bl.applicationaccess.IPrintQueue;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.TransactionType;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.pwb.ClientPDHelper;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.util.SelectionCriteria;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.Session;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.garment.Stay;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.bl.HelperService;
import obvatia.dto.pwb.DTOProductInBatch;
import java.util.Map;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.dto.pwb.DTOClientDeliveryNote;
import obvatia.exceptions.RecordChangedException;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.pwb.DTOClientDeliveryNoteForWeb;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOSortingLocations;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.Route;
import obvatia.bl.product.Color;
import obvatia.bl.product.WashingProcess;
import obvatia.dto.DTOCode;
import obvatia.dto.pwb.DTOCustomerSpecialScansOnBatch;
import obvatia.util.ProcessCancelledException;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.scan.ResidentialRepair;
import obvatia.dto.pwb.DTODelayedBatch;
import obvatia.util.ABSResourceBundle;

/**
 * The class is a Spring service behind a class-based proxy with a class-level AbsTransactional, so
 * transaction settings on a method only take effect when the call comes in through the proxy. A
 * call on this from inside the class, such as closeBatch from offLoadSessionForSortDeviceScan,
 * runs in the caller's transaction. That is why takeOutOfCirculationResidential uses
 * runThroughProxy for its committing branch.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr  extends GenericManager implements IPWBMgr {

    /**
     * Data-access objects, one per table or area. Every load, store, create, remove and query in
     * this class goes through them; the methods hold no other persistent state between calls.
     */
    private PDAddress pdAddress;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDClient pdClient;
    private PWBService pwbService;
    private ApplicationAccessService applicationAccessService;
    private ScanService scanService;
    private DeliveryService deliveryService;
    private CustomerService customerService;
    private PDDepartmentRoom pdDepartmentRoom;
    private PDUniqueResidentialItem pdUniqueResidentialItem;
    private PDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private PDInventoryCategory pdInventoryCategory;
    private PDClientCategoryInventory pdClientCategoryInventory;
    private PDCustomerResidentialSettings pdCustomerResidentialSettings;
    private PDInventoryCategoryProduct pdInventoryCategoryProduct;
    private PDClientContactPerson pdClientContactPerson;
    private PDClientFinishingMethod pdClientFinishingMethod;
    private PDCustomer pdCustomer;
    private PDBusinessUnit pdBusinessUnit;
    private PDRaggedResidentialItem pdRaggedResidentialItem;
    private PDUniqueResidItemImage pdUniqueResidItemImage;
    private PDResidentialItemScan pdResidentialItemScan;
    private PDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private PDWorkstation pdWorkstation;
    private PDBatchColor pdBatchColor;
    private PDTouchScreenPage pdTouchScreenPage;
    private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;
    private PDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private PDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private PDClientDeliveryNote pdClientDeliveryNote;
    private PDBatch pdBatch;
    private PDProduct pdProduct;
    private PDRouteStop pdRouteStop;
    private PDRouteControl pdRouteControl;
    private PDWeighingCategory pdWeighingCategory;
    private PDClientInvoiceCategory pdClientInvoiceCategory;
    private PDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    private PDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
    private PDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
    private PDLabelPrinter pdLabelPrinter;
    private PDLabelLayout pdLabelLayout;
    private PDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
    private PDLTXSortingStationLocation pdLTXSortingStationLocation;
    private PDLTXSortSession pdLTXSortSession;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDLTXSortSessionLocation pdLTXSortSessionLocation;
    private PDLTXSortSessionLocContents pdLTXSortSessionLocContents;
    private PDLTXSortingStation pdLTXSortingStation;
    private PDCustomerActivities pdCustomerActivities;
    private PDPresortBatch pdPresortBatch;
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDResidentialRent pdResidentialRent;
    private PDClientRentAdjustment pdClientRentAdjustment;
    private PDNoBudgetClient pdNoBudgetClient;
    private PDDeliveryHistory pdDeliveryHistory;
    private PDWeighingHistory pdWeighingHistory;
    private PDBatchPickUp pdBatchPickUp;
    private PDDay pdDay;
    private PDStop pdStop;
    private PDFinishingMethod pdFinishingMethod;
    private PDFlag pdFlag;
    private PDReserveBoxesInBatch pdReserveBoxesInBatch;
    private PDClientProdFinishingMethod pdClientProdFinishingMethod;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDSortingCabinetBox pdSortingCabinetBox;
    private PDBatchFinishingMethod pdBatchFinishingMethod;
    private PDResidentialRepair pdResidentialRepair;
    private PDUniqueItem pdUniqueItem;
    private PDGender pdGender;

    /**
     * Session, cache and settings collaborators. serverSessionMgr creates nested dummy sessions
     * and keeps per-session batch state. appServerCache maps status and stay codes to IDs for the
     * session locale. systemSettingsAndModulesMgr answers the module and setting checks that
     * switch behaviour in several methods below.
     */
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Hands the product, size, finishing method, washing process and color change of one item to a
     * PWBProcedures bean fetched on each call. cdnID and outscan go through unchanged, and what
     * the delegate writes is committed on return.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        pwbProcedures.modifyProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID, cdnID, outscan);
    }

    /**
     * Same delegation as modifyProduct, but PWBProcedures.assignProduct takes no delivery note ID
     * and no out-scan flag.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        pwbProcedures.assignProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID);
    }

    /**
     * Returns whatever PWBProcedures.generateLabel builds for the item and printer.
     * shouldInvoiceLabels and dialogType are passed through, and the commit covers any rows the
     * call writes.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels, int dialogType) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return pwbProcedures.generateLabel(uniqueResItem, labelPrinterID, shouldInvoiceLabels, dialogType);
    }

    /**
     * Passes batch, route, note and scan flags to PWBProcedures together with the show-flags
     * setting read for dialog 19. That is the dialog number every in-scan method in this class
     * reads.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        // initialize(null) runs before getShowFlagsPerDialog on the freshly fetched bean; every
        // method here that reads dialog flags keeps this order.
        scanProcedures.initialize(null);
        pwbProcedures.processURIforINSCANBulk(uriID, batchID, routeID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
    }

    /**
     * Client-level variant of the bulk in-scan. It has no batch or route, only the note, the
     * flags, the label-update choice and the client to move to, again with the dialog 19 flags.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        pwbProcedures.processURIforINSCANClient(uriID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
    }

    /**
     * Runs a linen-pool item through the regular in-scan path of ScanProcedures and then detaches
     * it from its client pool.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        // Looks the item up by the primary ID of the scan info in the session's current business
        // unit, with 1 as the last argument.
        UniqueItem currentUniqueItem = scanProcedures.getUniqueItemForScan(uri.getUriPrimaryID(), getSession().getCurrentBusinessUnit().getID(), 1);
        // A null result means nothing is scanned and no pool link is removed.
        if (currentUniqueItem == null) {
            return;
        }
        // Scan mode 1 and the batch code from the scan info are set on the same ScanProcedures
        // instance just before processInScan is called on it. The in-scan itself gets weight 0.0
        // and no extra flags.
        scanProcedures.setScanMode(1, uri.getBatchCode(), null);
        scanProcedures.processInScan(currentUniqueItem, null, true, null, null, false, null, null, 0.0D);
        // The pool link is removed only after processInScan returns normally; if the in-scan
        // throws, this step is skipped.
        pdUniqueItem.removeUniqueItemClientPool(currentUniqueItem.getID());
    }

    /**
     * Read-only check without doCommit; the answer comes entirely from PWBProcedures.
     */
    @Override
    public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return pwbProcedures.validateDateActiveForDummyClient(uriID, batchID, clientRealID);
    }

    /**
     * Presort scans read dialog 21 for their show-flags setting, the same number getURIforPRESORT
     * and processURIforSpecialScan use.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        pwbProcedures.processURIforPRESORT(uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21));
    }

    /**
     * Special scans share the presort dialog's flag setting (21) and pass the SpecialScan choice
     * through to PWBProcedures.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        pwbProcedures.processURIforSpecialScan(uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21), specialScan);
    }

    /**
     * Runs with doCommit, so any note PWBProcedures creates or changes while finding the bulk note
     * for this client, master batch and route is committed.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return pwbProcedures.getClientDeliveryNoteForBulk(clientID, masterBatchID, routeID);
    }

    /**
     * Looks the scanned ID code up for presort, with the dialog 21 flags, without committing.
     */
    @Override
    public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        return pwbProcedures.getURIforPRESORT(idCode, scanProcedures.getShowFlagsPerDialog(21));
    }

    /**
     * Builds the in-scan info for an ID code. Only when the IMAGEVIEWER module is present is the
     * number of stored images of the item added; otherwise the count stays as PWBProcedures left
     * it.
     */
    @Override
    public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        URIScanInfo uri = pwbProcedures.getURIforINSCAN(idCode, batchID, bulkScan, scanProcedures.getShowFlagsPerDialog(19), shouldTriggerUnknownIDException);
        // The image count is read for the item ID carried by the returned scan info.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
            uri.setNoOfImages(pdUniqueResidItemImage.getNumberOfImages(uri.getId()));
        }
        return uri;
    }

    /**
     * Out-scan lookup for sort devices. It reads the dialog 20 flags like the other out-scan and
     * load-scan methods and passes the sort session ID through.
     */
    @Override
    public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID)
            throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        return pwbProcedures.getURIforOUTSCANSORTDEVICE(idCode, batchID, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), sortSessionID);
    }

    /**
     * Assigns a batch to a client selection. It loads and locks the batch and resolves the client,
     * switching to the customer's pool client when the client is inactive and the customer allows
     * it. It then reuses the given note or creates a new client delivery note, and finally moves a
     * batch still at status 0 to status 1.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        Batch batch = new Batch(batchID);
        // The batch is loaded and passed to lockAndGetUpdateInfo before any client or note work.
        // The same object is later written with storeInfo.
        pdBatch.load(batch);
        pdBatch.lockAndGetUpdateInfo(batch);
        Client client = pdClient.getClientByID(clientID);
        // Invoicing extras are loaded on the client. The customer is then filled with its info,
        // its delivery days of type 5 and its residential settings; the settings are read again at
        // the status step below.
        pdClient.loadClientExtraInfoForInvoicing(client);
        Customer customer = client.getCustomer();
        pdCustomer.loadInfo(customer);
        customer.setPwbDeliveryDays(this.pdCustomer.getAllDeliveryDays(customer.getID(), 5));
        customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
        this.pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
        // A copy of the fully loaded customer is taken before any client switch, so a pool client
        // that replaces the original still gets the same customer data attached.
        Customer savCustomer = (Customer)customer.makeCopy();
        // The switch is considered only when compareSQLDates(dateInactive, today) is below 1, that
        // is zero or negative. It also needs the customer's AllowInactiveClients setting to be 2.
        if (ABSDateUtils.compareSQLDates(client.getDateInactive(), Date.valueOf(LocalDate.now())) < 1) {
            if (customer.getCustomerResidentialSettings().getAllowInactiveClients() == 2) {
                client = pdClient.getPoolClient(customer.getCustomerResidentialSettings(), client);
                client.setCustomer(savCustomer);
                // A note ID of -1 means none was given. For the pool client, its note in this
                // batch is then looked up, and the returned ID is used below, where -1 still leads
                // to a new note.
                if (cdNoteID == -1L) {
                    cdNoteID = getClientDelNoteIDInBatch(client.getID(), batchID);
                }
            }
        }
        // determineClient runs for every selection, pool client or not, and its result replaces
        // the client. The loaded customer is then attached to that result.
        client = pwbProcedures.determineClient(client.getID(), customer.getID());
        client.setCustomer(customer);
        // -1 marks no weighing category here and, two lines down, no route stop; only real IDs are
        // loaded and passed on.
        WeighingCategory wc = (weighingCategoryID == -1L) ? null : new WeighingCategory(weighingCategoryID);
        if (wc != null) {
            pdWeighingCategory.loadInfo(wc);
        }
        RouteStop rs = (routeStopID == -1L) ? null : new RouteStop(routeStopID);
        if (rs != null) {
            pdRouteStop.loadInfo(rs);
        }
        ClientDeliveryNote cdn = null;
        // With a note ID the existing note is only loaded, not changed. Without one, a new note is
        // created from the weighing, address, remark and route stop data, with the three trailing
        // flags false.
        if (cdNoteID != -1L) {
            cdn = new ClientDeliveryNote(cdNoteID);
            pdClientDeliveryNote.loadInfo(cdn);
        } else {
            cdn = pwbProcedures.createClientDeliveryNote(batch, client, name, address, remark, wc, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, rs, originCDN, false, false, false);
        }
        // Only a batch still at status 0 is touched. It moves to 1 and, when a customer ID was
        // given and the customer is a presort or bulk out-scan customer, it gets that customer.
        if (batch.getStatus() == 0) {
            batch.setStatus(1);
            CustomerResidentialSettings crs = client.getCustomer().getCustomerResidentialSettings();
            if (customerID != -1L && (crs.isPresortCustomer() || crs.isOutscanBulk())) {
                batch.setCustomer(customer);
            }
            // The route of the given route stop wins. Otherwise a batch without a route gets one
            // from PWBService.getRouteForBatch, again only for presort or bulk out-scan customers
            // with a customer ID.
            if (rs != null) {
                batch.setRoute(rs.getRoute());
            } else if (batch.getRoute() == null &&
                    customerID != -1L && (crs.isPresortCustomer() || crs.isOutscanBulk())) {
                // getRouteForBatch runs after setCustomer above, so it sees the customer already
                // on the batch.
                batch.setRoute(this.pwbService.getRouteForBatch(batch));
            }
            this.pdBatch.storeInfo(batch);
        }
        return cdn;
    }

    /**
     * Lowest client of the customer as PDClient picks it; getMaxClient below is the matching
     * highest.
     */
    @Override
    public PersistentObject getMinClient(long customer_id) throws ServerArchipelException {
        return this.pdClient.getMinClient(customer_id);
    }

    @Override
    public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException {
        return this.pdClient.getMaxClient(customer_id);
    }

    /**
     * Loads the client by ID and then its details onto the same object, so callers get one filled
     * instance.
     */
    @Override
    public PersistentObject getClient(long id) throws ServerArchipelException {
        Client client = this.pdClient.getClientByID(id);
        this.pdClient.loadDetails(client);
        return client;
    }

    /**
     * Adds the gender lookup on top of getClient and returns the same client object.
     */
    @Override
    public PersistentObject getClientForWeb(long id) throws ServerArchipelException {
        Client client = (Client)getClient(id);
        this.pdGender.loadInfo(client.getGender());
        return client;
    }

    /**
     * Stores a client. For a private person whose delivery point was cleared, it also removes the
     * old delivery point and its address.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void updateClient(Client obj) throws ServerArchipelException {
        DeliveryPoint dp = null;
        // Only a ClientPrivatePerson without a delivery point triggers the cleanup. The old
        // delivery point is read from the database before store writes the client, because the
        // object being stored no longer carries it.
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson)obj;
            if (cpp.getDeliveryPoint() == null) {
                ClientPrivatePerson oldCpp = (ClientPrivatePerson)this.pdClient.getClientByID(obj.getID());
                dp = oldCpp.getDeliveryPoint();
            }
        }
        this.pdClient.store(obj);
        // The old delivery point is loaded first so its delivery address ID is known; then the
        // point and that address are removed in that order.
        if (dp != null) {
            this.pdDeliveryPoint.loadInfo(dp);
            this.pdDeliveryPoint.remove(dp.getID());
            this.pdAddress.remove(dp.getDeliveryAddress().getID());
        }
    }

    /**
     * Deletion rules live in PWBService.deleteClient; this method only adds the commit.
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void deleteClient(long id) throws ServerArchipelException {
        this.pwbService.deleteClient(id);
    }

	/**
	 * Asks a ClientPDHelper bean, fetched per call, whether any unique item is linked to the
	 * client.
	 */
	public boolean existsUriForClient(long clientID) throws ServerArchipelException {
		return Main.getBean(ClientPDHelper.class).existsUriForClient(clientID);
	}

	/* ResidentialItems start */
	public List<ClientResident> getAllClientResidents(SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException {
		return pdClient.getCollectionResidents(sc, onlyActive);
	}

	/* ABSWebPortal */
	public List<ClientResident> getAllResidentsForWeb(SelectionCriteria sc, List filters, WebLanguagesDTO webLanguages)
			throws ServerArchipelException {
		return pdClient.getAllResidentsForWeb(sc, filters, webLanguages);
	}

	public List<Customer> getAllCustomerForMoveClientOnWeb(long excludedCustomerId, long webUserId)
			throws ServerArchipelException {
		return pdCustomer.getCustomersForMoveClientOnWeb(excludedCustomerId, webUserId);
	}

	public boolean existsClientNoForCustomer(long customerId, long clientNo) throws ServerArchipelException {
		return pdClient.existsClientNoForCustomer(customerId, clientNo);
	}

	/**
	 * Moves the item to the client, records a scan (transaction type 83) and optionally reprints
	 * its label. A ServerArchipelException is logged and thrown again, so null is returned only
	 * for a run with reprintLabel false.
	 */
	@AbsTransactional(doCommit = true)
	public IPrintQueue moveUniqueResidentialItemFromWeb(long clientID, long uniqueResidentialItemID, long flagID,
			List<UniqueResidentialItemFlag> flags, String webUserName, boolean reprintLabel)
			throws ServerArchipelException {
		try {

			// The client is read by ID. Only its type matters below, where a ClientResident
			// supplies the department room of the scan.
			Client clientResident = new Client(clientID);
			clientResident = pdClient.getClientByID(clientID);
			UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem(uniqueResidentialItemID);
			// moveToClient receives the bare item with only its ID, plus -1 and true. The item is
			// loaded afterwards so the scan below carries the state after the move, including its
			// client and business unit.
			pdUniqueResidentialItem.moveToClient(clientID, -1L, uniqueResidentialItem, true);
			pdUniqueResidentialItem.load(uniqueResidentialItem);
			// Product, size and finishing method for the scan come from the item's product row,
			// which is loaded separately from the item itself.
			UniqueResidentialItemProduct urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			pdUniqueResidentialItemProduct.load(urip);

			Date today = Date.valueOf(LocalDate.now());
			// The existing link of this flag to the item, if any. With flagID 0 the lookup is
			// still made, but the new-flag branch below then stores the list unchanged.
			UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uniqueResidentialItemID,
					flagID);
			// Flags are handled only when a flag ID or a non-empty list is given. flags must be
			// non-null when flagID is 0 or when no existing link is found, because the list is
			// read in both cases.
			if (flagID != 0 || !flags.isEmpty()) {
				if (urif != null) {
					// An existing flag whose start date compares after today is pulled back to
					// today and stored as an update. One that already started is left as it is.
					if (ABSDateUtils.compareSQLDates(urif.getStartDate(), today) > 0) {
						urif.setUniqueResidentialItemID(uniqueResidentialItemID);
						urif.setStartDate(today);
						urif.setDbFlag('U');
						List<UniqueResidentialItemFlag> flagsToStore = new ArrayList<UniqueResidentialItemFlag>();
						flagsToStore.add(urif);
						pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flagsToStore);
					}
				} else {
					// When a flag ID is given, each new flag gets it before storing, so every
					// entry in the list carries the same ID.
					if (flagID != 0) {
						for (UniqueResidentialItemFlag flag : flags) {
							flag.setID(flagID);
						}
					}
					pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
				}
			}
			// The move is recorded as a residential item scan built from the reloaded item and its
			// product row, with the current time as both scan and record timestamp.
			ResidentialItemScan ris = new ResidentialItemScan();
			ris.setScanTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			ris.setUniqueResidentialItem(uniqueResidentialItem);
			ris.setBusinessUnit(uniqueResidentialItem.getBusinessunit());
			ris.setPrimaryID(uniqueResidentialItem.getPrimaryid());
			ris.setCustomer(uniqueResidentialItem.getClient().getCustomer());
			ris.setClient(uniqueResidentialItem.getClient());
			// instanceof tests the object returned by getClientByID, so the department room is set
			// only when that lookup yields a resident.
			if (clientResident instanceof ClientResident) {
				ris.setDepartmentRoom(((ClientResident) clientResident).getDepartmentRoom());
			}
			ris.setStatus(uniqueResidentialItem.getStatus());
			ris.setStay(uniqueResidentialItem.getStay());
			ris.setProduct(urip.getProduct());
			ris.setSizeDefinition(urip.getSizeDefinition());
			ris.setFinishingMethod(urip.getFinishingMethod());
			ris.setScanStation(webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);
			ris.setRoute(null);
			// Year, week and day number come from today through the ABSDateUtils calendar helpers,
			// not from the scan timestamp. The employee number is 0 and no route is set.
			ris.setYear(ABSDateUtils.getYearNumber(today));
			ris.setWeek(ABSDateUtils.getWeekNumber(today));
			ris.setDayNo(ABSDateUtils.getABSDayOfWeek(today));
			ris.setEmployeeNumber(0L);
			// Transaction type PWBService.TT_MOVE marks the scan as a move.
			ris.setTransactionType(new TransactionType(PWBService.TT_MOVE));
			pdResidentialItemScan.create(ris);

			// Without a reprint the method ends after the scan. With one, the label is queued
			// through reprintLabelWEB, with the same shortened user name as station.
			if (!reprintLabel) {
				return null;
			}

			return reprintLabelWEB(uniqueResidentialItem.getID(),
					webUserName.length() > 10 ? webUserName.substring(0, 11) : webUserName);

		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Error at move Unique Residential Item from web!");
			throw e;
		}
	}

	/* ABSWebPortal */
	public long getActiveClientNumberIfOnlyOne(long customerID, long delDateL, boolean onlyResidentsWithNoStops)
			throws ServerArchipelException {
		// The delivery date arrives as a long and is turned into a java.sql.Date with
		// ABSDateUtils.fromLongToDate before the lookup.
		Date delDate = ABSDateUtils.fromLongToDate(delDateL);
		return pdClient.getActiveClientNumberIfOnlyOne(customerID, delDate, onlyResidentsWithNoStops);
	}

	/* ABSWebPortal */
	public List<ClientPrivatePerson> getAllClientPrivatePersons(SelectionCriteria sc, boolean onlyActive)
			throws ServerArchipelException {
		return pdClient.getCollectionPrivatePersons(sc, onlyActive);
	}

	public List<Client> getClientCollectionForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdClient.getCollectionForCombo(sc);
	}

	/**
	 * Passes an empty string and false as the last two arguments of PWBService.moveClient; all
	 * other arguments go through unchanged.
	 */
	@AbsTransactional(doCommit = true)
	public String moveClient(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, boolean bMoveContactPersons,
			long reasonCodeForRent, int presortNumber) throws ServerArchipelException {

		return pwbService.moveClient(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID,
				toClientNumber, toFlagID, bMoveContactPersons, reasonCodeForRent, presortNumber, "", false);
	}

	/**
	 * Web move with an admin number. Unlike moveClient, no contact-person, rent-reason or presort
	 * arguments are passed.
	 */
	@AbsTransactional(doCommit = true)
	public String moveClientOnWeb(long fromClientID, long toCustomerID, long toDepartmentRoomID,
			long toClientInvoiceCategoryID, long toClientNumber, long toFlagID, String adminNo)
			throws ServerArchipelException {

		return pwbService.moveClientOnWeb(fromClientID, toCustomerID, toDepartmentRoomID, toClientInvoiceCategoryID,
				toClientNumber, toFlagID, adminNo);
	}

	/* ABSWebPortal */
	@AbsTransactional(doCommit = true)
	public List<PrintQueueResidentialItem> moveClientItemsAndReprintLabels(long fromClientID, long toClientID,
			long fromBU, long toBU, long toFlagID, String remark, List products, boolean reprintLabels)
			throws ServerArchipelException {
		// Collects the items to move from a mixed list and moves each one to the target client and
		// business unit. It sets or refreshes the target flag, records a move scan, and can
		// reprint labels for all moved items.
		ArrayList uniqueItems = new ArrayList();

		List uriProd = null;
		Object prodObj = null;
		// Each entry is either a CustomerProdSizeFM, which expands to many items, or a single
		// UniqueResidentialItemProduct; entries of any other type are ignored.
		for (int i = 0; i < products.size(); i++) {
			prodObj = products.get(i);
			if (prodObj instanceof CustomerProdSizeFM) {
				CustomerProdSizeFM prod = (CustomerProdSizeFM) prodObj;
				uriProd = null;
				// With a product, every item of fromClient carrying that product is taken. Without
				// one, the client's items in status UR/20 are taken through a selection on client
				// and status.
				if (prod.getProduct() != null) {
					uriProd = pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(fromClientID,
							prod.getProduct().getID());
				} else {
					long unassignedStatusID = appServerCache.getStatusID("UR", "20", getSession().getLocale());
					SelectionCriteria sc = new SelectionCriteria();
					sc.addCondition("client", 1, Long.valueOf(fromClientID), 9);
					sc.addCondition("status", 1, Long.valueOf(unassignedStatusID), 9);
					uriProd = pdUniqueResidentialItem.getCollection(sc);
				}
				uniqueItems.addAll(uriProd);
			} else if (prodObj instanceof UniqueResidentialItemProduct) {
				uniqueItems.add((UniqueResidentialItemProduct) prodObj);
			}
		}
		// Nothing to move gives null rather than an empty list, and no client or business unit is
		// loaded.
		if (uniqueItems.isEmpty()) {
			return null;
		}

		Date today = Date.valueOf(LocalDate.now());
		Client toClient = pdClient.getClientByID(toClientID);
		BusinessUnit custDestBu = new BusinessUnit(toBU);
		pdBusinessUnit.loadInfo(custDestBu);
		// The business unit used for the move is the customer's process business unit for
		// residential products when that ID is positive, else the destination unit toBU. For
		// example, a result of 0 falls back to toBU.
		long plpcProcesBuID = pdCustomerActivities.getProcessBUForPWBProduct(toClient.getCustomer().getID());
		BusinessUnit plpcBu = custDestBu;
		if (plpcProcesBuID <= 0) {
			plpcProcesBuID = custDestBu.getID();
		} else {
			plpcBu = new BusinessUnit(plpcProcesBuID);
			pdBusinessUnit.loadInfo(plpcBu);
		}

		// Both maps are passed to every moveUniqueResidentialItem call, so whatever PWBService
		// puts in them for one item is there for the next. They are cleared and dropped once the
		// loop ends.
		HashMap<Long, BusinessUnit> buPerProduct = new HashMap<Long, BusinessUnit>();
		HashMap<Long, List<UniqueIdConfiguration>> uiConfsPerBu = new HashMap<Long, List<UniqueIdConfiguration>>();
		BusinessUnit destinationBusinessUnit = null;
		for (Iterator it = uniqueItems.iterator(); it.hasNext();) {
			UniqueResidentialItem uri = (UniqueResidentialItem) it.next();

			// The returned business unit becomes the item's new unit together with the target
			// client. These in-memory values are what the later scan and label reprint use.
			destinationBusinessUnit = pwbService.moveUniqueResidentialItem(plpcBu, toClient.getCustomer(), toClient, uri,
					buPerProduct, uiConfsPerBu, false);
			uri.setClient(toClient);
			uri.setBusinessunit(destinationBusinessUnit);

			// A flag ID of -1 means no flag. Otherwise an unlinked flag is inserted with start
			// date today and the remark, and a linked one is only stored when something in it
			// changes.
			if (toFlagID != -1) {
				boolean update = false;
				UniqueResidentialItemFlag urif = pdUniqueResidentialItemFlag.getUniqueItemFlag(uri.getID(), toFlagID);
				if (urif == null) {
					urif = new UniqueResidentialItemFlag(toFlagID);
					urif.setDbFlag('I');
					urif.setStartDate(today);
					urif.setFreeText(remark);
					List list = new ArrayList();
					list.add(urif);
					pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
				} else {
					urif.setDbFlag('U');
					// A linked flag whose start date is after today is moved back to today, and a
					// non-blank remark replaces its text. Without either change nothing is stored.
					if (ABSDateUtils.compareSQLDates(today, urif.getStartDate()) < 0) {
						urif.setStartDate(today);
						update = true;
					}
					if ((remark != null) && (remark.trim().length() > 0)) {
						urif.setFreeText(remark);
						update = true;
					}
					if (update) {
						List list = new ArrayList();
						list.add(urif);
						pdUniqueResidentialItemFlag.storeAll(uri.getID(), list);
					}
				}
			}
			// Every moved item gets a move scan from PWBService, whether or not its flag changed.
			pwbService.createScanForMoveURI(uri, toClient);
		}
		if (buPerProduct != null) {
			buPerProduct.clear();
		}
		buPerProduct = null;
		if (uiConfsPerBu != null) {
			uiConfsPerBu.clear();
		}
		uiConfsPerBu = null;

		List<PrintQueueResidentialItem> labels = null;
		// Reprinting uses the session workstation and -1 for both note and layout. Without
		// reprintLabels the method returns null even though items were moved.
		if (reprintLabels) {
			labels = pwbService.reprintLabels(uniqueItems, getSession().getWorkstation().getID(), -1, -1);
		}
		return labels;
	}

	/* ResidentialItems end */

	public long getNextClientNumber(long customerID) throws ServerArchipelException {
		// Highest client number plus one; for example, a customer whose highest number is 57 gets
		// 58.
		return pdClient.getMaxClientNumber(customerID) + 1;
	}

	public long getFirstFreeClientNumber(long customerID) throws ServerArchipelException {
		return pdClient.getFirstFreeClientNumber(customerID);
	}

	public long getClientNumberToMove(long customerID, long clientNumber) throws ServerArchipelException {
		// Returns -1 when the number is still free for the customer. When it is taken, the
		// DEFAULTCLIENTNR setting picks the replacement: 1 gives the first free number, 2 the
		// highest plus one, and any other value gives 0.
		int ssDefaultClientNr = systemSettingsAndModulesMgr
				.getIntSettingValue("DEFAULTCLIENTNR");
		SelectionCriteria sc = new SelectionCriteria();
		sc.addEqualCondition("customer", customerID);
		sc.addEqualCondition("clientNumber", clientNumber);
		// Transaction.startCaching with CacheManager.OBJECTS is called before the collection is
		// read, as getAllCustomerClientDelNoteRemarks also does.
		Transaction.startCaching(CacheManager.OBJECTS);
		List result = pdClient.getCollection(sc);
		if (result == null || result.isEmpty()) {
			return -1;
		}
		// 1: first free client number, 2: highest client number plus one
		if (ssDefaultClientNr == 1) {
			return getFirstFreeClientNumber(customerID);
		} else if (ssDefaultClientNr == 2) {
			return getNextClientNumber(customerID);
		} else {
			return 0;
		}
	}

	/* ABSWebPortal */
	public List<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, WebLanguagesDTO languages,
			boolean fromDesktopClient) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getProductsInfoPerClient(clientID, languages, fromDesktopClient);
	}

	public List<ClientDeliveryNote> getWashHistoryPerClient(long clientID, long fromDate, boolean onlyNotInvoiced)
			throws ServerArchipelException {
		// fromDate is a long converted to a date; onlyNotInvoiced is passed through to the note
		// query.
		return pdClientDeliveryNote.getCollectionForClient(clientID, ABSDateUtils.fromLongToDate(fromDate),
				onlyNotInvoiced);
	}
	
	/* ABSWebPortal */
	@Override
	public List getDelayedProductsPerClient(long clientID, boolean onlyOutstanding) throws ServerArchipelException {
		// Delayed items of the client, followed by its delayed note lines. If the item list is
		// null the note-line list is returned as is, and if both are null so is the result.
		List result = pdUniqueResidentialItemProduct.getDelayedProducts(clientID);
		List<ClientDelNoteLineDelayed> nui = pdClientDeliveryNoteLine.getDelayedProducts(clientID, onlyOutstanding);
		if (result == null) {
			result = nui;
		} else if (nui != null) {
			result.addAll(nui);
		}
		return result;
	}

	/* Presort */
	public int getPresortSize(int presortNumber, long customerID, long excludeClientID)
			throws ServerArchipelException {
		return pdClient.getPresortSize(presortNumber, customerID, excludeClientID);
	}

	public int getDefaultPresortNumber(long customerID, int limit) throws ServerArchipelException {
		return pdClient.getDefaultPresortNumber(customerID, limit);
	}

	public List<DepartmentRoom> getAllDepartmentRoomsForClientType(long departmentID, int clienttype, boolean onlyActive)
			throws ServerArchipelException {
		return pdDepartmentRoom.loadAllDepartmentRoomsForClientType(departmentID, clienttype, onlyActive);
	}

	public List<DepartmentRoom> getAllActiveDepartmentRooms(long departmentID) throws ServerArchipelException {
		// Loads all rooms of the department and removes the inactive ones from that same list in
		// place, through the iterator. A null list is returned unchanged.
		List<DepartmentRoom> result = pdDepartmentRoom.loadAll(departmentID);
		if (result == null) {
			return result;
		}
		for (Iterator<DepartmentRoom> it = result.iterator(); it.hasNext();) {
			DepartmentRoom dr = it.next();
			if (!dr.isActive()) {
				it.remove();
			}

		}
		return result;
	}

	public PersistentObject getUniqueResidentialItem(long id) throws ServerArchipelException {
		// Only the ID is set before load, so the returned item holds exactly what
		// PDUniqueResidentialItem.load fills in.
		UniqueResidentialItem uniqueResidentialItem = new UniqueResidentialItem();
		uniqueResidentialItem.setID(id);
		pdUniqueResidentialItem.load(uniqueResidentialItem);
		return uniqueResidentialItem;
	}

	public List<ClientCategoryInventory> getAllClientCategoriesPerInvenotryCategory(long id)
			throws ServerArchipelException {
		return pdClientCategoryInventory.getAllClientCategoriesPerInvenotryCategory(id);
	}

	public boolean hasInventoriesLinked(long clientCategoryID) throws ServerArchipelException {
		return pdClientCategoryInventory.hasInventoriesLinked(clientCategoryID);
	}

	public CustomerResidentialSettings getCustomerResidentialSettings(long id) throws ServerArchipelException {
		// loadInfo is called with false. Any exception it throws, NoDataFoundException included,
		// reaches the caller here, unlike the variant below.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		pdCustomerResidentialSettings.loadInfo(crs, false);
		return crs;
	}

	/**
	 * Returns null instead of throwing when no settings are found.
	 */
	public CustomerResidentialSettings getCustomerResidentialSettingsNoLogNoDataFoundException(long id)
			throws ServerArchipelException {
		CustomerResidentialSettings crs = new CustomerResidentialSettings(id);
		// Only NoDataFoundException is turned into a null result; any other exception still
		// propagates.
		try {
			pdCustomerResidentialSettings.loadInfo(crs, false);
		} catch (NoDataFoundException nfe) {
			crs = null;
		}
		return crs;
	}

	public boolean isResidentialCustomer(long id) throws ServerArchipelException {
		// Any exception goes to ExceptionHandlerServer.handle, and false is returned if that
		// handler does not throw.
		boolean returnValue = false;
		try {
			returnValue = pdCustomerResidentialSettings.isResidentialCustomer(id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return returnValue;
	}

	public List<InventoryCategoryProduct> getAllAvailableProductsPerInventoryCategory(long customerID,
			long inventoryCategoryID, long taxGroupID, int useForInvoicing) throws ServerArchipelException {
		return pdInventoryCategoryProduct.getAllAvailableProductsPerInventoryCategory(customerID, inventoryCategoryID,
				taxGroupID, useForInvoicing);
	}

	public long getNextCPNumber(long clientID) throws ServerArchipelException {
		// Highest contact-person number of the client plus one; for example, 3 gives 4.
		return pdClientContactPerson.getMaxCPNumber(clientID) + 1;
	}

	@AbsTransactional(doCommit = true)
	public void updateAllClientFinishingMethods(long clientID, List data) throws ServerArchipelException {
		// Writes the whole finishing-method list of the client in one storeAll call keyed by the
		// client ID.
		pdClientFinishingMethod.storeAll(clientID, data);
	}

	@AbsTransactional(doCommit = true)
	public void deleteClientFinishingMethod(long clientID, long finishingMethodID) throws ServerArchipelException {
		pdClientFinishingMethod.removeClientFinishingMethod(clientID, finishingMethodID);
	}

	public BusinessUnit calculateBusinessUnitForPrintingLabels(Customer customer, Product product)
			throws ServerArchipelException {
		// The business unit for labels is chosen by PWBService;
		// reprintLabelForUniqueResidentialItemWEB uses it to open a session for that unit's plant.
		return pwbService.calculateBusinessUnitForPrintingLabels(customer, product);
	}


	/**
	 * Looks an item up by ID code inside a temporary session bound to the business unit that
	 * prints labels for this customer and product. It then queues the item's label through
	 * reprintLabelWEB.
	 */
	@Override
	public PrintQueueResidentialItem reprintLabelForUniqueResidentialItemWEB(String idCodeStr, Customer customer, Product product, String stationNumber) throws ServerArchipelException {
		UniqueResidentialItemProduct urip = null;
		BusinessUnit bu = calculateBusinessUnitForPrintingLabels(customer, product);
		// The dummy session is created for the plant of that business unit. Its business unit is
		// set after the nested session starts and before the lookup runs.
		Session dummySession = serverSessionMgr.createDummySession(bu.getPlant());
		try {
			// look the item up within a session bound to the printing business unit
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(bu);
			// Any exception during the lookup goes to ExceptionHandlerServer.handle and leaves
			// urip null. That includes a failed cast when the found object is not a
			// UniqueResidentialItemProduct.
			urip = (UniqueResidentialItemProduct) getUniqueResidentialItem(idCodeStr);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// endNestedSession runs in finally, so the caller's session is restored whether the
			// lookup succeeded or not.
			ServerSessionMgr.endNestedSession();
		}
		// A missing item is reported with a localized message built from the PWB_Res strings
		// around the ID code.
		if (urip == null) {
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("ID_Code") + " " + idCodeStr + " " + getResourceBundle("PWB_Res").getString("msghas_not_been_found_"), "");
		}
		return reprintLabelWEB(urip.getID(), stationNumber);
	}

	@Override
	public PersistentObject getUniqueResidentialItem(String idCodeStr) throws ServerArchipelException {
		return pwbService.getUniqueResidentialItem(idCodeStr);
	}	

	/**
	 * Same nested-session lookup, but for a business unit given by ID. No not-found error is
	 * raised here; after a handled failure the result stays null.
	 */
	@Override
	public PersistentObject getUniqueResidentialItem(String idCodeStr, long businessUnitID) throws ServerArchipelException {
		PersistentObject uri = null;
		BusinessUnit bu = new BusinessUnit(businessUnitID);
		pdBusinessUnit.loadInfo(bu);
		Session dummySession = serverSessionMgr.createDummySession(bu.getPlant());
		try {
			ServerSessionMgr.startNestedSession(dummySession);
			dummySession.setBusinessUnit(bu);
			uri = getUniqueResidentialItem(idCodeStr);
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			ServerSessionMgr.endNestedSession();
		}
		return uri;
	}

	@Override
	public List<Product> getAllProductsPerCustomerForResidentialItems(long customerID) throws ServerArchipelException {
		return pdProduct.getAllProductsPerCustomerForResidentialItems(customerID);
	}

	@Override
	public List<Product> getAllProductsPerClientForResidentialItems(long clientID) throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllProductsPerClientForResidentialItems(clientID);
	}

	/**
	 * Creates times new items from one template and queues one label per item. When a product is
	 * set, it records a scan of transaction type 34 for each item, optionally on a client delivery
	 * note in the next labels batch.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public List<PrintQueueResidentialItem> createUniqueResidentialItems(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelLayoutID, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
		List<PrintQueueResidentialItem> posToPrint = new ArrayList<PrintQueueResidentialItem>();
		ArrayList al = new ArrayList();
		try {
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			// With createClientDeliveryNote a batch is taken from PWBService for the item's
			// business unit. A null batch stops the run with the localized cannotGenerateBatch
			// text, and the note found or made for client, unit and product serves every item.
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}
			LabelLayout codeLabelLayout = null;
			LabelPrinter codeLabelPrinter = null;
			// A positive layout ID fixes layout and printer for all items and requires a session
			// workstation. With 0 or less, both are looked up per item further down.
			if (labelLayoutID > 0) {
				codeLabelLayout = new LabelLayout(labelLayoutID);
				pdLabelLayout.loadInfo(codeLabelLayout);
				if (getSession().getWorkstation() == null) {
					throw new InvalidWorkstationException();
				}
				codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(), getSession().getWorkstation().getID());
			}
			for (int i = 0; i < times; i++) {
				// The business unit is reloaded with code and description on each pass, and its
				// code is one of the inputs of generateIdCodeBU.
				urip.setBusinessunit(pdBusinessUnit.getBusinessUnitCodeAndDesc(urip.getBusinessunit().getID()));
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(), urip.getBusinessunit().getCode());
				urip.setPrimaryid(primaryID);
				// The same template object is reused. Its ID is reset to -1 before create and then
				// set to the ID create returns, so with times 3 three rows are created and the
				// template ends holding the third ID.
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));
				// al holds only the item created in this pass, so the inner loop runs once per
				// pass.
				al.clear();
				al.add(urip);

				for (int j = 0; j < al.size(); j++) {
					UniqueResidentialItem uniqueItem = (UniqueResidentialItem) al.get(j);
					// The per-item layout comes from the customer residential settings for that
					// item, with false for the rag argument. The printer is the one configured for
					// that layout at the session workstation.
					if (labelLayoutID <= 0) {
						codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(uniqueItem.getID(), false);
						codeLabelPrinter = pdLabelPrinter.getConfiguredLabelPrinter(codeLabelLayout.getID(), getSession().getWorkstation().getID());
					}
					// The queued record gets the note ID, which stays -1 without a note, plus the
					// literal 1 and false and the user's invoicing and patching choices.
					posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecord(uniqueItem, codeLabelPrinter.getID(), codeLabelLayout.getID(), clientDeliveryNoteID, 1, false, userSaysToInvoice, userSaysToChargePatching));
					if (urip.getProduct() != null) {
						// The scan takes the session user and, with a note, its route, batch,
						// batch number and note number. Without a product no scan is written.
						ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn != null ? cdn.getRoute() : null, new TransactionType(34L));
						if (createClientDeliveryNote) {
							ris.setBatch(batch);
							ris.setBatchNumber(batch.getBatchNumber());
							ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
						}
						pdResidentialItemScan.create(ris);
					}
				}
			}
		} catch(Exception e) {
			// Exceptions of any kind go to ExceptionHandlerServer.handle; if that handler does not
			// rethrow, the list returned holds the records queued before the failure.
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	/**
	 * Web variant of createUniqueResidentialItems. The printer is given by ID, the station number
	 * goes on each queued record, and every created item also gets an assigned-by-customer flag.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public List<PrintQueueResidentialItem> createUniqueResidentialItemsForWeb(UniqueResidentialItemProduct urip, int times, boolean createClientDeliveryNote, long labelPrinterID, long labelLayoutID, String stationNumber) throws ServerArchipelException {
		List<PrintQueueResidentialItem> posToPrint = null;
		try {
			// The business unit code is read once before the loop and reused for every generated
			// primary ID.
			String BUCODE = urip.getBusinessunit().getCode();
			posToPrint = new ArrayList<PrintQueueResidentialItem>();
			long clientDeliveryNoteID = -1;
			ClientDeliveryNote cdn = null;
			Batch batch = null;
			if (createClientDeliveryNote) {
				batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
				if (batch == null) {
					throw new Exception(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
				}
				cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit(), urip.getProduct());
				clientDeliveryNoteID = cdn.getID();
			}

			LabelLayout codeLabelLayout = null;
			// The printer is loaded once by ID and used for every item.
			LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
			pdLabelPrinter.load(labelPrinter);
			for (int i = 0; i < times; i++) {
				String primaryID = scanService.generateIdCodeBU(5, urip.getBusinessunit().getID(), BUCODE);
				urip.setPrimaryid(primaryID);
				// As in the desktop variant, the template's ID is reset to -1 before create and
				// replaced by the returned ID each pass.
				urip.setID(-1);
				urip.setID(pdUniqueResidentialItem.create(urip));

				UniqueResidentialItem uniqueItem = urip;
				// With layout -1 the layout is looked up from the settings for the first item and
				// then reused, because labelLayoutID is overwritten with that layout's ID. With
				// times 3, only the first item triggers the lookup.
				if (labelLayoutID == -1) {
					codeLabelLayout = pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(uniqueItem .getID(), false);
					labelLayoutID = codeLabelLayout.getID();
				}
				posToPrint.add(applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uniqueItem, labelPrinter.getID(), labelLayoutID, clientDeliveryNoteID, 1, stationNumber));
				if (urip.getProduct() != null) {
					ResidentialItemScan ris = new ResidentialItemScan(getSession().toUserSession(), urip, cdn != null ? cdn.getRoute() : null, new TransactionType(34L));
					if (createClientDeliveryNote) {
						ris.setBatch(batch);
						ris.setBatchNumber(batch.getBatchNumber());
						ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
					}
					pdResidentialItemScan.create(ris);
				}
				// The flag is created after the scan for each item, so every created item carries
				// it.
				pwbService.createAssignedByCustomerFlag(urip.getID());
			}
		} catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return posToPrint;
	}

	/**
	 * Stores product, size and finishing method of an item and moves an item in status 20 to
	 * status 10. It refreshes the delivery-note line when the production data changed and records
	 * a scan whose transaction type tells what changed.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void updateResidentialItem(PersistentObject obj) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct) obj;
		// The stored product row is read first. If it cannot be loaded, for any reason, the item
		// is treated as having no product row yet.
		UniqueResidentialItemProduct oldurip = new UniqueResidentialItemProduct(obj.getID());
		try {
			pdUniqueResidentialItemProduct.loadInfo(oldurip, false);
		} catch (Exception ex) {
			oldurip = null;
		}
		boolean productChanged = false;
		boolean sizeChanged = false;
		// Without an old row, a change means a product or size is now given. With one, removing
		// the product or size also counts as a change. For example, old product 12 and new product
		// 12 with size 3 replacing size 4 gives productChanged false and sizeChanged true.
		if (oldurip == null) {
			productChanged = uri.getProduct() != null;
			sizeChanged = uri.getSizeDefinition() != null;
		} else {
			if (uri.getProduct() == null) {
				productChanged = true;
			} else {
				productChanged = oldurip.getProduct().getID() != uri.getProduct().getID();
			}
			if (uri.getSizeDefinition() == null) {
				sizeChanged = true;
			} else {
				sizeChanged = oldurip.getSizeDefinition().getID() != uri.getSizeDefinition().getID();
			}
		}
		boolean updateClientDeliveryNoteLine = false;
		// The note line is refreshed only when product, size and finishing method are all set and
		// something changed: product or size, a different or newly set finishing method, or no old
		// row at all.
		if (uri.getProduct() != null && uri.getSizeDefinition() != null && uri.getFinishingMethod() != null) {
			if (productChanged || sizeChanged) {
				updateClientDeliveryNoteLine = true;
			} else {
				if (oldurip != null) {
					updateClientDeliveryNoteLine = (oldurip.getFinishingMethod() == null || uri.getFinishingMethod().getID() != oldurip.getFinishingMethod().getID());
				} else {
					updateClientDeliveryNoteLine = true;
				}
			}
		}
		// The product row is created, with today as assign date, when none existed, and stored
		// otherwise. With no product nothing is written to that table.
		if (uri.getProduct() != null) {
			if (oldurip == null) {
				//When a product is associated for the first time
				uri.setAssignDate(today);
				pdUniqueResidentialItemProduct.create(uri);
			} else {
				pdUniqueResidentialItemProduct.store(uri);
			}
		}
		uri.setLastChangeDate(today);
		// Status code 20 moves to 10 as soon as any of product, size or finishing method is given.
		// The old status is kept as last status and the change time is recorded.
		if (uri.getStatus().getCode().equals("20") && (uri.getProduct() != null || uri.getSizeDefinition() != null || uri.getFinishingMethod() != null)) {
			Status statusInCirc = new Status(appServerCache.getStatusID("UR", "10", getSession().getLocale()));
			uri.setLastStatus(uri.getStatus());
			uri.setStatus(statusInCirc);
			uri.setStatusChangeDate(Timestamp.valueOf(LocalDateTime.now()));
		}
		// The item row, with last change date and any new status, is stored before the note line
		// is updated and before the scan is made.
		pdUniqueResidentialItem.store(uri);
		ClientDeliveryNoteLine cdnl = null;
		// PWBProcedures returns the note line it updated, or null; that line links the scan below
		// to its batch and note.
		if (updateClientDeliveryNoteLine) {
			PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
			cdnl = pwbProcedures.updateProductionInfoForResidentialItem(uri.getID(), uri.getProduct(), uri.getSizeDefinition(), uri.getFinishingMethod());
		}
		if (uri.getProduct() != null && uri.getSizeDefinition() != null) {
			long transactionTypeID = -1;
			// Transaction type 81 marks a product change and 82 a size-only change; otherwise 80
			// is used, so for example a finishing-method-only change records 80.
			if (productChanged) {
				transactionTypeID = 81L;
			} else if (sizeChanged) {
				transactionTypeID = 82L;
			} else {
				transactionTypeID = 80L;
			}
			ResidentialItemScan scan = uri.makeScan(getSession().toUserSession(), new TransactionType(transactionTypeID));
			// Without an updated line the scan is explicitly cleared of batch, batch number, note
			// number and line, overriding whatever makeScan filled in.
			if (cdnl != null) {
				scan.setBatchNumber(cdnl.getClientDeliveryNote().getBatch().getBatchNumber());
				scan.setClientDeliveryNoteNumber(cdnl.getClientDeliveryNote() != null ? cdnl.getClientDeliveryNote().getNoteNumber() : null);
				scan.setBatch(cdnl.getClientDeliveryNote().getBatch());
				scan.setClientDeliveryNoteLine(cdnl);
			} else {
				scan.setBatchNumber(null);
				scan.setClientDeliveryNoteNumber(null);
				scan.setBatch(null);
				scan.setClientDeliveryNoteLine(null);
			}
			pdResidentialItemScan.create(scan);
		}
	}

	@Override
	public List<FinishingMethod> getAllFinishingMethods(long product_ID, long sizeDefinition_ID, long client_ID) throws ServerArchipelException {
		return pdUniqueResidentialItem.getAllFinishingMethods(product_ID, sizeDefinition_ID, client_ID);
	}

	@Override
	public List<UniqueResidentialItemFlag> getAllUniqueResidentialItemFlags(long uniqueResidentialItemID, boolean justActive) throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadAll(uniqueResidentialItemID, justActive);
	}

	@Override
	public boolean areFlagsForWebAvailable() throws ServerArchipelException {
		return pdFlag.areFlagsForWebAvailable();
	}

	@AbsTransactional(doCommit = true)
	@Override
	public void storeAllUniqueResidentialItemFlags(long uniqueResidentialItemID, List flags) throws ServerArchipelException {
		pdUniqueResidentialItemFlag.storeAll(uniqueResidentialItemID, flags);
	}

	@Override
	public LabelLayout getCodeLabelLayoutForResidentialItem(long residentialItemID, boolean isRag) throws ServerArchipelException {
		return pdCustomerResidentialSettings.getCodeLabelLayoutForResidentialItem(residentialItemID, isRag);
	}

	@Override
	public List<UniqueResidentialItemProduct> getAllUniqueResidentialItemProducts(long client_ID, long product_ID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts(client_ID, product_ID);
	}

	@Override
	public List<UniqueResidentialItem> getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getAllUniqueResidentialItems(client_ID);
	}

	@Override
	public long getUniqueResidentialItemID(String idCodeStr) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr);
	}

	@Override
	public long getUniqueResidentialItemID(String idCodeStr, boolean checkBU) throws ServerArchipelException {
		return pdUniqueResidentialItem.getUniqueResidentialItemID(idCodeStr, checkBU);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public String changeIDCode(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isPrimary, boolean isGenerate) throws ServerArchipelException {
		// With isGenerate the passed code is replaced by a new one from
		// PWBService.generateIdCode(5).
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		// The code is changed in the database before either scan is made. The object passed in
		// keeps its old value until the isPrimary branch below.
		pdUniqueResidentialItem.changeUniqueItemIDCode(uniqueResidentialItem.getID(), newIDCode, isPrimary);
		UniqueResidentialItemProduct p = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		// scan recorded with the old code
		if (p != null && p.getProduct() != null && p.getSizeDefinition() != null) {
			ResidentialItemScan scan = p.makeScan(getSession().toUserSession(), new TransactionType(90L));
			pdResidentialItemScan.create(scan);
		}
		// isPrimary decides whether the new code replaces the primary or the secondary ID on the
		// caller's object, matching the column changed above.
		if (isPrimary) {
			uniqueResidentialItem.setPrimaryid(newIDCode);
		} else {
			uniqueResidentialItem.setSecondaryid(newIDCode);
		}
		UniqueResidentialItemProduct p1 = null;
		if (uniqueResidentialItem instanceof UniqueResidentialItemProduct) {
			p1 = (UniqueResidentialItemProduct) uniqueResidentialItem;
		}
		// scan recorded with the new code, one second later than the old one
		if (p1 != null && p1.getProduct() != null && p1.getSizeDefinition() != null) {
			ResidentialItemScan newScan = p1.makeScan(getSession().toUserSession(), new TransactionType(91L));
			newScan.setScanTimestamp(new Timestamp(System.currentTimeMillis() + 1000));
			pdResidentialItemScan.create(newScan);
		}
		return newIDCode;
	}

	@Override
	public String getPrimaryOrSecondaryID(long id, boolean primary) throws ServerArchipelException {
		return pdUniqueResidentialItem.getPrimaryOrSecondaryID(id, primary);
	}

	/**
	 * Adds a second ID code to the item, generated through PWBService when isGenerate is set.
	 * Unlike changeIDCode, no scan is recorded.
	 */
	@AbsTransactional(doCommit = true)
	@Override
	public void addSecondaryID(UniqueResidentialItem uniqueResidentialItem, String newIDCode, boolean isGenerate) throws ServerArchipelException {
		if (isGenerate) {
			newIDCode = pwbService.generateIdCode(5);
		}
		pdUniqueResidentialItem.addSecondaryID(uniqueResidentialItem.getID(), newIDCode);
	}

	@AbsTransactional(doCommit = true)
	@Override
	public List<PrintQueueResidentialItem> reprintLabels(List<UniqueResidentialItem> uris, long workstation_ID, long labelLayoutID) throws ServerArchipelException {
		// Passes -1 as the note ID to PWBService.reprintLabels.
		return pwbService.reprintLabels(uris, workstation_ID, -1L, labelLayoutID);
	}

	@Override
	public int getMaxPageNumber(int app) throws ServerArchipelException {
		return pdTouchScreenPage.getMaxPageNumber(app);
	}

	/*
	===========================
	PERSISTENT OBJECT - TABLES
	===========================
	*/
	//CustomerClientDelNoteRemark
	public CustomerClientDelNoteRemark getCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException
	{
		// The remark is keyed by customer and start date; the date arrives as a long and is
		// converted before load.
		CustomerClientDelNoteRemark cd = new CustomerClientDelNoteRemark();
		Date startDate = ABSDateUtils.fromLongToDate(ldate);
		cd.setCustomerID(custID);
		cd.setStartDate(startDate);
		pdCustomerClientDelNoteRemark.load(cd);
		return cd;
		
	}
	
	@AbsTransactional(doCommit=true)
	public long addCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException
	{
		return pdCustomerClientDelNoteRemark.create((CustomerClientDelNoteRemark)obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateCustomerClientDelNoteRemark(PersistentObject obj) throws ServerArchipelException
	{
		pdCustomerClientDelNoteRemark.store((CustomerClientDelNoteRemark) obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteCustomerClientDelNoteRemark(long custID, long ldate) throws ServerArchipelException
	{
		Date startdate = ABSDateUtils.fromLongToDate(ldate);
		// Deletes the remark of one customer for the start date given as a long.
		pdCustomerClientDelNoteRemark.deleteCustomerClientDelNoteForOneCustomer(custID, startdate);
	}
	
	public List<CustomerClientDelNoteRemark> getAllCustomerClientDelNoteRemarks(SelectionCriteria sc) throws ServerArchipelException
	{
		// Object caching is started on the transaction before the collection query, as
		// getClientNumberToMove also does.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdCustomerClientDelNoteRemark.getCollection(sc);
	}
	/*
	===========================
	END OF TABLES
	===========================
	*/
	
	@AbsTransactional(doCommit=true)
	public void rewashUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		// Rewash moves the current stay to last stay, sets the stay with codes 5 and 50 from the
		// cache, and stamps the time. Both the wash and the rewash counters go up by one; for
		// example, 12 washes and 1 rewash become 13 and 2.
		uniqueResidentialItem.setLastStay(uniqueResidentialItem.getStay());
		uniqueResidentialItem.setStay(new Stay(appServerCache.getStayID(5, 50, getSession().getLocale())));
		uniqueResidentialItem.setLastStayDate(Timestamp.valueOf(LocalDateTime.now()));
		uniqueResidentialItem.setNumberOfWashes(uniqueResidentialItem.getNumberOfWashes() + 1);
		uniqueResidentialItem.setNumberOfRewashes(uniqueResidentialItem.getNumberOfRewashes() + 1);
		
		pdUniqueResidentialItem.store(uniqueResidentialItem);
		
		//create new scan
		if(uniqueResidentialItem instanceof UniqueResidentialItemProduct urip && urip.getProduct() != null && urip.getSizeDefinition() != null)
		{
			// Only an item with product and size gets a scan of type TT_REWASH, and that scan
			// carries no batch or note data.
			ResidentialItemScan scan = ((UniqueResidentialItemProduct)uniqueResidentialItem).makeScan(getSession().toUserSession(),
					new TransactionType(PWBService.TT_REWASH));
			scan.setBatchNumber(null);
			scan.setClientDeliveryNoteNumber(null);
			scan.setBatch(null);
			scan.setClientDeliveryNoteLine(null);
			pdResidentialItemScan.create(scan);
		}
	}

	@AbsTransactional(doCommit = true)
	public void takeUniqueResidentialItemOutOfCirculationForWeb(long uniqueResidentialItemID, String stationCode) throws ServerArchipelException
	{
		UniqueResidentialItemProduct uniqueItem = new UniqueResidentialItemProduct(uniqueResidentialItemID);
		
		// The item is loaded first. Its product row is optional: a missing one is only logged, so
		// the item is still taken out of circulation.
		pdUniqueResidentialItem.load(uniqueItem);
		
		try
		{
			pdUniqueResidentialItemProduct.loadInfo(uniqueItem, false);
		}
		catch (NoDataFoundException ndf)
		{
			ExceptionHandlerServer.handleWithLogOnly(ndf, "takeUniqueResidentialItemOutOfCirculationForWeb : No product assigned to this residential item.");
		}
		
		// false and the station code go to PWBService; the batch run in
		// innerTakeOutOfCirculationResidential passes true instead.
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueItem, false, stationCode);
	}
	
	@AbsTransactional(doCommit=true)
	public void takeUniqueResidentialItemOutOfCirculation(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException
	{
		pwbService.takeUniqueResidentialItemOutOfCirculation(uniqueResidentialItem, false, null);
	}

	@AbsTransactional(doCommit=true)
	public void takeURIOutOfCirculationAndUpdPQ(UniqueResidentialItem uniqueResidentialItem) throws ServerArchipelException 
	{
		pwbService.takeURIOutOfCirculationAndUpdPQ(uniqueResidentialItem);
	}
	
	public void takeOutOfCirculationResidential(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		// A test run executes inside the caller's transaction without commit. A definitive run
		// goes through runThroughProxy so that the REQUIRES_NEW and doCommit settings of
		// takeOutOfCirculationResidentialWithCommit apply.
		if(testRun)
			takeOutOfCirculationResidentialWithoutCommit(progress, sc,testRun);
		else
			runThroughProxy(this).takeOutOfCirculationResidentialWithCommit(progress, sc,testRun);
	}
	
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void takeOutOfCirculationResidentialWithCommit(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		// Runs the shared loop in a new transaction that commits on return; this holds only when
		// the method is reached through the proxy.
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	public void takeOutOfCirculationResidentialWithoutCommit(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		innerTakeOutOfCirculationResidential(progress, sc, testRun);
	}
	
	/**
	 * Walks every item matched by sc and decides whether it is skipped, taken out of circulation
	 * or deleted. It performs that action unless testRun is set, and writes a fixed-width report
	 * to the progress listener.
	 */
	public void innerTakeOutOfCirculationResidential(CallbackObject progress, SelectionCriteria sc, boolean testRun) throws ServerArchipelException
	{
		String uniqueItemProductCode = "";
		String uniqueItemSizeCode = "";
		String uniqueItemFmCode = "";
		
		// All report lines go through the progress proxy. endProcess is called in finally, also
		// after the early return for an empty selection.
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try
		{
			long stay20;
			long stay60;
			long stay90;
			
			// Stay IDs for codes 5/20, 5/60 and 5/90 in the session locale drive the decision
			// below.
			stay20 = appServerCache.getStayID(5,20,getSession().getLocale());
			stay60 = appServerCache.getStayID(5,60,getSession().getLocale());
			stay90 = appServerCache.getStayID(5,90,getSession().getLocale());

			proxyPL.startProcess();
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgTakeItemsOutOfCirculation") );
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPDateTime") + " : " + Timestamp.valueOf(LocalDateTime.now()));
			proxyPL.setMessage(getResourceBundle("PWB_Res").getString("msgSPUser") + " : " + getSession().getSysUserProfile().getFullName());
			proxyPL.setMessage(testRun ? getResourceBundle("PWB_Res").getString("Test_Run"):getResourceBundle("PWB_Res").getString("Definitive_Run"));
			proxyPL.setMessage("");
			// A null or empty selection reports the NoItems text and ends without totals.
			List<UniqueResidentialItem> items = pdUniqueResidentialItem.getCollection(sc);
			if(items==null || items.isEmpty())
			{
				proxyPL.setMessage(getResourceBundle("PWB_Res").getString("NoItems"));
				return;
			}
			// Column widths 25, 15, 15, 12 and 10 add up to 77. That is why the second header line
			// starts with 77 spaces before the Method1 text, under the Fin column.
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("ID_Code"), 25, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Customer"), 15, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Client"), 15, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Product_Code"), 12, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("msgSPSize"), 10, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Fin"), 10, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Stay"), 20, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Action"), 10, ' '));
			proxyPL.setMessage(ABSStringUtils.rightPad("", 77, ' ') +
					ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("Method1"), 10, ' '));
			// Separator length is 77 + 10 + 10 + 20 = 117 dashes.
			proxyPL.setMessage(ABSStringUtils.rightPad("", 77 + 10 + 10 + 20, '-'));
			
			// Both counters also grow in a test run, so the totals show what a definitive run
			// would do.
			int nrTakenOut = 0;
			int deleted = 0;
			
			String action = "";
			Iterator it=items.iterator();
			while(it.hasNext())
			{
				action = "";
				// Every item returned by the criteria is a UniqueResidentialItemProduct (with its
				// status code, stay, client and product codes), as getCollection loads them.
				UniqueResidentialItemProduct uri = (UniqueResidentialItemProduct)it.next();

				// Status code 10 with a stay other than 20, 60 or 90 is skipped. Status 10 with
				// stay 20 or 60 is taken out of circulation. Any other status, or stay 90, is
				// counted as deleted; for example, status 10 with stay 90 counts as deleted.
				if(uri.getStatus().getCode().equals("10") && 
						uri.getStay().getID() != stay20 && 
						uri.getStay().getID() != stay60 && 
						uri.getStay().getID() != stay90
						)
					action = getResourceBundle("PWB_Res").getString("Skipped");
				else
				{
					if(uri.getStatus().getCode().equals("10") &&
							uri.getStay().getID() != stay90)
					{
						action = getResourceBundle("PWB_Res").getString("TakenOutOfCirculation");
						nrTakenOut++;
					}
					else
					{
						action = getResourceBundle("PWB_Res").getString("Deleted");
						deleted++;
					}
					if(!testRun)
					{
						// The branch is chosen by comparing the localized action text, so both
						// sides must use the same resource string.
						if(action.equals(getResourceBundle("PWB_Res").getString("TakenOutOfCirculation")))
						{
							// The product, size and finishing-method codes from the selection are
							// saved before loadInfo and written back afterwards, so the object
							// keeps those codes after the reload.
							uniqueItemProductCode = uri.getProduct().getCode();
							uniqueItemSizeCode = uri.getSizeDefinition().getCode();
							uniqueItemFmCode = uri.getFinishingMethod().getCode();
							
							pdUniqueResidentialItemProduct.loadInfo(uri);
							
							uri.getProduct().setCode(uniqueItemProductCode);
							uri.getSizeDefinition().setCode(uniqueItemSizeCode);
							uri.getFinishingMethod().setCode(uniqueItemFmCode);
						}
						// Items counted as deleted and as taken out both go to the same PWBService
						// call with true; the reload above happens only in the taken-out case.
						pwbService.takeUniqueResidentialItemOutOfCirculation(uri, true, null);
					}
				}
				// One report row per item, skipped ones included. A missing product, size,
				// finishing method or stay description prints as blanks.
				proxyPL.setMessage(
						ABSStringUtils.rightPad(uri.getPrimaryid(), 25, ' ') + 
						ABSStringUtils.rightPad(""+uri.getClient().getCustomer().getNumber(), 15, ' ') +
						ABSStringUtils.rightPad(""+uri.getClient().getClientNumber(), 15, ' ') +
						ABSStringUtils.rightPad(uri.getProduct() == null ? "" : uri.getProduct().getCode(), 12, ' ') +
						ABSStringUtils.rightPad(uri.getSizeDefinition() == null ? "" : uri.getSizeDefinition().getCode(), 10, ' ') +
						ABSStringUtils.rightPad(uri.getFinishingMethod() == null ? "" : uri.getFinishingMethod().getCode(), 10, ' ') +
						ABSStringUtils.rightPad(uri.getStay().getDescription(getSession().getCurrentLanguage()) == null ? "" : uri.getStay().getDescription(getSession().getCurrentLanguage()).getDescription(), 20, ' ') +
						ABSStringUtils.rightPad(action, 10, ' '));
			}
			// Totals follow a second separator, each label padded to 70 characters before the
			// count.
			proxyPL.setMessage(ABSStringUtils.rightPad("", 77 + 10 + 10 + 20, '-'));
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsTakenOutOfCirculation"),70,' ') + " : " + nrTakenOut);
			proxyPL.setMessage(ABSStringUtils.rightPad(getResourceBundle("PWB_Res").getString("TotalNrItemsDeleted"),70,' ') + " : " + deleted);
		}
		finally
		{
			proxyPL.endProcess(getSession());
		}
		
	}
	
	/**
	 * Batches for the touch screen of one business unit and day, limited to the given statuses and
	 * criteria.
	 */
	public List<Batch> getAllBatchesForTS(long businessUnitID, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses, SelectionCriteria sc) throws ServerArchipelException
	{
		return pdBatch.getAllBatchesForTS(businessUnitID, year, week, absDayOfWeek, possibleStatuses, sc);
	}
	
	public int getNumberOfClientDelNotesInBatch(long batchID, int cdnOrigin) throws ServerArchipelException
	{
		return pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, cdnOrigin);
	}
	
	/**
	 * Passes -1 as the third argument of getClientDelNoteIDInBatch; reprintLabel uses 6 in that
	 * place.
	 */
	public long getClientDelNoteIDInBatch(long clientID, long batchID) throws ServerArchipelException
	{
		return pdClientDeliveryNote.getClientDelNoteIDInBatch(clientID, batchID, -1);
	}

	/**
	 * Creates the client delivery note and its lines.
	 * For a correction, route and stop are taken from the corrected note when it has the same delivery date,
	 * otherwise they are looked up from the route stops of the customer.
	 * When the setting PWBROUTECONTROLCREATION is on and a route is known, an existing route control is used
	 * or a new one is created; the stop is then determined when it is still missing.
	 * 
	 * @param obj the client delivery note
	 * @param isForCorrection whether the note corrects another client delivery note
	 * @return the ID of the created client delivery note
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public long addClientDeliveryNoteWithLines(PersistentObject obj, boolean isForCorrection) throws ServerArchipelException
	{
		// Read once; the setting value 1 turns on finding or creating a route control for the
		// note.
		boolean pwbRouteControlCreation = systemSettingsAndModulesMgr.getIntSettingValue("PWBROUTECONTROLCREATION") == 1;

		long id = 0;
		ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote)obj;

		// A note number of 0 or less is replaced by a new one drawn for the process business
		// unit's code. The unit is loaded first to get that code.
		if(clientdeliverynote.getNoteNumber()<=0)
		{
			pdBusinessUnit.loadInfo(clientdeliverynote.getProcessBU());
			long noteNumber = pdClientDeliveryNote.getNoteNumber(clientdeliverynote.getProcessBU().getCode());
			clientdeliverynote.setNoteNumber(noteNumber);
		}
		// A missing sequence number becomes the highest in the batch plus one; for example,
		// highest 4 gives 5, and a note without a batch gets 1.
		if(clientdeliverynote.getSequenceNumber()<=0)
		{
			// find highest sequence number in batch
			int seqNr = 0;
			if(clientdeliverynote.getBatch() != null)
				seqNr = pdClientDeliveryNote.getHighestSequenceNumberInBatch(clientdeliverynote.getBatch().getID());
			clientdeliverynote.setSequenceNumber(seqNr + 1);
		}

		// A presort number is set only with the RESIDENTDELNOTE module and a client whose customer
		// is a presort customer. Otherwise it stays null and no presort batch is created later.
		boolean hasRESIDENTDELNOTE = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDENTDELNOTE);

		Batch batch = clientdeliverynote.getBatch();
		Integer presortNumber = null;

		if(hasRESIDENTDELNOTE)
		{
			if(pdCustomerResidentialSettings.clientHasPresortCustomer(clientdeliverynote.getClient().getID()))
			{
				Client client = pdClient.getClientByID(clientdeliverynote.getClient().getID());
				presortNumber = client.getPresortNumber();
			}
		}

		// The presort number, possibly null, is always written, and the packing note is always
		// cleared before create.
		clientdeliverynote.setPresortNumber(presortNumber);
		clientdeliverynote.setPackingNote(null);

		// Only a correction that names its corrected note takes route data from it. The delivery
		// dates are compared through their toString forms.
		if(isForCorrection && clientdeliverynote.getCorrectionClientDelNote()!=null)
		{
			// If client delivery note is a correction client delivery note, get route & stop number from correction client delivery note
			pdClientDeliveryNote.loadInfo(clientdeliverynote.getCorrectionClientDelNote());
			// same delivery date: keep route, stop and route control of the corrected note
			if(clientdeliverynote.getCorrectionClientDelNote().getDeliveryDate().toString().compareTo(clientdeliverynote.getDeliveryDate().toString())==0)
			{
				clientdeliverynote.setRoute(clientdeliverynote.getCorrectionClientDelNote().getRoute());
				clientdeliverynote.setStopNumber(clientdeliverynote.getCorrectionClientDelNote().getStopNumber());
				clientdeliverynote.setRouteControl(clientdeliverynote.getCorrectionClientDelNote().getRouteControl());
				clientdeliverynote.setStop(clientdeliverynote.getCorrectionClientDelNote().getStop());
			}
			// If the corrected note gave no route, the first route stop of the customer supplies
			// route and stop number. The lookup uses the note's weekday, plant, client delivery
			// point and date; an empty result leaves the route null.
			if(clientdeliverynote.getRoute() == null){
				List<RouteStop> al = pdRouteStop.getAllRouteStopsForCustomerForDay(clientdeliverynote.getCustomer().getID(),ABSDateUtils.getABSDayOfWeek(clientdeliverynote.getDeliveryDate()), clientdeliverynote.getProcessBU().getPlant().getID(),  pwbService.getCLientDeliveryPointForDeliveryNote(clientdeliverynote.getClient().getID()), clientdeliverynote.getDeliveryDate());
				if (al!=null && !al.isEmpty())
				{
					RouteStop rst = al.get(0);
					clientdeliverynote.setRoute(rst.getRoute());
					clientdeliverynote.setStopNumber(rst.getStopNumber());
				}
			}
		}

		// An existing route control for the route and delivery date is reused. Otherwise
		// PackingNoteGenerator creates one with null, 2 and false as its remaining arguments.
		if(pwbRouteControlCreation && clientdeliverynote.getRoute() != null)
		{
			RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(clientdeliverynote.getRoute().getID(), clientdeliverynote.getDeliveryDate());
			if(rc==null)
			{
				PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
				rc = packingNoteGenerator.createNewRouteControl(clientdeliverynote.getRoute(), clientdeliverynote.getDeliveryDate(), null, 2, false);
			}
			clientdeliverynote.setRouteControl(rc);
		}

		// The stop is looked up only when none with an ID of 1 or more is set and both route
		// control and route exist. The stop number is filled from it only when missing or
		// negative.
		if((clientdeliverynote.getStop() == null || clientdeliverynote.getStop().getID() < 1) && clientdeliverynote.getRouteControl() != null && clientdeliverynote.getRoute() != null)
		{
			Stop stop = null;
			try
			{
				stop = deliveryService.determineStop(clientdeliverynote, clientdeliverynote.getRouteControl(), false);
				pdStop.load(stop);
				clientdeliverynote.setStop(stop);
				if(clientdeliverynote.getStopNumber() == null || clientdeliverynote.getStopNumber() < 0)
				{
					clientdeliverynote.setStopNumber(stop.getStopNumber());
				}
			} catch(Exception ex)
			{
				// Failing to find the stop is logged only, and the note is created without it.
				ExceptionHandler.handleWithLogOnly(ex, "Could not determine stop");
			}
		}

		// The note is created before its lines, which take its ID, and before the presort batch.
		id = pdClientDeliveryNote.create(clientdeliverynote);

		// A presort batch is made for the batch and presort number if none exists. This happens
		// only for non-correction notes with a batch and a presort number.
		if(hasRESIDENTDELNOTE && batch != null && presortNumber != null && !isForCorrection)
			Main.getBean(PWBProcedures.class).createPresortBatchIfNotExists(batch.getID(), presortNumber, clientdeliverynote.getDeliveryDate());

		// Lines are created one by one in list order; a null or empty list creates none.
		List lines = clientdeliverynote.getClientDeliveryNoteLines();
		if(lines != null && !lines.isEmpty())
		{
			Iterator it = lines.iterator();
			while(it.hasNext())
			{
				ClientDeliveryNoteLine cdl = (ClientDeliveryNoteLine) it.next();
				if(isForCorrection)
				{
					// link the correction line to the newly created client delivery note
					cdl.getClientDeliveryNote().setID(id);
				}
				pdClientDeliveryNoteLine.create(cdl);
			}
		}
		return id;
	}

    
	@AbsTransactional(doCommit = true)
	public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException {
		// Stores the note header first and then all lines in the list through storeAll keyed by
		// the note ID.
		pdClientDeliveryNote.store(cdn);
		pdClientDeliveryNoteLine.storeAll(cdn.getID(), cdn.getClientDeliveryNoteLines());
	}
	
	public List<DTOProductInBatch> getProductsInBatch(long batchID) throws ServerArchipelException {
		return pdBatch.getProductsInBatch(batchID);
	}
	
	@AbsTransactional(doCommit = true)
	public void closeBatch(CallbackObject progress,
						   List batches,
						   long employeeID, 
						   boolean extraHandling,
						   long lSpecificDelDate, 
						   boolean generateRDN)  throws ServerArchipelException {
		// The long date is turned into a java.sql.Date before ClientDeliveryNoteProcessing closes
		// every batch in the list.
		java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		Main.getBean(ClientDeliveryNoteProcessing.class).closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN);
	}
	
	@AbsTransactional(doCommit = true)
	public List closeBatch(CallbackObject progress,
						   Batch batch,
						   long employeeID, 
						   boolean extraHandling,
						   long lSpecificDelDate, 
						   boolean generateRDN, 
						   int presortNumber,
						   boolean printCDN,
						   boolean printRDN)  throws ServerArchipelException {
		java.sql.Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		// Single-batch close with presort and print choices, wrapped in a one-element immutable
		// list; returns whatever ClientDeliveryNoteProcessing returns.
		return Main.getBean(ClientDeliveryNoteProcessing.class).closeBatch(progress, List.of(batch), employeeID, extraHandling, specificDelDate, generateRDN, presortNumber, printCDN, printRDN);
	}
	
	public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException {
		// BATCHNUMBERING 0 numbers batches per week; other values number across weeks.
		boolean perWeek = systemSettingsAndModulesMgr.getIntSettingValue("BATCHNUMBERING") == 0;
		long batchnr = pdBatch.getNextAvailableBatchNumber(perWeek, year, week);
		// A next number above 9999 wraps to 1; for example, 10000 becomes 1.
		return (batchnr > 9999) ? 1 : batchnr;
	}
	
	@AbsTransactional(doCommit = true)
	public java.util.List<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
		return pdBatch.updateBatchesForPrintBatchCards(batchID);
	}
	
	/**
	 * Next batch color as PDBatchColor selects it for the criteria.
	 */
	public BatchColor getNextBatchColor(SelectionCriteria sc) throws ServerArchipelException {
		return pdBatchColor.getNextBatchColor(sc);
	}
	
	public List<TouchScreenPage> getAllTouchScreenButtonsSettings(long customerID, int mode, boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc)  throws ServerArchipelException {
		return pdTouchScreenPage.getPagesAndTSB(sc, customerID,  excludeSales,  allProductsSetting, mode);
	}

	public List<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID, long distributionPointID)  throws ServerArchipelException {
		return pdTouchScreenPage.getAllForBagTagSoilCount(customerID, distributionPointID);
	}
	
	
	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, //main client delivery note
															    Batch batch,
																long customerID,
																long clientID,
																boolean in,
																List countButtons)  throws ServerArchipelException {
		// Books counted quantities per touch-screen button onto the main note of a client in a
		// batch. When the finishing method limits how many pieces one note holds, the rest is
		// spread over extra notes. FILLDEFAULTCOUNTEDOUT is read once and passed to every
		// processProductCountOnNote call.
		boolean fillDefaultCountedOut = systemSettingsAndModulesMgr.getBooleanSettingValue("FILLDEFAULTCOUNTEDOUT");

		ClientDeliveryNote mainClientDeliveryNote = existingCdn;
		if(batch != null) {
			pdBatch.loadInfo(batch);
			// A batch still at status 0 becomes status 2 and its own bulk master. A presort or
			// bulk out-scan customer is also set on it before storing.
			if(batch.getStatus() == 0) {
				batch.setStatus(2);
				batch.setBulkMasterBatch(batch);
				CustomerResidentialSettings crs = new CustomerResidentialSettings(customerID);
				pdCustomerResidentialSettings.loadInfo(crs);
				if(crs.isPresortCustomer() || crs.isOutscanBulk())
					batch.setCustomer(new Customer(customerID));
				pdBatch.store(batch);
			}
			
			// Without a given note, the bulk note of the client in this batch is fetched.
			if(mainClientDeliveryNote == null) {
				PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
				mainClientDeliveryNote = pwbProcedures.getClientDeliveryNoteForBulk(clientID, batch.getID(), -1) ;
			}
		}
		
		// With neither a note nor a batch, or when the lookup above yields null, the method throws
		// the localized not-found text before any count is booked.
		if(mainClientDeliveryNote == null) //no client delivery note given or found
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgClientDeliveryNoteNotFound"));		

		for(Iterator it = countButtons.iterator(); it.hasNext();) {
			TouchScreenButton tsb = (TouchScreenButton)it.next();
			long toCountPerItem = tsb.getCount();
			// maxsort of the button's finishing method, read from the finishingmethod table. 0 or
			// less means no limit, and the whole count goes onto the main note.
			long finishingMethodMaxSort = HelperService.getIDByCode("finishingmethod", "finishingmethod_id", "maxsort", tsb.getFinishingMethod().getID());
			
			if(finishingMethodMaxSort > 0) {
				Map<ClientDeliveryNote, Long> noteToCount = null;
				// getNotFullCDN returns notes still under the limit, each mapped to its current
				// count.
				noteToCount = pdClientDeliveryNote.getNotFullCDN(mainClientDeliveryNote.getID(), tsb.getFinishingMethod().getID(), finishingMethodMaxSort);
				if(noteToCount != null) {
					for (Iterator<Map.Entry<ClientDeliveryNote, Long>> entries = noteToCount.entrySet().iterator(); entries.hasNext();) {
						Map.Entry<ClientDeliveryNote, Long> entry = entries.next();
						ClientDeliveryNote notFullClientDeliveryNote = entry.getKey();
						notFullClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
						long countInOnNote = (entry.getValue()).longValue();
						// Only the first entry is used, because of the break, and it takes up to
						// maxsort minus its count. For example, maxsort 10, a note holding 7 and a
						// button count of 25 puts 3 there and leaves 22.
						pwbService.processProductCountOnNote(in, fillDefaultCountedOut, notFullClientDeliveryNote, tsb, Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem));
						toCountPerItem -= Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem);
						break;
					}
				}
				
				/* if there is still some to count in, just duplicate the CDN and process there */
				while(toCountPerItem > 0) {
					// Each duplicate of the main note takes up to maxsort pieces. Continuing the
					// example, 22 gives duplicates with 10, 10 and 2, and toCountPerItem ends at
					// -8, which stops the loop.
					long additionalClientDeliveryNoteID = pdClientDeliveryNote.duplicateClientDeliveryNote(mainClientDeliveryNote.getID(), mainClientDeliveryNote.getBatch().getID());
					ClientDeliveryNote additionalClientDeliveryNote = new ClientDeliveryNote(additionalClientDeliveryNoteID);
					/* it is necessary to fill in the customer of the duplicate */
					additionalClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
					pwbService.processProductCountOnNote(in, fillDefaultCountedOut, additionalClientDeliveryNote, tsb,	Math.min(finishingMethodMaxSort, toCountPerItem));
					toCountPerItem -= finishingMethodMaxSort;
				}
				
			}
			else{
				pwbService.processProductCountOnNote(in, fillDefaultCountedOut, mainClientDeliveryNote, tsb,	tsb.getCount());
			}
		}
		
		// The main note is reloaded so the caller sees it after all counts were booked.
		pdClientDeliveryNote.load(mainClientDeliveryNote);
		return mainClientDeliveryNote;
	}
	
	
	
	@AbsTransactional(doCommit = true)
	public void sortBatch(Batch batch, long customerID, long routeID,
						  boolean presortCustomer, int presortNumber,
						  boolean outscanInBulk, int sortOrder)  throws ServerArchipelException {
		// Numbers the boxes of a batch's notes in sort order and sets the batch to status 3.
		pdBatch.loadInfo(batch);
		// A batch already at status 3 is left as it is when PWBService says its box numbers may
		// not be updated.
		if(batch.getStatus() == 3 && !pwbService.checkIfCanUpdateBoxNumbers(batch.getID(), customerID, presortCustomer, presortNumber)) {
			return;
		}
		// Status 4 is rejected with the localized batch-closed text.
		if(batch.getStatus() == 4) {
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgBatchAlreadyClosed"));			
		}
		// Boxes are renumbered for a presort customer given by ID, or whenever bulk out-scan is
		// off.
		if(((customerID > 0) && presortCustomer) || !outscanInBulk) {
			List notes = pdClientDeliveryNote.getCollectionForSort(batch.getID(), customerID, routeID, presortNumber, sortOrder);
			int boxnumber = 0;
			if(notes != null) {
				for(Iterator it = notes.iterator(); it.hasNext();) {
					ClientDeliveryNote cdn = (ClientDeliveryNote)it.next();
					boxnumber++;
					// Box numbers are written one column update at a time, starting at 1, in the
					// order getCollectionForSort returns; three notes get 1, 2 and 3.
					pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", Long.valueOf(cdn.getID()), "BOXNUMBER", Integer.valueOf(boxnumber), 2);
				}
			}
		}
		// A batch at status 0 also gets the customer and is stored together with the move to
		// status 3. A batch already at 3 is not stored again.
		if((batch.getStatus() == 0) && (customerID > 0)){
			batch.setCustomer(new Customer(customerID));
		}
		if(batch.getStatus() != 3) {
			batch.setStatus(3);
			pdBatch.store(batch);
		}		
	}

	
	@AbsTransactional(doCommit = true)
	public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, boolean throwUnknownIDException) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class); 
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// Out-scan lookups read dialog 20 flags and pass throwUnknownIDException through.
		return pwbProcedures.getURIforOUTSCAN(idCode, batchID, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), throwUnknownIDException);
	}

	@AbsTransactional(doCommit = true)
	public ClientDeliveryNote processURIForOUTSCAN(long uriID,
												   long batchID,
												   boolean accept, 
												   ArrayList scanFlags, 
												   boolean late,
												   boolean updateLabel,
												   boolean reopenPresortBatch,
												   long clientIDToMove)  throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class); 
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// -1 is passed between the dialog flags and reopenPresortBatch.
		return pwbProcedures.processURIForOUTSCAN(uriID, batchID, accept, scanFlags, late, updateLabel, scanProcedures.getShowFlagsPerDialog(20), -1, reopenPresortBatch, clientIDToMove);
	}
	
	
	public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
		// Read-only: asks PWBProcedures which client an item should move to, for the late or the
		// regular case.
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.getClientToMove(uriID,late);
	}
	
	
	@AbsTransactional(doCommit = true)
	public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException {
		
		// Queues one label reprint for an item on a given printer, bound to the client's note in
		// the batch when a note is given. The item is first loaded as a product item; without a
		// product row it falls back to a plain item, and either way the base data is then loaded.
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)uri);
		}
		catch(NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);

		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		long id = -1;
		
		if(cdnID > 0) {
			pdClientDeliveryNote.loadInfo(cdn);
			// For a given note, the client's note in the same batch is looked up with 6 as the
			// third argument; a positive result is preferred over cdnID below.
			id = pdClientDeliveryNote.getClientDelNoteIDInBatch(uri.getClient().getID(), cdn.getBatch().getID(), 6);
		}
		
		// A newClientID above -1 replaces the client ID on the loaded item before the client is
		// read, so the label is made for that client.
		if(newClientID > -1)
			uri.getClient().setID(newClientID);
		
		Client client = pdClient.getClientByID(uri.getClient().getID());
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);

		// For an inactive client the customer setting decides what happens. With 2 the pool client
		// is used, with 1 the client of the given note when a note is given, and otherwise the
		// inactive client is kept.
		if(!ABSDateUtils.isActive(client.getDateActive(), client.getDateInactive())) {
			if(crs.getAllowInactiveClients() == 2)
				client = pdClient.getPoolClient(crs, client);
			else if(crs.getAllowInactiveClients() == 1 && cdnID > 0) {
				client = cdn.getClient();
			}
		}
		uri.setClient(client);
		// When both customers are known, a note and an item that belong to different customers are
		// refused with msgDifferentCustomer.
		if((((cdn.getCustomer()) != null) && (uri.getClient().getCustomer() != null)) && (uri.getClient().getCustomer().getID()) != (cdn.getCustomer().getID()))
			throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("msgDifferentCustomer"));
		// The settings are attached to the customer before the record is made, and the layout
		// always comes from those settings.
		client.getCustomer().setCustomerResidentialSettings(crs);

		// Note ID choice: the looked-up note if positive, else cdnID if positive, else -1. For
		// example, a lookup result of 0 and cdnID 55 gives 55.
		return applicationAccessService.createResidentialPrinterQueueRecord(uri,
																   labelPrinterID,
																   crs.getLabelLayout().getID(),
																   ((id > 0) ? id : ((cdnID > 0) ? cdnID : -1)), 
																   1, true, false, true);
	}
	
	@AbsTransactional(doCommit = true)
	public PrintQueueResidentialItem reprintLabelWEB(long uriID, String stationNumber) throws ServerArchipelException {
		UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
		try {
			pdUniqueResidentialItemProduct.loadInfo((UniqueResidentialItemProduct)uri);
		}
		catch(NoDataFoundException ndfe) {
			uri = new UniqueResidentialItem(uriID);
		}
		pdUniqueResidentialItem.loadInfo(uri);
		Client client = pdClient.getClientByID(uri.getClient().getID());
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(crs);
		client.getCustomer().setCustomerResidentialSettings(crs);

		// Web reprint: printer and layout come from the customer's residential settings, each -1
		// when not set, and the record is tied to no note.
		return applicationAccessService.createResidentialPrinterQueueRecordFromWeb(uri, (crs.getLabelPrinter() != null ? crs.getLabelPrinter().getID() : -1), (crs.getLabelLayout() != null ? crs.getLabelLayout().getID() : -1), -1, 1, stationNumber);
	}
	
	/**
	 * Returns a list of lists for the out-scan completeness check. For all clients (clientID -1)
	 * it holds missing products, incomplete notes and special-scan customers; for one client,
	 * missing products and special-scan customers.
	 */
	public List getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
		List first = null;
		List second = null;
		List third = null;
		
		// Without the SPECIALRESIDENTIALSCANS module the special-scan slot stays null but is still
		// added, so the result always has 3 entries for all clients and 2 for one.
		boolean hasSpecialResidentialScan = (systemSettingsAndModulesMgr.hasModule(ABSModules.SPECIALRESIDENTIALSCANS)); 
		
		if(clientID == -1) {
			first = pdClientDeliveryNoteLine.getMissingProducts(batchID, -1, presortNumber);
			second = pdClientDeliveryNoteLine.getIncompleteDeliveryNotes(batchID, presortNumber);
			third = null;
			if(hasSpecialResidentialScan)
				third = pdCustomer.getCustomersWithSpecialScanInfo(batchID, -1, presortNumber);
		}
		else {
			first = pdClientDeliveryNoteLine.getMissingProducts(batchID, clientID, presortNumber);
			if(hasSpecialResidentialScan)
				second = pdCustomer.getCustomersWithSpecialScanInfo(batchID, clientID, presortNumber);
		}
		
		ArrayList result = new ArrayList();
		result.add(first);
		result.add(second);
		if(clientID == -1)
			result.add(third);
		
		return result;
	}
	
	public List<ClientDeliveryNoteLine> getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException {
		return pdClientDeliveryNoteLine.loadAll(clientDeliveryNoteID);
	}
	
	public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// A batch can close only when no item is still scanned in for it and no note line is left
		// not counted out.
		int items = pdUniqueResidentialItem.countItemsScannedInForBatch(batchID, presortNumber);
		if(items > 0)
			return false;
		return (pdClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut(batchID, presortNumber) == 0);
	}
	
	public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
		return pwbService.getInvoiceBusinessUnit(wc);
	}
	
	public List<ClientDeliveryNoteLineDelItems> getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
		return pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineDelItems(clientDelNoteLineID, delayed);
	}	

	public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException {
		return pdClient.getClientByName(customerId, name);
	}

    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
    	return pwbService.getCLientDeliveryPointForDeliveryNote(clientID);
    }
    
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, List clientDelNotes) throws ServerArchipelException {
    	return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, true);
    }

    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, List clientDelNotes, boolean bInscan) throws ServerArchipelException {
    	return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(batchID, customerFilter, presortNumber, clientDelNotes, bInscan);
    }
    public List<ClientInvoiceCategoryProduct> getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategoryProduct.getAllAvailableProductsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);
    }
    public List<ClientResident> getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        return pdClientInvoiceCategory.getAllClientsPerClientInvoiceCategory(customerID, clientInvoiceCategoryID);
    }

	
	public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException{
		ClientInvoiceCategoryCharge obj = new ClientInvoiceCategoryCharge();
		obj.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
		obj.setID(specialcharge_id);
		
		pdClientInvoiceCategoryCharge.load(obj);
		return obj;
	}
	
	public List<Long> printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week,long minBatchnr, long maxBatchnr, long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException{		
		// Both date bounds come as longs and are converted before the report query returns the
		// note IDs.
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		return pdClientDeliveryNote.getCollectionForClientDeliveryNoteReport(buID, customerID, 
				minDepartment, maxDepartment, minClient, maxClient, year, week, 
				minBatchnr, maxBatchnr, minNote, maxNote, minDate, maxDate);
	}
	@AbsTransactional(doCommit=true)
	public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException{
		pdClientInvoiceCategoryCharge.removeClientInvoiceCategoryCharge(clientInvoiceCategoryID, specialChargeID);
	}
	
	@AbsTransactional(doCommit=true)
	public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException{
	
		return pdClientInvoiceCategoryCharge.create(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException{
		
		pdClientInvoiceCategoryCharge.store(obj);
	}
	
	@AbsTransactional(doCommit=true)
	public void updateClientDeliveryNoteSpecCharge(long parentID, List allChargesPerClientDeliveryNote) throws ServerArchipelException{
		pdClientDeliveryNoteSpecCharge.storeAll(parentID, allChargesPerClientDeliveryNote);
	}
	
	@AbsTransactional(doCommit=true)
	public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException{
		pdClientDeliveryNoteSpecCharge.remove(clientDeliveryNoteSpecChargeID);
	}
	
	public int getCountDelNote(long batchID) throws ServerArchipelException{
		return pdBatch.getCountDelNote(batchID);
	}

	public boolean existsDeliveryHistory(long invoiceLine) throws ServerArchipelException {
		return pdClientDeliveryNote.existsDeliveryHistory(invoiceLine);
	}	

	public long getAnyClientDelNoteIDInBatch(long customerID, long batchID) throws ServerArchipelException {
		// Any note of the customer in the batch, with -1 as the third argument.
		return pdClientDeliveryNote.getAnyClientDelNoteIDInBatch(customerID, batchID, -1);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Batch getAddedBatch() throws ServerArchipelException {
		// The batch another session added for this session, as ServerSessionMgr keeps it; no
		// doCommit here or in the related methods below.
		return serverSessionMgr.getAddedBatchByAnotherSession(getSession());
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public Batch getAddedBatch(Batch forBulkMaster) throws ServerArchipelException{
		return  serverSessionMgr.getAddedBatchByAnotherSession(getSession(), forBulkMaster);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void setAddedBatch(Batch b, Batch mb) throws ServerArchipelException{
	    // Records b and mb for this session in ServerSessionMgr.
	    serverSessionMgr.setAddedBatch(getSession(), b, mb);	
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public boolean isAddBatchLocked(Batch masterBatch) throws ServerArchipelException{
	    return serverSessionMgr.isBatchAddLocked(getSession());
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void setBatchAddLocked(Batch masterBatch, boolean lock) throws ServerArchipelException{
		// Sets or clears the add lock for this session and master batch.
		serverSessionMgr.setBatchAddLocked(getSession(), masterBatch, lock);
	}
	
	@AbsTransactional(doCommit = true)
	public List<PrintQueueResidentialItem> addUniqueResidentialItemForPrintingLabels(UniqueResidentialItemProduct urip , boolean generateClientDeliveryNote, long labelLayoutID) throws ServerArchipelException{
		long clientDeliveryNoteID = -1;
		// Queues label printing for one item through PWBService.reprintLabels at the session
		// workstation, optionally tied to a note in the next labels batch. A null batch throws
		// cannotGenerateBatch.
		if (generateClientDeliveryNote){
			Batch batch = pwbService.getNextBatchForLabels(urip.getBusinessunit().getID());
			if (batch == null){
				throw new ServerArchipelException(getResourceBundle("PWB_Res").getString("cannotGenerateBatch"));
			}
			ClientDeliveryNote cdn = pwbService.getClientDeliveryNoteForLabels(batch, urip.getClient(), urip.getBusinessunit() , urip.getProduct());
			clientDeliveryNoteID = cdn.getID();
		}
		ArrayList al = new ArrayList();
		al.add(urip);
		return pwbService.reprintLabels(al, getSession().getWorkstation().getID(), clientDeliveryNoteID, labelLayoutID );		
	}
	
	
	@AbsTransactional(doCommit = true)
	public List<ClientDeliveryNoteLine> addClientDeliveryNoteLinesForCounting(long customerID, long clientId, long clientDeliveryNoteID, Timestamp cdnTimestamp, long deliveryDate ) throws ServerArchipelException{
		// A positive note ID is checked against the caller's timestamp first.
		if (clientDeliveryNoteID > 0){
			try {
				ClientDeliveryNote cn = new ClientDeliveryNote(clientDeliveryNoteID);
				cn.setTimestamp(cdnTimestamp);
				pdClientDeliveryNote.checkTimestamp(cn);
			}catch (RecordChangedException ex){
				// A RecordChangedException is rethrown with the localized
				// ClientDeliveryNote_is_locked text, the original update info and the original
				// exception as cause.
				throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle("PWB_Res").getString("ClientDeliveryNote_is_locked") , ex);
			}
		}		
		
		// The delivery date is converted from a long before the lines are added.
		return pdClientDeliveryNoteLine.addClientDeliveryNoteLinesForCounting(customerID,clientId, clientDeliveryNoteID,  ABSDateUtils.fromLongToDate(deliveryDate) );
	}
		
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public byte checkExportPathForLCTSort(String path) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.checkExportPathForLCTSort(path);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void exportLCTSort(URIScanInfo po, String path, String charset) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.exportLCTSort(po, path, charset);
	}
	
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void deleteOldLCTFiles(File parent) throws ServerArchipelException{
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		pwbProcedures.deleteFiles(parent);
	}
	
	public boolean getChangeDelDateInBatch(long batchId) throws ServerArchipelException {	
		return pdClientDeliveryNote.getChangeDelDateInBatch(batchId);	
	}
	
	/**
	 * Moves all notes of a batch to a new delivery date. It shifts delivery and weighing history
	 * of closed notes and, with PWBSCANBYROUTE, updates route information per note.
	 */
	@AbsTransactional(doCommit = true)
	public void updateDelDateInBatch(long batchID, long date, List<Long> selCDNIDs) throws ServerArchipelException{
		ArrayList<DTOClientDeliveryNote> list = pdClientDeliveryNote.getClientDelNotesInBatch(batchID);
		int isResidentOrPrivatePerson = 0;
		Customer cust = null;
		Date dhDate = null;
		Date newDate = ABSDateUtils.fromLongToDate(date);				
		// CLIENTINVOICEDBASEDON 0 dates history by the note's delivery date and counts
		// out-quantities; any other value uses the batch date and in-quantities.
		int clientInvoicedBasedOn = systemSettingsAndModulesMgr.getIntSettingValue("CLIENTINVOICEDBASEDON");
		boolean pwbScanByRoute = systemSettingsAndModulesMgr.getBooleanSettingValue("PWBSCANBYROUTE");
		ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = null;
		// The processing bean is fetched only when PWBSCANBYROUTE is on, the only case in which it
		// is used.
		if (pwbScanByRoute) {
			clientDeliveryNoteProcessing=  Main.getBean(ClientDeliveryNoteProcessing.class);
		}
		
		
		if(list != null) {
			// The set is shared across all notes of the batch and handed to every
			// updateDeliveryDateAndRouteInfoOnCDN call.
			Set<Long> rdnSet = new HashSet<Long>();			
			for (int i=0; i<list.size(); i++) {
				DTOClientDeliveryNote note = list.get(i);
				cust = new Customer(note.getCustomerID());
				pdCustomer.loadInfo(cust);				
				// Only notes with a closing date have their history moved.
				if (note.getClosingDate() != null) {					
					if (clientInvoicedBasedOn == 0)
						dhDate = note.getDeliveryDate();
					else
						dhDate = note.getBatchDate();
					// Result 1 leads to the resident updates and 2 to the private-person updates;
					// any other value moves no existing history rows here. Weighing rows move only
					// when the note has a weighing category and a non-zero gross weight.
					isResidentOrPrivatePerson = pdClient.isClientResidentOrPrivatePerson(note.getClientID());
					if (isResidentOrPrivatePerson == 1){
						pdDeliveryHistory.updateForClientDeliveryNotesClientResident(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0) {
							pdWeighingHistory.updateWeighingHistoryForClientResident(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}
					}
					else if (isResidentOrPrivatePerson == 2){
						pdDeliveryHistory.updateForClientDeliveryNotesClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), dhDate, newDate);	
						if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0) {
							pdWeighingHistory.updateWeighingHistoryForClientPrivatePerson(note.getClientID(), note.getID(), note.getCustomerID(), note.getWeighingCategoryID(), dhDate, newDate);
						}
					}
						
					// The note's distribution point supplies the department and point for every
					// history key below.
					DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(note.getID());
					DeliveryHistory dh = null;
					// For each line, the delivery history row at the new date is extended, or
					// created if none exists. The row is keyed by customer, department, point,
					// product, size, finishing method, process unit and pack indication.
					for (int j=0; j < note.getNoteLines().size(); j++) {
						ClientDeliveryNoteLine line = note.getNoteLines().get(j);															
						pdProduct.loadInfo(line.getProduct());
                        
						// pack indication: 3 for pack products, 1 otherwise
						dh = (DeliveryHistory)pdDeliveryHistory.getUnique(note.getCustomerID(), 
								dp.getDepartment().getID(), dp.getID(), line.getProduct().getID(), 
								line.getSizeDefinition().getID(), line.getFinishingMethod().getID(), 
								newDate, note.getProcessBussinesUnitID(), line.getProduct().getID(), 
								line.getProduct().isPack()? (short) 3 : (short) 1);
						if (dh == null) {
							// A new row starts with 0 ordered and the line's delivered quantity.
							// For example, with setting 0, 8 scanned out and 2 counted out give
							// 10.
							long parentID = pdProduct.getParentProductId( line.getProduct().getID());

							dh = new DeliveryHistory();
							dh.setCustomerLink(new CustomerLink(note.getCustomerID()));
							dh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
							dh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
							dh.setProductLink(new ProductLink(line.getProduct().getID()));
							dh.setParentPackProductID(line.getProduct().getID());
							dh.setParentProductID(parentID);
							dh.setSizeDefinitionLink(new SizeDefinitionLink(line.getSizeDefinition().getID()));
							dh.setFinishingMethod(new FinishingMethod(line.getFinishingMethod().getID()));
							dh.setCurrency(new Currency(cust.getCurrency().getID()));
							dh.setDeliveryDate(newDate);
							dh.setDayNumber(ABSDateUtils.getABSDayOfWeek(dh.getDeliveryDate()));
							dh.setWeek(ABSDateUtils.getWeekNumber(dh.getDeliveryDate()));
							dh.setYear(ABSDateUtils.getYearNumberOfWeek(dh.getDeliveryDate()));
							dh.setAmountOrdered(0);
							if (clientInvoicedBasedOn == 0)
							   dh.setAmountDelivered(line.getQtyScannedOut()+ line.getQtyCountedOut());
							else
							   dh.setAmountDelivered(line.getQtyScannedIn()+ line.getQtyCountedIn());
							if (line.getProduct().isPack())
								dh.setPackIndication((short) 3);
							else 
								dh.setPackIndication((short) 1);
							dh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
							// The invoice business unit is the note's own when positive, else the
							// one PDProduct determines for customer and product.
							if (note.getInvoiceBussinesUnitID() > 0)
							  dh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID()));
							else
							  dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(note.getCustomerID(), line.getProduct().getID()));
							pdDeliveryHistory.create(dh);
						}
						else {
							// An existing row grows by the line quantity; for example, 10 plus a
							// line with 4 out and 0 counted gives 14.
							if (clientInvoicedBasedOn == 0)
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedOut()+ line.getQtyCountedOut());
							else
								dh.setAmountDelivered(dh.getAmountDelivered() + line.getQtyScannedIn()+ line.getQtyCountedIn());
						
							pdDeliveryHistory.store(dh);
						}
					}
					// The weighing row is updated once per note, after the line loop.
					if (note.getWeighingCategoryID() > 0 && note.getGrossWeight() != 0) {
						// Soil weight is gross minus tare: a new row starts with it and an
						// existing one adds it, so gross 12.5 and tare 2.5 add 10.0. The invoice
						// unit falls back to the process unit when the note's is 0 or less.
						WeighingHistory wh = (WeighingHistory)pdWeighingHistory.getUnique(note.getCustomerID(), 
								dp.getDepartment().getID(), dp.getID(), note.getWeighingCategoryID(), newDate, note.getProcessBussinesUnitID());
						
						if(wh == null) {
							wh = new WeighingHistory();
							wh.setCustomerLink(new CustomerLink(note.getCustomerID()));
							wh.setDepartmentLink(new DepartmentLink(dp.getDepartment().getID()));
							wh.setDistributionPointLink(new DistributionPointLink(dp.getID()));
							wh.setWeighingCategoryLink(new WeighingCategoryLink(note.getWeighingCategoryID()));
							wh.setWeighingDate(newDate);
							wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(wh.getWeighingDate()));
							wh.setWeek(ABSDateUtils.getWeekNumber(wh.getWeighingDate()));
							wh.setYear(ABSDateUtils.getYearNumberOfWeek(wh.getWeighingDate())); 
							wh.setSoilWeight(note.getGrossWeight() - note.getTareWeight());
							wh.setCleanWeight(0.0);
							wh.setProcessBusinessUnit(new BusinessUnit(note.getProcessBussinesUnitID()));
							wh.setInvoiceBusinessUnit(new BusinessUnit(note.getInvoiceBussinesUnitID() <= 0 ? note.getProcessBussinesUnitID() : note.getInvoiceBussinesUnitID()));
							pdWeighingHistory.create(wh);								
						}
						else{
							wh.setSoilWeight(wh.getSoilWeight() + note.getGrossWeight() - note.getTareWeight());
							pdWeighingHistory.store(wh);
						}
					}							
				}//if (note.getClosingDate() != null)
				// Route update per note covers every note when selCDNIDs is null, else only the
				// selected IDs.
				if (pwbScanByRoute && ( selCDNIDs==null || selCDNIDs.contains(note.getID()))){					
					clientDeliveryNoteProcessing.updateDeliveryDateAndRouteInfoOnCDN(note.getID(), newDate, cust.getID(), 
						note.getClientID(), note.getProcessBussinesUnitID(), note.getPackingNoteID(), rdnSet, false, true,null);
				}												
			}			
		}
		// Without PWBSCANBYROUTE, the new date is written for the whole batch in one update after
		// the loop.
		if (!pwbScanByRoute)
			pdClientDeliveryNote.updateDelDateInBatch(batchID, newDate);
	}
	
	public long getMinDeliveryDateInBatch(long batchID) throws ServerArchipelException{
		// The earliest delivery date is returned as a long through ABSDateUtils.fromDateToLong.
		return ABSDateUtils.fromDateToLong(pdClientDeliveryNote.getMinDeliveryDateInBatch(batchID));
	}
	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException {
		return pdTouchScreenPage.existsTouchScreenPageForApplication(application_id);		
	}
	public int existsURIForCustomerScreenOutscan(long customer_id, int mode) throws ServerArchipelException{
		return pdUniqueResidentialItem.existsURIForCustomerScreenOutscan(customer_id, mode);
	}
	public boolean existsFreeChargeLabels(long clientID) throws ServerArchipelException{
		// free-of-charge labels only apply when the FAKT module is present
		boolean hasModuleFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT);
				
		// Without the FAKT module the answer is false before any client is read.
		if (!hasModuleFakt){
			return false;
		}
		
		Client client = pdClient.getClientByID(clientID);
		// The client counts only if found and with billing info. Details are then loaded, and any
		// positive count of free labels gives true.
		if (client != null && client.getBillingInfo() != null){
			pdClient.loadDetails(client);
			return client.getBillingInfo().getLabelsFreeOfCharge() > 0;			
		}else {
			return false;
		}
	}
	
	public long getClientSameShortCountCode(long customerID, long clientID, String shortCountCode) throws ServerArchipelException{
		return pdClient.getClientSameShortCountCode(customerID, clientID, shortCountCode);
	}

	/**
	 * @see PDClientInvoiceCategory#getAllClientInvoiceCategoryForWeb
	 */
	public List<ClientInvoiceCategory> getAllClientInvoiceCategoryForWeb(
			long customerID, boolean onlyDefault)
			throws ServerArchipelException {
		return pdClientInvoiceCategory.getAllClientInvoiceCategoryForWeb(
				customerID, onlyDefault);
	}

	/**
	 * @see PDClient#getClientForExactMatchingShortCode
	 */
	public DTOSelectClient getClientForExactMatchingShortCode(long customerID,
			String code) throws ServerArchipelException {
		return pdClient.getClientForExactMatchingShortCode(customerID, code);
	}

	/**
	 * @see PDClient#getAllClientsForShortCode
	 */
	public List<DTOSelectClient> getAllClientsForShortCode(long customerID,
			String code, boolean showParticipantsOnly)
			throws ServerArchipelException {
		return pdClient.getAllClientsForShortCode(customerID, code,
				showParticipantsOnly);
	}

	/**
	 * P is for Product, S is for Size, F is for Finishing Method. This will
	 * find a PSFM that exactly matches the short code
	 * 
	 * @see PDProductListPerCustomer#getPSFMForExactMatchingShortCode
	 */
	public DTOSelectProductSizeFinMethod getPSFMForExactMatchingShortCode(
			long customerID, String shortCode) throws ServerArchipelException {
		return pdProductListPerCustomer.getPSFMForExactMatchingShortCode(
				customerID, shortCode);
	}

	/**
	 * @see PDProductListPerCustomer#getAllPSFMForShortCode
	 */
	public List<DTOSelectProductSizeFinMethod> getAllPSFMForShortCode(
			long customerID, String shortCode) throws ServerArchipelException {
		return pdProductListPerCustomer.getAllPSFMForShortCode(customerID, shortCode);
	}

	/**
	 * @see PDLTXSortingDeviceMessage#getCommandForMovingDevice(long)
	 */
	public List<LTXSortingDeviceMessage> getCommandForMovingDevice(long workstationID) 
		throws ServerArchipelException {
		return pdLTXSortingDeviceMessage.getCommandForMovingDevice(workstationID);
	}

	/**
	 * @see PDUniqueResidentialItem#getGarmentsPerClient(long, boolean,
	 *      WebLanguagesDTO)
	 */
	public List<DTOUniqueResidentialItemWeb> getGarmentsPerClient(
			long clientID, boolean delayedProducts,
			WebLanguagesDTO languages) throws ServerArchipelException {
		return pdUniqueResidentialItem.getGarmentsPerClient(clientID,
				delayedProducts, languages);
	}

	/**
	 * @see PDClientDeliveryNote#getClientDeliveryNotes(long, WebLanguagesDTO)
	 */
	public List<DTOClientDeliveryNoteForWeb> getClientDeliveryNotes(
			long clientID,WebLanguagesDTO webLanguages) 
		throws ServerArchipelException {
		return pdClientDeliveryNote.getClientDeliveryNotes(clientID, webLanguages);
	}

	/**
	 * @see PDUniqueResidentialItem#clientHasInvoices(long)
	 */
	public boolean clientHasInvoices(long clientID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.clientHasInvoices(clientID);
	}

	/**
	 * @see PDUniqueResidentialItem#getClientInvoices(long)
	 */
	public List<InvoiceHeader> getClientInvoices(long clientID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.getClientInvoices(clientID);
	}

	/**
	 * @see PDCustomer#getCustomersForNewSortSession
	 */
	public List<Customer> getCustomersForNewSortSession(SelectionCriteria sc) 
		throws ServerArchipelException {
		return pdCustomer.getCustomersForNewSortSession(sc);
	}

	/**
	 * @see PDBatch#create
	 * @see PDBatch#loadInfo
	 * @see PDLTXSortSession#create
	 */
	@AbsTransactional(doCommit = true)
	public boolean createNewSessionForSortDeviceScan(long batchID,
			Customer customer, long workStationID) 
		throws ServerArchipelException {
		// Prepares a batch for a sort-device session and opens the session on the workstation's
		// sorting station with the customer's sort type; always returns true.
		Batch batch = new Batch(batchID);
		
		// An existing batch moves to status 3. batchID -1 makes a new batch for the customer via
		// PWBService, with origin 7, created directly at status 3.
		if (batchID != -1) {
			pdBatch.loadInfo(batch);
			batch.setStatus(3);

			pdBatch.storeInfo(batch);
		} else { // we need to create a new batch
			batch = pwbService.makeBatch(customer.getID());
			
			batch.setOrigin(7);
			batch.setStatus(3);

			pdBatch.create(batch);
		}
		
		LTXSortSession sortSession = new LTXSortSession();

		long sortingStationID = -1;

		// The lowest sorting station ID linked to the workstation is selected; no match yields -1
		// through the default of ABSNumberUtils.toLong.
		String sqlString = 
			" SELECT MIN(T.LTXSORTINGSTATION_ID)" +
			" FROM LTXSORTINGSTATION T, WORKSTATION W" +
			" WHERE T.WORKSTATION_ID = W.WORKSTATION_ID  ";
		SelectionCriteria sc = new SelectionCriteria();

		sc.addCondition("W.WORKSTATION_ID", 1, workStationID,
				9);

		sortingStationID = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(
							sqlString, sc), -1);

		sortSession.setLtxSortingStation(new LTXSortingStation(sortingStationID));

		// The sort type comes from the customer's sorting method and defaults to 0 when the query
		// returns nothing. customer.getCustomerResidentialSettings() must carry a sorting method.
		sqlString = " SELECT LSM.SORTTYPE" + " FROM LTXSORTINGMETHOD LSM"
				+ " WHERE 1 = 1  ";

		sc = new SelectionCriteria();
		sc.addCondition("LSM.LTXSORTINGMETHOD_ID", 
				1, customer.getCustomerResidentialSettings().
				getLtxSortingMethod().getID(), 9);

		int sortType = ABSNumberUtils.toInt(pdBatch.selectOneColumnGeneric(
						sqlString, sc), 0);

		sortSession.setSortType(sortType);
		sortSession.setBatch(batch);
		sortSession.setCustomer(new Customer(customer.getID()));

		pdLTXSortSession.create(sortSession);

		// Sort type 0 attaches the customer's clients to locations right away, using
		// sortSession.getID() after create.
		if (sortType == 0)
			pwbService.attachClientsToLocations(customer, batchID,
					sortingStationID, sortSession.getID());

		return true;
	}

	/**
	 * @see PDBatch#getAllBatchesForSortDeviceScan
	 */
	public List<Batch> getAllBatchesForSortDeviceScan(long customerID)
			throws ServerArchipelException {
		return pdBatch.getAllBatchesForSortDeviceScan(customerID);
	}

	/**
	 * List Clients for Web Reporting
	 * 
	 * @see PDClient#getAllClientsForWebReporting(long, String)
	 */
	public List<Client> getAllClientsForWebReporting(long customerId, String departments)
			throws ServerArchipelException {
		return pdClient.getAllClientsForWebReporting(customerId, departments);
	}
	
	/**
	 * List Clients for Web Reporting
	 * 
	 * @see PDClient#getAllClientsForWebReporting(long, List)
	 */
	public List<Client> getAllClientsForWebReporting(long customerId, List<Long> departmentIds)
			throws ServerArchipelException {
		return pdClient.getAllClientsForWebReporting(customerId, departmentIds);
	}
	
	/**
	 * @see PDUniqueResidentialItem#getClientInfoForUniqueResidentialItem
	 */
	public Client getClientInfoForUniqueResidentialItem(
			long uniqueResidentialItemId)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.getClientInfoForUniqueResidentialItem(
				uniqueResidentialItemId);
	}
	/**
	 * @see PDUniqueResidentialItem#existsUniqueResidentialItemForIDcode
	 */
	public long existsUniqueResidentialItemForIDcode(String IDCODE, long webUserPlantID, long clientID,
			boolean seqOne, long customerID, UniqueIdConfiguration foundConfiguration)
			throws ServerArchipelException {
		return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(
				IDCODE, webUserPlantID, clientID, seqOne, customerID,
				foundConfiguration);
	}
	
	/**
	 * @see PDUniqueResidentialItem#existsSecondaryUniqueResidentialItemForIDcode
	 */
	public long existsSecondaryUniqueResidentialItemForIDcode(
			String IDCODE, long webUserPlantID, long clientID, long customerID)
			throws ServerArchipelException {
		return pdUniqueResidentialItem
				.existsSecondaryUniqueResidentialItemForIDcode(IDCODE,
						webUserPlantID, clientID, customerID);
	}

	/**
	 * @see Main#getBean
	 * @see HelperService#getIDByCode
	 * @see PDLTXSortSessionLocation#create
	 * @see PDClient#getClientByID
	 * @see PDClient#loadDetails
	 * @see PDLTXSortSessionLocation#getCollectionForProcessSortDeviceScan
	 * @see PDLTXSortingStationLocation#getSortingstationLocationForSortDeviceScan
	 * @see PDClient#getClientsInBatchForSortDeviceScan
	 * @see PDCustomer#loadInfo
	 * @see PDBatch#loadInfo
	 * @see PWBProcedures#createClientDeliveryNote
	 * @see PDLTXSortingStationLocation#loadInfo
	 * @see PDClientDeliveryNote#create
	 * @see PDLTXSortSessionLocContents#create
	 * @see PDLTXSortSessionLocContents#store
	 * @see PWBProcedures#processURIForOUTSCAN
	 * @see PDClientDeliveryNoteLine#getUniqueClientDeliveryNoteLine
	 * @see PDClientDeliveryNoteLine#loadInfo
	 * @see PDClientDeliveryNoteLine#store
	 * @see PDClientDeliveryNoteLine#create
	 * @see PDLTXSortSessionLocation#updateColumn
	 * @see PDLTXSortSessionLocContents#loadInfo
	 */
	@AbsTransactional(doCommit = true)
	public void processURIforSortDeviceScan(UniqueResidentialItem uri,
			long batchID, long clientID, long ltxSortSessionID,
			long ltxSortingStationID)
			throws ServerArchipelException {

		// Routes one scanned item of a client to a location of the sort session, creating the
		// location, its contents row and the client's note when needed. It then books the item: an
		// out-scan for known items, or a counted-out line for items without an ID.
		ScanProcedures scanProcedures = Main
				.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);

		// DECODE turns the participant column into 1 or 0; an empty result becomes -1 and counts
		// as not participating.
		String sqlString = 
			" SELECT DECODE (CR.LAUNDRYSERVICESPARTICIPANT, 'Y', 1, 0 )"
			+" FROM CLIENT CL, CLIENTRESIDENT CR"
			+" WHERE CL.CLIENT_ID = CR.CLIENT_ID ";

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("CL.CLIENT_ID", 1, clientID,
				9);

		boolean isLaundryServicesParticipant = (ABSNumberUtils.toLong(
			pdClient.selectOneColumnGeneric(sqlString, sc), -1) == 1);
		
		PWBProcedures pwbProcedures = Main
				.getBean(PWBProcedures.class);

		LTXSortSessionLocation ltxSortSessionLocation = null;
		Client client = null;
		DTOSortingLocations dto = null;

		// The first existing session location for the client wins: its item count goes up by one
		// and the client is loaded with details.
		ArrayList sortSessionLocationList = pdLTXSortSessionLocation
				.getCollectionForProcessSortDeviceScan(ltxSortSessionID,
						clientID, isLaundryServicesParticipant);

		if ((sortSessionLocationList != null)
				&& (!sortSessionLocationList.isEmpty())) {
			ltxSortSessionLocation = (LTXSortSessionLocation) sortSessionLocationList
					.get(0);

			int itemsInLocation = ltxSortSessionLocation.getItemsInLocation();

			pdLTXSortSessionLocation.updateColumn("LTXSORTSESSIONLOCATION"
					, "ITEMSINLOCATION", ltxSortSessionLocation.getID()
					, itemsInLocation + 1);
			// recuperam DTO-ul clientului

			client = pdClient.getClientByID(clientID);
			pdClient.loadDetails(client);

		} else { // clientul nu are locatie asociata sesiunii, trebuie sa il
			// alocam locatie

			ArrayList dtoVSortingLocationList = pdLTXSortingStationLocation
					.getSortingstationLocationForSortDeviceScan(ltxSortingStationID);
			// With no location yet, the first location the station returns is taken; when none is
			// left, the localized msgNoLocations error is thrown.
			if ((dtoVSortingLocationList != null)
					&& (!dtoVSortingLocationList.isEmpty())) {

				dto = (DTOSortingLocations) dtoVSortingLocationList.get(0);

				ArrayList clientList = new ArrayList();

				// The client comes from getClientsInBatchForSortDeviceScan with -1 for the first
				// two arguments. If it returns nothing, no location is created.
				clientList = pdClient.getClientsInBatchForSortDeviceScan(-1, -1,
						clientID);

				if ((clientList != null) && (!clientList.isEmpty())) {

					client = (Client) clientList.get(0);

					ltxSortSessionLocation = pwbService
							.makeLTXSortSessionLocation(ltxSortSessionID, dto,
									client.getLegacyCode());

					// Non-participants get a sort string of 80 'Z' characters instead of the one
					// built from their legacy code.
					if (!isLaundryServicesParticipant)						
						ltxSortSessionLocation.setSortString(
								ABSStringUtils.LeftPad("", 
								80, 'Z'));

					// A new location starts with one item, the one being scanned.
					ltxSortSessionLocation.setItemsInLocation(1);

					pdLTXSortSessionLocation.create(ltxSortSessionLocation);

				}
			} else {
				// The station has no free location left for the client.
				throw new ServerArchipelException(getResourceBundle("ServerMessages_Res").getString("msgNoLocations"), "");
			}
		}

		// If no session location existed and no client was found, client and
		// ltxSortSessionLocation are still null here and this line throws a NullPointerException.
		LTXSortSessionLocContents ltxSortSessionLocContents = pwbService
				.makeLTXSortSessionLocContents(client,
						ltxSortSessionLocation.getID(), client.getCustomer()
								.getName());

		long ltxSortSessionLocContentsID = -1;
		// The contents row for this location and client is looked up. Not finding it is logged and
		// leaves the ID at -1, which makes the code below create a new row.
		try {
			ltxSortSessionLocContentsID = HelperService.getIDByCode(
					"LTXSORTSESSIONLOCCONTENTS",
					"LTXSORTSESSIONLOCCONTENTS_ID",
					"LTXSORTSESSIONLOCATION_ID", ltxSortSessionLocation.getID()
							, "CLIENT_ID", client.getID());
		} catch (ServerArchipelException sae) {
			ExceptionHandlerServer
					.handleWithLogOnly(sae,
							"LTXSORTSESSIONLOCCONTENTS not found for LTXSORTSESSIONLOCATION_ID="
									+ ltxSortSessionLocation.getID()
									+ " AND CLIENT_ID=" + client.getID()
									+ ". will create it");

		}

		if (ltxSortSessionLocContentsID != -1) {

			ltxSortSessionLocContents.setID(ltxSortSessionLocContentsID);
			pdLTXSortSessionLocContents.loadInfo(ltxSortSessionLocContents);
		}

		ClientDeliveryNote cdn = null;

		// A note is created when the contents row is new or has no note yet; an existing row with
		// a note goes straight to booking the item.
		if ((client != null)
				&& ((ltxSortSessionLocContentsID == -1) 
					|| ((ltxSortSessionLocContentsID != -1) 
						&&(ltxSortSessionLocContents.getClientDeliveryNote() == null)))) {

			Customer customer = client.getCustomer();

			pdCustomer.loadInfo(customer);
			// The customer gets its info, delivery days of type 5 and residential settings before
			// createClientDeliveryNote, as in processSelectClient.
			customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.
					getID(), 5));
			customer.setCustomerResidentialSettings (new CustomerResidentialSettings(customer.getID()));
			pdCustomerResidentialSettings.loadInfo (customer.getCustomerResidentialSettings());

			Batch batch = new Batch(batchID);

			pdBatch.loadInfo(batch);


			// The note is built with origin 4 and checkIfExists true for the session's current
			// business unit; only box number and room are set on it before create.
			cdn = pwbProcedures.createClientDeliveryNote(batch, //Batch batch 
					 client, //Client client
					 null , //String customerReferenceString
					 null, //DateTimeUtils deliveryDate
					 null, // DateTimeUtils arriveDate
					 null, //DateTimeUtils delayedDate
					 0.0, //double weightInKg 
					 0.0, //double numberOfLinens
					 0, // int autoNumbering 
					 null,//TimeOfDay pickUpFromTime 
					 null,//TimeOfDay pickUpToTime
					 null, //String sendTo 
					 4, //int origin 
					 true, //boolean checkIfExists
					 false, //boolean showNumbering
					 false, //boolean showSubDueDays
					 getSession().getCurrentBusinessUnit(), //BusinessUnit currentBusinessUnit 
				     false //boolean LNDYTagPopup
					 );

			LTXSortingStationLocation ltxSortingStationLocation = null;

			ltxSortingStationLocation = dto != null ? new LTXSortingStationLocation(
					dto.getSortingStationLocationID())
					: null;

			if (ltxSortingStationLocation != null)
				pdLTXSortingStationLocation.loadInfo(ltxSortingStationLocation);

			// The box number is row times 10 plus position. It uses the station location when one
			// was picked in this call, else the session location's codes with 1 as their default;
			// row 3 and position 4 give 34.
			cdn.setBoxNumber(ABSNumberUtils.toInt(ltxSortingStationLocation != null ? 
					ltxSortingStationLocation.getRow() * 10
							+ ltxSortingStationLocation.getPosition()
					:
					ABSNumberUtils.toInt(ltxSortSessionLocation.getRowCode(),1) * 10 
							+ ABSNumberUtils.toInt(ltxSortSessionLocation.getPositionCode(), 1),
						0));
			
			cdn.setRoomNumber(ltxSortSessionLocContents.getRoom());
						
			pdClientDeliveryNote.create(cdn);

			ltxSortSessionLocContents.setClientDeliveryNote(cdn);
			ltxSortSessionLocContents.setCustomerName(customer.getName());

			// The contents row, now linked to the note and customer name, is inserted when new and
			// stored otherwise.
			if (ltxSortSessionLocContentsID == -1) {
				pdLTXSortSessionLocContents.create(ltxSortSessionLocContents);
			} else {
				pdLTXSortSessionLocContents.store(ltxSortSessionLocContents);
			}
		}
		if (uri != null) {

			// An item with an ID above -1 is out-scanned through PWBProcedures with the dialog 20
			// flags. A product item with ID -1 or less only adds to a note line.
			if (uri.getID() > -1) {

				pwbProcedures = Main
						.getBean(PWBProcedures.class);
				pwbProcedures.processURIForOUTSCAN(uri.getID(), batchID, true,
						null, false, false, scanProcedures
								.getShowFlagsPerDialog(20),
						false);
			} else if (uri instanceof UniqueResidentialItemProduct) {

				ClientDeliveryNoteLine cdnl = null;
				UniqueResidentialItemProduct urip = (UniqueResidentialItemProduct) uri;

				// The note is the one created in this call or, if none was, the one already on the
				// contents row.
				long cdnlID = pdClientDeliveryNoteLine
						.getUniqueClientDeliveryNoteLine(cdn == null ? ltxSortSessionLocContents
								.getClientDeliveryNote().getID()
								: cdn.getID() 
								, urip.getProduct()
										.getID(), urip.getSizeDefinition()
										.getID(), urip.getFinishingMethod()
										.getID());

				// An existing line for product, size and finishing method gets one more piece
				// counted out. Otherwise a new line of origin 4 starts at 1, with its invoice
				// business unit from PDProduct.
				if (cdnlID > 0) {

					cdnl = new ClientDeliveryNoteLine(cdnlID);

					pdClientDeliveryNoteLine.loadInfo(cdnl);
					cdnl.setQtyCountedOut(cdnl.getQtyCountedOut() + 1);

					pdClientDeliveryNoteLine.store(cdnl);
				} else {
					cdnl = new ClientDeliveryNoteLine();

					cdnl
							.setClientDeliveryNote(cdn == null ? ltxSortSessionLocContents
									.getClientDeliveryNote()
									: cdn);

					cdnl.setOrigin(4);
					cdnl.setProduct(urip.getProduct());
					cdnl.setSizeDefinition(urip.getSizeDefinition());
					cdnl.setFinishingMethod(urip.getFinishingMethod());
					cdnl.setQtyCountedOut(1);
					cdnl.setInvoiceBusinessUnit(pdProduct
							.getInvoiceBusinessUnit(client.getCustomer()
									.getID(), urip.getProduct().getID()));

					pdClientDeliveryNoteLine.create(cdnl);

				}
			}
		}
	}

	/**
	 * @see PDClientDeliveryNote#getCollectionForSort
	 * @see PDClientDeliveryNote#updateColumn
	 */
	@AbsTransactional(doCommit = true)
	public void sortClientDelNotesSortDevice(long batchID, long customerID,
			long routeID, int presortNumber, int sortOrder)
					throws ServerArchipelException {

		// Renumbers the notes' sequence numbers from 1 in the order getCollectionForSort returns.
		List notes = pdClientDeliveryNote.getCollectionForSort(batchID,
				customerID, routeID, presortNumber, sortOrder);

		// first shift all sequence numbers out of the way, then renumber from 1
		if (notes != null) {
			Iterator iter = notes.iterator();
			ClientDeliveryNote cdn = null;
			while (iter.hasNext()) {
				cdn = (ClientDeliveryNote) iter.next();
				// Each number is first raised by 10000, so the renumbering pass never gives a note
				// a number another note still holds while existing numbers stay below 10000. For
				// example, notes at 3, 1 and 2 become 10003, 10001 and 10002, then 1, 2 and 3.
				pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE",
						"CLIENTDELIVERYNOTE_ID", cdn.getID(), "SEQUENCENUMBER",
						(cdn.getSequenceNumber() + 10000),
						2);
			}
		}

		int sequencenumber = 0;

		if (notes != null) {
			Iterator iter = notes.iterator();
			ClientDeliveryNote cdn = null;
			while (iter.hasNext()) {
				cdn = (ClientDeliveryNote) iter.next();
				sequencenumber += 1;
				// The second pass walks the same list again, so the final numbers follow the sort
				// order.
				pdClientDeliveryNote.updateColumn("CLIENTDELIVERYNOTE",
						"CLIENTDELIVERYNOTE_ID", cdn.getID(), "SEQUENCENUMBER",
						sequencenumber, 2);
			}
		}
	}

	/**
	 * @see Main#getBean
	 * @see PWBProcedures#cancelSortDeviceScan
	 */
	@AbsTransactional(doCommit = true)
	public void cancelSortDeviceScan(long uriID) 
		throws ServerArchipelException {

		PWBProcedures pwbProcedures = Main
				.getBean(PWBProcedures.class);

		// Cancelling a sort-device scan is entirely up to PWBProcedures; this method only adds the
		// commit.
		pwbProcedures.cancelSortDeviceScan(uriID);
	}

	/**
	 * @see PDClient#getQuantitiesForSortDeviceScan
	 */
	public DTOSortBatchQuantities getQuantitiesForSortDeviceScan(
			long ltxSortingStationID, long customerID, long workStationID)
			throws ServerArchipelException {

		return pdClient.getQuantitiesForSortDeviceScan(ltxSortingStationID,
				customerID, workStationID);
	}

	/**
	 * @see PDLTXSortSessionLocation#releaseUnusedForSortDeviceScan
	 */
	@AbsTransactional(doCommit = true)
	public void releaseUnusedForSortDeviceScan(long ltxSortSessionID)
			throws ServerArchipelException {

		pdLTXSortSessionLocation.releaseUnusedForSortDeviceScan(ltxSortSessionID);
	}

	/**
	 * Find the flags associated with a residential unique item, if any
	 * 
	 * @param parentID - the uniqueResidentialItemID
	 * @see PDUniqueResidentialItemFlag#loadResidentialFlagsForWeb
	 */
	public List<UniqueResidentialItemFlag> loadResidentialFlagsForWeb(long parentID, 
			WebLanguagesDTO languages) throws ServerArchipelException {
		return pdUniqueResidentialItemFlag.loadResidentialFlagsForWeb(parentID, languages);
	}

	/**
	 * @see PDLTXSortingStationLocation#getAllSortingStationLocationsForDeviceScanInfo
	 */
	public List<DTOSortDeviceInfo> getAllSortingStationLocationsForDeviceScanInfo(
			long sortSessionID) throws ServerArchipelException {
		return (pdLTXSortingStationLocation
				.getAllSortingStationLocationsForDeviceScanInfo(sortSessionID));
	}

	public List<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID, long languageID) throws ServerArchipelException {
		return pdResidentialItemScan.getScansForUniqueItem(residentialItemID, languageID);
	}

    @AbsTransactional(doCommit = true)
    public List<ClientDeliveryNote> offLoadSessionForSortDeviceScan(long batchID, long ltxSortSessionID) throws ServerArchipelException {
        // Closes the batch if needed, then updates all notes of the batch for the sort session and
        // returns them.
        long batchStatus = -1;
        String sqlString = " SELECT B.STATUS FROM BATCH B WHERE 0 = 0 ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("B.BATCH_ID", 1, batchID, 9);
        batchStatus = ABSNumberUtils.toLong(pdBatch.selectOneColumnGeneric(sqlString, sc), -1);
        // Status 4 counts as closed; a missing batch gives -1 and is treated as not closed.
        boolean isBatchAlreadyClosed = (batchStatus == 4L);

        if (!isBatchAlreadyClosed) {
            //call of the Close Batch procedure to prepare the batch, if the batch is not already closed
            List<Batch> batchList = new ArrayList<Batch>();
            batchList.add(new Batch(batchID));

            // closeBatch is called on this, not through the proxy, so it runs inside this method's
            // transaction. It gets a new callback object, employee -1, false for extra handling
            // and for generateRDN, and -999 as the date value.
            this.closeBatch(new CallbackObject(), batchList, -1, false, -999, false);
        }

        //the batch is closed now: update all CDNs for this batch
        return pdClientDeliveryNote.updateCDNForSortDeviceScan(batchID, ltxSortSessionID);
    }

    public List<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(long ltxSortSessionID) throws ServerArchipelException {
        return pdLTXSortSessionLocContents.offLoadGetLocationsForSortDeviceScan(ltxSortSessionID);
    }

    @AbsTransactional(doCommit = true)
    public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan(List ltxSortSessionLocationIDList) throws ServerArchipelException {
        // The list holds LTXSortSessionLocContents objects, and each one's session location is
        // removed. The method returns null in every case.
        if ((ltxSortSessionLocationIDList != null) && (!ltxSortSessionLocationIDList.isEmpty())) {
            for (LTXSortSessionLocContents ltxSortSessionLocContents : (List<LTXSortSessionLocContents>) ltxSortSessionLocationIDList) {
                pdLTXSortSessionLocation.remove(ltxSortSessionLocContents.getLtxSortSessionLocation().getID());
            }
        }

        return null;
    }

    public List<LTXSortingDeviceMessage> getCommandsForDevice(long workstationID, int messagetype, List<Integer> actionList) throws ServerArchipelException {

        return pdLTXSortingDeviceMessage.getCommandsForDevice(workstationID, messagetype, actionList);
    }

    public int verifyCorrectedNote(long correctionNoteId, long correctedNoteId) throws ServerArchipelException {
        // Invoiced is checked first: -1 for an invoiced note, -2 for a note already corrected, 0
        // when the correction may go ahead.
        boolean isInvoiced = pdClientDeliveryNote.isNoteInvoiced(correctedNoteId);
        if (isInvoiced) {
            return -1;
        }
        boolean isAlreadyCorrected = pdClientDeliveryNote.isNoteAlreadyCorrected(correctedNoteId, correctionNoteId);

        if (isAlreadyCorrected) {
            return -2;
        }

        return 0;
    }

    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode(String idCode, long customerID, boolean seqOne, long webUserPlantID) throws ServerArchipelException {
        return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode(idCode, customerID, seqOne, webUserPlantID);
    }

    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode(String idCode, long customerID, long webUserPlantID) throws ServerArchipelException {
        return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode(idCode, customerID, webUserPlantID);
    }

    public long existsRaggedItemForIDcode(String idCode, long webUserPlantID, boolean primaryID) throws ServerArchipelException {
        return pdRaggedResidentialItem.existsRaggedItemForIDcode(idCode, webUserPlantID, primaryID);
    }

    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb(long itemID, WebLanguagesDTO webLanguages) throws ServerArchipelException {
        return pdUniqueResidentialItem.loadUniqueResidentialItemForWeb(itemID, webLanguages);
    }

    @AbsTransactional(doCommit = true)
    public ClientResident addClientResidentForWeb(ClientResident c) throws ServerArchipelException {
        // Creates the resident and returns the same object.
        pdClient.create(c);
        return c;
    }

    @AbsTransactional(doCommit = true)
    public ClientResident updateClientResidentForWeb(ClientResident c) throws ServerArchipelException {
        // After store, the department room is replaced by a freshly loaded one with details.
        pdClient.store(c);
        //reload departmentRoom
        c.setDepartmentRoom(pdDepartmentRoom.getDepartmentRoomDetails(c.getDepartmentRoom().getID()));
        return c;
    }

    @AbsTransactional(doCommit = true)
    public ClientResident updateClientResidentInfoForWeb(ClientResident c) throws ServerArchipelException {
        // Uses storeInfo rather than store and returns the object as passed.
        pdClient.storeInfo(c);
        return c;
    }

    public boolean isBatchClosed(long batchId) throws ServerArchipelException {
        return pdBatch.isBatchClosed(batchId);
    }

    public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount(URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);

        // Fills row and position codes on the given scan info for the session and returns the same
        // object.
        pdLTXSortingStation.loadRowCodeAndPositionCode(usi, ltxsortsessionID);

        return usi;
    }

    public List<PrintQueueResidentialItem> getPrintQueueResidentialItemsPerClient(long clientID, long fromDate) throws ServerArchipelException {
        // fromDate arrives as a long and is converted before the query.
        return pdPrintQueueResidentialItem.getPrintQueueResidentialItemsPerClient(clientID, ABSDateUtils.fromLongToDate(fromDate));
    }

    @AbsTransactional(doCommit = true)
    public void updateAllPrintQueueResidentialItem(List<Long> clientIDs, boolean charge) throws ServerArchipelException {
        // Sets the charge choice on the print queue records of all listed clients in one call.
        pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem(clientIDs, charge);
    }

    public boolean existsCustomersInBatchForDeliveryNotePrinting(long batchID, List<Integer> printCDN) throws ServerArchipelException {
        return pdBatch.existsCustomersInBatchForDeliveryNotePrinting(batchID, printCDN);
    }

    public List getCollectionForSwitchBoard(SelectionCriteria sc) throws ServerArchipelException {
        return pdClient.getCollectionForSwitchBoard(sc);
    }

    @AbsTransactional(doCommit = true)
    public void copyProductsFromInventoryCategory(CallbackObject pl, long fromInventoryCategoryID, long toInventoryCategoryID,
            long toCustomerID, boolean eraseProducts, int useForInvoicing) throws ServerArchipelException {
        pdInventoryCategoryProduct.copyProductsFromInventoryCategory(pl, fromInventoryCategoryID, toInventoryCategoryID,
                toCustomerID, eraseProducts, useForInvoicing);


    }

    public boolean existsInventoryCategoryForProduct(long productID) throws ServerArchipelException {
        return pdInventoryCategoryProduct.existsInventoryCategoryForProduct(productID);
    }

    public Boolean[] getAllUsedForOptionSelected(long inventoryCategoryID, long customerID) throws ServerArchipelException {
        return pdInventoryCategory.getAllUsedForOptionSelected(inventoryCategoryID, customerID);
    }

    @Override
    public List<ClientRentAdjustmentView> loadAllForClientScreen(long clientID) throws ServerArchipelException {
        return pdClientRentAdjustment.loadAllForClientScreen(clientID);
    }

    public List<ClientResident> getAllClientResidentsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException {
        return pdClient.getCollectionResidents(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    public List<ClientPrivatePerson> getAllClientPrivatePersonsActiveOnDelivDate(SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException {
        return pdClient.getCollectionPrivatePersons(sc, onlyActive, ABSDateUtils.fromLongToDate(deliveryDate));
    }

    @AbsTransactional(doCommit = true)
    public void closeCorrectionClientDeliveryNote(ClientDeliveryNote cdn, boolean createSpecialCharges) throws ServerArchipelException {
        // Closes a correction note with its own batch and delivery date, passing the
        // createSpecialCharges choice through.
        Main.getBean(ClientDeliveryNoteProcessing.class).closeClientDeliveryNote(cdn, null, cdn.getBatch(), cdn.getDeliveryDate(), null, false, false, true, createSpecialCharges);
    }

    @AbsTransactional(doCommit = true)
    public void cancelClientDeliveryNote(long cdnID) throws ServerArchipelException {
        pdClientDeliveryNote.cancelClientDeliveryNote(cdnID);
    }

    @AbsTransactional(doCommit = true)
    public void addClientDeliveryNoteSpecChargesList(List clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn) throws ServerArchipelException {
        // Each charge is linked to the given note and created. Nothing happens for a null note or
        // for a null or empty list.
        if ((clientDeliveryNoteSpecChargesList != null) && (!clientDeliveryNoteSpecChargesList.isEmpty() && cdn != null)) {
            Iterator it = clientDeliveryNoteSpecChargesList.iterator();
            while (it.hasNext()) {
                ClientDeliveryNoteSpecCharge cdnsp = (ClientDeliveryNoteSpecCharge) it.next();
                cdnsp.setClientDeliveryNote(cdn);
                pdClientDeliveryNoteSpecCharge.create(cdnsp);
            }
        }
    }

    public List<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        return pdClientRentAdjustment.loadAllForClientRentAdjustmentsScreen(clientID, productID, sizeID, finMethID);
    }

    public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        return pdClientRentAdjustment.existsClientRentAdjustment(customerID, productID, sizeID, finMethodID);
    }

    public List<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive) throws ServerArchipelException {
        // Every residential rent lookup here converts dateActive from a long to a date first.
        return pdResidentialRent.loadResidentialRentForNewClient(customerID, ABSDateUtils.fromLongToDate(dateActive));
    }

    public List<Product> loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentProducts(customerID, ABSDateUtils.fromLongToDate(dateActive));
    }

    public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
        return pdClientRentAdjustment.loadClientRentAdjustmentView(id);
    }

    public List<SizeDefinition> loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentSizeDefinitionsForProduct(customerID, ABSDateUtils.fromLongToDate(dateActive), productID);
    }

    public List<FinishingMethod> loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID, long sizeID) throws ServerArchipelException {
        return pdResidentialRent.loadResidentialRentFinMethodsForProductAndSize(customerID, ABSDateUtils.fromLongToDate(dateActive), productID, sizeID);
    }

    public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive, long clientRentAdjID, int qty) throws ServerArchipelException {
        // The date argument is converted from a long; the check is done by PDClientRentAdjustment.
        return pdClientRentAdjustment.verifyNegativeRent(clientID, productID, sizeID, finMethodID, ABSDateUtils.fromLongToDate(dateActive), clientRentAdjID, qty);
    }

    public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
        return pdClientRentAdjustment.loadClientRentAdjustment(id);
    }

    public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
        return pdClientRentAdjustment.findPriceForClientRentAdjustment(productID, sizeID, finishMethID, customerID);
    }

    public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
        return pdCustomerResidentialSettings.getCustomerForEndUserPriceListDefined(invoiceNumber);
    }

    @Override
    public List<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
        return pdNoBudgetClient.getAllNoBudgetClient(clientID, parentID, departmentID);
    }

    public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
        // The pick-up date is returned as a long.
        return ABSDateUtils.fromDateToLong(pdBatchPickUp.determinePickUpDateForBPU(cdnbatchID, cdncustomerlinkID));
    }

    public List<DeliveryDay> loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        return pdCustomer.loadDeliveryDays(customerID, typeOfMerchandise);
    }

    public List<String> determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
        return pdBatchPickUp.determineDayDescriptionsForBPU(bpulanguageID);
    }

    @AbsTransactional(doCommit = true)
    public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        pdBatchPickUp.create(batchPickUp);
    }

    @AbsTransactional(doCommit = true)
    public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        pdBatchPickUp.store(batchPickUp);
    }

    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags) throws ServerArchipelException {
        // The default form removes the flags an item already has from the list before storing.
        storeFlagsOfAllUniqueResidentialItem(uniqueResidentialItems, flags, true);
    }

    @AbsTransactional(doCommit = true)
    public void storeFlagsOfAllUniqueResidentialItem(List uniqueResidentialItems, List flags, boolean removeExisting) throws ServerArchipelException {
        // Each item gets a fresh copy of the flag list, so removals for one item do not shorten
        // the list for the next.
        Iterator it = uniqueResidentialItems.iterator();
        while (it.hasNext()) {
            UniqueResidentialItem ui = (UniqueResidentialItem) it.next();
            List uifList = ui.getAllUniqueResidentialItemFlags();
            List flagCopy = new ArrayList(flags.size());
            flagCopy.addAll(flags);
            Iterator itUIFlags = uifList.iterator();
            while (itUIFlags.hasNext()) {
                UniqueResidentialItemFlag uif = (UniqueResidentialItemFlag) itUIFlags.next();
                Iterator itFlags = flagCopy.iterator();
                while (itFlags.hasNext()) {
                    UniqueResidentialItemFlag uif1 = (UniqueResidentialItemFlag) itFlags.next();
                    // Flags are matched by ID. With removeExisting a match is dropped from the
                    // copy; otherwise the same flag object is marked 'U', and that mark stays on
                    // it for later items. For example, item flags {4} and given {4, 7} store only
                    // 7 with removeExisting, and 4 as update plus 7 as given without it.
                    if (uif.getID() == uif1.getID()) {

                        if (removeExisting) {
                            itFlags.remove();
                        } else {
                            uif1.setDbFlag('U');
                        }

                    }
                }
            }
            // storeAll runs only when at least one flag remains.
            if (flagCopy != null && flagCopy.size() >= 1) {
                pdUniqueResidentialItemFlag.storeAll(ui.getID(), flagCopy);
            }
        }
    }

    public List<Batch> getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
        return pdBatch.getAllBatchesMinInfo(sc);
    }

    public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
        return pdClientDeliveryNote.getClientDelNoteForEmptyBox(clientID, batchID);
    }

    @AbsTransactional(doCommit = true)
    public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException {
        // Adds 1 to the EMPTIED column of the note.
        pdClientDeliveryNote.updateByAddingToColumn("CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID", id, "EMPTIED", 1);
    }

    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
        return pdBatch.existsCustomersInBatchForCustomerStickersPrinting(batchID);
    }

	@AbsTransactional(doCommit=true)
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber)throws ServerArchipelException{
		// Updates the batch's notes and then generates the residential delivery notes, reporting
		// through an optional progress listener.
		ProxyCallbackProgressListener  proxyPL = null;
		// A null progress means no listener, and every progress call below is guarded.
		if(progress != null)
			proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> rdns = null;
		try{
			if(proxyPL != null)
				proxyPL.startProcess();
			if(proxyPL != null)
				proxyPL.setNoOfUnitsBar(1);
			
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
			
			// Notes are updated with no specific delivery date before generation.
			clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, null);
			
			rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL, batch, presortNumber);
			
			if(proxyPL != null)
				proxyPL.incrementBar();
		}
		catch(ProcessCancelledException e){return rdns; }
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		// A cancellation returns whatever was generated so far, which is null if it came before
		// generation. Other exceptions go to ExceptionHandlerServer.handle, and endProcess runs in
		// finally in every case.
		return rdns;
	}
	
	@AbsTransactional(doCommit=true)
	public List<PackingNote> generateResidentialDeliveryNotesForBatch(CallbackObject progress,Batch batch,int presortNumber,long lSpecificDelDate,
			boolean closeBatchNow,boolean printCDN,boolean printRDN)throws ServerArchipelException{
		// Same as the first variant, but a delivery date given as a long goes to both the update
		// and the generation, plus the close and print choices.
		Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		ProxyCallbackProgressListener  proxyPL = null;
		if(progress != null)
			proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> rdns = null;
		try{
			if(proxyPL != null)
				proxyPL.startProcess();
			
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
			
			clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);
			
			rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(proxyPL,batch,closeBatchNow,
					printCDN,printRDN,presortNumber,specificDelDate);
		}
		catch(ProcessCancelledException e){return rdns; }
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally{
			if(proxyPL != null)
				proxyPL.endProcess(getSession());
		}
		return rdns;
	}
	
	@AbsTransactional(doCommit=true)
	public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException {
		// A cancellation is swallowed; other exceptions go to ExceptionHandlerServer.handle.
		Date specificDelDate = ABSDateUtils.fromLongToDate(lSpecificDelDate);
		try{
			ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = Main.getBean(ClientDeliveryNoteProcessing.class);
			
			clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(batch, presortNumber, specificDelDate);
		}
		catch(ProcessCancelledException e){}
		catch(Exception e){ExceptionHandlerServer.handle(e);}
	}
	
	public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
		long id = pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
		// An ID of 0 or less means no presort batch, and null is returned.
		if (id <= 0) {
			return null;
		}
		PresortBatch pb = new PresortBatch(id);
		pdPresortBatch.loadInfo(pb);
		return pb;
	}
	
	public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
		return pdPresortBatch.isPresortBatchClosed(batchID, presortNumber);
	}
	
	public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException{
		return pdPresortBatch.isPresortDefinedForCustomer(customerId, presortNumber);
	}
	
	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
		return pdPresortBatch.existPresortBatchesNotClosed(batchID, presortNumber);
	}
	
	public URIScanInfo getURIForScanID(String idCode, boolean loadInscanBatch) throws ServerArchipelException{
		
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);

		// The scan info always comes from the in-scan lookup. The in-scan batch ID is added only
		// on request and only when one is found.
		URIScanInfo uisi = pwbProcedures.getURIforINSCAN(idCode);
						
		if(loadInscanBatch){
			Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(uisi.getId());
			if(inscanBatch!=null)
				uisi.setInscanBatchID(inscanBatch.getID());
		}
		return uisi;	
	}
	
	public List<Batch> getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, List<Integer> possibleStatuses,
			boolean forSoilScanID)
			throws ServerArchipelException {
		// Batches are searched in the session's current business unit for the scanned item's
		// customer, with null criteria.
		return pdBatch.getAllBatchesForTS(getSession().getCurrentBusinessUnit().getID(),
				year, week, absDayOfWeek, possibleStatuses, null, uisi.getCustomerID(), forSoilScanID);
	}
	
	public List<PackingNote> getResidentialDeliveryNotesForBatch(long batchID, int presortNumber) throws ServerArchipelException {
		return pdClientDeliveryNote.getResidentialDeliveryNotesForBatch(batchID, presortNumber);
	}
	
	public long getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
		return ABSDateUtils.fromDateToLong(pdPresortBatch.getDeliveryDateForClosedPresortBatch(batchID));
	}
	
	public List<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
		return pdResidentialItemScan.getOutscanWorkstationsCodes(clientDelNoteID);
	}
	
	public Batch getBatchExtraInfo(long batchID) throws ServerArchipelException{
		Batch batch = new Batch(batchID);
		pdBatch.load(batch);
		// load and loadExtraInfo run on the same object.
		pdBatch.loadExtraInfo(batch);
		return batch;
	}
	
	public long getNextDeliveryDateAtOutscan(Customer customer, Batch b) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		// The next delivery date at out-scan is returned as a long; null is passed as the third
		// argument.
		return ABSDateUtils.fromDateToLong(pwbProcedures.getNextDeliveryDateAtOutscan(customer,b,null));
	}
	
	public Batch updateRouteForBatch(long batchID, long customerID) throws ServerArchipelException{
		Batch b = new Batch(batchID);
		pdBatch.load(b);
		Customer cust = new Customer(customerID);
		pdCustomer.load(cust);
		b.setCustomer(cust);
		// The route is computed with the loaded customer on the batch and returned on the object;
		// nothing is stored.
		Route r = pwbService.getRouteForBatch(b);
		b.setRoute(r);
		return b;
	}
	
	public ClientDeliveryNote getClientDeliveryNoteForCorrection(long cdnID) throws ServerArchipelException{
		ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
		pdClientDeliveryNote.load(cdn);
		// Batch color and day are loaded only when the note has a batch; lines are always loaded
		// and attached.
		if(cdn.getBatch()!=null){
			pdBatchColor.load(cdn.getBatch().getBatchColor());
			pdDay.load(cdn.getBatch().getDay()); //load batch day
		}

		cdn.setClientDeliveryNoteLines(getAllClientDeliveryNoteLines(cdn.getID()));
		return cdn;		
	}
	
	@AbsTransactional(doCommit=true)
	public void reopenPresortBatch(long batchID, int presortNumber) throws ServerArchipelException{
		// Passes true to closePresortBatch for this batch and presort number.
		pdPresortBatch.closePresortBatch(batchID, presortNumber, true);
	}

	public List<PresortBatch> getPresortBatchDetails(long batchID) 
			throws ServerArchipelException {
		return pdPresortBatch.getPresortBatchDetails(batchID);
	}
	
	public long getUniquePresortBatch(long batchID, int presortNumber) 
			throws ServerArchipelException {
		return pdPresortBatch.getUniquePresortBatch(batchID, presortNumber);
	}
	public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber)throws ServerArchipelException{
		return pdWorkstation.getWorkstationBoxPosition(workstationID, boxNumber);
	}
	
	/**
	 * Records a web scan for an item and moves its stay to the 5/30 stay. It returns a two-element
	 * list: a DTO describing item, client and product, then the item's flags in the web languages.
	 */
	@AbsTransactional(doCommit=true)
	public List	processURIScanFromWebAndGetURIAndFlags(long clientID,	String scannedID, WebLanguagesDTO languages, String webUser) throws ServerArchipelException {
		Date today = Date.valueOf(LocalDate.now());
		// The ID lookup passes false as the second argument; the flags are loaded for this ID
		// before the item itself.
		long uniqueResidentialItemID = pdUniqueResidentialItem.getUniqueResidentialItemID(scannedID,false);
		long currentStayID = appServerCache.getStayID(5, 30, getSession().getLocale());
		List<UniqueResidentialItemFlag> flagList= loadResidentialFlagsForWeb(uniqueResidentialItemID,languages);
		
		ResidentialItemScan residentialItemScan = null;
		UniqueResidentialItem urip = null;
		try{
			// The item is loaded as a product item first, falling back to a plain item; the stay
			// change and the scan of type 6 follow.
			urip = new UniqueResidentialItemProduct(uniqueResidentialItemID);
			try{
				pdUniqueResidentialItemProduct.load((UniqueResidentialItemProduct)urip,false);
			}catch(NoDataFoundException ndfe){
				urip = new UniqueResidentialItem(uniqueResidentialItemID);   //item without product
			}
			try{
				pdUniqueResidentialItem.load(urip);
				urip.setLastStay(urip.getStay());
				urip.setStay(new Stay(currentStayID));
				urip.setLastStayDate(new Timestamp(today.getTime())); //scan date
				// Only a product item gets the scan and is stored; a plain item changes stay in
				// memory only.
				if(urip instanceof UniqueResidentialItemProduct){
					residentialItemScan = ((UniqueResidentialItemProduct)urip).makeScan(getSession().toUserSession(), new TransactionType(6L));
					residentialItemScan.setScanStation(webUser.length() > 12?webUser.substring(0,12):webUser); //max 12 chars
					residentialItemScan.setID(pdResidentialItemScan.create(residentialItemScan));
					pdUniqueResidentialItem.store(urip);
				}
			}catch(NoDataFoundException ndfe){
				// A missing item row is only logged, and so is any other exception in the block,
				// so the DTO is still built from what was loaded.
				ExceptionHandlerServer.handleWithLogOnly(ndfe, "");
			}

			pdCustomer.load(urip.getClient().getCustomer());
		}catch(Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		//result holds the item DTO followed by its flags
		ArrayList uniqueResidentialItemAndFlags = new ArrayList<>();
		DTOUniqueResidentialItemWeb dto = new DTOUniqueResidentialItemWeb(urip.getID());

		dto.setPrimaryID(urip.getPrimaryid());

		// One flag shows its code and description, more than one the localized Multiple text, and
		// none a null code.
		int flagCount = flagList.size();
		if(flagCount == 1) {
			dto.setFlagCode(flagList.get(0).getCode());
			dto.setFlagDesc(flagList.get(0).getDescription());
		} else if (flagCount > 1){
			dto.setFlagCode(getResourceBundle().getString("Multiple"));
		} else {
			dto.setFlagCode(null);
		}
		dto.setStayDesc(urip.getStay().getDescription());
		dto.setLastInScanDate(urip.getLastInScanDate());
		dto.setLastOutScanDate(urip.getLastOutScanDate());
		dto.setNumberOfWashes(urip.getNumberOfWashes());
		dto.setPrice(urip.getPrice());
		// The currency code reads the customer loaded above.
		dto.setCurrency(urip.getClient().getCustomer().getCurrency().getCode());
		Language webUserLanguage = new Language(languages.getWebUserLanguageID());
		Language plantLanguage = new Language(languages.getWebUserPlantLanguageID());

		if(urip instanceof UniqueResidentialItemProduct){
			if(((UniqueResidentialItemProduct)urip).getProduct()!=null){
				Product product = ((UniqueResidentialItemProduct) urip).getProduct();
				Color specificColor = ((UniqueResidentialItemProduct) urip).getSpecificColor();
				String colorDescription = "";
				// Color text: the item's specific color in the web user's language, then in the
				// plant language. If that is still empty, the product color in the same two
				// languages is used, with an empty string as last resort.
				if (specificColor != null) {
					DescriptionObject specificColorDescObj = specificColor.getDescription(webUserLanguage);
					if(specificColorDescObj == null){
						specificColorDescObj = specificColor.getDescription(plantLanguage);
					}
					if (specificColorDescObj != null) {
						colorDescription = specificColorDescObj.getDescription();
					}
				}
				if(colorDescription != null && colorDescription.isEmpty() && product.getColor() != null) {
					colorDescription = product.getColor().getStringDescription(webUserLanguage);
					if(colorDescription == null || colorDescription.isEmpty()) {
						colorDescription = Objects.toString(product.getColor().getStringDescription(plantLanguage), "");
					}
				}
				dto.setColorDesc(colorDescription);
				dto.setProductCode(product.getCode());
				dto.setProductDesc(product.getDescription());

				// Washing process text follows the same fallback order as the color.
				WashingProcess specificWashingProcess = ((UniqueResidentialItemProduct) urip).getSpecificWashingProcess();
				String washingProcessDesc = "";
				if (specificWashingProcess != null) {
					DescriptionObject specificWashProcessDescObj = specificWashingProcess.getDescription(webUserLanguage);
					if (specificWashProcessDescObj == null) {
						specificWashProcessDescObj = specificWashingProcess.getDescription(plantLanguage);
					}
					if (specificWashProcessDescObj != null) {
						washingProcessDesc = specificWashProcessDescObj.getDescription();
					}
				}
				if(washingProcessDesc != null && washingProcessDesc.isEmpty() && product.getWashingProcess() != null) {
					washingProcessDesc = product.getWashingProcess().getStringDescription(webUserLanguage);
					if(washingProcessDesc == null || washingProcessDesc.isEmpty()) {
						washingProcessDesc = Objects.toString(product.getWashingProcess().getStringDescription(plantLanguage), "");
					}
				}

				dto.setWashingProcessDesc(washingProcessDesc);
				dto.setAssignDate(((UniqueResidentialItemProduct) urip).getAssignDate());

			}
			// Size and finishing-method descriptions are set only when those parts are assigned.
			if(((UniqueResidentialItemProduct)urip).getSizeDefinition()!=null)
				dto.setSizeDefinitionDesc(((UniqueResidentialItemProduct)urip).getSizeDefinition().getDescription());
			if(((UniqueResidentialItemProduct)urip).getFinishingMethod()!=null)
				dto.setFinishingMethodDesc(((UniqueResidentialItemProduct)urip).getFinishingMethod().getDescription());
		}

		dto.setClientName(urip.getClient().getName());
		dto.setRoomNumber(urip.getDepRoomNumber());
		dto.setNumberOfRewashes(urip.getNumberOfRewashes());
		// Scan date and stay ID are filled only when a scan was written, that is for product
		// items.
		if(residentialItemScan != null) {
			dto.setScanDate(residentialItemScan.getScanTimestamp());
			dto.setStayID(residentialItemScan.getStay().getID());
		}
		dto.setClientNumber(urip.getClient().getClientNumber());
		dto.setRemark(urip.getRemark());

		// Weeks in use are the days between today and the assign date divided by 7.
		dto.setWeeksInUse(ABSDateUtils.getDaysBetween(Date.valueOf(LocalDate.now()), dto.getAssignDate()) / 7);
		uniqueResidentialItemAndFlags.add(dto);
		uniqueResidentialItemAndFlags.add(flagList);
		return uniqueResidentialItemAndFlags;
	}
	
	@AbsTransactional(doCommit=true)
	public long addUniqueResidentialItem(UniqueResidentialItem uri) throws ServerArchipelException{
		return pdUniqueResidentialItem.create(uri);
	}
	
	@AbsTransactional(propagation=AbsPropagation.SUPPORTS)
	public DTOCode getBatchLockedInfo() throws ServerArchipelException{
		return serverSessionMgr.getBatchLockedInfo(getSession());
	}
	
	public boolean existMultipleDeliveryDatesInBatch(long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.existMultipleDeliveryDatesInBatch(batchID);
	}
	
	public boolean clientsHaveSameDepartment(List<Long> cdnIDs) throws ServerArchipelException {
		return pdClient.clientsHaveSameDepartment(cdnIDs);
	}	
	
	public String getFMColor(long fmID) throws ServerArchipelException {
		return pdFinishingMethod.getFMColor(fmID);
	}
	
	public boolean shouldPrintCustomerStickersForClientDeliveryNote(long batchID, List<Long> deliveryNoteIDs) 
			throws ServerArchipelException {
		return pdBatch.shouldPrintCustomerStickersForClientDeliveryNote(batchID, deliveryNoteIDs);
	}
	
	public List<DTOCustomerSpecialScansOnBatch> getAllResidentialSpecialScansForBatch(long batchID,boolean outscan)
			throws ServerArchipelException{		
		return pdUniqueResidentialItem.getAllResidentialSpecialScansForBatch(batchID, outscan);
	}
	
	public ClientContactPerson getContactPersonForType(long clientID)
			throws ServerArchipelException {
		return pdClientContactPerson.getContactPersonForType(clientID, -1);
	}
	
	public int getNumberOfReservedBoxesPerBatch(long batchID, int screenSource)
			throws ServerArchipelException {
		int noBoxes = 0;
		// screenSource 0 counts notes without reservation plus reserved boxes. Any other value
		// counts all notes of the batch, with -1 as the origin argument.
		if(screenSource == 0) {
			noBoxes = pdReserveBoxesInBatch.getNumberOfCDNsInBatchWithoutReservations(batchID) +
					pdReserveBoxesInBatch.getNumberOfReservedBoxesPerBatch(batchID); 
		}
		else {
			noBoxes = pdClientDeliveryNote.getNumberOfClientDelNotesInBatch(batchID, -1);
		}
		return noBoxes;
	}

	public boolean existsResidentialSpecialScansForBatch(long batchID) throws ServerArchipelException {
		return pdUniqueResidentialItem.existsResidentialSpecialScansForBatch(batchID);
	}

	@AbsTransactional(doCommit = true)
	public void createClientDeliveryNotesForSpecialScans(long batchID, List<DTOCustomerSpecialScansOnBatch> dtoToProcess)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		Batch batch = new Batch(batchID);
		pdBatch.loadInfo(batch);
		// create CDN's for special scans on this batch
		for (DTOCustomerSpecialScansOnBatch dtoCustomerSpecialScansOnBatch : dtoToProcess) {
			// create special scans CDN only if was requested to have 1 or more boxes
			if (dtoCustomerSpecialScansOnBatch.getNeededBoxes() > 0) {
				// The customer is loaded once per entry with delivery days and settings. Each
				// listed client then gets its own note, created with origin 4 and the presort flag
				// from the settings.
				Customer customer = new Customer(dtoCustomerSpecialScansOnBatch.getID());
				pdCustomer.loadInfo(customer);
				customer.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(customer.getID(), 5));
				customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
				pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
				for (Long clientID : dtoCustomerSpecialScansOnBatch.getClientsSpecialScans()) {
					Client client = pdClient.getClientByID(clientID);
					client.setCustomer(customer);
					ClientDeliveryNote cdn = pwbProcedures.createClientDeliveryNote(batch, client, null, null, null,
							null, 0d, 0d, 0, null, null, null, 4,
							customer.getCustomerResidentialSettings().isPresortCustomer(), false, false,
							getSession().getCurrentBusinessUnit(), false);
					// create the CDN without a box number
					cdn.setBoxNumber(0);
					pdClientDeliveryNote.create(cdn);
				}
			}
		}
	}

	public String validateClientMove(long clientID, long sourceCustomer, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		return pwbService.validateClientMove(clientID, sourceCustomer, destinationCustomerID, destinationCustomerNumber);
	}

	public String validateClientMoveOnWeb(long clientID, long sourceCustomer, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		return pwbService.validateClientMoveOnWeb(clientID, sourceCustomer, destinationCustomerID,
				destinationCustomerNumber);
	}

	public String validateClientItemsMove(long clientID, List<Object> products, long destinationCustomerID,
			long destinationCustomerNumber) throws ServerArchipelException {
		// MISSINGPRODUCTSCLIENTMOVE 0 disables the check and returns null. Other values go to
		// PWBService.validateProductSizeFM, which appends messages to one shared builder.
		int ssMissingProductsClientMove = systemSettingsAndModulesMgr
				.getIntSettingValue("MISSINGPRODUCTSCLIENTMOVE");
		if (ssMissingProductsClientMove == 0) {
			return null; // no control
		}
		StringBuilder sb = new StringBuilder();
		ABSResourceBundle res = getResourceBundle("PWB_Res");
		// A client object carrying the moved client's ID and the destination customer's ID and
		// number is what each check receives.
		Client cr = new Client(clientID);
		cr.setCustomer(new Customer(destinationCustomerID, destinationCustomerNumber));
		for (Object obj : products) {
			UniqueResidentialItemProduct urip = null;
			// Group entries become a template item with their product, size and finishing method,
			// and single items are used directly. Entries without a product are not checked.
			if (obj instanceof CustomerProdSizeFM) {
				CustomerProdSizeFM dataObject = (CustomerProdSizeFM) obj;
				urip = new UniqueResidentialItemProduct();
				urip.setProduct(dataObject.getProduct());
				urip.setSizeDefinition(dataObject.getSizeDefinition());
				urip.setFinishingMethod(dataObject.getFinishingMethod());

			} else if (obj instanceof UniqueResidentialItemProduct) {
				urip = (UniqueResidentialItemProduct) obj;
			}
			if (urip != null && urip.getProduct() != null) {
				pwbService.validateProductSizeFM(ssMissingProductsClientMove, sb, res, cr, urip);
			}
		}
		// An empty string means no message was appended.
		return sb.toString();
	}

	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID)
			throws ServerArchipelException {
		return pdResidentialItemScan.getResidentialItemScansForClient(sc, clientID);
	}

	public long getClientWithFilters(long customerID) throws ServerArchipelException {
		long clientNumberForFMFilter = pdClientFinishingMethod.getClientWithFinishingMethodFilter(customerID);
		long clientNumberForProductFMFilter = pdClientProdFinishingMethod.getClientWithProductFinishingMethodFilter(customerID);
		// The client found by the finishing-method filter wins when positive; otherwise the
		// product finishing-method result is returned, whatever its value.
		return clientNumberForFMFilter > 0 ? clientNumberForFMFilter : clientNumberForProductFMFilter;
	}

	public int getClientFilterAssignProduct(long clientId) throws ServerArchipelException {
		return pdCustomerResidentialSettings.getClientFilterAssignProduct(clientId);
	}

	public List<ProductListPerCustomer> getProductsForClientFilterOnProductAndFM(long clientID) throws ServerArchipelException {
		return pdProductListPerCustomer.getProductsForClientFilterOnProductAndFM(clientID);
	}

	public List<ProductFinishingMethod> getAvailableProductFMPerCustomer(long customerID) throws ServerArchipelException {
		return pdProductFinishingMethod.getAvailableProductFMPerCustomer(customerID);
	}

	public List<Client> getClientsWithProductFinishingMethodForCustomer(long customerID, long clientID)
			throws ServerArchipelException {
		return pdClientProdFinishingMethod.getClientsWithProductFinishingMethodForCustomer(customerID, clientID);
	}

	@AbsTransactional(doCommit = true)
	public void copyProductsFMFromClient(long fromClient, long toClient) throws ServerArchipelException {
		pwbService.copyProductsFMFromClient(fromClient, toClient);
	}

	public int getNumberOfClientProductFinishingMethodsForPLPC(long customerID, long productID, long finishingMethodID)
			throws ServerArchipelException {
		return pdClientProdFinishingMethod.getNumberOfClientProductFinishingMethodsForPLPC(customerID, productID,
				finishingMethodID);
	}

	public List<Client> getAllClientsForCustomer(long cust_id) throws ServerArchipelException {
		return pdClient.getAllClientsForCustomer(cust_id);
	}

	public int getNoOfProductsInBatch(long batchID) throws ServerArchipelException {
		return pwbService.getNoOfProductsInBatch(batchID);
	}

	public boolean exitsResidentialRent(long customerID, long productID, long sizeID, long fmID)
			throws ServerArchipelException {
		return pdResidentialRent.hasResidentialRent(customerID, productID, sizeID, fmID, false);
	}

	@Override
	public List<ClientRentAdjustmentView> loadAllRentAdjForProductSizeFM(long prodID, long sizeID, long fmID)
			throws ServerArchipelException {
		return pdClientRentAdjustment.loadAllForProductSizeFM(prodID, sizeID, fmID);
	}

	public URIScanInfo getURIForLoadScan(String idCode) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		// Load-scan lookup, reading the dialog 20 flags like the out-scan methods.
		return pwbProcedures.getURIforLoadScan(idCode,
				scanProcedures.getShowFlagsPerDialog(20));
	}

	@AbsTransactional(doCommit = true)
	public void updateSortingCabinetBoxForUniqueResidentialItemID(long uriID) throws ServerArchipelException {
		pdSortingCabinetBox.updateSortingCabinetBoxForUniqueResidentialItemID(uriID);
	}

	@AbsTransactional(doCommit = true)
	public void processURIForLoadScan(long uriID, boolean accept, ArrayList<?> scanFlags,
			SortingCabinetBox sbc) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
		scanProcedures.initialize(null);
		pwbProcedures.processURIForLoad(uriID, accept, scanFlags,
				scanProcedures.getShowFlagsPerDialog(20), sbc);
	}

	@AbsTransactional(doCommit = true)
	public void createAssignedByCustomerFlag(long uniqueResidentialItemID) throws ServerArchipelException {
		pwbService.createAssignedByCustomerFlag(uniqueResidentialItemID);
	}

	public int getOutscanStatusForBatches(List<Long> batchesIDs) throws ServerArchipelException {
		return pdBatchFinishingMethod.getOutscanStatusForBatches(batchesIDs);
	}

	public boolean isBatchClosedForThisWorkstation(long batchID, long workstationID) throws ServerArchipelException {
		return pdBatchFinishingMethod.isBatchClosedForThisWorkstation(batchID, workstationID);
	}

	@AbsTransactional(doCommit = true)
	public int processURIForExtraBox(URIScanInfo uriScanInfo, long batchID, boolean presort)
			throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		// create CDN with extra box for the uri found
		pwbProcedures.processURIForExtraBox(uriScanInfo, batchID, presort);
		// Returns the box number read from the scan info after PWBProcedures has processed it.
		return uriScanInfo.getBoxNumber();
	}

	@AbsTransactional(doCommit = true)
	public void markAllFinishingMethodsAsCompleted(long batchID) throws ServerArchipelException {
		pdBatchFinishingMethod.markAllFinishingMethodsAsCompleted(batchID);
	}

	@AbsTransactional(doCommit = true)
	public void detachFlagFromUniqueItem(long flagID, long uniqueResidentialItemID) throws ServerArchipelException {
		// The link is removed through a new object carrying the flag ID and the item ID.
		UniqueResidentialItemFlag urif = new UniqueResidentialItemFlag(flagID);
		urif.setUniqueResidentialItemID(uniqueResidentialItemID);
		pdUniqueResidentialItemFlag.remove(urif);
	}

	public Integer getBoxNumber(long workstationID, long customerID) throws ServerArchipelException {
		PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
		return pwbProcedures.getBoxNumber(workstationID, customerID);
	}

	public boolean existClientInvoiceCategoryChargerForClientID(long clientID, List<Long> productIDList)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.existClientInvoiceCategoryChargerForClientID(clientID, productIDList);
	}

	public boolean hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(long clientID, int frequency)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge
				.hasFrequncyForClientInvoiceCategoryChargeDifferentThanForClientID(clientID, frequency);
	}

	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryCharges(long clientID)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.getClientInvoiceCategoryCharges(clientID);
	}

	public List<ClientInvoiceCategoryCharge> getClientInvoiceCategoryChargesForCorrectionCDN(long clientDeliveryNoteID)
			throws ServerArchipelException {
		return pdClientInvoiceCategoryCharge.getClientInvoiceCategoryChargesForCorrectionCDN(clientDeliveryNoteID);
	}

	public ClientDeliveryNoteSpecCharge getClientDeliveryNoteSpecialCharge(long clientDeliveryNoteID,
			long specialChargeID) throws ServerArchipelException {
		return pdClientDeliveryNoteSpecCharge.getClientDeliveryNoteSpecialCharge(clientDeliveryNoteID, specialChargeID);
	}

	public boolean hasDefaultCategory(long customerID) throws ServerArchipelException {
		return pdClientInvoiceCategory.hasDefaultCategory(customerID);
	}

	@AbsTransactional(doCommit = true)
	public void ragInBatchResidential(CallbackObject progress, RagInBatchResidentialSelectionDTO dto, String dialogCode)
			throws ServerArchipelException {
		// A log job is created only for a log destination above -1 and other than 1; otherwise -1
		// is passed as the job ID.
		long absLogProcessJobID = -1L;
		int settingLogDestination = ScheduledProcessLogFile
				.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation	contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}

		// The rag run gets the destination and the job ID; the test run below passes -1 for both
		// and runs without commit.
		Main.getBean(RagInBatchResidentialService.class).ragInBatchResidential(progress, dto, settingLogDestination,
				absLogProcessJobID);
	}

	@AbsTransactional(doCommit = false)
	public void ragInBatchResidentialTestRun(CallbackObject progress, RagInBatchResidentialSelectionDTO dto)
			throws ServerArchipelException {
		Main.getBean(RagInBatchResidentialService.class).ragInBatchResidential(progress, dto,
				-1, -1L);
	}

	public List<DTODelayedBatch> getDelayedPiecesForBatch(long batchID) throws ServerArchipelException {
		return pdBatch.getDelayedPiecesForBatch(batchID);
	}

	public boolean existsCDNForBatch(long batchID) throws ServerArchipelException {
		return pdClientDeliveryNote.existsCDNForBatch(batchID);
	}

	public List<ResidentialRepair> getResidentialRepairDetails(SelectionCriteria sc) throws ServerArchipelException {
		return pdResidentialRepair.getResidentialRepairDetails(sc);
	}

	@AbsTransactional(doCommit = true)
	public void processURIForRewashOrRepair(UniqueResidentialItem uniqueResidentialItem, long batchID, boolean isRewash)
			throws ServerArchipelException {
		pwbService.processURIForRewashOrRepair(uniqueResidentialItem, batchID, isRewash);
	}

	public double getPriceForClientRentAdjustmentView(long productID, long sizeDefinitionID, long finishingMethodID,
			long customerID) throws ServerArchipelException {
		return pdClientRentAdjustment.getPriceForClientRentAdjustmentView(productID, sizeDefinitionID, finishingMethodID,
				customerID);
	}

	public Client getClientForTS(long id) throws ServerArchipelException {
		Client client = (Client) getClient(id);
		// Returns the client with details plus the full customer info from CustomerService, with
		// true as second argument.
		client.setCustomer(customerService.getCustomerInfo(client.getCustomer().getID(), true));
		return client;
	}

	public boolean isAnotherClientActive(long clientID, long departmentID, long departmentRoomID, int clientType)
			throws ServerArchipelException {
		return pdClient.isAnotherClientActive(clientID, departmentID, departmentRoomID, clientType);
	}

	public int getNbOfAvailableSokNets(long clientID) throws ServerArchipelException {
		return pdUniqueResidentialItemProduct.getNbOfAvailableSokNets(clientID);
	}

	@AbsTransactional(doCommit = true)
	public void removeURIFromClient(long uriID) throws ServerArchipelException {
		// Removes the item row with this ID through PDUniqueResidentialItem.remove and commits.
		pdUniqueResidentialItem.remove(uriID);
	}
}
