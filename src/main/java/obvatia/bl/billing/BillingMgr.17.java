package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDLegalEntity;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDRouteTransactionForWebX;
import obvatia.dal.billing.PDSoilBagTag;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDEmployee;
import obvatia.dto.billing.DTOServiceRouteTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr
        extends GenericManager
        implements IBillingMgr {

    private PDInvoiceLineType pdInvoiceLineType;
    private PDEmployee pdEmployee;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDInvoiceLine pdInvoiceLine;
    private PDStop pdStop;
    private PDPackingNote pdPackingNote;
    private PDContact pdContact;
    private PDEmailSetting pdEmailSetting;
    private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
    private PDRouteTransaction pdRouteTransaction;
    private PDRouteTransactionForWebX pdRouteTransactionForWebX;
    private PDSoilBagTag pdSoilBagTag;
    private PDLegalEntity pdLegalEntity;
    private PDContactFollowUpNote pdContactFollowUpNote;
    private ServerMgr serverMgr;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

   
	@Override
	@AbsTransactional(doCommit=true)
	public void exportInvoicesOIOUBL(CallbackObject pl, List<InvoiceHeader> selectedInvoices) throws ServerArchipelException {
        // Defaults of -1 are passed on when the job or log file cannot be created, so the export
        // still runs without a log job part.
        long absLogProcessJobID = -1;
        int settingLogDestination = -1;
        ScheduledProcessLogFile logProcessing = null;
        String folderName = null;

        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {

            proxyPL.startProcess();
            proxyPL.setNoOfUnitsBar(1);

            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            folderName = systemSettingsAndModulesMgr.getStringSettingValue("FINEXPORTDIRECTORY");

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("MaintainInvoices");

            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();

            // A failing log file is only logged; logProcessing stays null and the part ID falls
            // back to -1.
            try {
                logProcessing = new ScheduledProcessLogFile("Export OIOUBL", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, folderName);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
            long absLogProcessJobPartID = (logProcessing != null)?logProcessing.getAbsLogProcessJobPartID() : -1;

            /** resend oioubl invoices have first the edi info adjusted */
            if (selectedInvoices != null && !selectedInvoices.isEmpty()){
                pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEdiInfoForResendOIOUBL(selectedInvoices);
            }
            /** then the oioubl invoices are exported */
            pdGenericInvoiceHeaderForExport.exportInvoicesOIOUBL(absLogProcessJobPartID);

            proxyPL.incrementBar();

        } catch (ProcessCancelledException pce) {
            ExceptionHandlerServer.addToLog("Process ExportInvoicesOIOUBL cancelled by user!");
            throw pce;
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
		} finally {
            proxyPL.endProcess(getSession());
        }
	}

    @Override
    public void exportCommissionBySalesPersonReport(CallbackObject pl, long plantID,
                                                    long minDate, long maxDate,
                                                    long minRoute, long maxRoute,
                                                    boolean showDrivers, boolean showSalesPersons,
                                                    boolean showAccountManagers, int showLevel,
                                                    boolean showTotalsPerEmployee, boolean preview,
                                                    boolean printSelections, String langCode,
                                                    boolean showInvoiceDetails, boolean emailReport,
                                                    boolean exportReport) throws ServerArchipelException {

        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            long absLogProcessJobID = -1;
            int settingLogDestination = -1;
            ScheduledProcessLogFile logProcessing = null;
            String folderName = null;

            proxyPL.startProcess();
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            folderName = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR");

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ReportCommissionBySalesPerson");

            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();

            try {
                logProcessing = new ScheduledProcessLogFile("Email_Export_CommissionReport", "", null, 0, absLogProcessJobID, settingLogDestination, folderName);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            List<Employee> employeeList = pdEmployee.getAllEmployeeForCommissionReport(plantID, langCode, ABSDateUtils.fromLongToDate(minDate), ABSDateUtils.fromLongToDate(maxDate));
            // An empty employee list still sets a one-unit bar and increments it, so the progress
            // listener ends at 100% instead of hanging at zero.
            if(!employeeList.isEmpty())
                proxyPL.setNoOfUnitsBar(employeeList.size());
            else {
                proxyPL.setNoOfUnitsBar(1);
                billingService.showMessage(proxyPL, logProcessing, "No Employee to send email / export.\r\n");
                proxyPL.incrementBar();
                return;
            }
            Iterator<Employee> it = employeeList.iterator();

            // The folder is recreated from the setting on each call and must exist before any
            // employee's export, so one failure aborts the whole run through the generic handler.
            String pathExportPDF = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
            File dir = new File(pathExportPDF);
            boolean f = false;
            if (!dir.isDirectory()) {
                f = dir.mkdirs();
                if(!f)throw new Exception("Failed to create file!");
            }

            MailSender mailSender = billingService.getMailSender(plantID);

            SelectionCriteria sc = new SelectionCriteria();
            // Filters on PLANT_ID and documentType 15 using condition codes 1 and 9 as passed to
            // SelectionCriteria.
            sc.addCondition("PLANT_ID", 1, plantID, 9);
            sc.addCondition("documentType", 1, (long) 15, 9);
            List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);

            EmailSetting emailSetting;
            // Exactly one email setting with document type 15 for the plant is required; none or
            // several stops the run before any employee is processed, even when emailReport is
            // false.
            if((alEmailSettings == null) || (alEmailSettings.size() !=1)) {
                billingService.showMessage(proxyPL, logProcessing, "There is no email setting defined for commission document type!\r\n");
                throw new Exception();
            }
            else
                emailSetting = alEmailSettings.get(0);

            while (it.hasNext()) {
                Employee empl = it.next();

                ReportEngineNew ren = new ReportEngineNew("CommissionBySalesPerson.rpt");

                ren.setParameter("{?PARAM_EXPORT}", String.valueOf(true));
                ren.setParameter("{?PARAM_EMPLOYEENUMBER}", String.valueOf(empl.getEmployeeNumber()));
                ren.setParameter("{?PARAM_PLANT}", String.valueOf(plantID));
                ren.setParameter("{?PARAM_STARTDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(minDate)));
                ren.setParameter("{?PARAM_ENDDATE}", "" + String.valueOf(ABSDateUtils.fromLongToDate(maxDate)));
                ren.setParameter("{?PARAM_FROM_ROUTE}", String.valueOf(minRoute) );
                ren.setParameter("{?PARAM_TO_ROUTE}", String.valueOf(maxRoute));

                ren.setParameter("{?PARAM_SHOW_DRIVERS}", String.valueOf(showDrivers));
                ren.setParameter("{?PARAM_SHOW_SALESPERSONS}", String.valueOf(showSalesPersons));
                ren.setParameter("{?PARAM_SHOW_ACCOUNTMANAGERS}", String.valueOf(showAccountManagers));
                // The turnover group totals are shown only for level 2; other levels pass false.
                ren.setParameter("{?PARAM_TOTALS_PER_TURNOVERGROUP}", String.valueOf(showLevel == 2));
                ren.setParameter("{?PARAM_TOTALS_PER_EMPLOYEE}", String.valueOf(showTotalsPerEmployee));
                ren.setParameter("{?PARAM_PRINT_SELECTIONS}", String.valueOf(printSelections));
                ren.setParameter("{?PARAM_LANGUAGE_CODE}", String.valueOf(langCode));
                ren.setParameter("{?PARAM_SHOW_INVOICE_DETAILS}", String.valueOf(showInvoiceDetails));

                /** Setting Server names and RMI Port numbers for Printing Report Engine */
                PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
                PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());

                /** Connect the report engine to the report server */
                PrintingEngineManager.getInstance().connectReportServer();

                if (emailReport) {
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgEmailEmployee") + empl.getEmployeeNumber() + "\r\n");
                    String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("PDFEXPORTPATH") + File.separatorChar + "COMMISSION";
                    Calendar cal = ABSCalendar.getInstance();
                    // Builds a yyyyMMddHHmmss stamp; the year already has four digits and
                    // fill2chars pads the other fields, e.g. 5 minutes becomes 05, giving
                    // 20240305081502 style names.
                    String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) +
                            ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DATE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));

                    // Email PDFs go to PDFEXPORTPATH/COMMISSION/<employee number>, separate from
                    // the export folder used below.
                    String path = pathExportPDFEmail + File.separatorChar + String.valueOf(empl.getEmployeeNumber());
                    ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber() + " - " + nameDate));
                    ren.setPdfExportPath(path);
                    ren.setInvoiceInfo(new ReportInvoiceInfo(1,
                            4, 1,
                            systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"),
                            0));
                    PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);

                    // This name must match the setFileNameForExport value plus ".pdf"; if they
                    // differ the file check below fails and no email is sent.
                    String fileName = path + File.separatorChar + String.valueOf(empl.getEmployeeNumber()) + " - " + nameDate + ".pdf";
                    File fileToSend = new File(fileName);

                    // check if pdf has been generated.
                    if (fileToSend.exists()) {

                        String employeeMailAddress = pdEmployee.getEmployeeEmailAddressForEmpNumberAndPlant(empl.getEmployeeNumber(), plantID);
                        if (employeeMailAddress == null) {
                            billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgNotSentToEmployee") + String.valueOf(empl.getEmployeeNumber()) + " because there is no email address specified.\r\n");

                            // This increment comes on top of the one at the end of the loop, so an
                            // employee without an address advances the bar twice.
                            proxyPL.incrementBar();
                        } else {
                            String to[] = {employeeMailAddress};
                            String cc[] = {emailSetting.getToCC()};
                            String bcc[] = {emailSetting.getToBCC()};
                            // A non-zero delay from the email setting throttles sending, one pause
                            // before each mail.
                            if (emailSetting.getDelay() != 0) {
                                Thread.sleep(emailSetting.getDelay());
                            }
                            mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileName);
                            billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulSentToEmployee") + empl.getEmployeeNumber() + "\r\n");
                        }
                    }
                }
                if (exportReport) {
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgExportEmployee") + empl.getEmployeeNumber() + "\r\n");
                    String pathExportPDFEmail = systemSettingsAndModulesMgr.getStringSettingValue("COMMISSIONEXPORTDIR") + File.separatorChar + "COMMISSION";
                    String path = pathExportPDFEmail + File.separatorChar + String.valueOf(empl.getEmployeeNumber());
                    Calendar cal = ABSCalendar.getInstance();
                    String nameDate = ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.YEAR))) +
                            ABSStringUtils.fill2chars(String.valueOf(1 + cal.get(Calendar.MONTH))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.DATE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.MINUTE))) +
                            ABSStringUtils.fill2chars(String.valueOf(cal.get(Calendar.SECOND)));
                    // The exported file name also carries the employee name, unlike the emailed
                    // file.
                    ren.setFileNameForExport(String.valueOf(empl.getEmployeeNumber()) + "-" + empl.getName() + "-" + nameDate);
                    ren.setPdfExportPath(path);
                    ren.setInvoiceInfo(new ReportInvoiceInfo(1,
                            4, 1,
                            systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"),
                            0));
                    PrintingEngineManager.getInstance().exportReportOnServerAndReturnPageCount(ren, getSession().getWorkstationCode(), "PDF", null, 2);
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgSuccessfulExportedToEmployee") + empl.getEmployeeNumber() + "\r\n");
                    billingService.showMessage(proxyPL, logProcessing, getResourceBundle("SendInvoice_Res").getString("msgFolder") + path + "\r\n");
                }

                proxyPL.incrementBar();
            }

        }
        catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            // endProcess is guarded separately so a failure while closing the progress listener is
            // logged and not thrown over an earlier exception.
            try {
                proxyPL.endProcess(getSession());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
    }

    public List<RouteTransaction> getOrderTransactionsForCheckInScreen(SelectionCriteria conditions, boolean isCalledFromWebX) throws ServerArchipelException{
        return pdRouteTransaction.getOrderTransactionsForCheckInScreen(conditions, isCalledFromWebX);
    }

    public List<DTOServiceRouteTransaction> getServiceTransactionsForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException{
        return pdRouteTransactionForWebX.getServiceTransactionsForCheckInScreen(conditions);
    }
    
    @Override
    public int countRouteTransPerCategory(long routeControlID, long routeTransCategoryID, boolean approveManually) throws ServerArchipelException {
    	return pdRouteTransaction.countRouteTransPerCategory(routeControlID, routeTransCategoryID, approveManually);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllRouteTransactions(List<RouteTransaction> routeTransactionList) throws ServerArchipelException {

        // Each transaction is saved before its follow-up notes are created, all in one committed
        // transaction.
        for (RouteTransaction rt : routeTransactionList){
            pdRouteTransaction.updateRouteTransaction(rt);
            /** create note for wearer */
            if (rt.getRouteTransactionType().getID() == 350L &&
                    rt.getApprovalStatus() > 0 &&
                    rt.getNumberValue11() > 0){

                pdContactFollowUpNote.createFollowUpNoteForApprovedOrRejectedWearerTransferTransaction(rt.getNumberValue11(), rt.getApprovalStatus());

                /** update wearer contact for a rejected transaction */
                if (rt.getApprovalStatus() == 2){
                    pdContact.updateWearerContactForRejectedWearerTransferTransaction(rt.getNumberValue11());
                }
            }
        }
    }

    @Override
    public PersistentObject getSoilBagTag(String soilBagTagNumber) throws ServerArchipelException {
        SoilBagTag sbt = null;
        try {
            sbt = pdSoilBagTag.getSoilBagTag(soilBagTagNumber);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;   
        }
        return sbt;
    }

    @Override
    public List<Long> getSoilBagTagNumbersForSoilTicket(long soilTicketID) throws ServerArchipelException {
        return pdSoilBagTag.getSoilBagTagNumbersForSoilTicket(soilTicketID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateStatus(String scannedSoilBagTag) throws ServerArchipelException {
        pdSoilBagTag.updateStatus(scannedSoilBagTag);
    }

    @Override
    public boolean existsInvoiceFinalized(List<Long> invoiceHeaderIDs) throws ServerArchipelException {
        return pdInvoiceHeader.existsInvoiceFinalized(invoiceHeaderIDs);
    }

    @Override
    public String getEmailAddressForInvoiceHeader(long invoiceHeaderID) throws ServerArchipelException{
        return pdInvoiceHeader.getEmailAddressForInvoiceHeader(invoiceHeaderID);
    }

    @Override
    public TaxGroup getDefaultMiscTaxGroup(long invLineTypeID) throws ServerArchipelException {
        return pdInvoiceLineType.getDefaultMiscTaxGroup(invLineTypeID);
    }

    @Override
    public TurnoverGroup getDefaultMiscTurnoverGroup() throws ServerArchipelException {
        // Uses invoice line type 15 for the miscellaneous turnover group.
        return pdInvoiceLineType.getTurnoverGroupOfInvoiceLineType(15);
    }

    @Override
    public int hasRouteTransactionInPending(long routeControlID, long routeTransCategoryID) throws ServerArchipelException {
        return pdRouteTransaction.hasRouteTransactionInPending(routeControlID, routeTransCategoryID);
    }

    @Override
    public boolean existsInvoiceLineForContractPOCustomer(long contractPurchaseOrderID, long customerID) throws ServerArchipelException {
        return pdInvoiceLine.existsInvoiceLineForContractPOCustomer(contractPurchaseOrderID, customerID);
    }

    @Override
    public List<Stop> getAllStops(SelectionCriteria sc, boolean minimalInfo, long deliveredForRcID, boolean isToBeDeliveredStop, boolean isSettlementActive) throws ServerArchipelException {
        return pdStop.getCollection(sc, minimalInfo, deliveredForRcID, isToBeDeliveredStop, isSettlementActive);
    }

    @Override
    public List<Boolean> existNotesForCancelStop(long stopId) throws ServerArchipelException {
        return pdPackingNote.existNotesForCancelStop(stopId);
    }

    @Override
    public boolean existsLegalEntity() throws ServerArchipelException {
        return pdLegalEntity.existsLegalEntity();
    }
}
