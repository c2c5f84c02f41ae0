package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.delivery.RouteStop;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDRouteDocumentGenerationQ;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.plant.PDDepot;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
/**
 * Business Logic class containing business as Generating Invoices, Statements
 * etc
 */
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

    private PDRouteControl pdRouteControl;
    private PDRouteStop pdRouteStop;
    private PDTurnoverGroup pdTurnoverGroup;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDDepot pdDepot;
    private PDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;
    private PDStop pdStop;
    private PDRoute pdRoute;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDRouteDocumentGenerationQ pdRouteDocumentGenerationQ;
    private RouteControlFinalizationService routeControlFinalizationService;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Gets a special order ID for a particular delivery date of a customer
     * 
     * @param customerID      The customer ID
     * @param ldeliveryDate   The delivery date for which to return the special order
     *                        reference
     * @param referenceNumber The reference number of the special order
     * @return The ID of the special order reference
     * @throws ServerArchipelException
     */
    public long getSpecialOrderID(long customerID, long ldeliveryDate, String referenceNumber)
            throws ServerArchipelException {
        Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);

        SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
        return specialOrderMaintenance.getSpecialOrderID(customerID, deliveryDate, referenceNumber);
    }

    /**
     * Gets the smallest invoice date.
     * 
     * @return The smallest invoice date.
     * @throws ServerArchipelException
     */
    public long getMinInvoiceDate() throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdInvoiceHeader.getMinInvoiceDate());
    }

    /**
     * Calls printInvoices method with null as dialog code
     * 
     * @param pl            Progress Listener Object
     * @param invoiceIDList List of invoices to print
     * @param sortingType   Sorting type
     * @param passIDs       Passed on to the invoice printer
     * @throws ServerArchipelException
     */
    public void printInvoices(CallbackObject pl, List<Long> invoiceIDList, boolean sortingType, boolean passIDs)
            throws ServerArchipelException {
        printInvoices(pl, invoiceIDList, sortingType, passIDs, null);
    }

    /**
     * Print Invoices with the invoice printer of the current company
     * 
     * @param pl            Progress Listener Object
     * @param invoiceIDList List of invoices to print
     * @param sortingType   Sorting type
     * @param passIDs       Passed on to the invoice printer
     * @param dialogCode    Dialog code passed on to the invoice printer
     * @throws ServerArchipelException
     */
    public void printInvoices(CallbackObject pl, List<Long> invoiceIDList, boolean sortingType, boolean passIDs,
            String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        // The invoice printer is chosen by the company short name, case-insensitively; any other
        // company uses the default text file printer.
        if (CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintAmeriPrideInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs,
                    dialogCode);
        } else if (CustomerCode.PCO.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintInvoiceToTextFileParis.class).printInvoices(pl, invoiceIDList, sortingType, passIDs,
                    dialogCode);
        } else {
            Main.getBean(PrintInvoiceToTextFile.class).printInvoices(pl, invoiceIDList, sortingType, passIDs,
                    dialogCode);
        }
    }

    /**
     * Print the settlement report for a given route control
     * 
     * @param pl                  Progress Listener Object
     * @param routeControlIDList  List of route control IDs
     * @param sortingType         Not used
     * @param dialogCode          Dialog code passed on to the report generator
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void printRouteSettlement(CallbackObject pl, final List<Long> routeControlIDList, final boolean sortingType, String dialogCode)
            throws ServerArchipelException {
        try {
            final RouteSettlementReportGenerator routeSettlementReportGenerator = Main
                    .getBean(RouteSettlementReportGenerator.class);
            routeSettlementReportGenerator.printRouteSettlement(pl, routeControlIDList, dialogCode);
        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process PrintRouteSettlement cancelled by user!");
            throw pce;
        }
    }

    /**
     * Print Soil Tickets with a selected language
     * 
     * @param pl                 Progress Listener Object
     * @param soilTicketIDList   List of soil ticket IDs
     * @param languageID         ID of selected Language
     * @param dialogCode         Dialog code passed on to the printer
     * @throws ServerArchipelException
     */
    public void printSoilTicket(CallbackObject pl, List<Long> soilTicketIDList, long languageID,
            String dialogCode) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        // The HUE soil ticket printer does not take the language ID; only the default report
        // generator uses it.
        if (CustomerCode.HUE.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintSoilTicketToTextFileHUE.class).printSoilTicket(pl, soilTicketIDList, dialogCode);
        } else {
            SoilTicketReportGenerator soilTicketReportGenerator = Main.getBean(SoilTicketReportGenerator.class);
            soilTicketReportGenerator.printSoilTicket(pl, soilTicketIDList, languageID, dialogCode);
        }
    }

    /**
     * Prints the given statements; attachInvoices and printInvoiceDate are not used
     */
    public void printStatements(CallbackObject pl, List<Long> statementNumberList, int sortingType,
            boolean attachInvoices, long printInvoiceDate, String dialogCode) throws ServerArchipelException {
        // The attachInvoices and printInvoiceDate arguments are not passed on.
        Main.getBean(PrintStatementToTextFile.class).printStatements(pl, statementNumberList, sortingType,
                dialogCode);
    }

    /**
     * Get stops based on a list of route controls (from the interface)
     * 
     * @param sc          The selection criteria from the interface
     * @param rcIds       the list of route controls IDs
     * @return the list of stops
     * @throws ServerArchipelException
     */
    @Override
    public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> rcIds) throws ServerArchipelException {
        return billingService.getStopsForRCList(sc, rcIds);
    }

    @Override
    public List<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive)
            throws ServerArchipelException {
        return billingService.getAllStopsForMaps(sc, deliveredForRcID, isSettlementActive);
    }

    /**
     * Creates soil tickets for a list of route controls
     * 
     * @param pl            Progress Listener Object
     * @param routeControls List of route controls for which to create soil tickets
     * @param dialogCode    Dialog code passed on to the soil count processing
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode)
            throws ServerArchipelException {
        SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main
                .getBean(SettlementAndSoilCountProcessing.class);
        settlementAndSoilCountProcessing.createSoilTickets(pl, routeControls, dialogCode);
    }

    /**
     * Get all the turnover groups with the specific ledger accounts for the
     * given country and market segment - show only the active turnover groups.
     * 
     * @param countryID       - the country ID for which get ledger accounts
     * @param marketSegmentID - the market segment ID to which get the specific
     *                        ledger accounts
     * @return List of Turnover Groups with their specific ledger accounts
     * @throws ServerArchipelException
     */
    @Override
    public List<TurnoverGroup> getAllTurnoverGroupsWithSpLedgerAcc(long countryID, long marketSegmentID)
            throws ServerArchipelException {
        List<TurnoverGroup> allTurnoverGroupsWithSpLedgerAcc = new ArrayList<>();

        SelectionCriteria sc = new SelectionCriteria();
        // Only active turnover groups are returned; each gets its own specific ledger accounts for
        // the given country and market segment.
        sc.addCondition("active", 1, "Y", 9);
        List<TurnoverGroup> allTurnoverGroups = pdTurnoverGroup.getCollection(sc, false);
        Iterator<TurnoverGroup> it = allTurnoverGroups.iterator();
        while (it.hasNext()) {
            TurnoverGroup tg = it.next();
            tg.setLedgerAccounts(
                    pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
            allTurnoverGroupsWithSpLedgerAcc.add(tg);
        }
        return allTurnoverGroupsWithSpLedgerAcc;
    }

    /**
     * Insert or update all the specific ledger accounts specified in list.
     * 
     * @param specificLedgerAccounts - the specific ledger accounts to insert or
     *                               update
     * @throws ServerArchipelException
     */
    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllSpecificLedgerAccounts(List specificLedgerAccounts) throws ServerArchipelException {
        pdLedgerAcctsPerTurnovergroup.storeAllSpecific(specificLedgerAccounts);
    }

    /**
     * Get one Turnover Group with the specific ledger accounts for the given
     * TurnoverGroup, country and market segment.
     * 
     * @param countryID       - the country ID for which get ledger accounts
     * @param marketSegmentID - the market segment ID to which get the specific ledger
     *                        accounts
     * @param turnoverGroupID - the turnover group ID
     * @return Turnover Group with their specific ledger accounts
     * @throws ServerArchipelException
     */
    @Override
    public TurnoverGroup getTurnoverGroupWithSpLedgerAcc(long countryID, long marketSegmentID, long turnoverGroupID)
            throws ServerArchipelException {
        TurnoverGroup tg = new TurnoverGroup(turnoverGroupID);
        pdTurnoverGroup.loadInfo(tg);
        tg.setLedgerAccounts(
                pdLedgerAcctsPerTurnovergroup.loadAllSpecific(countryID, marketSegmentID, tg.getID()));
        return tg;
    }

    /**
     * Cancel generated Invoices for a List Route Controls
     * 
     * @param pl            Progress Listener Object
     * @param routeControls List of Route Controls
     * @param dialogCode    Dialog code for the progress listener
     * @return the number of manual invoices, -1 if the list of route controls is
     *         empty
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public int cancelGeneratedInvoices(CallbackObject pl, List<RouteControl> routeControls, String dialogCode)
            throws ServerArchipelException {
        final ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,
                dialogCode, "CancelGeneratedInvoices", getSession(), true);
        int countManualInvoices = 0;
        int cancelRedeliveryInvoice = 0;
        final boolean hasModuleVertexTax = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
        final boolean hasModuleCreditFlow = systemSettingsAndModulesMgr.hasModule(ABSModules.CREDITFLOW);
        final boolean isSettlementActive = systemSettingsAndModulesMgr
                .getBooleanSettingValue("SETTLEMENTACTIVE");

        /*
         * 0 redelivery invoices are not handled separately, 1 disconnect redelivery
         * invoices, other positive values skip redelivery invoices
         */
        try {
            cancelRedeliveryInvoice = systemSettingsAndModulesMgr
                    .getIntSettingValue("CANCELREDELIVERYINVOICE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex,
                    "Error getting system setting CANCELREDELIVERYINVOICE");
            cancelRedeliveryInvoice = 0;
        }

        try {
            proxyPL.startProcess();
            countManualInvoices = cancelGeneratedInvoicesTraitement(proxyPL, routeControls, countManualInvoices,
                                                                        cancelRedeliveryInvoice, hasModuleVertexTax, hasModuleCreditFlow, isSettlementActive);
        } catch (ResourceBusyException ex) {
            String message = "Error: Invoice Cancellation Process was already started"
                    + (hasModuleVertexTax ? " or route is being processed by Vertex" : "") + ". ";
            proxyPL.setErrorMessage(message + ex.getMessage());
            ExceptionHandlerServer.handle(new ServerArchipelException(message));
            return countManualInvoices;
        } catch (ServerArchipelException e) {
            proxyPL.setMessage("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
            return countManualInvoices;
        } finally {
            // The process is ended in every case, including on the early returns above.
            proxyPL.endProcess(getSession());
        }
        return countManualInvoices;
    }

    /**
     * Cancels the generated invoices of each route control in the list.
     * 
     * @return the number of manual invoices, -1 if the list of route controls is
     *         empty
     * @throws ServerArchipelException
     */
    public int cancelGeneratedInvoicesTraitement(ProxyCallbackProgressListenerWithLogger proxyPL, List<RouteControl> routeControls,
                                                    int countManualInvoices, int cancelRedeliveryInvoice, boolean hasModuleVertexTax, 
                                                    boolean hasModuleCreditFlow, boolean isSettlementActive) throws ServerArchipelException {

        // An empty or null list returns -1 before any lock is taken or progress bar set, so
        // callers can tell it apart from zero manual invoices.
        if (ABSCollectionsUtils.isEmpty(routeControls)) {
            return -1;
        }

        final boolean hasUnfCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        proxyPL.setNoOfUnitsBar(routeControls.size());

        List<Long> routeControlIDList = routeControls.stream().map(rc -> rc.getID()).collect(Collectors.toList());
        // All route controls are locked before any is processed; a lock held elsewhere surfaces as
        // ResourceBusyException in cancelGeneratedInvoices, which reports it and returns the count
        // so far.
        pdRouteControl.lockRouteControls(routeControlIDList);

        for (RouteControl routeControl : routeControls) {
            proxyPL.setRouteControlID(routeControl.getID());
            // Route controls already transferred to a PDA are reported and skipped; the progress
            // bar is not advanced for them.
            if (billingService.hasTransferredtoPDA(routeControl)) {
                proxyPL.setErrorMessage(MessageFormat.format(getResourceBundle().getString("msgFailed_to_Cancel_Route_PDA_Transferred"),
                                                                routeControl.getRoute().getRouteNumber(),
                                                                routeControl.getDrivingDate().toString()));
                continue;
            }
            // skip cancellation while the route's finalization is in progress
            if (hasUnfCustom && routeControlFinalizationService.hasFinalizationInProgress(routeControl.getID())) {
                proxyPL.setErrorMessage(MessageFormat.format(getResourceBundle().getString("msgRouteSkippedCancellationFinalizationInProgress"),
                                                                routeControl.getRoute().getRouteNumber(),
                                                                routeControl.getDrivingDate().toString()));
                continue;
            }
            pdRoute.loadInfo(routeControl.getRoute());
            proxyPL.setMessage(
                    getResourceBundle().getString("msgRoute_control_from_date") + " "
                            + routeControl.getDrivingDate() + " " +
                            getResourceBundle().getString("msgRoute") + " "
                            + routeControl.getRoute().getRouteNumber());
            List<InvoiceHeader> generatedInvoices = null;
            List<InvoiceHeader> manualInvoices = null;
            List<InvoiceHeader> reDelivInvoices = null;
            // With setting 0, invoices are fetched by route control only and no redelivery list is
            // built; otherwise the driving date is also passed and, for positive values,
            // redelivery invoices are fetched separately.
            if (cancelRedeliveryInvoice == 0) {
                generatedInvoices = pdInvoiceHeader
                        .getGeneratedInvoiceHeaders(routeControl.getID());
                manualInvoices = pdInvoiceHeader
                        .getManualInvoiceHeaders(routeControl.getID());
            } else {
                generatedInvoices = pdInvoiceHeader
                        .getGeneratedInvoiceHeaders(routeControl.getID(),
                                routeControl.getDrivingDate(), false);
                manualInvoices = pdInvoiceHeader
                        .getManualInvoiceHeaders(routeControl.getID(), routeControl.getDrivingDate(),
                                false);
                if (cancelRedeliveryInvoice > 0) {
                    reDelivInvoices = pdInvoiceHeader
                            .getRedelivInvoiceHeaders(routeControl.getID(),
                                    routeControl.getDrivingDate());
                }
            }

            final boolean existGeneratedInvoices = generatedInvoices != null && !generatedInvoices.isEmpty();
            final boolean existManualInvoices = manualInvoices != null && !manualInvoices.isEmpty();
            final boolean existRedeliverInvoices = reDelivInvoices != null && !reDelivInvoices.isEmpty();
            // A route control with nothing to cancel still gets its after-cancel update, so its
            // status moves on even without invoices.
            if (!existGeneratedInvoices && !existManualInvoices && !existRedeliverInvoices) {
                proxyPL.setMessage("\t" + getResourceBundle().getString("msgNo_generated_invoices."));
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
                proxyPL.incrementBar();
                continue;
            }
            // The subunit bar counts every invoice of the three lists so each processed or skipped
            // invoice advances it once.
            int countInvoices = 0;
            if (existGeneratedInvoices) {
                countInvoices += generatedInvoices.size();
            }
            if (existManualInvoices) {
                countInvoices += manualInvoices.size();
                countManualInvoices += manualInvoices.size();
            }
            if (existRedeliverInvoices) {
                countInvoices += reDelivInvoices.size();
            }
            proxyPL.setNoOfSubunitsBar(countInvoices);
            // Any failure for this route control leaves it unchanged: the after-cancel update,
            // soil count start date reset and document queue removal only run when every step
            // succeeded.
            boolean error = false;
            if (existManualInvoices) {
                try {
                    if (!hasModuleCreditFlow && !hasModuleVertexTax) {
                        disconnectInvoicesAndShowMessage(proxyPL, manualInvoices);
                    } else {
                        // With a credit flow or Vertex tax module active, manual invoices whose
                        // tax status is 5 are left connected; only the rest are disconnected.
                        List<InvoiceHeader> invoiceWithTaxStatusDifferentThanSuccessful = manualInvoices
                                .parallelStream().filter(ih -> ih.getTaxStatus() != 5)
                                .collect(Collectors.toList());
                        if (!invoiceWithTaxStatusDifferentThanSuccessful.isEmpty()) {
                            disconnectInvoicesAndShowMessage(proxyPL, invoiceWithTaxStatusDifferentThanSuccessful);
                            if (hasModuleVertexTax) {
                                updateVertexBatchStatusAndVertexQuoteBatchID(
                                        invoiceWithTaxStatusDifferentThanSuccessful,
                                        routeControl.getID());
                            }
                        }
                        // Only invoices whose tax status is not 5 were disconnected above, so
                        // those left connected are taken back out of the manual count. Example: 4
                        // manual invoices, 1 with status 5, gives 4 - 3 = 1 subtracted.
                        countManualInvoices -= manualInvoices.size() - invoiceWithTaxStatusDifferentThanSuccessful.size();
                    }
                } catch (Exception e) {
                    error = true;
                    proxyPL.setMessage(getResourceBundle()
                            .getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                    ExceptionHandlerServer.handleWithLogOnly(e,
                             getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                }

            }
            if (existGeneratedInvoices) {
                List<InvoiceHeader> invoiceHeadersToUpdateForVertex = new ArrayList<>();
                // Each generated invoice is cancelled on its own; one failure marks the route
                // control as failed but the loop goes on with the next invoice.
                for (InvoiceHeader invoiceHeader : generatedInvoices) {
                    try {
                        billingService.cancelInvoiceHeader(invoiceHeader);
                        if (hasModuleVertexTax) {
                            invoiceHeadersToUpdateForVertex.add(invoiceHeader);
                        }
                        proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " "
                                + invoiceHeader.getInvoiceNumber() + " "
                                + getResourceBundle().getString("msgCancelled"));
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle()
                                .getString("msgFailed_to_cancel_invoice") + " "
                                + invoiceHeader.getInvoiceNumber() + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e,
                                 getResourceBundle().getString("msgFailed_to_cancel_invoice"));
                    }
                    proxyPL.incrementSubUnitsBar();
                }
                // Vertex batch status is updated once per route control, only for invoices that
                // were actually cancelled.
                if (hasModuleVertexTax && !invoiceHeadersToUpdateForVertex.isEmpty()) {
                    updateVertexBatchStatusAndVertexQuoteBatchID(invoiceHeadersToUpdateForVertex,
                            routeControl.getID());
                }
            }
            // Setting value 1 disconnects redelivery invoices; any larger value only lists them as
            // skipped and leaves them attached.
            if (existRedeliverInvoices && cancelRedeliveryInvoice > 0) {
                if (cancelRedeliveryInvoice == 1) {
                    try {
                        disconnectInvoicesAndShowMessage(proxyPL, reDelivInvoices);
                    } catch (Exception e) {
                        error = true;
                        proxyPL.setMessage(getResourceBundle()
                                .getString("msgFailed_to_disconnect_invoice") + " " + e.getMessage());
                        ExceptionHandlerServer.handleWithLogOnly(e,
                                 getResourceBundle().getString("msgFailed_to_disconnect_invoice"));
                    }
                } else {
                    printMessageForEachInvoiceHeader(proxyPL, reDelivInvoices,
                            getResourceBundle().getString("msgSkipped"));
                }
            }
            if (!error) {
                pdRouteControl.updateRouteControlAfterCancelInvoice(routeControl);
                // The soil count start date is reset only when the soil count status is not 1.
                if (routeControl.getSoilcountstatus() != 1) {
                    pdStop.updateSoilCountStartDateByRouteControlId(routeControl.getID());
                }
                if (isSettlementActive) {
                    pdRouteDocumentGenerationQ.deleteRouteAfterCancelInvoice(routeControl);
                }
            }
            proxyPL.incrementBar();
        }
        // Totals are recomputed for every route control in the list, including those skipped or
        // failed, after the loop.
        pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
        return countManualInvoices;
    }

    /**
     * Adds the given message for each invoiceHeader in the list to the progress listener
     *
     * @param proxyPL listener
     * @param invoices list of invoice
     * @param message string
     */
    public void printMessageForEachInvoiceHeader(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices, String message){
        for (InvoiceHeader ih : invoices) {
            proxyPL.setMessage("\t" + getResourceBundle().getString("msgInvoice") + " "
                    + ih.getInvoiceNumber() + " " + message);
        }
        // The subunit bar moves by the whole list size at once, matching one step per invoice in
        // the count set by the caller.
        proxyPL.incrementSubUnitsBar(invoices.size());
    }

    /**
     * Disconnects the invoices and adds a message for each invoiceHeader to the progress listener
     *
     * @param proxyPL listener
     * @param invoices list of invoice
     */
    public void disconnectInvoicesAndShowMessage(ProxyCallbackProgressListenerWithLogger proxyPL, List<InvoiceHeader> invoices) throws ServerArchipelException {
        // Messages are written before the disconnect, so they show up even if the disconnect then
        // fails.
        printMessageForEachInvoiceHeader(proxyPL, invoices, getResourceBundle().getString("msgDisconnected"));
        pdInvoiceHeader.disconnectListOfIHFromRCAndStop(
                invoices.parallelStream().map(PersistentObject::getID).collect(Collectors.toList()), true);

    }
    /**
     * <ul>
     * <li>Update the vertex batch status of the IH which are being canceled</li>
     * <li>Set the routeControl_extraInfo.vertexquotebatchid to null so we can generate the quote again</li>
     * </ul>
     * 
     * @param invoiceHeadersList
     * @param routeControlID 
     * @throws ServerArchipelException
     */
    public void updateVertexBatchStatusAndVertexQuoteBatchID(List<InvoiceHeader> invoiceHeadersList, long routeControlID)
            throws ServerArchipelException {

        // Update the vertex batch status of the IH which are being canceled
        int rowsUpdated = pdInvoiceHeader.updateVertexBatchStatus(
                invoiceHeadersList.parallelStream().map(InvoiceHeader::getInvoiceNumber).collect(Collectors.toList()));
        // Set the routeControl_extraInfo.vertexquotebatchid to null so we can generate
        // the quote again
        if (rowsUpdated > 0) {
            pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "VERTEXQUOTEBATCHID", null, 1);
        }
    }
    
     /**
     * Returns the first route stop for the given route and customer
     *
     * @param customerID
     * @param routeID
     * @return The route stop
     * @throws ServerArchipelException
     */
    public RouteStop getFirstRouteStopForRouteAndCustomer(long customerID, long routeID)
            throws ServerArchipelException {
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForRoute(customerID, routeID);
        // Returns null when the customer has no stop on the route; the depot is loaded only when
        // the route has one.
        if (rs != null) {
            pdRouteStop.load(rs);
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(rs.getRoute().getDepot());
            }
        }
        return rs;
    }
    
     /**
     * Wraps the callback in a progress listener and calls getConsolidatedInvoicesToPrint
     * with the two additional flags set to false.
     *
     * @throws ServerArchipelException
     */
    public List<InvoiceHeader> getConsolidatedInvoicesToPrint(CallbackObject pl, boolean onlyPrint, long linvoiceDate,
            long clusterID, long frequencyID, long minCustomerNumber, long maxCustomerNumber,
            long fromInvoiceNumber, long toInvoiceNumber, long lfromInvoiceDate,
            long ltoInvoiceDate, boolean excludeCustomersInCluster, long lTestInvoicesDate,
            boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices,
            boolean fillWeekStatistics, boolean downPaymentInvoices) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        // Both added flags are passed as false.
        return getConsolidatedInvoicesToPrint(proxyPL, onlyPrint, linvoiceDate, clusterID, frequencyID, minCustomerNumber, maxCustomerNumber,
                fromInvoiceNumber, toInvoiceNumber, lfromInvoiceDate, ltoInvoiceDate, excludeCustomersInCluster, lTestInvoicesDate,
                printInvoices, includeExternalInvoices, includePayByInvoices, fillWeekStatistics, false, false, downPaymentInvoices);
    }

}
