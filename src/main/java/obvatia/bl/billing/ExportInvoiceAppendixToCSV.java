/*
 * Stages invoice appendix rows in a CSV export table and later writes them out as CSV files, one
 * folder per bill-to customer under the configured export directory. The prepare methods run per
 * invoice header. They fetch rows from pdCSVExport, tag most of them with the export session
 * number and a type byte (0 invoice, 1 client, 2 costs per wearer), and insert them through
 * createCSVExport. The export methods then read the unexported rows of one session and type, write
 * them, and clear or mark them afterwards. Settings, separator, charset and the log file are
 * loaded by initializeExport whenever the session's plant differs from lastPlant. The
 * costs-per-wearer writer keeps its open stream and previous* trackers in fields between calls.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDCSVExport;
import obvatia.dal.customer.PDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each caller its own instance, which matters because the streams, trackers,
 * settings and lastPlant below are mutable per-run state.
 */
@Service
@Scope(value = "prototype")
public class ExportInvoiceAppendixToCSV implements MethodObject {

    /**
     * Message bundle loaded by initializeExport; every log line and exception text in the export
     * methods is read from it.
     */
    protected ABSResourceBundle res;

    /**
     * Default separator for plant-level output: comma unless CSVGRIDEXPORTSEPARATOR is 2, and a
     * per-customer separator overrides it for that customer's files.
     */
    private String separator = ",";
    /**
     * Read from CSVEXPORTDIR; set to null when the setting cannot be read, and each export method
     * checks that the directory exists before writing.
     */
    private String exportDirectory;
    private String csvFileNamePrefix;
    /**
     * Charset resolved from the EXPORTCHARSET setting; every OutputStreamWriter in this class
     * encodes with it.
     */
    private Charset asciiCharset;
    protected String charsetName = "";

    /**
     * Shared by all writers; the costs-per-wearer path keeps it open across calls so that rows of
     * one invoice go into one file.
     */
    private FileOutputStream fos;

    /**
     * Paired with fos; the export methods close it again in their finally or cleanup blocks.
     */
    private OutputStreamWriter osw;

    /**
     * Captured when the instance is built; plant checks and date locales are taken from this
     * session, not from the caller's.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    /**
     * Day-month-year digits, used only to stamp the log file name in initializeExport.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Per-run log written through addToLog and finished by closeLog.
     */
    private ScheduledProcessLogFile logProcessing = null;
    /**
     * Stays -1 unless a log process job is created; closeLog only updates the job when this is
     * positive.
     */
    long absLogProcessJobID = -1;

    private PDCSVExport pdCSVExport;
    private PDCustomer pdCustomer;

    private String csvClientFileNamePrefix;

    /**
     * Plant the current settings were loaded for; null forces the first call to initialize, and a
     * plant change forces a reload.
     */
    Plant lastPlant;

    /**
     * Each entry point sets this just before calling initializeExport, so the log file is named
     * after the export that triggered the load.
     */
    private String logFileName = "ExportInvoiceAppendixToCSV";

    /**
     * Bill-to customer of the last costs-per-wearer row; a change triggers cleanup of the previous
     * customer's rows and creation of the new customer's folder.
     */
    private String previousBillToCustomer = "";
    /**
     * Invoice of the last costs-per-wearer row; a change closes the current file and starts
     * WearerInvoice_<invoiceNo>.CSV.
     */
    private String previousInvoiceNo = ""; 
    /**
     * Session number of the last costs-per-wearer row; -1 means no row was handled, which
     * suppresses the final cleanup.
     */
    private long previousExportNo = -1;
    
    /**
     * Module flags read once in postConstruct; they gate both staging and export of the wearer and
     * wash-cost appendices.
     */
    boolean hasWearerInvoiceCategory = false;
    boolean hasPWBBasis = false;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @PostConstruct
    public void postConstruct() {
	// systemSettingsAndModulesMgr must already be set at this point, because the flags are read
	// only here.
	hasWearerInvoiceCategory = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVOICECATEGORY);
	hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
	dateFormat = new SimpleDateFormat("ddMMyyyy");
    }

    /**
     * Loads the message bundle, opens the log file and reads the charset, separator, directory and
     * filename prefixes for the session's plant. Each setting that fails to load is logged and
     * replaced by a fallback, so initialization continues without throwing for those failures.
     */
    public void initializeExport() throws ServerArchipelException {
	// Get resource bundle
	res = ABSResourceBundle.getBundle("ExportInvoiceAppendixToCSV_Res");
	Plant plant = session.getCurrentBusinessUnit().getPlant();
	// The log destination setting decides whether a log process job is also created.
	int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);
	// A job is created only for a destination above -1 that is not 1; otherwise absLogProcessJobID
	// keeps its earlier value.
	if (settingLogDestination > -1 && settingLogDestination != 1) {
	    LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
	    ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
		    "PrintAppendixes");
	    AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
	    // A null job leaves the ID untouched, so closeLog skips the end-timestamp update.
	    if (absLogProcessJob != null) {
		absLogProcessJobID = absLogProcessJob.getID();
	    }
	}

	// File name is logFileName plus today's date in ddMMyyyy form, so runs of the same export on
	// the same day share a base name.
	logProcessing = new ScheduledProcessLogFile(logFileName, dateFormat.format(ABSCalendar.getInstance().getTime()), 
		absLogProcessJobID, settingLogDestination);

	int chset = 0;
	try {
	    chset = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EXPORTCHARSET");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "
		    + "EXPORTCHARSET");
	    // Falls back to setting value 0, which getCharsetForSystemSetting maps to a charset name.
	    chset = 0;
	}
	charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
	// Charset.forName throws for an unsupported or illegal name, so the mapped name must be one
	// the JVM knows.
	asciiCharset = Charset.forName(charsetName);

	try {
	    // Only the value 2 switches to semicolon; any other value, or a failure to read it, keeps
	    // the separator the field already holds.
	    if (systemSettingsAndModulesMgr.getIntSettingValue(plant,
		    "CSVGRIDEXPORTSEPARATOR") == 2) {
		separator = ";";
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "
		    + "CSVGRIDEXPORTSEPARATOR");
	}

	// Get the settings for this exporter.
	exportDirectory = "";

	try {
	    exportDirectory = systemSettingsAndModulesMgr.getStringSettingValue(plant, "CSVEXPORTDIR");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " " + "CSVEXPORTDIR");
	    // Null here means the later new File(exportDirectory) step gets no usable path.
	    exportDirectory = null;
	}

	try {
	    // On failure this prefix keeps its previous value, which is null on the first
	    // initialization.
	    csvFileNamePrefix = systemSettingsAndModulesMgr.getStringSettingValue(plant, "CSVEXPFILENAMEPREFIX");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "
		    + "CSVEXPFILENAMEPREFIX");
	}

	try {
	    // Prefix for client and wash-cost files; on failure it keeps its previous value, as for
	    // the invoice prefix.
	    csvClientFileNamePrefix = systemSettingsAndModulesMgr.getStringSettingValue(plant, "CSVCLIENTEXPFILEPREFIX");
	} catch (Exception ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " "
		    + "CSVCLIENTEXPFILEPREFIX");
	}

	// Set last, so the plant checks elsewhere skip reloading until the session's plant changes.
	lastPlant = plant;

    }

    /**
     * Dispatches on the appendix type: 30 invoice, 36 client, 37 costs per wearer and 48 wash
     * costs per client. The last two run only when their module is enabled, and any other type
     * does nothing.
     */
    public void prepareExport(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals, int appendixCsvType)
	    throws ServerArchipelException {
	if (appendixCsvType == 30) {
	    prepareInvoiceExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
	} else if (appendixCsvType == 36) {
	    prepareClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
	} else if (appendixCsvType == 37
		&& hasWearerInvoiceCategory) {
	    prepareCostsPerWearerCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
	} else if (appendixCsvType == 48
		&& hasPWBBasis) {
	    prepareWashCostsPerClientCSVExportWithinTrans(invoiceHeader, csvExportSessionNo, decimals);
	}
    }

    /**
     * Stages invoice appendix rows as type 0 for one invoice. exportToInvoiceCSV later writes the
     * rows that share this session number.
     */
    public void prepareInvoiceExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals)
	    throws ServerArchipelException {
	// Reinitializes only on a plant change, so logFileName is switched only when settings are
	// actually reloaded.
	if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
	    logFileName = "ExportInvoiceAppendixToCSV";
	    initializeExport();
	}
	// get the desired values in an arrayList
	ArrayList vInvoiceAppendixCSV = pdCSVExport.getInvoiceAppendixCSV(invoiceHeader.getID(), decimals);

	// An invoice without appendix rows stages nothing and does not affect the other invoices in
	// the session.
	if (vInvoiceAppendixCSV == null || vInvoiceAppendixCSV.isEmpty()) {
	    return;
	}

	Iterator it = vInvoiceAppendixCSV.iterator();
	while (it.hasNext()) {
	    CSVExport csvExport = (CSVExport) it.next();
	    // The session number and type 0 are what exportToInvoiceCSV selects on, so both must be
	    // set before insert.
	    csvExport.setCsvExportSessionNo(csvExportSessionNo);
	    csvExport.setCsvExportType((byte) 0);
	    // Insert failures are logged per row inside createCSVExport and the loop continues.
	    createCSVExport(invoiceHeader, csvExport);
	}
    }

    /**
     * Runs the four exports in sequence for one session; each one closes the log in its own
     * finally. The wearer and wash-cost exports run only with their modules.
     */
    public void exportToCSV(long csvExportSessionNo) throws ServerArchipelException {
	exportToInvoiceCSV(csvExportSessionNo);
	exportToClientCSV(csvExportSessionNo);
	if (hasWearerInvoiceCategory) {
	    prepareExportToCostsPerWearerCSV(csvExportSessionNo);
	}
	if (hasPWBBasis) {
	    exportWashCostsPerClientCSV(csvExportSessionNo);
	}
    }

    /**
     * Writes staged type 0 rows of a session to one timestamped CSV file per bill-to customer.
     * Each customer's rows are cleared after that customer's file is closed.
     */
    public void exportToInvoiceCSV(long csvExportSessionNo) throws ServerArchipelException {
	try {
	    if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
		logFileName = "ExportInvoiceAppendixToCSV";
		initializeExport();
	    }

	    File dir = new File(exportDirectory);

	    // A missing directory is logged and raised as ServerArchipelException. This bypasses the
	    // IOException catch below and reaches the caller, while the finally block still closes the
	    // streams and the log.
	    if (!dir.exists()) {
		addToLog(logProcessing, res.getString("InvalidCSVEXPORTDIRvalue1") + " " + exportDirectory + " "
			+ res.getString("InvalidCSVEXPORTDIRvalue2"), 1);
		throw new ServerArchipelException(res.getString("msgExportFailed"));
	    }

	    List<CSVExport> listCSVExport;

	    // Selects only unexported rows of this session with type 0, so rows staged by other
	    // sessions or types are ignored.
	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo,
		    9);
	    sc.addCondition("EXPORTED", 1, "N", 9);
	    sc.addCondition("CSVEXPORTTYPE", 1, (byte) 0, 9);
	    listCSVExport = pdCSVExport.getCollection(sc);

	    // With nothing staged, the method returns before any folder or file is created; the
	    // finally block still runs closeLog.
	    if (listCSVExport == null || listCSVExport.isEmpty()) {
		return;
	    }

	    // if we have a different separator per billto customer we need to create a new structure
	    // Hashtable(billToCustomer, ArrayList(CSVExport))
	    Hashtable allInvoicesPerBillToCustomer = new Hashtable();
	    // Groups rows by bill-to customer while keeping each customer's rows in the order
	    // returned. Hashtable keys come back in no defined order, so customer files are written in
	    // arbitrary order.
	    ArrayList listInvoices = null;

	    Iterator<CSVExport> it = listCSVExport.iterator();
	    CSVExport csvExport;
	    while (it.hasNext()) {
		csvExport = it.next();
		if (allInvoicesPerBillToCustomer.containsKey(csvExport.getBillToCustomerNo())) {
		    listInvoices = (ArrayList) allInvoicesPerBillToCustomer.get(csvExport.getBillToCustomerNo());
		} else {
		    listInvoices = new ArrayList();
		}
		listInvoices.add(csvExport);
		// Re-putting the same list for an existing key is harmless and keeps the branch simple.
		allInvoicesPerBillToCustomer.put(csvExport.getBillToCustomerNo(), listInvoices);
	    }

	    Enumeration allBillToCustomer = allInvoicesPerBillToCustomer.keys();

	    // Loop information per billToCustomer to create the file
	    while (allBillToCustomer.hasMoreElements()) {
		String billToCustomerNo = (String) allBillToCustomer.nextElement();
		// Each customer may have its own separator, which also decides the decimal mark through
		// formatDecimal.
		String csvFileSeparator = getCSVFileSeparator(billToCustomerNo);
		listInvoices = (ArrayList) allInvoicesPerBillToCustomer.get(billToCustomerNo);

		// for each listInvoices open a file and write information in it
		// make the folder with the name of the billToCustomer
		HelperTools.makeFolder(exportDirectory + File.separatorChar + billToCustomerNo);
		// Get the filename for this export from the system settings.
		DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");

		// For example, prefix INV written at 14:30:05 gives INV_<yyMMdd>_143005.CSV; the
		// per-customer folders keep equal names apart.
		String filename = csvFileNamePrefix + "_" + format.format(new Date());
		// add the .csv extension
		filename = filename.concat(".CSV");
		// open the file
		File file = new File(exportDirectory + File.separatorChar + billToCustomerNo, filename);
		ABSFileUtils.createFile(file);
		// After createFile the file exists, so the stream opens in append mode and adds to any
		// content already there.
		fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
		osw = new OutputStreamWriter(fos, asciiCharset);

		// write invoices for one billtocustomer in the file
		Iterator iter = listInvoices.iterator();
		// Consecutive rows with line type 18 and the same code are written once. For example, rows
		// (18,A), (18,A), (18,B) write A and B and skip the second A. prevTaxLineCode changes only
		// for rows that are written.
		boolean taxLine = false;
		boolean prevTaxLine = false;
		String prevTaxLineCode = null;
		while (iter.hasNext()) {
		    csvExport = (CSVExport) iter.next();
		    taxLine = csvExport.getInvoiceLineTypeCode().equals(String.valueOf(18));
		    if (taxLine && prevTaxLine && csvExport.getCode().equals(prevTaxLineCode))
			continue;

		    StringBuffer sbuffHeader = new StringBuffer();

		    // Create the export line
		    // get the values
		    sbuffHeader.append(csvExport.getInvoiceNo() + csvFileSeparator);
		    sbuffHeader.append(csvExport.getBillToCustomerNo() + csvFileSeparator);
		    sbuffHeader.append(csvExport.getDelToCustomerNo() + csvFileSeparator);
		    
		    appendQuotedField(sbuffHeader, csvExport.getDelToCustomerName(), csvFileSeparator);

		    sbuffHeader.append(csvExport.getYear() + csvFileSeparator);
		    sbuffHeader.append(csvExport.getWeek() + csvFileSeparator);
		    
		    // Optional fields that are null become an empty quoted field, so every line keeps the
		    // same column count.
		    if (csvExport.getCostcenterCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getCostcenterCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getCostcenterName() != null) {
			appendQuotedField(sbuffHeader, csvExport.getCostcenterName(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(csvExport.getInvoiceLineTypeCode() + csvFileSeparator);
	
		    appendQuotedField(sbuffHeader, csvExport.getInvoiceLineTypeDesc(), csvFileSeparator);

		    if (csvExport.getActivityCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getActivityCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }
		    if (csvExport.getActivityDesc() != null) {
			appendQuotedField(sbuffHeader, csvExport.getActivityDesc(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    appendQuotedField(sbuffHeader, csvExport.getCode(), csvFileSeparator);

		    appendQuotedField(sbuffHeader, csvExport.getDescription(), csvFileSeparator);

		    if (csvExport.getSizeDescription() != null) {
			appendQuotedField(sbuffHeader, csvExport.getSizeDescription(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getFinishingmethodDescription() != null) {
			appendQuotedField(sbuffHeader, csvExport.getFinishingmethodDescription(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    // Numeric strings have their decimal mark adapted so that it never equals a comma
		    // separator.
		    sbuffHeader.append(formatDecimal(csvExport.getQuantity(), csvFileSeparator) + csvFileSeparator);

		    if (csvExport.getRegistrationunitCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getRegistrationunitCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getPrice() != null) {
			sbuffHeader
			.append(formatDecimal(csvExport.getPrice(), csvFileSeparator) + csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator) + csvFileSeparator);

		    if (csvExport.getTaxpercentage() != null) {
			sbuffHeader.append(formatDecimal(csvExport.getTaxpercentage(), csvFileSeparator) + csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(formatDecimal(csvExport.getDiscountpercentage(), csvFileSeparator) + csvFileSeparator);

		    if (csvExport.getCostspecificationCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getCostspecificationCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }
		    // A description of "**" is written as empty, and this last column has no trailing
		    // separator.
		    if (csvExport.getCostspecificationDescription() != null
			    && !"**".equals(csvExport.getCostspecificationDescription())) {
			appendQuotedField(sbuffHeader, csvExport.getCostspecificationDescription(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1));
		    }

		    // Lines end with CRLF regardless of platform.
		    sbuffHeader.append("\r\n");
		    prevTaxLineCode = csvExport.getCode();
		    prevTaxLine = taxLine;

		    // A failed write is handled for this line only, and the loop continues with the next
		    // row.
		    try {
			osw.write(sbuffHeader.toString());
		    } catch (IOException iox) {
			ExceptionHandlerServer.handle(iox);
		    }
		}
		// Flushing and closing before deleteExportedCSV means an exception thrown earlier for this
		// customer skips that call.
		osw.flush();
		osw.close();

		// Clears this customer's type 0 rows of the session once their file is written.
		pdCSVExport.deleteExportedCSV(billToCustomerNo, csvExportSessionNo, (byte) 0);
	    }
	}

	catch (IOException ex) {

	    // IOExceptions are handled and not rethrown; other ServerArchipelExceptions propagate
	    // after finally.
	    ExceptionHandlerServer.handle(ex);

	} finally {
	    try {
		// Closes the streams left by the last customer or by an exception in the middle of a file.
		if (osw != null) {
		    osw.close();
		}
		if (fos != null) {
		    fos.close();
		}

	    } catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
	    }

	    closeLog();
	}
    }

    /**
     * Returns the customer's own separator, or the plant-level one when none is stored. The
     * bill-to number must parse as a long, otherwise NumberFormatException is thrown.
     */
    private String getCSVFileSeparator(String billToCustomerNo) throws ServerArchipelException {
	String csvFileSeparator = pdCustomer
		.getCsvFileSeparatorByCustomerNo(Long.parseLong(billToCustomerNo));
	if (csvFileSeparator == null) {
	    csvFileSeparator = separator;
	}
	
	return csvFileSeparator;
    }

    /**
     * Logging failures are logged only, so a broken log never aborts an export.
     */
    private void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
	try {
	    fw.addMessageLine(message, priority, true);
	} catch (ServerArchipelException ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, "");
	}
    }

    /**
     * Ends the log file and, only when a job was created, stamps the job's end time. Failures are
     * logged only.
     */
    private void closeLog() {
	try {
	    if (logProcessing != null) {
		logProcessing.end();
	    }
	    if (absLogProcessJobID > 0) {
		Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);

	    }
	} catch (ServerArchipelException ex) {
	    ExceptionHandlerServer.handleWithLogOnly(ex, "");
	}
    }

    /**
     * Returns one pair of double quotes per field: 1 gives "" and 2 gives """".
     */
    private String getEmptyFields(int noOfFields) {
	StringBuffer sbuf = new StringBuffer(noOfFields);
	for (int i = 0; i < noOfFields; i++) {
	    sbuf.append("\"\"");
	}
	return sbuf.toString();
    }

    /**
     * With ";" as separator, "12.50" becomes "12,50". With "," as separator, "12,50" becomes
     * "12.50". Any other separator leaves the value unchanged, which keeps the decimal mark from
     * clashing with a comma or semicolon separator.
     */
    private String formatDecimal(String hlp, String csvFileSeparator) {
	if (";".equals(csvFileSeparator) && hlp.indexOf(".") > -1) {
	    hlp = hlp.replace(".", ",");
	}
	if (",".equals(csvFileSeparator) && hlp.indexOf(",") > -1) {
	    hlp = hlp.replace(",", ".");
	}
	return hlp;
    }
    
    /**
     * Stages client delivery-note appendix rows as type 1 for one invoice, for exportToClientCSV
     * to pick up.
     */
    public void prepareClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo, int decimals)
	    throws ServerArchipelException {
	if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
	    logFileName = "ExportClientAppendixToCSV";
	    initializeExport();
	}

	ArrayList clientDeliveryNotesAppendixCSVList = pdCSVExport
		.getClientDeliveryNotesAppendixCSV(invoiceHeader, decimals);
	if (clientDeliveryNotesAppendixCSVList == null || clientDeliveryNotesAppendixCSVList.isEmpty()) {
	    return;
	}

	CSVExport csvExport;
	Iterator it = clientDeliveryNotesAppendixCSVList.iterator();
	while (it.hasNext()) {
	    csvExport = (CSVExport) it.next();
	    csvExport.setCsvExportSessionNo(csvExportSessionNo);
	    csvExport.setCsvExportType((byte) 1);
	    createCSVExport(invoiceHeader, csvExport);
	}
    }
    
    /**
     * Stages costs-per-wearer rows as type 2 for one invoice, for prepareExportToCostsPerWearerCSV
     * to write.
     */
    public void prepareCostsPerWearerCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo,
	    int decimals) throws ServerArchipelException {
	if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
	    logFileName = "ExportCostsPerWearerAppendixToCSV";
	    initializeExport();
	}

	ArrayList costsPerWearerAppendixCSVList = pdCSVExport.getCostsPerWearerAppendixCSV(invoiceHeader,
		decimals);
	if (costsPerWearerAppendixCSVList == null || costsPerWearerAppendixCSVList.isEmpty()) {
	    return;
	}

	CSVExport csvExport;
	Iterator it = costsPerWearerAppendixCSVList.iterator();
	while (it.hasNext()) {
	    csvExport = (CSVExport) it.next();
	    csvExport.setCsvExportSessionNo(csvExportSessionNo);
	    csvExport.setCsvExportType((byte) 2);
	    createCSVExport(invoiceHeader, csvExport);
	}
    }
    
    /**
     * Same flow as exportToInvoiceCSV but for type 1 rows, with the client filename prefix and a
     * wider column layout.
     */
    public void exportToClientCSV(long csvExportSessionNo) throws ServerArchipelException {
	try {
	    if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
		logFileName = "ExportClientAppendixToCSV";
		initializeExport();
	    }

	    File dir = new File(exportDirectory);

	    if (!dir.exists()) {
		addToLog(logProcessing, res.getString("InvalidCSVEXPORTDIRvalue1") + " " + exportDirectory + " "
			+ res.getString("InvalidCSVEXPORTDIRvalue2"), 1);
		throw new ServerArchipelException(res.getString("msgExportFailed"));
	    }

	    List<CSVExport> listCSVExport;

	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo,
		    9);
	    sc.addCondition("EXPORTED", 1, "N", 9);
	    sc.addCondition("CSVEXPORTTYPE", 1, (byte) 1, 9);
	    listCSVExport = pdCSVExport.getCollection(sc);

	    if (listCSVExport == null || listCSVExport.isEmpty()) {
		return;
	    }

	    // if we have a different separator per billto customer we need to create a new structure
	    // Hashtable(billToCustomer, ArrayList(CSVExport))
	    Hashtable allInvoicesPerBillToCustomer = new Hashtable();
	    ArrayList listInvoices = null;

	    Iterator<CSVExport> it = listCSVExport.iterator();
	    CSVExport csvExport;
	    while (it.hasNext()) {
		csvExport = it.next();
		if (allInvoicesPerBillToCustomer.containsKey(csvExport.getBillToCustomerNo())) {
		    listInvoices = (ArrayList) allInvoicesPerBillToCustomer.get(csvExport.getBillToCustomerNo());
		} else {
		    listInvoices = new ArrayList();
		}
		listInvoices.add(csvExport);
		allInvoicesPerBillToCustomer.put(csvExport.getBillToCustomerNo(), listInvoices);
	    }

	    Enumeration allBillToCustomer = allInvoicesPerBillToCustomer.keys();

	    // Loop information per billToCustomer to create the file
	    while (allBillToCustomer.hasMoreElements()) {
		String billToCustomerNo = (String) allBillToCustomer.nextElement();
		String csvFileSeparator = getCSVFileSeparator(billToCustomerNo);
		listInvoices = (ArrayList) allInvoicesPerBillToCustomer.get(billToCustomerNo);

		// for each listInvoices open a file and write information in it
		// make the folder with the name of the billToCustomer
		HelperTools.makeFolder(exportDirectory + File.separatorChar + billToCustomerNo);
		// Get the filename for this export from the system settings.

		DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss");
		// Uses the client prefix, so with a shared folder and the same second, invoice and client
		// files still differ by prefix.
		String filename = csvClientFileNamePrefix + "_" + format.format(new Date());
		// add the .csv extension
		filename = filename.concat(".CSV");

		File file = new File(exportDirectory + File.separatorChar + billToCustomerNo, filename);
		ABSFileUtils.createFile(file);
		fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
		osw = new OutputStreamWriter(fos, asciiCharset);

		// write invoices for one billtocustomer in the file
		Iterator iter = listInvoices.iterator();
		boolean taxLine = false;
		boolean prevTaxLine = false;
		String prevTaxLineCode = null;
		while (iter.hasNext()) {
		    csvExport = (CSVExport) iter.next();
		    taxLine = csvExport.getInvoiceLineTypeCode().equals(String.valueOf(18));
		    // Same rule as the invoice file: repeated type 18 rows with the same code are written
		    // once.
		    if (taxLine && prevTaxLine && csvExport.getCode().equals(prevTaxLineCode))
			continue;

		    StringBuffer sbuffHeader = new StringBuffer();

		    // Create the export line
		    // get the values
		    sbuffHeader.append(csvExport.getInvoiceNo() + csvFileSeparator);
		    sbuffHeader.append(csvExport.getBillToCustomerNo() + csvFileSeparator);
		    sbuffHeader.append(csvExport.getDelToCustomerNo() + csvFileSeparator);
		    
		    appendQuotedField(sbuffHeader, csvExport.getDelToCustomerName(), csvFileSeparator);

		    sbuffHeader.append(csvExport.getYear() + csvFileSeparator);

		    sbuffHeader.append(csvExport.getWeek() + csvFileSeparator);
		    
		    if (csvExport.getCostcenterCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getCostcenterCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getCostcenterName() != null) {
			appendQuotedField(sbuffHeader, csvExport.getCostcenterName(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getCostspecificationCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getCostspecificationCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }
		    // "**" is treated as an empty description here as well.
		    if (csvExport.getCostspecificationDescription() != null
			    && !"**".equals(csvExport.getCostspecificationDescription())) {
			appendQuotedField(sbuffHeader, csvExport.getCostspecificationDescription(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(csvExport.getInvoiceLineTypeCode() + csvFileSeparator);

		    appendQuotedField(sbuffHeader, csvExport.getInvoiceLineTypeDesc(), csvFileSeparator);
		    
		    if (csvExport.getActivityCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getActivityCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getActivityDesc() != null) {
			appendQuotedField(sbuffHeader, csvExport.getActivityDesc(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    appendQuotedField(sbuffHeader, csvExport.getCode(), csvFileSeparator);

		    if (csvExport.getSizeDescription() != null) {
			appendQuotedField(sbuffHeader, csvExport.getSizeDescription(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }
		    if (csvExport.getFinishingmethodDescription() != null) {
			appendQuotedField(sbuffHeader, csvExport.getFinishingmethodDescription(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(formatDecimal(csvExport.getQuantity(), csvFileSeparator) + csvFileSeparator);

		    if (csvExport.getRegistrationunitCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getRegistrationunitCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getPrice() != null) {
			sbuffHeader
			.append(formatDecimal(csvExport.getPrice(), csvFileSeparator) + csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator) + csvFileSeparator);

		    appendQuotedField(sbuffHeader, csvExport.getDescription(), csvFileSeparator);

		    if (csvExport.getTaxpercentage() != null) {
			sbuffHeader.append(formatDecimal(csvExport.getTaxpercentage(), csvFileSeparator) + csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(formatDecimal(csvExport.getDiscountpercentage(), csvFileSeparator) + csvFileSeparator);
		    if (csvExport.getAdminNumber() != null) {
			appendQuotedField(sbuffHeader, csvExport.getAdminNumber(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    // Client number, delivery-note number and price-table value are written unquoted.
		    sbuffHeader.append(csvExport.getClientNumber() + csvFileSeparator);
		    
		    if (csvExport.getClientName() != null) {
			appendQuotedField(sbuffHeader, csvExport.getClientName(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getClientInvoiceCategoryCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getClientInvoiceCategoryCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getClientInvoiceCategoryCode() != null) {
			appendQuotedField(sbuffHeader, csvExport.getClientInvoiceCategoryCode(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getClientRemark() != null) {
			appendQuotedField(sbuffHeader, csvExport.getClientRemark(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    if (csvExport.getClientSignal() != null) {
			appendQuotedField(sbuffHeader, csvExport.getClientSignal(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }

		    sbuffHeader.append(csvExport.getClientDeliveryNoteNumber() + csvFileSeparator);

		    sbuffHeader.append(csvExport.getPriceInBetweenTable() + csvFileSeparator);

		    if (csvExport.getPublicServiceNumber() != null) {
			appendQuotedField(sbuffHeader, csvExport.getPublicServiceNumber(), csvFileSeparator);
		    } else {
			sbuffHeader.append(getEmptyFields(1) + csvFileSeparator);
		    }
		    
		    sbuffHeader.append("\r\n");
		    prevTaxLineCode = csvExport.getCode();
		    prevTaxLine = taxLine;

		    try {
			osw.write(sbuffHeader.toString());
		    } catch (IOException iox) {
			ExceptionHandlerServer.handle(iox);
		    }
		}
		osw.flush();
		osw.close();

		// Clears this customer's type 1 rows of the session after the file is closed.
		pdCSVExport.deleteExportedCSV(billToCustomerNo, csvExportSessionNo, (byte) 1);
	    }
	}

	catch (IOException ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    try {
		if (osw != null) {
		    osw.close();
		}
		if (fos != null) {
		    fos.close();
		}
	    } catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
	    }

	    closeLog();
	}
    }

    /**
     * Wraps the value in double quotes and appends the separator; for example ABC with ";" gives
     * "ABC";.
     */
    private void appendQuotedField(StringBuffer stringBuffer, String value, String csvFileSeparator) {
	stringBuffer.append("\"" + value + "\""  + csvFileSeparator);
    }
    
    /**
     * Writes the type 2 rows of a session. The criteria and this instance go to the data layer,
     * and the per-row writer exportToCostsPerWearerCSV keeps its state in fields between calls.
     * Afterwards, the rows of the last customer are cleared and the last file is closed.
     */
    public void prepareExportToCostsPerWearerCSV(long csvExportSessionNo) throws ServerArchipelException {
	try {
	    if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
		logFileName = "ExportCostsPerWearerAppendixToCSV";
		initializeExport();
	    }

	    File dir = new File(exportDirectory);
	    if (!dir.exists()) {
		addToLog(logProcessing, res.getString("InvalidCSVEXPORTDIRvalue1") + " " + exportDirectory + " "
			+ res.getString("InvalidCSVEXPORTDIRvalue2"), 1);
		throw new ServerArchipelException(res.getString("msgExportFailed"));
	    }

	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo,
		    9);
	    sc.addCondition("EXPORTED", 1, "N", 9);
	    sc.addCondition("CSVEXPORTTYPE", 1, (byte) 2, 9);
	    // Passes this instance so the data layer can call exportToCostsPerWearerCSV with each
	    // selected row.
	    pdCSVExport.exportCollectionForCostsPerWearerAppendixCSV(sc, this);
	    try {
		// The per-row writer clears rows only when the customer changes, so the last customer's
		// rows are cleared here. previousExportNo of -1 means no row was handled.
		if (previousBillToCustomer != null && !"".equals(previousBillToCustomer) 
			&& previousExportNo != -1) {
		    pdCSVExport.deleteExportedCSV(previousBillToCustomer, previousExportNo, (byte) 2);
		}
		if (osw != null) {
		    osw.close();
		}
		if (fos != null) {
		    fos.close();
		}				
	    } catch (Exception ex) {
		ExceptionHandlerServer.handle(ex);
	    }
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    closeLog();
	}
    }

    /**
     * Drops the stream references without closing them and clears the trackers, so the next row
     * starts a new customer and a new file. Close the streams before calling it.
     */
    public void resetValuesForExportToCostsPerWearerCSV() {
	fos = null;
	osw = null;
	previousBillToCustomer = "";
	previousInvoiceNo = "";
	previousExportNo = -1;
    }
    
    /**
     * Writes one costs-per-wearer row. A change of customer clears the previous customer's rows
     * and creates the new customer's folder. A change of invoice closes the current file and
     * starts a fresh one, and rows of the same invoice are appended to the open stream.
     */
    public void exportToCostsPerWearerCSV(CSVExport csvExport) throws ServerArchipelException {
	if(csvExport == null) {
	    return;
	}
	if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
	    logFileName = "ExportCostsPerWearerAppendixToCSV";
	    initializeExport();
	}
	try {
	    // Start and end dates are written as yyyyMMdd.
	    DateFormat format = new SimpleDateFormat("yyyyMMdd", session.getLocale());
	    String billToCustomerNo = csvExport.getBillToCustomerNo();
	    // Kept for the final cleanup in prepareExportToCostsPerWearerCSV.
	    previousExportNo = csvExport.getCsvExportSessionNo();
	    // The separator comes from the row itself, with the plant-level one as fallback.
	    String csvFileSeparator = csvExport.getCsvFileSeparator();
	    if (csvFileSeparator == null) {
		csvFileSeparator = separator;
	    }

	    if (!previousBillToCustomer.equals(csvExport.getBillToCustomerNo())) {
	    		// Uses the current row's session number to clear the previous customer's type 2
	    		// rows before moving on.
	    		pdCSVExport.deleteExportedCSV(previousBillToCustomer, csvExport.getCsvExportSessionNo(), (byte) 2);
			HelperTools.makeFolder(exportDirectory + File.separatorChar + billToCustomerNo);	    		
		     previousBillToCustomer = csvExport.getBillToCustomerNo();
	    }
	    
	    // the stream stays open for the following lines of the same invoice
	    if (!previousInvoiceNo.equals(csvExport.getInvoiceNo())) {
		// Closes the previous invoice's file before fos is replaced.
		if (osw != null) {
		    osw.close();
		}
		if (fos != null) {
		    fos.close();
		}
		// One file per invoice, for example WearerInvoice_1001.CSV in the bill-to customer's
		// folder.
		String filename = "WearerInvoice_" + csvExport.getInvoiceNo();
		filename = filename.concat(".CSV");
		File file = new File(exportDirectory + File.separatorChar + billToCustomerNo, filename);
		// Deleting first means a rerun rewrites the invoice's file instead of appending to an old
		// one.
		ABSFileUtils.deleteFileIfExists(file);
		ABSFileUtils.createFile(file);
		fos = new FileOutputStream(file.getAbsolutePath(), file.exists());	    
		previousInvoiceNo = csvExport.getInvoiceNo();
	    }
	    
	    // A new writer is wrapped around the same fos for every row. The flush at the end of the
	    // row pushes the encoded bytes to fos before this writer is replaced.
	    osw = new OutputStreamWriter(fos, asciiCharset);
	    StringBuffer sbuffHeader = new StringBuffer();

	    // Columns: wearer number, amount, invoice, end date, start date and wearer name, unquoted,
	    // each followed by the separator.
	    sbuffHeader.append(csvExport.getWearerNumber() + csvFileSeparator);
	    sbuffHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator) + csvFileSeparator);
	    sbuffHeader.append(csvExport.getInvoiceNo() + csvFileSeparator);
	    sbuffHeader.append(format.format(csvExport.getEndDate()) + csvFileSeparator);
	    sbuffHeader.append(format.format(csvExport.getStartDate()) + csvFileSeparator);	
	    sbuffHeader.append(csvExport.getWearerName() + csvFileSeparator);
	    sbuffHeader.append("\r\n");

	    try {
		osw.write(sbuffHeader.toString());
	    } catch (IOException iox) {
		ExceptionHandlerServer.handle(iox);
	    }
	    
	    osw.flush();
	} catch (IOException ex) {
	    ExceptionHandlerServer.handle(ex);
	    try {
		if (osw != null) {
		    osw.close();
		}
		if (fos != null) {
		    fos.close();
		}				
	    } catch (Exception ex2) {
		ExceptionHandlerServer.handle(ex2);
	    }
	} finally {
	    // closeLog runs after every row, so the log end and job timestamp are updated per call and
	    // again by the caller.
	    closeLog();
	}		

    }

    /**
     * Stages wash-cost rows for one invoice. Unlike the other prepare methods, it sets no session
     * number or type here and inserts the rows as the data layer returns them.
     */
    public void prepareWashCostsPerClientCSVExportWithinTrans(InvoiceHeader invoiceHeader, long csvExportSessionNo,
	    int decimals) throws ServerArchipelException {
	if (lastPlant == null || !lastPlant.equals(session.getCurrentBusinessUnit().getPlant())) {
	    logFileName = "ExportDetailsWashCostsPerClientAppendixToCSV";
	    initializeExport();
	}

	List<CSVExport> costsPerClientAppendixCSVList = pdCSVExport.getWashCostsPerClientAppendixCSV(invoiceHeader,
		csvExportSessionNo, decimals);
	for (CSVExport csvExport : costsPerClientAppendixCSVList) {
	    createCSVExport(invoiceHeader, csvExport);
	}
    }

    /**
     * Inserts one staged row. A failed insert is logged with the invoice number, line number and
     * cost center and is not rethrown, so staging continues with the next row.
     */
    private void createCSVExport(InvoiceHeader invoiceHeader, CSVExport csvExport) throws ServerArchipelException {
	try {
	    pdCSVExport.create(csvExport);
	} catch (ServerArchipelException ex) {
	    try {
		addToLog(logProcessing, res.getString("msgCouldNotInsert1") + " " + invoiceHeader.getInvoiceNumber()
			+ res.getString("msgCouldNotInsert2") + " " + csvExport.getLineNumber() + " "
			+ res.getString("msgCouldNotInsert3") + " " + csvExport.getCostcenterCode() + " "
			+ res.getString("msgCouldNotInsert4"), 1);
	    } catch (Exception e) {
		ExceptionHandlerServer.handle(e);
	    }
	}
    }

    /**
     * Writes the type 3 rows of a session, one file per bill-to customer, and then clears the
     * session's wash-cost rows. Unlike the other exports, it reinitializes on every call, which
     * reloads settings and the log file even when the plant has not changed.
     */
    public void exportWashCostsPerClientCSV(long csvExportSessionNo) throws ServerArchipelException {
	try {
	    logFileName = "ExportDetailsWashCostsPerClientAppendixToCSV";
	    initializeExport();
	    File dir = new File(exportDirectory);
	    if (!dir.exists()) {
		addToLog(logProcessing, res.getString("InvalidCSVEXPORTDIRvalue1") + " " + exportDirectory + " "
			+ res.getString("InvalidCSVEXPORTDIRvalue2"), 1);
		throw new ServerArchipelException(res.getString("msgExportFailed"));
	    }

	    SelectionCriteria sc = new SelectionCriteria();
	    sc.addCondition("CSVEXPORTSESSIONNO", 1, csvExportSessionNo,
		    9);
	    sc.addCondition("EXPORTED", 1, "N", 9);
	    sc.addCondition("CSVEXPORTTYPE", 1, (byte) 3, 9);
	    List<CSVExport> csvExports = pdCSVExport.getCollectionForDetailsWashCostsPerClientAppendixCSV(sc, this);

	    // groupingBy keeps each customer's rows in the order returned by the data layer.
	    Map<String, List<CSVExport>> groupedCsvExportByCustomerNo = csvExports.stream()
		    .collect(Collectors.groupingBy(CSVExport::getBillToCustomerNo));

	    for (Map.Entry<String, List<CSVExport>> csvExportsByCustomerNo : groupedCsvExportByCustomerNo
		    .entrySet()) {
		exportToDetailsWashCostsPerClientCSV(csvExportsByCustomerNo.getKey(),
			csvExportsByCustomerNo.getValue());
	    }

	    // Runs once, after every customer file has been written; an exception before this point
	    // skips it.
	    pdCSVExport.deleteCsvExportForWashCostsPerClient(csvExportSessionNo);
	} catch (Exception ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    closeLog();
	}
    }

    /**
     * Writes one customer's wash-cost rows into a new file, for example
     * <prefix>_4711_<yyMMdd_HHmmss>.CSV in folder 4711. Each row is marked exported right after it
     * is written. Neither helper throws for a single row, so one failing row does not stop the
     * rest.
     */
    public void exportToDetailsWashCostsPerClientCSV(String billToCustomerNo, List<CSVExport> csvExportsPerCustomer)
	    throws ServerArchipelException {
	if (csvExportsPerCustomer == null) {
	    return;
	}
	DateFormat format = new SimpleDateFormat("yyMMdd_HHmmss", session.getLocale());

	String filename = csvClientFileNamePrefix + "_" + billToCustomerNo + "_" + format.format(new Date());
	filename = filename.concat(".CSV");
	String newFolder = exportDirectory + File.separatorChar + billToCustomerNo;
	HelperTools.makeFolder(newFolder);
	File file = new File(newFolder, filename);
	// Try-with-resources closes the writer and the stream even when a write fails.
	try (FileOutputStream fileOutputStream = new FileOutputStream(file.getAbsolutePath(), file.exists());
		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream, asciiCharset);) {
	    createNewFile(filename, file);

	    // Delivery dates in this file use dd/MM/yyyy.
	    DateFormat csvFileDateFormat = new SimpleDateFormat("dd/MM/yyyy", session.getLocale());
	    for (CSVExport csvExport : csvExportsPerCustomer) {
		writeCsvExportToFile(csvFileDateFormat, outputStreamWriter, csvExport);
		updateCsvExportAsExported(csvExport);
	    }

	} catch (IOException ex) {
	    ExceptionHandlerServer.handle(ex);
	} finally {
	    // closeLog runs per customer file and again in the caller's finally.
	    closeLog();
	}
    }

    /**
     * Writes one wash-cost line: client number, code, delivery date, amount, quantity and
     * description, then five empty columns. With ";" a line ends in description;;;;;; followed by
     * CRLF. Any failure is logged with the invoice, line and client and is not rethrown.
     */
    private void writeCsvExportToFile(DateFormat format, OutputStreamWriter outputStreamWriter, CSVExport csvExport)
	    throws IOException {
	try {
	    String csvFileSeparator = csvExport.getCsvFileSeparator();
	    if (csvFileSeparator == null) {
		csvFileSeparator = separator;
	    }
	    StringBuilder sbHeader = new StringBuilder();
	    sbHeader.append(csvExport.getClientNumber() + csvFileSeparator);
	    sbHeader.append(csvExport.getCode() + csvFileSeparator);
	    sbHeader.append(format.format(csvExport.getDeliveryDate()) + csvFileSeparator);
	    sbHeader.append(formatDecimal(csvExport.getAmount(), csvFileSeparator) + csvFileSeparator);
	    // Quantity is written as is, while amount goes through formatDecimal.
	    sbHeader.append(csvExport.getQuantity() + csvFileSeparator);
	    sbHeader.append(csvExport.getDescription() + csvFileSeparator);
	    sbHeader.append(csvFileSeparator);
	    sbHeader.append(csvFileSeparator);
	    sbHeader.append(csvFileSeparator);
	    sbHeader.append(csvFileSeparator);
	    sbHeader.append(csvFileSeparator);
	    sbHeader.append("\r\n");
	    outputStreamWriter.write(sbHeader.toString());
	    // Flushing per row pushes each line to the file before the row is marked exported.
	    outputStreamWriter.flush();
	} catch (Exception e) {
	    addToLog(logProcessing, res.getString("msgCouldNotWriteForInvoice") + " " + csvExport.getInvoiceNo()
		    + " " + res.getString("msgCouldNotInsert2") + " " + csvExport.getLineNumber() + " "
		    + res.getString("msgCouldNotWriteForClient") + " " + csvExport.getClientNumber(),
		    1);
	}

    }

    /**
     * Marks one row as exported by its ID. A failure is logged with the row, invoice, line and
     * client, and the export continues.
     */
    private void updateCsvExportAsExported(CSVExport csvExport) {
	try {
	    pdCSVExport.markCsvExportAsExported(csvExport.getID());
	} catch (Exception e) {
	    addToLog(logProcessing, res.getString("msgCouldNotMarkLine") + " " + csvExport.getID() + " "
		    + res.getString("msgCouldNotMarkLineForInvoice") + " " + csvExport.getInvoiceNo() + " "
		    + res.getString("msgCouldNotInsert2") + " " + csvExport.getLineNumber() + " "
		    + res.getString("msgCouldNotWriteForClient") + " " + csvExport.getClientNumber() + " "
		    + res.getString("msgCouldNotMarkLineAsExported"), 1);
	}
    }

    /**
     * Logs the outcomes of deletion and creation. Files.deleteIfExists returns false when nothing
     * was deleted, and that case is also logged.
     */
    private void createNewFile(String filename, File file) throws IOException {
	if (!Files.deleteIfExists(Paths.get(filename))) {
	    addToLog(logProcessing, res.getString("msgCouldNotDeleteFile") + " " + filename,
		    1);
	}
	if (!file.createNewFile()) {
	    addToLog(logProcessing, res.getString("msgCouldNotCreateFile") + " " + filename + res.getString("msgInFolder")
		    + " " + file.getParent(), 1);
	} else {
	    addToLog(logProcessing, res.getString("msgCreatedFile") + " " + filename + res.getString("msgInFolder") + " "
		    + file.getParent(), 1);
	}
    }
}
