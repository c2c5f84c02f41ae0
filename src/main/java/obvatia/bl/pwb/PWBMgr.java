package obvatia.bl.pwb;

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

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class PWBMgr  extends GenericManager implements IPWBMgr {

    private PDAddress pdAddress;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDClient pdClient;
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

    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @Override
    @AbsTransactional(doCommit = true)
    public void modifyProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID, long cdnID, boolean outscan) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        pwbProcedures.modifyProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID, cdnID, outscan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void assignProduct(long uiID, long productID, long sizeDefinitionID, long finMethID, long wpID, long colorID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        pwbProcedures.assignProduct(uiID, productID, sizeDefinitionID, finMethID, wpID, colorID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public IDCodeAndPrintQueue generateLabel(UniqueResidentialItemDTO uniqueResItem, long labelPrinterID, boolean shouldInvoiceLabels, int dialogType) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        return pwbProcedures.generateLabel(uniqueResItem, labelPrinterID, shouldInvoiceLabels, dialogType);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforINSCANBulk(long uriID, long batchID, long customerID, long routeID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        // Each call fetches a fresh ScanProcedures bean and initializes it before asking it for
        // per-dialog flags.
        scanProcedures.initialize(null);
        pwbProcedures.processURIforINSCANBulk(uriID, batchID, routeID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforINSCANClient(long uriID, long cdnID, ArrayList scanFlags, boolean updateLabel, long newClientID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        pwbProcedures.processURIforINSCANClient(uriID, cdnID, scanFlags, scanProcedures.getShowFlagsPerDialog(19), updateLabel, newClientID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processLinenPoolItems(URIScanInfo uri) throws ServerArchipelException, ScanException {
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        UniqueItem currentUniqueItem = scanProcedures.getUniqueItemForScan(uri.getUriPrimaryID(), getSession().getCurrentBusinessUnit().getID(), 1);
        if (currentUniqueItem == null) {
            return;
        }
        scanProcedures.setScanMode(1, uri.getBatchCode(), null);
        // Pool removal runs only after processInScan has returned. If the in-scan throws, the item
        // stays in the pool.
        scanProcedures.processInScan(currentUniqueItem, null, true, null, null, false, null, null, 0.0D);
        pdUniqueItem.removeUniqueItemClientPool(currentUniqueItem.getID());
    }

    @Override
    public boolean validateDateActiveForDummyClient(long uriID, long batchID, long clientRealID) throws ServerArchipelException {
        boolean ret = false;
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ret = pwbProcedures.validateDateActiveForDummyClient(uriID, batchID, clientRealID);
        return ret;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforPRESORT(long uriID, ArrayList scanFlags) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        // Presort and special scan both use the flags of dialog 21, the same as getURIforPRESORT.
        pwbProcedures.processURIforPRESORT(uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21));
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void processURIforSpecialScan(long uriID, ArrayList scanFlags, SpecialScan specialScan) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        pwbProcedures.processURIforSpecialScan(uriID, scanFlags, scanProcedures.getShowFlagsPerDialog(21), specialScan);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote getClientDeliveryNoteForBulk(long clientID, long masterBatchID, long routeID) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ClientDeliveryNote cdn = pwbProcedures.getClientDeliveryNoteForBulk(clientID, masterBatchID, routeID);
        return cdn;
    }

    @Override
    public URIScanInfo getURIforPRESORT(String idCode) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        return pwbProcedures.getURIforPRESORT(idCode, scanProcedures.getShowFlagsPerDialog(21));
    }

    @Override
    public URIScanInfo getURIforINSCAN(String idCode, long batchID, boolean bulkScan, boolean shouldTriggerUnknownIDException) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        URIScanInfo uri = pwbProcedures.getURIforINSCAN(idCode, batchID, bulkScan, scanProcedures.getShowFlagsPerDialog(19), shouldTriggerUnknownIDException);
        // The image count is filled in only when the image viewer module is licensed; otherwise it
        // keeps whatever getURIforINSCAN set. The returned uri is dereferenced here, so a null
        // result would fail.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGEVIEWER)) {
            uri.setNoOfImages(pdUniqueResidItemImage.getNumberOfImages(uri.getId()));
        }
        return uri;
    }

    @Override
    public URIScanInfo getURIforOUTSCANSORTDEVICE(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, long sortSessionID)
            throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
        scanProcedures.initialize(null);
        // Outscan at the sort device uses the flags of dialog 20. The bulkScan argument is not
        // forwarded.
        return pwbProcedures.getURIforOUTSCANSORTDEVICE(idCode, batchID, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), sortSessionID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public ClientDeliveryNote processSelectClient(long batchID, long customerID, long clientID, String name, Address address, String remark, long weighingCategoryID, double grossWeight, double tareWeight, int weightDecimals, String weightSequenceNr, Timestamp weightTimestamp, long routeStopID, long cdNoteID, int originCDN) throws ServerArchipelException {
        PWBProcedures pwbProcedures = Main.getBean(PWBProcedures.class);
        Batch batch = new Batch(batchID);
        pdBatch.load(batch);
        // The batch is locked before any decision that depends on its status. That way, concurrent
        // selections on the same batch cannot both see status 0 and both assign a customer and
        // route.
        pdBatch.lockAndGetUpdateInfo(batch);
        Client client = pdClient.getClientByID(clientID);
        pdClient.loadClientExtraInfoForInvoicing(client);
        Customer customer = client.getCustomer();
        pdCustomer.loadInfo(customer);
        // The customer's delivery days, residential settings and a copy are prepared up front,
        // because the pool-client decision and the batch assignment below both read these
        // settings.
        customer.setPwbDeliveryDays(this.pdCustomer.getAllDeliveryDays(customer.getID(), 5));
        customer.setCustomerResidentialSettings(new CustomerResidentialSettings(customer.getID()));
        this.pdCustomerResidentialSettings.loadInfo(customer.getCustomerResidentialSettings());
        // The copy is taken before any pool-client swap. The pool client can then be linked to the
        // requesting customer as it was loaded here, and not to the pool client's own customer.
        Customer savCustomer = (Customer)customer.makeCopy();
        // This branch runs when the comparison with today is below 1, that is, when the client's
        // inactive date is today or earlier. The inactive client is replaced by a pool client only
        // if the customer's residential settings allow it with value 2.
        if (ABSDateUtils.compareSQLDates(client.getDateInactive(), Date.valueOf(LocalDate.now())) < 1) {
            if (customer.getCustomerResidentialSettings().getAllowInactiveClients() == 2) {
                client = pdClient.getPoolClient(customer.getCustomerResidentialSettings(), client);
                client.setCustomer(savCustomer);
                // When the caller gave no delivery note, the pool client's existing note in this
                // batch is reused. The lookup can still return -1, in which case a new note is
                // created further down.
                if (cdNoteID == -1L) {
                    cdNoteID = getClientDelNoteIDInBatch(client.getID(), batchID);
                }
            }
        }
        // determineClient receives the ID of the pool client when a swap happened, so the final
        // client may differ from clientID. The loaded customer is then attached again, because
        // determineClient returns its own object.
        client = pwbProcedures.determineClient(client.getID(), customer.getID());
        client.setCustomer(customer);
        // An ID of -1 stands for "not given" for the weighing category, the route stop and the
        // delivery note. These are then passed on as null, or a new note is created.
        WeighingCategory wc = (weighingCategoryID == -1L) ? null : new WeighingCategory(weighingCategoryID);
        if (wc != null) {
            pdWeighingCategory.loadInfo(wc);
        }
        RouteStop rs = (routeStopID == -1L) ? null : new RouteStop(routeStopID);
        if (rs != null) {
            pdRouteStop.loadInfo(rs);
        }
        ClientDeliveryNote cdn = null;
        if (cdNoteID != -1L) {
            cdn = new ClientDeliveryNote(cdNoteID);
            pdClientDeliveryNote.loadInfo(cdn);
        } else {
            cdn = pwbProcedures.createClientDeliveryNote(batch, client, name, address, remark, wc, grossWeight, tareWeight, weightDecimals, weightSequenceNr, weightTimestamp, rs, originCDN, false, false, false);
        }
        // Status 0 is moved to 1, so this block runs once per batch. Later selections for the same
        // batch leave its customer and route unchanged.
        if (batch.getStatus() == 0) {
            batch.setStatus(1);
            CustomerResidentialSettings crs = client.getCustomer().getCustomerResidentialSettings();
            // The batch is tied to the customer only when the caller passed a customer ID and the
            // customer presorts or does bulk outscan.
            if (customerID != -1L && (crs.isPresortCustomer() || crs.isOutscanBulk())) {
                batch.setCustomer(customer);
            }
            // A route from the route stop always wins. A route is derived from the batch only if
            // it has none yet, and only under the same presort or bulk-outscan condition.
            if (rs != null) {
                batch.setRoute(rs.getRoute());
            } else if (batch.getRoute() == null &&
                    customerID != -1L && (crs.isPresortCustomer() || crs.isOutscanBulk())) {
                batch.setRoute(this.pwbService.getRouteForBatch(batch));
            }
            this.pdBatch.storeInfo(batch);
        }
        return cdn;
    }

    @Override
    public PersistentObject getMinClient(long customer_id) throws ServerArchipelException {
        return this.pdClient.getMinClient(customer_id);
    }

    @Override
    public PersistentObject getMaxClient(long customer_id) throws ServerArchipelException {
        return this.pdClient.getMaxClient(customer_id);
    }

    @Override
    public PersistentObject getClient(long id) throws ServerArchipelException {
        Client client = this.pdClient.getClientByID(id);
        this.pdClient.loadDetails(client);
        return client;
    }

    @Override
    public PersistentObject getClientForWeb(long id) throws ServerArchipelException {
        // Same as getClient, with the client's gender loaded as well.
        Client client = (Client)getClient(id);
        this.pdGender.loadInfo(client.getGender());
        return client;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateClient(Client obj) throws ServerArchipelException {
        DeliveryPoint dp = null;
        if (obj instanceof ClientPrivatePerson) {
            ClientPrivatePerson cpp = (ClientPrivatePerson)obj;
            if (cpp.getDeliveryPoint() == null) {
                // The previous delivery point has to be read before store(), because afterwards
                // the stored client no longer carries it.
                ClientPrivatePerson oldCpp = (ClientPrivatePerson)this.pdClient.getClientByID(obj.getID());
                dp = oldCpp.getDeliveryPoint();
            }
        }
        this.pdClient.store(obj);
        if (dp != null) {
            // The delivery point is loaded first so that its delivery address ID is available for
            // the address removal.
            this.pdDeliveryPoint.loadInfo(dp);
            // Removal comes after the client is stored, so the stored client never points at a
            // delivery point that has already been removed.
            this.pdDeliveryPoint.remove(dp.getID());
            this.pdAddress.remove(dp.getDeliveryAddress().getID());
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deleteClient(long id) throws ServerArchipelException {
        this.pwbService.deleteClient(id);
    }
}
