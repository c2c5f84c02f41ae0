/*
 * Gives invoice jobs their shared setup: flags read from SystemSettingsAndModulesMgr, per-run log
 * files named from job, kind and business unit, and messages sent to an optional progress listener
 * and to a log. Calls run in this order: postConstruct, then initializeGeneralData before
 * hasWeekStatistics is read, then log creation and header lines before data lines. Every helper
 * skips a null log or listener, so a log that failed to open only loses its lines.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the invoice job: the job's log files (one per kind and business unit, in the job's log
 * folder), its messages, and the data it shares with the invoice finalization.
 */
public abstract class AbstractInvoiceGenerator_OldMechanism implements MethodObject {

	protected static final String PROCESSING_FILE_NAME = "Processing";
	protected static final String MISSING_PRICE_FILE_NAME = "MissingPrices";
	protected static final String NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";
	protected static final String NOT_CLOSED_BATCHES_FILE_NAME = "NotClosedBatches";
	protected static final String NOT_INVOICED_ACTIVITTIES_FILE_NAME = "NotInvoicedActivities";

	/**
	 * The bundle and session are fetched once, when the object is built, so the session is the one
	 * current on the constructing thread.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res");
	protected Session session = ServerSessionMgr.getCurrentSession();
	protected PDCustomer pdCustomer;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDInvoiceFrequency pdInvoiceFrequency;
	protected PDLanguage pdLanguage;
	protected PDWeekStatistics pdWeekStatistics;
	protected InvoiceFinalization invoiceFinalization;
	protected SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	protected List<InvoiceHeader> invoiceCreated = new ArrayList<>();
	protected boolean hasPWBBasis;
	/** Setting WEEKSTATISTICS 1: the finalized invoices also fill the week statistics. */
	protected boolean hasWeekStatistics;

	public void postConstruct() throws ServerArchipelException {
		// Null-guarded, so a missing manager leaves hasPWBBasis false instead of failing here.
		hasPWBBasis = systemSettingsAndModulesMgr != null && systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
	}

	/** Reads the settings of the run; false (after logging why) stops it. */
	protected boolean initializeGeneralData(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean showSettings) {
		try {
			// No null guard here: a null manager throws NullPointerException, which the
			// RuntimeException branch catches and reports as a settings error, returning false.
			hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
			// Any value other than 1, such as 0 or 2, leaves week statistics off.
			hasWeekStatistics = systemSettingsAndModulesMgr.getIntSettingValue("WEEKSTATISTICS") == 1;
			if (showSettings) {
				showMessage(proxyPL, logProcessing, "PWBBASIS=" + hasPWBBasis + ", WEEKSTATISTICS=" + hasWeekStatistics);
			}
			return true;
		} catch (ServerArchipelException | RuntimeException ex) {
			showErrorMessage(proxyPL, logProcessing, res.getString("msgErrSystemSetting") + " " + ex.getMessage());
			return false;
		}
	}

	/**
	 * The date of an invoice's AR transaction: with setting FILLARTRANSACTIONDATE 1 the end of the
	 * invoiced period (when the invoice has one), otherwise the invoice date.
	 */
	public static Date computeArTransactionDate(InvoiceHeader ih, int fillARTransactionDateSysSetting) {
		// Example: setting 1 with an end date gives the end date; setting 1 without one, or
		// setting 0, gives the invoice date.
		if (fillARTransactionDateSysSetting == 1 && ih.getEndDate() != null) {
			return ih.getEndDate();
		}
		return ih.getInvoiceDate();
	}

	/** The file of a job log: folder/jobCode_fileName_buCode_timestamp.log. */
	protected File createLogFileForInvoiceJob(String folder, String jobCode, String fileName, String buCode, Timestamp startTimestamp) {
		// Job J1, kind Processing and unit B2 in folder logs give logs/J1_Processing_B2_ plus the
		// yyyyMMdd_HHmmss stamp and .log.
		return new File(folder, processName(jobCode, fileName, buCode) + "_" + format(startTimestamp) + ".log");
	}

	/**
	 * Opens a job log in the job's folder (and in the process job's log when one is given); null,
	 * after logging why, when it cannot be opened.
	 */
	protected ScheduledProcessLogFile createNewLogFileForInvoiceJob(String folder, String jobCode, String fileName, String buCode,
			Timestamp startTimestamp, long absLogProcessJobID) {
		try {
			// The process job id is passed through as given and also picks the second-to-last
			// argument: 2 when it is above zero, 1 otherwise.
			return new ScheduledProcessLogFile(processName(jobCode, fileName, buCode), format(startTimestamp), "IJ", 0, absLogProcessJobID,
					absLogProcessJobID > 0 ? 2 : 1, folder);
		} catch (ServerArchipelException ex) {
			// The failure is only logged; callers get null, which the log helpers below skip.
			ExceptionHandlerServer.handleWithLogOnly(ex, fileName);
			return null;
		}
	}

	private static String processName(String jobCode, String fileName, String buCode) {
		return jobCode + "_" + fileName + "_" + buCode;
	}

	private static String format(Timestamp ts) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe; a null
		// timestamp falls back to the current time, so names still get a stamp.
		return new SimpleDateFormat("yyyyMMdd_HHmmss").format(ts != null ? ts : new Timestamp(System.currentTimeMillis()));
	}

	/**
	 * Each init method writes one semicolon-separated header line; lines added later should keep
	 * the same column order.
	 */
	protected void initLogMissingPricesInvoiceJob(ScheduledProcessLogFile log) {
		addToLogForInvoiceJob(log, "Customer;Product;Size;Finishing method;Price type");
	}

	protected void initLogNotProcessedNotes(ScheduledProcessLogFile log) {
		addToLogForInvoiceJob(log, "Customer;Note number;Date;Reason");
	}

	protected void initLogNotClosedBatches(ScheduledProcessLogFile log) {
		addToLogForInvoiceJob(log, "Client;Batch;Date");
	}

	protected void initLogNotInvoicedCustomers(ScheduledProcessLogFile log) {
		addToLogForInvoiceJob(log, "Customer;Name;Last invoice date");
	}

	/** Adds the line to the log; a missing log is skipped. */
	protected void addToLogForInvoiceJob(IScheduledProcessLogFile log, String message) {
		if (log == null) {
			return;
		}
		try {
			// A write failure is logged and swallowed, so one bad line does not stop the job.
			log.addMessageLinePlusNewLine(message);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, message);
		}
	}

	protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String message) {
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		addToLogForInvoiceJob(log, message);
	}

	protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String message) {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (log != null) {
			try {
				// Error lines use the two-argument write with 3, unlike showMessage, which goes
				// through addToLogForInvoiceJob; the listener gets setErrorMessage instead of
				// setMessage.
				log.addMessageLinePlusNewLine(message, 3);
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, message);
			}
		}
	}
}
