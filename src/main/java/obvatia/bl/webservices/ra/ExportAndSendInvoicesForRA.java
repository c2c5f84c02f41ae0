/*
 * Exports a batch of invoice headers to PDF files and then emails them, writing progress and
 * errors to an RALogFile. A caller gets a fresh instance, calls initialize with the invoices,
 * plant and log, and then calls exportAndEmailInvoices. That method runs exportFilesToPDF and then
 * emailPdfFiles in a new transaction and closes the log. Export sorts each header into a statement
 * list or an invoice list, and emailing reads those two lists, so export must run first. The
 * plant's aging method, PDF path and settlement flag are read once in initialize and reused for
 * every document.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.message.MessageInvoiceService;
import obvatia.bl.message.MessageService;
import obvatia.bl.message.MessageStatementService;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SendReportsFromServer;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each getBean call its own instance, which matters because the invoice
 * list, the two email lists, msg and the log are per-run state held in fields.
 */
@Service
@Scope(value = "prototype")
public class ExportAndSendInvoicesForRA implements MethodObject {
    private ABSResourceBundle res;
    /**
     * Captured when the instance is constructed, so it is the session of the thread that creates
     * the bean; the resource locale, the business unit and the message-agent checks all use it.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    private PDLanguage pdLanguage;
    private PDBusinessUnit pdBusinessUnit;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDReportParam pdReportParam;
    private PDRouteTransaction pdRouteTransaction;
    private PDStatementLine pdStatementLine;
    private PDCustomer pdCustomer;

    private Plant plant;
    private RALogFile raLog;
    /**
     * Filled by exportFilesToPDF and read by emailPdfFiles; they stay null when there are no
     * invoices, which the null checks in emailPdfFiles allow for.
     */
    private ArrayList<InvoiceHeader> statementsToBeEmailed;
    private ArrayList<InvoiceHeader> invoicesToBeEmailed;
    private List<InvoiceHeader> invoices;
    /**
     * Carries the text for writeError, which takes no argument, so it is set immediately before
     * each call.
     */
    private String msg;
    private String pdfExportPath;
    private int arAggingMethod;
	private boolean settlementActive;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    /**
     * raLog must be non-null here, because a missing setting is reported through writeError. Each
     * setting is read in its own try block so that one failure does not stop the others; the
     * fallbacks are 0, null and false.
     */
    public void initialize(List<InvoiceHeader> invoices, Plant plant, RALogFile raLog) {
        this.invoices = invoices;
        this.plant = plant;
        this.raLog = raLog;
        res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());

		try {
			arAggingMethod = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ARAGINGMETHOD");
		} catch (Exception e) {
			msg = res.getString("System_Setting") + " ARAGINGMETHOD "
					+ res.getString("for_plant") + " " + plant.getCode() + " "
					+ res.getString("not_defined_process");
			arAggingMethod = 0;
			writeError();
		}

		try {
			pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
		} catch (Exception e) {
			msg = res.getString("System_Setting") + " PDFEXPORTPATH "
					+ res.getString("for_plant") + " " + plant.getCode() + " "
					+ res.getString("not_defined_process");
			pdfExportPath = null;
			writeError();
		}

		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch (Exception e) {
			msg = res.getString("System_Setting") + " SETTLEMENTACTIVE "
					+ res.getString("for_plant") + " " + plant.getCode() + " "
					+ res.getString("not_defined_process");
			settlementActive = false;
			writeError();
		}
    }

    /**
     * Runs in a new transaction of its own. An exception from either step, including one rethrown
     * by exportFilesToPDF for a failing document, is only logged, so the caller sees a normal
     * return, and emailing is skipped for the whole batch when any export fails.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void exportAndEmailInvoices() throws Exception{
        try {
            raLog.write("Export Invoices and Statements To PDF", 1);
            exportFilesToPDF();
            raLog.write("Email Invoices and Statements to Customers", 1);
            emailPdfFiles();
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }finally {
            // The log is closed in every outcome, so any write to raLog after this method returns
            // goes to a closed log.
            if (raLog != null) {
                raLog.close();
            }
        }
    }

    public void exportFilesToPDF() throws Exception {
        // With no invoices the email lists are not created, so emailPdfFiles sends nothing.
        if (invoices == null || invoices.isEmpty()) {
            return;
        }

        statementsToBeEmailed = new ArrayList<>();
        invoicesToBeEmailed = new ArrayList<>();

        for (InvoiceHeader invoiceHeader : invoices) {
            pdInvoiceHeader.loadInfo(invoiceHeader);
            try {
                // document type 2 is a statement, everything else an invoice
                if (invoiceHeader.getDocumentType() == 2) {
					exportStatementsToPDF(invoiceHeader);
					statementsToBeEmailed.add(invoiceHeader);
                } else {
                    exportInvoicesToPDF(invoiceHeader);
                    invoicesToBeEmailed.add(invoiceHeader);
                }
            } catch (Exception e) {
                // The first failing document has its route transactions updated with the value 3
                // and the error text. The exception is then rethrown, so later documents are not
                // exported, and earlier ones stay in the email lists.
                raLog.write(e.getMessage(), 3);
                pdRouteTransaction.updateTransWithIHToProcessed(invoiceHeader.getID(), 3, e.getMessage());
                throw e;
            }
        }
    }


    /**
     * Each invoice gets its own SendReportsFromServer bean initialized with the export path. The
     * type from getInvoiceType, which also takes the settlementActive flag read in initialize,
     * selects the export method.
     */
    private void exportInvoicesToPDF(InvoiceHeader invoiceHeader) throws Exception {
        int type = SendReportsFromServer.getInvoiceType(invoiceHeader.getID(), invoiceHeader.getParentInvoiceHeaderID(),
                                                        invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), settlementActive);
        Language language = getLanguageFromCustomer(invoiceHeader);
        SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
        sendReportsFromServer.initialize(pdfExportPath, 0);

        // If creating the parameters fails, the run ID is -1, and it is passed to the export call
        // as is.
        long reportRunID = createReportParamForInvoice(invoiceHeader, type);

        String s;
        switch (type) {
            case SendReportsFromServer.CONSOLIDATED_INVOICE:
                s = sendReportsFromServer.exportConsolidatedInvoice(invoiceHeader, reportRunID, language.getCode());
                break;
            case SendReportsFromServer.DIRECT_INVOICE_US:
                s = sendReportsFromServer.exportDirectInvoiceUS(invoiceHeader, reportRunID, language.getCode(), true);
                break;
            case SendReportsFromServer.PERIODICAL_INVOICE:
                s = sendReportsFromServer.exportPeriodicalInvoice(invoiceHeader, reportRunID, language.getCode(), false);
                break;
            // Any type other than consolidated, US direct or periodical is exported as an EU
            // direct invoice.
            default:
                s = sendReportsFromServer.exportDirectInvoiceEU(invoiceHeader, reportRunID, language.getCode(), true);
        }
        String fileName = s;

        // On success EMAILSTATUS of this header is set to 1. A null name only logs a message, and
        // the caller still adds the header to the invoice email list.
        if (fileName != null) {
            pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), Integer.valueOf(1), 4);
            raLog.write("Export invoice " + invoiceHeader.getInvoiceNumber() + " to " + pdfExportPath);
        } else {
            raLog.write("Invoice " + invoiceHeader.getInvoiceNumber() + " has not been exported...");
        }
    }

    private Language getLanguageFromCustomer(InvoiceHeader invoiceHeader) throws Exception {
        Customer cust;
        // The customer is preferred and the debtor is the fallback; the customer's language is
        // replaced by the plant language only when its code is empty and a plant was given.
        cust = invoiceHeader.getCustomer() != null ? invoiceHeader.getCustomer() : invoiceHeader.getDebtor();

        Language language = pdLanguage.getLanguageForCustomer(cust.getID());
        if (language.getCode().isEmpty() && plant != null) {
            language = plant.getLanguage();
        }
        return language;
    }

    private long createReportParamForInvoice(InvoiceHeader invoiceHeader, int type) {
        try {
            List<ReportParam> params = new ArrayList<>();
            ReportParam rp;
            // A US direct invoice is keyed by invoice number, every other type by header ID.
            if(type == SendReportsFromServer.DIRECT_INVOICE_US) {
                rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
            }
            else{
                rp = new ReportParam(invoiceHeader.getID(), 0);
            }
            params.add(rp);
            return Main.getBean(ReportParamCreator.class).createReportParams(params);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return -1;
        }
    }

    private void exportStatementsToPDF(InvoiceHeader invoiceHeader) throws Exception {
        StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
        // The language is set on the plant of the session's current business unit, since the
        // generator call takes none. It stays set after this call, so each statement overwrites
        // the language left by the previous one.
        session.getCurrentBusinessUnit().getPlant().setLanguage(getLanguageFromCustomer(invoiceHeader));
        statementGeneratorProcess.exportStatementsToPDFForRA(raLog, 3, pdfExportPath, arAggingMethod, invoiceHeader, 1);
    }



    public void emailPdfFiles() throws Exception {
        EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
        // EMAIL
        if (statementsToBeEmailed != null && !statementsToBeEmailed.isEmpty()) {
            // When the message agent handles statements, each statement is handed over on its own.
            // The direct path instead sends the whole list.
            if (Main.getBean(MessageService.class).useMessageAgent(2, session.getCurrentBusinessUnit().getID())) {
                for (InvoiceHeader statement : statementsToBeEmailed) {
                    Main.getBean(MessageStatementService.class)
                            .fillMessageDetailsForStatement(statement, "SendStatementForRA", raLog);
                }
            } else {
                emailInvoicesProcess.sendAllInvoices(raLog, statementsToBeEmailed, 2,
                        session, pdInvoiceHeader, pdBusinessUnit, pdRouteTransaction, pdStatementLine, pdCustomer);
            }
        }

        if (invoicesToBeEmailed != null && !invoicesToBeEmailed.isEmpty()) {
            // Unlike statements, invoices go to the message agent as one list; the direct path
            // passes null where the statement path supplies pdStatementLine.
            if (Main.getBean(MessageService.class).useMessageAgent(1, session.getCurrentBusinessUnit().getID())) {
                Main.getBean(MessageInvoiceService.class)
                        .fillMessageDetailsForInvoice(invoicesToBeEmailed, "SendInvoicesForRA", raLog);
            } else {
                emailInvoicesProcess.sendAllInvoices(raLog, invoicesToBeEmailed, 1, session,
                        pdInvoiceHeader, pdBusinessUnit, pdRouteTransaction, null, pdCustomer);
            }
        }
    }

    /**
     * Writes msg at level 3, the same level used for export failures.
     */
    private void writeError() {
        raLog.write(msg, 3);
    }
}
