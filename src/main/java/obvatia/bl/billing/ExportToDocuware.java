/*
 * Exports invoices to a Docuware folder. For each invoice ID it loads the header, writes a PDF
 * through SendReportsFromServer into the directory named by the plant's EXPDIRDOCUWARE setting,
 * and marks the invoice exported. The public entry points (a batch, a single invoice, or a
 * consolidated invoice with its children) each build an ID list and pass it to one private
 * createIndexFileForInvoicesTrans. That method opens an optional timestamped log, starts an
 * optional progress listener, checks the folder and hands the list to processInvoices.
 * processInvoices walks the list, switches directory when an invoice's plant changes, and removes
 * each handled ID from the list; listener and log are closed in a finally block.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; the progress listener, log writer and SendReportsFromServer of a
 * run are passed between the private methods as arguments rather than kept in fields.
 */
@Service
public class ExportToDocuware implements MethodObject {

	/**
	 * Base name of the log file; createLogFile appends a timestamp and ".txt".
	 */
	protected final static String PROCESSING_FILE_NAME = "ExportInvoicesToDocuware";
	/**
	 * Source of the invoice ID lists, invoice and customer details, and the update that marks an
	 * invoice as exported.
	 */
	private PDInvoiceHeader pdInvoiceHeader;

	/**
	 * Loaded with the given plant's language before the invoices are processed.
	 */
	private PDLanguage pdLanguage;

	public ExportToDocuware() {
		super();
	}

	/**
	 * Batch entry that exports every ID returned by getAllInvoicesForDocuwareExport, with no
	 * progress callback but with a log file; the boolean result is ignored.
	 */
	public void createIndexAndPDFFilesForProcess(Plant plant) throws ServerArchipelException {
		ArrayList<Long> invoices;

		invoices = pdInvoiceHeader.getAllInvoicesForDocuwareExport();
		createIndexFileForInvoicesTrans(null, invoices, true, plant);
	}

	/**
	 * Wraps one invoice ID in a list so it takes the same path as a batch; hasExportToRotaform is
	 * false on this path.
	 */
	public boolean createIndexFileForInvoicesTrans(CallbackObject callback, long invoiceID, boolean createLog, Plant plant)
					throws ServerArchipelException {

		ArrayList<Long> invoices = new ArrayList<Long>();
		invoices.add(invoiceID);
		return createIndexFileForInvoicesTrans(callback, invoices, createLog, plant);
	}

	/**
	 * Creates file with index for consolidated invoice and all its child invoices
	 */
	public boolean createIndexFileForConsInvoicesTrans(CallbackObject callback, long parentInvoiceID, boolean createLog)
					throws ServerArchipelException {

		// The parent is listed first, so it is exported before its children; null child entries
		// are skipped.
		List<Long> invoices = new ArrayList<Long>();
		invoices.add(parentInvoiceID);

		List<InvoiceHeader> children = pdInvoiceHeader.getChildInvoicesRotaformExport(parentInvoiceID);

		if (children != null && !children.isEmpty()) {
			InvoiceHeader cih = null;
			for (Iterator<InvoiceHeader> it = children.iterator(); it.hasNext(); ) {
				cih = it.next();
				if (cih != null)
					invoices.add(cih.getID());
			}
		}
		// Unlike the single and batch paths, this passes hasExportToRotaform as true and uses
		// getCurrentPlant instead of a plant supplied by the caller.
		return createIndexFileForInvoicesTrans(callback, invoices, createLog, true, getCurrentPlant());
	}

	/**
	 * Returns false and reports msgNoDirectory for a null or blank path; otherwise it creates the
	 * folder and, when logging, writes the path and a blank line. The result rests only on the
	 * path check, not on whether the folder could actually be made.
	 */
	private boolean makeFolderForDocuware(boolean createLog, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing,
					ABSResourceBundle res, String dirPath) {
		boolean folderReady;
		if (dirPath == null || "".equals(dirPath.trim())) {
			ABSServerUtils.showErrorMessage(res.getString("msgNoDirectory"), proxyPL, logProcessing, res.getString("Cannot_write_to"));
			folderReady = false;
		} else {
			HelperTools.makeFolder(dirPath);
			if (createLog) {
				showMessage(res.getString("msgExportPathDocuware") + " " + dirPath, proxyPL, logProcessing,
								res.getString("Cannot_write_to"));
				showMessage(" ", proxyPL, logProcessing, res.getString("Cannot_write_to"));
			}
			folderReady = true;
		}
		return folderReady;
	}

	private boolean createIndexFileForInvoicesTrans(CallbackObject callback, ArrayList<Long> invoiceHeaderIDs, boolean createLog,
					Plant plant) throws ServerArchipelException {

		return createIndexFileForInvoicesTrans(callback, invoiceHeaderIDs, createLog, false, plant);
	}


	public void showMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter fw, String errorMessage) {
		ABSServerUtils.showMessage(message, proxyPL, fw, errorMessage);
	}

	public void showErrorMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter fw, String errorMessage) {
		ABSServerUtils.showErrorMessage(message, proxyPL, fw, errorMessage);
	}

	/**
	 * Order of steps: the listener is started, the log opened, the directory read and
	 * SendReportsFromServer initialized, then the empty-list and folder checks run, then
	 * processing. The finally block writes the end message and closes log and listener on every
	 * exit, including the early false returns.
	 */
	private boolean createIndexFileForInvoicesTrans(CallbackObject callback, List<Long> invoiceHeaderIDs, boolean createLog,
					boolean hasExportToRotaform, Plant plant) throws ServerArchipelException {
		// Messages come from the Rotaform bundle in the locale of getCurrentLanguage.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExportInvoicesToRotaform_Res", ABSStringUtils.getLocale(getCurrentLanguage()
						.getCode()));

		boolean fileExported;
		String dirPath;
		boolean folderReady;
		Calendar cal;
		ProxyCallbackProgressListener proxyPL = null;

		if (callback != null) {
			proxyPL = new ProxyCallbackProgressListener(callback);
			proxyPL.startProcess();
		}

		cal = ABSCalendar.getInstance();
		FileWriter logProcessing = createLog(createLog, res, cal, proxyPL);

		try {
			dirPath = getDirPath(plant, res);

			SendReportsFromServer sendReports = getBean(SendReportsFromServer.class);
			// Points the exporter at the given plant's directory; processInvoices re-initializes
			// it whenever an invoice belongs to a different plant.
			sendReports.initialize(dirPath, 1);

			if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
				showErrorMessage(res.getString("msgNoInvoicesFound"), proxyPL, logProcessing, res.getString("Cannot_write_to"));
				return false;
			}

			folderReady = makeFolderForDocuware(createLog, proxyPL, logProcessing, res, dirPath);
			if (!folderReady) {
				return false;
			} else {
				// One bar unit per ID. Every path in processInvoices that drops an ID also
				// advances the bar, except folder failures and IDs of zero or less.
				if (proxyPL != null)
					proxyPL.setNoOfUnitsBar(invoiceHeaderIDs.size());

				if (plant != null) {
					pdLanguage.loadInfo(plant.getLanguage());
				}

				fileExported = processInvoices(invoiceHeaderIDs, createLog, hasExportToRotaform, plant, sendReports, proxyPL,
								logProcessing);
			}
		} finally {
			// The same Calendar taken at the start is used here, so the end message shows the
			// start time; it is sent through the error path.
			if (createLog) {
				logMessage(res.getString("msgDocuwareProcessEnded"), proxyPL, logProcessing, res.getString("Cannot_write_to"), cal, true);
			}
			closeLogAndEndPL(proxyPL, logProcessing, res);
		}
		return fileExported;
	}

	/**
	 * Returns null when logging is off or the file cannot be opened; all later writers then
	 * receive that null.
	 */
	private FileWriter createLog(boolean createLog, ABSResourceBundle res, Calendar cal, ProxyCallbackProgressListener proxyPL) {
		FileWriter logProcessing = null;

		try {
			if (createLog) {
				logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
				logMessage(res.getString("msgDocuwareProcessStarted"), proxyPL, logProcessing, res.getString("Cannot_write_to"), cal,
								false);
			}
		} catch (IOException ioe) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to create log file " + PROCESSING_FILE_NAME + ": "
							+ ioe);
		}

		return logProcessing;
	}

	/**
	 * Removes each ID from the caller's list once it is handled. After a run the list holds only
	 * IDs skipped because their plant folder failed, plus any not reached after a cancellation or
	 * an exception. Returns true if at least one invoice was marked and no exception other than a
	 * cancellation occurred.
	 */
	private boolean processInvoices(List<Long> invoiceHeaderIDs, boolean createLog, boolean hasExportToRotaform, Plant plant,
					SendReportsFromServer sendReports, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing)
					throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExportInvoicesToRotaform_Res", ABSStringUtils.getLocale(getCurrentLanguage()
						.getCode()));

		String pdfFile;
		long id0;
		InvoiceHeader ih;
		Long idL;
		boolean fileExported;
		boolean createPDF;
		Date currentDate;
		String invoiceNumberText;
		NumberFormat nf0;
		String dirPath;
		boolean folderReady;

		fileExported = false;
		invoiceNumberText = "";
		// If the connection test fails, no PDFs are made, but invoices are still marked exported
		// and logged without a file name.
		createPDF = sendReports.testConnection();
		currentDate = Date.valueOf(LocalDate.now());
		nf0 = getNumberFormat();
		// When a plant was given, -1 forces the plant switch on the first invoice. For example,
		// with plant 7 given and a first invoice of plant 7, -1 differs from 7, so the plant is
		// re-read from the invoice, the folder is made again and the exporter re-initialized.
		long prevPlantID = -1;

		// With no plant, the first invoice's plant ID is preset, so invoices of that plant keep
		// the directory set up by the caller. The plant stays null for them, and createPDFFile
		// then takes the language from the invoice's own plant. This relies on a non-empty list,
		// which the caller checks.
		if (plant == null) {
			// Find the ID of the first plant
			id0 = invoiceHeaderIDs.get(0);
			ih = pdInvoiceHeader.getInvoiceInfoForDocuware(id0);
			prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
		}

		try {
			for (Iterator<Long> it = invoiceHeaderIDs.iterator(); it.hasNext();) {
				idL = it.next();
				ih = retrieveInvoiceHeader(idL, res, proxyPL, logProcessing, it, nf0);
				if (ih == null) {
					continue;
				}

				// On a change of plant the directory is re-read. If its folder fails, the ID stays
				// in the list and prevPlantID is left unchanged, so the next invoice of that plant
				// tries again.
				if (prevPlantID != ih.getInvoiceBusinessUnit().getPlant().getID()) {
					// get plant of invoice needed:
					// get current PlantID from InvoiceHeader:
					plant = ih.getInvoiceBusinessUnit().getPlant();
					dirPath = getDirPath(plant, res);
					folderReady = makeFolderForDocuware(createLog, proxyPL, logProcessing, res, dirPath);
					if (!folderReady) {
						continue;
					}
					sendReports.initialize(dirPath, 1);
					prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
				}

				// A null result means the PDF failed; createPDF has already logged it and advanced
				// the bar, so here the ID is only removed, and the invoice is not marked.
				pdfFile = createPDF(ih, createPDF, sendReports, plant, res, proxyPL, logProcessing);
				if (pdfFile == null) // createPDFFile returned null for "normal" invoce
				{
					it.remove();
					continue;
				}

				// Marks the invoice with today's date and passes on the Rotaform flag of the entry
				// point.
				pdInvoiceHeader.updateInvoicesForRotaFormAndDocuware(ih.getID(), -1, currentDate, hasExportToRotaform, true);
				invoiceNumberText = nf0.format(ih.getInvoiceNumber());
				showMessage(res.getString("msgInvoice") + " " + invoiceNumberText + ": "
								+ (createPDF ? res.getString("msgIndexPDFFileCreated") : "") + " "
								+ (createPDF ? pdfFile + " / " : ""), proxyPL, logProcessing, res.getString("Cannot_write_to"));
				it.remove();
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
				fileExported = true;
			}
		} catch (ProcessCancelledException e) {
			// process cancelled manually, not treated as an error
		} catch (Exception ex) {
			// Any other exception ends the loop and makes the whole run report false, even if
			// earlier invoices were already marked.
			ExceptionHandlerServer.handle(ex);
			fileExported = false;
		}
		return fileExported;
	}

	/**
	 * @return pdf file name or null if not created for a "normal" invoice
	 */
	private String createPDF(InvoiceHeader ih, boolean createPDF, SendReportsFromServer sendReports, Plant plant,
					ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing) {
		// Returns an empty string, not null, when no PDF is wanted: for a child invoice, or when
		// the connection test failed.
		String pdfFile;
		NumberFormat nf0;
		boolean settlementActive;
		String invoiceNumberText;
		boolean isChildInvoice;

		pdfFile = "";
		nf0 = getNumberFormat();

		settlementActive = isSettlementActive(plant, res);
		invoiceNumberText = nf0.format(ih.getInvoiceNumber());

		// in case of child invoice - no PDF file is created (but will be exported anyway)
		isChildInvoice = (ih.getParentInvoiceHeaderID() != -999L)
						&& (ih.getParentInvoiceHeaderID() != ih.getID()) ? true : false;

		// -999 marks an invoice with no parent, and a parent equal to the invoice's own ID also
		// counts as not a child. For example, parent 12 on invoice 12 gets a PDF; parent 12 on
		// invoice 15 does not.
		if (createPDF && !isChildInvoice) {
			pdfFile = createPDFFile(ih, sendReports, plant, settlementActive);
			if (pdfFile == null) {
				ABSServerUtils.showErrorMessage(res.getString("msgCannotCreatePDFFileForInvoice") + " " + invoiceNumberText, proxyPL,
								logProcessing, res.getString("Cannot_write_to"));
				if (proxyPL != null)
					proxyPL.incrementBar();
				return null;
			}
		}
		return pdfFile;
	}

	/**
	 * Returns null for a null ID, an ID of zero or less, or an ID without invoice data. The null
	 * and missing cases remove the ID and advance the bar; an ID of zero or less is skipped and
	 * left in the list.
	 */
	private InvoiceHeader retrieveInvoiceHeader(Long idL, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
					FileWriter logProcessing, Iterator<Long> it, NumberFormat nf0) throws ServerArchipelException {
		InvoiceHeader ih;
		long id;
		id = retrieveInvoideHeaderID(idL, res, proxyPL, logProcessing, it);
		if (id <= 0) {
			return null;
		}
		ih = pdInvoiceHeader.getInvoiceInfoForDocuware(id);
		if (ih == null) {
			processInvalidInvoiceHeader(res, nf0, proxyPL, logProcessing, it, id);
			return null;
		}
		return ih;
	}

	/**
	 * Whole-number formatting in the default locale, without grouping or decimals, so 1234567
	 * prints as "1234567" and not with separators.
	 */
	private NumberFormat getNumberFormat() {
		NumberFormat nf0;
		nf0 = NumberFormat.getInstance();
		nf0.setMinimumFractionDigits(0);
		nf0.setMaximumFractionDigits(0);
		nf0.setParseIntegerOnly(true);
		nf0.setGroupingUsed(false);
		return nf0;
	}

	private void logMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter logProcessing, String errorMessage,
					Calendar cal, boolean error) {
		String logMask;
		SimpleDateFormat sdf;

		// Appends the time of the given Calendar in the pattern dd.MM.yyyy HH:mm:ss, not the time
		// of the call.
		sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		logMask = sdf.format(cal.getTime());
		if (error) {
			showErrorMessage(message + " " + logMask, proxyPL, logProcessing, errorMessage);
		} else {
			showMessage(message + " " + logMask, proxyPL, logProcessing, errorMessage);
		}
	}

	private String processInvalidInvoiceHeader(ABSResourceBundle res, NumberFormat nf0, ProxyCallbackProgressListener proxyPL,
					FileWriter logProcessing, Iterator<Long> it, long id) {
		String invoiceNumberText;
		// Formats the ID rather than an invoice number, because no header was found.
		invoiceNumberText = nf0.format(id);
		ABSServerUtils.showErrorMessage(res.getString("msgInvalidInvoiceID") + " " + invoiceNumberText, proxyPL, logProcessing,
						res.getString("Cannot_write_to"));
		it.remove();
		if (proxyPL != null) {
			proxyPL.incrementBar();
		}
		return invoiceNumberText;
	}

	/**
	 * A null ID is reported as NULL, removed from the list and counted on the bar, and -1 tells
	 * the caller to skip it.
	 */
	private long retrieveInvoideHeaderID(Long invoiceHeaderID, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL,
					FileWriter logProcessing, Iterator<Long> it) {
		if (invoiceHeaderID != null) {
			return invoiceHeaderID;
		}
		ABSServerUtils.showErrorMessage(res.getString("msgInvalidInvoiceID") + " " + "NULL", proxyPL, logProcessing,
						res.getString("Cannot_write_to"));
		it.remove();
		if (proxyPL != null) {
			proxyPL.incrementBar();
		}
		return -1;
	}

	/**
	 * Falls back to false when the SETTLEMENTACTIVE setting cannot be read; the error is only
	 * logged.
	 */
	private boolean isSettlementActive(Plant plant, ABSResourceBundle res) {
		boolean settlementActive;
		settlementActive = false;
		try {
			settlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "
							+ "SETTLEMENTACTIVE");
		}
		return settlementActive;
	}


	/**
	 * Returns null when EXPDIRDOCUWARE cannot be read; makeFolderForDocuware then rejects that
	 * null path.
	 */
	private String getDirPath(Plant plant, ABSResourceBundle res) {
		String dirPath;
		dirPath = null;
		try {
			dirPath = getStringSettingValue(plant, "EXPDIRDOCUWARE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "
							+ "EXPDIRDOCUWARE");
		}
		return dirPath;
	}

	/**
	 * Returns the exported file name, or null when any export step throws. The customer's language
	 * wins; without a customer it falls back to the given plant, or to the invoice's own plant
	 * when plant is null.
	 */
	public String createPDFFile(InvoiceHeader ih, SendReportsFromServer sendReports, Plant plant, boolean settlementActive) {
		Customer cust;
		String languageCode;
		long reportRunID;
		int type;
		String fileName;

		try {
			cust = pdInvoiceHeader.getCustomerInfoForPrint(ih.getID());
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			cust = null;
		}

		reportRunID = -1;
		languageCode = "";
		if (plant != null) {
			languageCode = (cust == null) ? plant.getLanguage().getCode() : cust.getLanguage().getCode();
		} else {
			languageCode = (cust == null) ? ih.getInvoiceBusinessUnit().getPlant().getLanguage().getCode() : cust.getLanguage().getCode();
		}

		// The invoice type picks both the report parameter and the export call; any type other
		// than the three named ones uses the EU direct export.
		type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(), ih.getInvoiceFrequency()
						.getInvoiceFrequencyNumber(), settlementActive);
		fileName = null;
		try {
			switch (type) {
			case SendReportsFromServer.CONSOLIDATED_INVOICE:
				// If parameter creation failed, -1 is still passed on as the run ID.
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportConsolidatedInvoice(ih, reportRunID, languageCode);
				break;
			case SendReportsFromServer.DIRECT_INVOICE_US:
				// Direct US invoices key the report on the invoice number instead of the invoice
				// ID.
				reportRunID = createReportParamForDirectInvoice(ih);
				fileName = sendReports.exportDirectInvoiceUS(ih, reportRunID, languageCode, true);
				break;
			case SendReportsFromServer.PERIODICAL_INVOICE:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportPeriodicalInvoice(ih, reportRunID, languageCode, false);
				break;
			default:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportDirectInvoiceEU(ih, reportRunID, languageCode, true);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			fileName = null;
		}
		return fileName;
	}

	/**
	 * Stores one parameter row keyed by invoice ID and returns its run ID, or -1 on failure.
	 */
	private long createReportParamForNormalAndConsolidatedInvoice(InvoiceHeader ih) {
		long reportRunID;

		try {
			List<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp;
			rp = new ReportParam(ih.getID(), 0);
			params.add(rp);
			reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(params);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			reportRunID = -1L;
		}
		return reportRunID;
	}

	/**
	 * Same as the method above, but keyed by the invoice number.
	 */
	private long createReportParamForDirectInvoice(InvoiceHeader ih) {
		long reportRunID;
		try {
			List<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp;
			rp = new ReportParam(ih.getInvoiceNumber(), 0);
			params.add(rp);
			reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(params);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			reportRunID = -1L;
		}
		return reportRunID;
	}

	/**
	 * Appends "_yyyyMMdd_HHhmm.txt", so a run at 14:05 ends in "_14h05.txt", and two runs in the
	 * same minute get the same name. Uses the relative folder EXPORTDIRDOCUWARE when no log folder
	 * is set.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal;
		String logMask;
		SimpleDateFormat sdf;
		String folder0;

		cal = ABSCalendar.getInstance();
		sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		logMask = sdf.format(cal.getTime());
		fileName += "_" + logMask + ".txt";
		folder0 = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder0 = ABSFolders.getInstance().getLogFolder();
		} else {
			folder0 = "EXPORTDIRDOCUWARE";
		}
		HelperTools.makeFolder(folder0);
		return new File(folder0, fileName);
	}

	/**
	 * Ends the listener first, then closes the writer; either may be null, and a close failure is
	 * only logged.
	 */
	public void closeLogAndEndPL(ProxyCallbackProgressListener proxyPL, FileWriter fw, ABSResourceBundle res) {
		if (proxyPL != null)
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		try {
			if (fw != null)
				fw.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToDocuware"));
		}
	}

}
