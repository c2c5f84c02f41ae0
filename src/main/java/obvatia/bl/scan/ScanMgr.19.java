package obvatia.bl.scan;
import obvatia.bl.GenericManager;
import obvatia.bl.applicationaccess.UniqueIdConfiguration;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.ors.OrderedUsedORPack;
import obvatia.bl.product.WebOrder;
import obvatia.bl.product.WebOrderLine;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.ors.PDOrderedUsedORPack;
import obvatia.dal.product.PDWebOrder;
import obvatia.dal.product.PDWebOrderLine;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDMultiReadScanBatchContents;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dto.customer.DTOCustomerForRagReason;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ScanMgr extends GenericManager implements IScanMgr
{
	private PDUniqueItem pdUniqueItem;
	private PDDistributionPoint pdDistributionPoint;
	private PDUniqueIdConfiguration pdUniqueIdConfiguration;
	private PDDeliveryScan pdDeliveryScan;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDResidualValueHistory pdResidualValueHistory;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDMultiReadScanBatchContents pdMultiReadScanBatchContents;
	private PDCustomerRagReason pdCustomerRagReason;
    private PDOrderedUsedORPack pdOrderedUsedORPack;
    private PDWebOrder pdWebOrder;
    private PDWebOrderLine pdWebOrderLine;
    private UniqueItemLoadService uniqueItemLoadService;
	private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;

    public List<DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdUniqueItem.getCollectionUniqueItemPoolOrNonPool(sc);
    }

    public int getCountUniqueItemForPackingNote(long packingNoteID, int packType) throws ServerArchipelException
    {
        // Pack type 2 counts OR packs; every other value is counted as pool or non-pool.
        if (packType == 2)
        {
            return pdUniqueItem.getCountUniqueItemORPack(packingNoteID);
        }
        else
        {
            return pdUniqueItem.getCountUniqueItemPoolOrNonPool(packingNoteID);
        }
    }

    public boolean existsUIforPoolNonPool(String IDCode, long packingNoteID) throws ServerArchipelException
    {
        return pdUniqueItem.existsUIforPoolNonPool(IDCode, packingNoteID);
    }

    public boolean existsDeliveryScanOrScanForPackingNoteAndUniqueItem(long packingNoteID, String IDCode) throws ServerArchipelException
    {
        return pdDeliveryScan.existsDeliveryScanOrScanForPackingNoteAndUniqueItem(packingNoteID, IDCode);
    }

    public boolean existsUIforDisconnectORPacks(String IDCode, long businessUnitID) throws ServerArchipelException
    {
        return pdUniqueItem.existsUIforDisconnectORPacks(IDCode, businessUnitID);
    }

    public DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String idCode, long packingNoteId, boolean forORPack, boolean forCustomerPackingNote) throws ServerArchipelException
    {
        return pdUniqueItem.getDTOUniqueItemForUndoOutScanByIDCode(idCode, packingNoteId, forORPack, forCustomerPackingNote);
    }

    @AbsTransactional(doCommit = true)
    public void updateStayStatus(long uiID) throws ServerArchipelException
    {
        try
        {
            // Stay status is taken from the application cache with the fixed arguments 1 and 30 in
            // the session locale; the same lookup is used in handleUniqueItemAtCustomer so both
            // set the same status.
            long stayID = appServerCache.getStayID(1, 30, getSession().getLocale());
            pdUniqueItem.updateStayStatus(uiID, stayID, false);

            // The item is read inside the current transaction so the cancelled transaction is
            // created against the stay status just written.
            UniqueItem uniqueItem = (UniqueItem) scanService.getUniqueItemOnTrans(uiID);
            scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);

        }
        catch (Exception e)
        {
            // Any failure, including from the cancelled transaction, is passed to the server
            // handler rather than thrown directly.
            ExceptionHandlerServer.handle(e);
        }
    }

    public int getAssembledQtyForPNL(long pnlID) throws ServerArchipelException
    {
        return pdPackingNoteLine.getAssembledQtyForPNL(pnlID);
    }

    @AbsTransactional(doCommit = true)
    public void handleUniqueItemAtCustomer(String IDCode) throws ServerArchipelException
    {
        UniqueItem uniqueItem = getScanProcedures().getUniqueItemByIDCode(getSession().getCurrentBusinessUnit().getID(), IDCode, true);
        // Stay status is reset and a cancelled transaction is written only when the item is at a
        // customer; otherwise nothing changes.
        if (pdUniqueItem.isAtCustomer(uniqueItem.getID()))
        {
            long stayID = appServerCache.getStayID(1, 30, getSession().getLocale());
            pdUniqueItem.updateStayStatus(uniqueItem.getID(), stayID, false);
            scanService.createNewTransactionWithStatusCancelled(uniqueItem, null);
        }
    }

    public boolean existsIDCodeRangeMarkedForGenerateCodes(int packageType, long businessUnitID) throws ServerArchipelException
    {
        UniqueIdConfiguration uniqueIdConfiguration = pdUniqueIdConfiguration.getGenerateConfigurationBU(packageType, businessUnitID);
        // A business unit counts as having a generate range only when a configuration for that
        // package type is found.
        return uniqueIdConfiguration != null;
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processOutScanFromScansAndCounts(long uiID, long newFmID, long customerID, long refDate, long depID, long dipID, List scanFlags) throws ServerArchipelException, ScanException
    {
        // depID is accepted but not passed on; only the distribution point ID is used.
        getScanProcedures().processOutScanFromScansAndCounts(uiID, newFmID, customerID, ABSDateUtils.fromLongToDate(refDate), dipID, scanFlags);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processOutScanFromOutscanSortBatch(PoolOutScanInfoForOutscanSortBatch poolOutScanInfo, List scanFlags) throws ServerArchipelException, ScanException
    {
        getScanProcedures().processOutScanFromOutscanSortBatch(poolOutScanInfo, scanFlags);
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processPoolOutscanFromCleanroomBatch(String cleanRoomBatchNumber, long cleanroomBatchId, long uiID, long customerID, long depID, long dipID, List scanFlags, String customerContainer, double productWeight, boolean updateCleanroomBatchStatus) throws ServerArchipelException, ScanException
    {
        getScanProcedures().processPoolOutscanFromCleanroomBatch(cleanRoomBatchNumber, cleanroomBatchId, uiID, customerID, depID, dipID, scanFlags, customerContainer, productWeight, updateCleanroomBatchStatus);
    }

    public List<ResidualValueHistory> getAllResidualValueHistorys(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdResidualValueHistory.getCollection(sc);
    }

    @AbsTransactional(doCommit = true)
    public void deleteContentsForBatch(long multiReadScanBatchId, List<String> idCodes) throws ServerArchipelException
    {
        pdMultiReadScanBatchContents.deleteContentsForBatch(Transaction.getConnection(), multiReadScanBatchId, idCodes);
    }

    public List<CustomerRagReason> getAllCustomerRagReasons(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdCustomerRagReason.getCollection(sc);
    }

    public List<DTOCustomerForRagReason> getAllCustomersForRagReason(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdCustomerRagReason.getAllCustomersForRagReason(sc);
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerRagReasons(List<CustomerRagReason> customerRagReasons) throws ServerArchipelException
    {
        pdCustomerRagReason.updateCustomerRagReasons(customerRagReasons);
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomerRagReasons(long customerID, long ragReasonID) throws ServerArchipelException
    {
        pdCustomerRagReason.deleteCustomerRagReasons(customerID, ragReasonID);
    }

    public String getBusinessUnitInformationForUniqueItem(String idCode) throws ServerArchipelException
    {
        return scanService.getBusinessUnitInformationForUniqueItem(idCode);
    }

    public UniqueItemScanInfo validateAndReturnDataFromUisi(UniqueItemScanInfo uisi, long custID, long date, int useTreatmentCheck, boolean settingCheckOnSiteInvLimit3) throws ServerArchipelException
    {
        //Ontbrekende productgegevens opvullen per klant
        uisi.setFinishingMethodID(pdProductListPerCustomer.getPLPCFinishingMethodForUISI(custID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), date));

        //The caller decides whether the treatment check and the flags are determined here,
        //so the treatment warning and flag warning blocks of the scanning dialogs can use them.

        if (useTreatmentCheck == 1) //make sure we only execute this if explicitely requested
        {
            // -1 is passed as the first argument to treatmentCheckNeeded for this check.
            uisi.setTreatmentCheckNeeded(treatmentCheckNeeded(-1, uisi));

            //Leest alle flags in, ook de niet-actieve
            uisi.setFlags(getAllUniqueItemFlags(uisi.getId(), false));
        }

        // The on-site inventory limit is checked for a quantity of 1 on the reference date.
        if (settingCheckOnSiteInvLimit3)
        {
            try
            {
                deliveryService.checkOnSiteInvLimitCircInventory(custID, uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), 1, ABSDateUtils.fromLongToDate(date));
            }
            catch (Exception e)
            {
                // The limit check reports its outcome by throwing, and the exception message is
                // parsed as the quantity; a message that is null or not an integer makes parseInt
                // throw NumberFormatException out of this method.
                uisi.setQtyCheckOnSiteInvLimit3(Integer.parseInt(e.getMessage()));
            }
        }

        return uisi;
    }

    public ProductListPerCustomer getProductListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException
    {
        return scanService.getProductListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
    }

    public ProductListPerCustomer getProductListPerCustomerForCPL(long customerID, long productID, long sizeDefinitionID, long finishingMethodID, long ldate) throws ServerArchipelException
    {
        return scanService.getProductListPerCustomerForCPL(customerID, productID, sizeDefinitionID, finishingMethodID, ldate);
    }

    @AbsTransactional(doCommit = true)
    public List<WebOrder> confirmORPackForWeb(WEBUser webUser, Customer customer) throws ServerArchipelException
    {
        //Te verwerken orders
        List<WebOrder> ordersToProcess = new ArrayList<>();

        //Resourcebundle met meldingen opvullen op basis van taal van klant via plant
        ABSResourceBundle res = null;
        if (customer.getDefaultBU().getPlant().getLanguage() != null)
        {
            // The language code is split positionally: the first two characters become the
            // language and everything from index 3 on becomes the country, so a code like "nl_BE"
            // or "nl-BE" gives nl/BE; a code shorter than three characters throws
            // StringIndexOutOfBoundsException here.
            Locale locale = Locale.of(customer.getDefaultBU().getPlant().getLanguage().getCode().substring(0, 2).toLowerCase(), customer.getDefaultBU().getPlant().getLanguage().getCode().substring(3).toUpperCase());
            res = ABSResourceBundle.getBundle("WebApplicationResources_Res", locale);
        }
        else
        {
            res = ABSResourceBundle.getBundle("WebApplicationResources_Res");
        }

        //Mailbestand
        String fileName = "WebOrders_" + webUser.getID() + "_" + customer.getNumber() + ".txt";
        String path = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "processes";
        String file = path + File.separatorChar + fileName;

        //Orderverwerking
        Session dummySession = serverSessionMgr.createDummySession(null);
        dummySession.setBusinessUnit(customer.getDefaultBU());
        // We must create the directory if necessary
        try
        {
            File dir = new File(path);
            // mkdir creates only the last folder level and its result is ignored; if the log
            // folder itself is missing, opening the file below fails with an IOException.
            if (!dir.isDirectory())
            {
                dir.mkdir();
            }
            // The file is opened with append false, so each confirmation overwrites the previous
            // result file of the same web user and customer.
            try (FileWriter fw = new FileEncodingWriter(file, false); PrintWriter logpw = new PrintWriter(fw))
            {
                // The nested session is started inside the try-with-resources, after the file is
                // opened, so all order processing runs under the dummy session bound to the
                // customer's default business unit.
                ServerSessionMgr.startNestedSession(dummySession);

                //Mailbestand van orderverwerking initialiseren, om resultaten te tonen
                long now = System.currentTimeMillis();
                Date date = new Date(now);
                Format format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                logpw.println(res.getString("orscanning.mail.title"));
                logpw.println(res.getString("orscanning.mail.by") + " " + webUser.getLoginName());
                logpw.println(res.getString("orscanning.mail.confirmdate") + " " + format.format(date));

                //Alle te verwerken ouorp's opzoeken
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("PROCESSSTATUS", 1, Integer.valueOf(0), 9);
                sc.addCondition("WEBUSER_ID", 1, Long.valueOf(webUser.getID()), 9);
                sc.addCondition("CUSTOMER_ID", 1, Long.valueOf(customer.getID()), 9);
                List<OrderedUsedORPack> ouorpList = pdOrderedUsedORPack.getCollection(sc);

                //Per ouorp:
                //1. Unique item en weborder(lijn) voor ouorp opzoeken
                //2. InScan uitvoeren op ouorp
                for (OrderedUsedORPack ouorp : ouorpList)
                {
                    //Uniqueitem ophalen
                    UniqueItem ui = new UniqueItemPool(ouorp.getUniqueItemID());
                    pdUniqueItem.load(ui);
                    //Klant van de bestelling op het unique item zetten
                    if (ui.getDepartment() != null)
                    {
                        ui.getDepartment().setCustomer(customer);
                    }
                    else
                    {
                        ui.setRelatedCustomer(customer);
                    }

                    //Webordergegeven ophalen, of initialiseren
                    WebOrder wo = pdWebOrder.getWebOrderForWeb(0L, customer.getID(), webUser.getID());
                    if (wo == null)
                    {
                        wo = new WebOrder();
                        wo.setProcessingBusinessUnit(ui.getBusinessUnit());
                        wo.setCustomer(customer);
                        wo.setOrderEntryDate(new Date(now));
                        // The next delivery date is searched from tomorrow onward, so an order
                        // confirmed today is never delivered the same day.
                        Date deliveryDate = customerService.getNextDeliveryDateForCustomer(customer.getID(), ABSDateUtils.getDatePlusDays(new Date(System.currentTimeMillis()), 1)); //vanaf morgen
                        wo.setDeliveryDate(deliveryDate);
                        wo.setOverruleDelStd("Y");
                        wo.setStatus(0);
                        wo.setCreationWebUser(webUser);
                        wo.setWebUser(webUser);
                        wo.setOrigin(2);
                        wo = pdWebOrder.createWebOrder(wo, false);
                    }

                    //Order toevoegen aan te processen orders als dat nog niet gebeurd is
                    boolean alreadyAdded = false;
                    // Orders are compared by ID rather than by reference because each lookup
                    // returns a fresh object for the same stored order; without this the same
                    // order would be processed twice.
                    for (WebOrder w : ordersToProcess)
                    {
                        if (w.getID() == wo.getID())
                        {
                            alreadyAdded = true;
                            break;
                        }
                    }
                    if (!alreadyAdded)
                    {
                        ordersToProcess.add(wo);
                    }

                    //Weborderlijngegeven ophalen, of initialiseren
                    WebOrderLine wol = pdWebOrderLine.getWebOrderLineForWeb(wo.getID(), ouorp.getDistributionPoint().getID(), ouorp.getProduct().getID(), ouorp.getSizeDefinition().getID(), ouorp.getFinishingMethod().getID(), ouorp.getWebUser().getID());
                    // One order line exists per distribution point, product, size, finishing
                    // method and web user; each confirmed pack adds exactly one to its quantity,
                    // e.g. three matching packs give a quantity of 3.
                    if (wol != null)
                    {
                        wol.setQuantityOrdered(wol.getQuantityOrdered() + 1);
                        pdWebOrderLine.store(wol);
                    }
                    else
                    {
                        wol = new WebOrderLine();
                        // The line gets a reference holding only the order ID, not the loaded
                        // order object.
                        wol.setWebOrder(new WebOrder(wo.getID()));
                        wol.setDistributionPoint(ouorp.getDistributionPoint());
                        wol.setProduct(ouorp.getProduct());
                        wol.setSizeDefinition(ouorp.getSizeDefinition());
                        wol.setFinishingMethod(ouorp.getFinishingMethod());
                        wol.setCreationWebUser(ouorp.getWebUser());
                        wol.setWebUser(ouorp.getWebUser());
                        wol.setQuantityOrdered(1);
                        wol.setID(pdWebOrderLine.create(wol));
                    }

                    //Webref doorgeven: truncated loginname van de webuser
                    getScanProcedures().registerInscanORPack(ui, 27, wol, webUser.getTruncatedLoginName(12));

                    //OUORP markeren als verwerkt
                    ouorp.setProcessStatus(1);
                    // Marking the pack as processed (status 1) removes it from the PROCESSSTATUS 0
                    // selection above, so a repeated confirmation does not register it again.
                    pdOrderedUsedORPack.store(ouorp);
                }

                //Orders verwerken
                stockCountingService.processWebOrders(customer.getID(), webUser.getID(), ordersToProcess, false, logpw, customer.getDefaultBU().getPlant().getLanguage());

                //Bestand vullen
                fw.flush();
            }
        }
        catch (IOException | ServerArchipelException ex)
        {
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // Runs even when the writer could not be opened or the folder creation failed, in
            // which case startNestedSession was never called, so endNestedSession can run without
            // a matching start.
            ServerSessionMgr.endNestedSession();
        }

        return ordersToProcess;
    }

    @AbsTransactional(doCommit = true, throwToCaller = ScanException.class)
    public void processRepairScan(long uiID, List scanFlags, int scantype, boolean accept, String cleanroomBatchNumber, long inscanDate, long qualityTestTypeID, long pickListID, long employeeID, long washingProcessID) throws ServerArchipelException, ScanException
    {
        //Zoeken naar unique item in uitlezing van vorig outscansort. Als deze er niet meer is, de 'echte' opvragen
        ScanProcedures scanProcedures = getScanProcedures();
        // The item from the previous outscan sort reading is preferred; only when it is no longer
        // there is the stored item loaded.
        UniqueItem ui = scanProcedures.getCurrentUniqueItem(uiID);
        if (ui == null)
        {
            ui = uniqueItemLoadService.getUniqueItem(uiID);
        }

        //Gerelateerde info van de distributionpoints laden
        if (ui instanceof UniqueItemPool)
        {
            if (((UniqueItemPool) ui).getDistributionPoint() != null)
            {
                pdDistributionPoint.loadRelatedInfo(((UniqueItemPool) ui).getDistributionPoint());
            }
            if (ui.getLastDistributionPoint() != null)
            {
                pdDistributionPoint.loadRelatedInfo(ui.getLastDistributionPoint());
            }
        }

        //Als dit uitstaande artikelen zijn, die gereset worden: outscan terugdraaien (ga ervan uit dat ze geretourneerd zijn)
        scanProcedures.undoOutscanSortBatch(ui.getPrimaryID(), scanService.hasModuleNoDeliveryReasons() ? 4 : 0);

        //InScan uitvoeren
        scanProcedures.processScan(uiID, scanFlags, scantype, accept, cleanroomBatchNumber, ABSDateUtils.fromLongToDate(inscanDate), qualityTestTypeID, pickListID, employeeID, washingProcessID, null, -1L, null, -1L, null, null, 0.0, -1L, -1L, -1L);
    }

}
