/*
 * Drives scheduled statement work. Finance charges and statements are each generated through
 * StatementGenerator in methods marked to commit. Statements, or the invoices behind them, are
 * then exported as PDFs. All exports go through exportReport, which stores the document number as
 * a report parameter set, points the shared printing engine manager at the report server and asks
 * it to export a PDF to the chosen folder and file name.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDStatementLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The scheduled statement runs (finance charges, statements, their PDFs) and the export of statements and
 * of the invoices attached to them through the report server.
 */
@Service
public class StatementGeneratorProcess implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	private StatementGenerator statementGenerator;
	private PDStatementLine pdStatementLine;

	@AbsTransactional(doCommit = true)
	public void generateFinanceCharges(PlantProcess plantProcess) throws ServerArchipelException {
		// Uses today as the cut-off date and passes no progress listener.
		statementGenerator.generateFinanceChargesOnTrans(null, new Date());
	}

	@AbsTransactional(doCommit = true)
	public List<Long> generateStatements(PlantProcess plantProcess) throws ServerArchipelException {
		DTOGenerateStatementsDlgFilter filter = new DTOGenerateStatementsDlgFilter();
		// Only the sorting and the statement date are set here; the business unit and the customer
		// range stay as the new filter object holds them.
		filter.setSortOn(getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING"));
		filter.setStatementDate(new Date());
		return statementGenerator.generateStatementsOnTrans(null, filter, 0, 0);
	}

	/** Generates the statements and exports them (process type 106 or 114). */
	public void generatePrintAndExportStatements(int processType, PlantProcess plantProcess) throws ServerArchipelException {
		List<Long> statements = generateStatements(plantProcess);
		printAndExportStatements(null, statements, getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING"), null, plantProcess);
	}

	/** Exports each statement to a PDF in the STATEMENTEXPORTPATH folder. */
	public void printAndExportStatements(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> statementIDs, int sortOn, String printerName, PlantProcess plantProcess)
			throws ServerArchipelException {
		// The folder is read once per call and is shared by every statement in the list.
		String path = getStringSettingValue("STATEMENTEXPORTPATH");
		for (Long id : statementIDs) {
			// The join on CUSTOMER supplies the customer number. An ID with no header or no
			// bill-to customer yields no row and is skipped without advancing the progress bar.
			List<Object[]> rows = DbUtils.queryRows("select S.INVOICENUMBER, C.CUSTOMERNUMBER from INVOICEHEADER S join CUSTOMER C on C.CUSTOMER_ID = S.BILLTOCUSTOMER_LINK_ID"
					+ " where S.INVOICEHEADER_ID = ?", id);
			if (rows.isEmpty()) {
				continue;
			}
			long number = DbUtils.asLong(rows.get(0)[0]);
			// Files are named by statement number; for example, statement 5001 is exported as
			// Statement_5001.
			exportReport("Statement.rpt", number, DbUtils.asLong(rows.get(0)[1]), 2, path, "Statement_" + number);
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		}
	}

	public void printAndExportStatementsNeedToCreatePdf(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> statementIDs, int sortOn) throws ServerArchipelException {
		printAndExportStatements(proxyPL, statementIDs, sortOn, null, null);
	}

	/** Exports the invoices of the statement with the given number as PDFs next to it; their number. */
	public int attachAndPrintInvoices(RALogFile raLogFile, ProxyCallbackProgressListener proxyPL, long statementNumber, String pdfExportPath, boolean print, int mode,
			boolean mergePDF, boolean isAMM, String printerName) throws ServerArchipelException {
		// Returns the count of invoice numbers found, which is also the number of exports
		// attempted; an exception stops the loop part-way.
		List<Long> invoices = pdStatementLine.getInvoiceNumbersToPrintForStatement(statementNumber);
		for (Long invoiceNumber : invoices) {
			// Invoices are exported as document type 1 with customer number 0, statements as type
			// 2.
			exportReport("Invoice.rpt", invoiceNumber, 0, 1, pdfExportPath, "Invoice_" + invoiceNumber);
		}
		return invoices.size();
	}

	/** Exports the statement of the invoice's bill-to customer for the remote assistant. */
	public void exportStatementsToPDFForRA(RALogFile raLog, int mode, String pdfExportPath, int arAgingMethod, InvoiceHeader invoiceHeader, int copies) throws ServerArchipelException {
		// The statement number is taken from the invoice header's invoice number.
		exportReport("Statement.rpt", invoiceHeader.getInvoiceNumber(), 0, 2, pdfExportPath, "Statement_" + invoiceHeader.getInvoiceNumber());
	}

	private void exportReport(String reportName, long documentNumber, long customerNumber, int documentType, String path, String fileName) throws ServerArchipelException {
		ReportParam param = new ReportParam();
		param.setNumberValue(documentNumber);
		List<ReportParam> params = new ArrayList<>();
		params.add(param);
		ReportEngineNew ren = new ReportEngineNew(reportName);
		// The report receives only a run ID; the document number reaches it through the parameter
		// rows that ReportParamCreator creates.
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(getBean(ReportParamCreator.class).createReportParams(params)));
		ren.setPdfExportPath(path);
		ren.setFileNameForExport(fileName);
		// The customer number fills two positions of the invoice info, and EMAILPDFPREFIX is read
		// again on every export.
		ren.setInvoiceInfo(new ReportInvoiceInfo(documentNumber, documentType, customerNumber, getIntSettingValue("EMAILPDFPREFIX"), customerNumber));
		PrintingEngineManager printingEngineMgr = PrintingEngineManager.getInstance();
		ServerMgr serverMgr = getBean(ServerMgr.class);
		printingEngineMgr.setReportServerName(serverMgr.getReportServerHost());
		printingEngineMgr.setReportServerRMIport(serverMgr.getReportServerRMIPort());
		printingEngineMgr.connectReportServer();
		// Exports as PDF under the current session's workstation code.
		printingEngineMgr.exportReportOnServerAndReturnPageCount(ren, ServerSessionMgr.getCurrentSession().getWorkstationCode(), "PDF", null, 2);
		logger.debug("{} {} exported to {}", reportName, documentNumber, path);
	}
}
