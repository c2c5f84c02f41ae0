/*
 * Runs a scheduled plant process that writes PDF copies of pending invoices into the directory set
 * in the plant's PDFEXPORTPATH setting. run checks that directory, initializes and tests the
 * report sender, then fetches the plant's invoices due for export and passes them to
 * exportInvoices. exportInvoices calls createPDFFile for each invoice and stamps the invoice row
 * with the export date. Setup failures write a level-3 message to the ScheduledProcessLogFile and
 * throw, so run adds a stop message, rethrows and ends the log in finally. An exception for a
 * single invoice is logged, and the loop goes on to the next invoice.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ProcessExportInvoicesToPDF implements MethodObject
{
    /**
     * Writes the export date onto each invoice row once its PDF step returns.
     */
    private PDInvoiceHeader pdInvoiceHeader;
    
    /**
     * Supplies the list of a plant's invoices that are due for PDF export.
     */
    private PDGenericInvoiceHeaderForExport  pdInvoiceHeaderForExport;
    
    /**
     * A null, empty or whitespace-only path logs msgNoDirectory, and a path that does not exist
     * logs msgDoesNotExist; either case throws so that run stops before any export. For example, "
     * " trims to "" and takes the msgNoDirectory branch.
     */
    private void checkValueOfSystemSetting(String settingExpDir, ABSResourceBundle res, ScheduledProcessLogFile log) throws Exception
    {
        if(settingExpDir != null && !"".equals(settingExpDir.trim() ) )
        {
            File directory = new File(settingExpDir + File.separator);
            if(!directory.exists())
            {
                log.addMessageLinePlusNewLine(res.getString("msgDoesNotExist"), 3);
                // The message is left empty because the reason has already been written to the
                // log.
                throw new Exception("");
            }
        }
        else
        {
            log.addMessageLinePlusNewLine(res.getString("msgNoDirectory"), 3);
            throw new Exception("");
        }
    }
    
    @AbsTransactional(doCommit = true)
    public void run(PlantProcess plantProcess) throws Exception
    {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessExportInvoicesToPDF_Res");
        ScheduledProcessLogFile log = null;
        // Stays -1 when the plant process carries no log job.
        long absLogProcessJobID = -1L;
        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
        try
        {   
            AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
            if(absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            
            log =
                new ScheduledProcessLogFile(
                    plantProcess.getProcess().getLogFileName(),
                    ABSStringUtils.getTimestampToString(plantProcess.getLastRun()),
                    absLogProcessJobID,
                    settingLogDestination);
            
            // The value read here is used both to check the directory and to initialize the report
            // sender.
            String settingExpDir = getStringSettingValue(plantProcess.getPlant(), "PDFEXPORTPATH");
            checkValueOfSystemSetting(settingExpDir, res, log);

            SendReportsFromServer sendReports = Main.getBean(SendReportsFromServer.class);            
            sendReports.initialize(settingExpDir, 1);
            // A failed connection test stops the run before any invoices are fetched.
            if(!sendReports.testConnection() )
            {
                log.addMessageLinePlusNewLine(res.getString("msgErrorConnectingReportServer"), 3);
                throw new Exception("");
            }
            List<InvoiceHeader> invoices = pdInvoiceHeaderForExport.getInvoicesForExportToPDF(plantProcess.getPlant().getID() );                       
            // An empty list counts as a failure, so a run with nothing to export also ends through
            // the catch below with msgStopped.
            if(invoices.isEmpty())
            {
                log.addMessageLinePlusNewLine(res.getString("msgNoInvoices"), 3);
                throw new Exception("");
            }
                                    
            exportInvoices(sendReports, invoices, plantProcess.getPlant(), res, log);
        }
        catch(Exception ex)
        {   if(log != null)
                log.addMessageLinePlusNewLine(res.getString("msgStopped"), 3);
            throw ex;
        }
        finally
        {
            // Errors from ending the log are only logged, because an exception thrown in finally
            // would replace the one being rethrown from catch.
            try
            {
                if(log != null)
                    log.end();
            }
            catch(Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
        }
        log = null;
    }
    
    
    private void exportInvoices(SendReportsFromServer sendReports, List<InvoiceHeader> invoices, Plant plant, ABSResourceBundle res, ScheduledProcessLogFile log)
    {
        // Set before each attempt so the catch block has the message to log for the invoice that
        // failed.
        String errStr = null;
        for(InvoiceHeader ih: invoices)
        {
            try
            {
                errStr = res.getString("msgPDFNotExp");
                createPDFFile(sendReports, ih, plant);
                // Runs only when createPDFFile returns without throwing, and stores today's date
                // in the EXPORTITELLA column of INVOICEHEADER.
                pdInvoiceHeader.updateColumn("INVOICEHEADER", "EXPORTITELLA", ih.getID(), Date.valueOf(LocalDate.now()) );
                log.addMessageLinePlusNewLine(res.getString("InvoiceNumber") + " " + ih.getInvoiceNumber() + " " + res.getString("msgPDFCreated") );
            }
            catch(Exception ex)
            {
                // A failure to write the log entry is only recorded, so the remaining invoices are
                // still processed.
                try
                {
                    log.addMessageLinePlusNewLine(res.getString("InvoiceNumber") + " " + ih.getInvoiceNumber() + " " + errStr, 3);
                }
                catch(ServerArchipelException ex1)
                { ExceptionHandlerServer.handleWithLogOnly(ex1, ""); }
            }
        }
    }
    
    /**
     * Builds one ReportParam from the invoice ID and 0, and returns the ID from
     * ReportParamCreator. Any exception is logged and gives -1.
     */
    private long createReportParamForInvoice(InvoiceHeader ih)
    {
        try
        {
            List<ReportParam> params = new ArrayList<>();
            ReportParam rp = new ReportParam(ih.getID(), 0);
            params.add(rp);
            return Main.getBean(ReportParamCreator.class).createReportParams(params);
        }
        catch(Exception e)
        { ExceptionHandlerServer.handleWithLogOnly(e, ""); }
        return -1;
    }
    
    private String createPDFFile(SendReportsFromServer sendReports, InvoiceHeader ih, Plant plant) throws ServerArchipelException
    {
        Customer cust = ih.getCustomer();
        long reportRunID = -1L;
        String languageCode = "";        
        // Uses the customer's language when the invoice has a customer, and otherwise the plant's
        // language. When plant is null, the plant is taken from the invoice's business unit.
        if(plant != null)
            languageCode = cust == null ? plant.getLanguage().getCode() : cust.getLanguage().getCode();
        else
            languageCode = cust == null ? ih.getInvoiceBusinessUnit().getPlant().getLanguage().getCode() : cust.getLanguage().getCode();
        // Runs outside the try, so an exception here goes up to exportInvoices, which logs that
        // invoice as not exported.
        int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(), ih.getInvoiceFrequency().getInvoiceFrequencyNumber(), false);
        String fileName = null;
        try
        {
            // invoice type codes: 1 consolidated, 3 direct (US), 4 periodical, otherwise direct (EU)
            switch(type)
            {
                case 3:
                    // Each branch creates its own report run ID first, and that ID is -1 if
                    // creating the parameters failed.
                    reportRunID = createReportParamForInvoice(ih);
                    fileName = sendReports.exportDirectInvoiceUS(ih, reportRunID, languageCode, true);
                    break;
                case 4:
                    reportRunID = createReportParamForInvoice(ih);
                    fileName = sendReports.exportPeriodicalInvoice(ih, reportRunID, languageCode, false);
                    break;
                case 1:
                    reportRunID = createReportParamForInvoice(ih);
                    fileName = sendReports.exportConsolidatedInvoice(ih, reportRunID, languageCode);
                    break;
                default:
                    reportRunID = createReportParamForInvoice(ih);
                    fileName = sendReports.exportDirectInvoiceEU(ih, reportRunID, languageCode, true);
                    break;
            }
        }
        catch(Exception ex)
        {
            // Export errors go to the server exception handler, and the method returns null
            // instead of a file name.
            ExceptionHandlerServer.handle(ex);
            fileName = null;
        }
        return fileName;
    }
}
