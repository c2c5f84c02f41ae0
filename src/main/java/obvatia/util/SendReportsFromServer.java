/*
 * Holds one report server address, shared by all instances, and each instance's export folder and
 * mode. It chooses an invoice report type, stores report parameters through ReportParamCreator,
 * and tests whether the report server's port accepts a TCP connection. Every export method throws
 * the ServerArchipelException built by noEngine, which resets the page count and names the report,
 * run ID, export folder, mode and report server. Call initialize before exporting so that the
 * message carries the folder and mode.
 */
package obvatia.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;

/**
 * STAND-IN for the report sender. Invoices, appendixes, orders and notes are rendered to files by
 * an external report server that the application server reaches over RMI; that renderer is not
 * part of this program and no served package does its work. This stand-in keeps the report
 * server's host and RMI port, the export folder, picks the invoice report type, stores the report
 * parameters of a run and checks that the report server is reachable; every export ends with a
 * ServerArchipelException that says no report engine is available, which the callers handle as a
 * failed report.
 */
@Service
@Scope("prototype")
public class SendReportsFromServer {

	/** Invoice report types: consolidated, direct (EU), direct (US), periodical. */
	public static final int CONSOLIDATED_INVOICE = 1;
	public static final int DIRECT_INVOICE_EU = 2;
	public static final int DIRECT_INVOICE_US = 3;
	public static final int PERIODICAL_INVOICE = 4;

	/**
	 * Limits the wait of testConnection on a host that does not answer to 5 seconds.
	 */
	private static final int CONNECT_TIMEOUT_MS = 5000;

	/**
	 * Static, so one report server serves every instance; set under the class lock.
	 */
	private static String reportServerHost;
	private static int reportServerRMIport;

	/**
	 * Per instance: with prototype scope, each bean lookup gets its own sender, set by initialize.
	 */
	private String exportPath;
	private int exportMode;
	private int pageCount;

	/** Sets the report server for all senders; a port below 1 means it is not configured. */
	public static synchronized void setReportServerRMIportAndHost(String host, int rmiPort) {
		// Both values are set under one lock, so testConnection never pairs the host of one call
		// with the port of another.
		reportServerHost = host;
		reportServerRMIport = rmiPort;
	}

	/**
	 * The report type of an invoice: the parent of a consolidated invoice (parent ID is its own ID)
	 * is consolidated; an invoice without a periodic frequency is a direct invoice, in the US form
	 * when settlement is active; every other invoice is periodical.
	 */
	public static int getInvoiceType(long invoiceHeaderID, long parentInvoiceHeaderID, int invoiceFrequencyNumber, boolean settlementActive) {
		// A header that is its own parent is consolidated whatever its frequency: header 10 with
		// parent 10 gives 1.
		if (parentInvoiceHeaderID == invoiceHeaderID) {
			return CONSOLIDATED_INVOICE;
		}
		// Any frequency outside the closed range WEEKLY to YEARLY counts as not periodic: header
		// 10, parent 7, such a frequency and active settlement give DIRECT_INVOICE_US, 3.
		if (invoiceFrequencyNumber < InvoiceFrequency.WEEKLY || invoiceFrequencyNumber > InvoiceFrequency.YEARLY) {
			return settlementActive ? DIRECT_INVOICE_US : DIRECT_INVOICE_EU;
		}
		// A frequency within the range, on a header that is not its own parent, gives 4.
		return PERIODICAL_INVOICE;
	}

	/** Sets the folder the exported files go to and the export mode of this sender. */
	public void initialize(String exportPath, int exportMode) {
		this.exportPath = exportPath;
		this.exportMode = exportMode;
		// Resetting the page count keeps a reused sender from reporting the pages of an earlier
		// run.
		this.pageCount = 0;
	}

	/** True when a report server is set and answers on its host and RMI port. */
	public boolean testConnection() {
		String host;
		int port;
		// Both values are copied under the lock and the connect runs outside it, so a slow host
		// never holds back setReportServerRMIportAndHost.
		synchronized (SendReportsFromServer.class) {
			host = reportServerHost;
			port = reportServerRMIport;
		}
		// An unset host or a port below 1 gives false without touching the network.
		if (host == null || host.isEmpty() || port <= 0) {
			return false;
		}
		try (Socket socket = new Socket()) {
			// Success only means that something accepted a TCP connection on the port; no RMI call
			// is made, and try-with-resources closes the socket at once.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			return true;
		} catch (IOException e) {
			// Refused connections, unknown hosts and the timeout all end here as false.
			return false;
		}
	}

	/** The page count of the last export. */
	public int getPageCount() {
		// Every export below goes through noEngine, which sets the count to 0, so after any export
		// this is 0.
		return pageCount;
	}

	/** Stores the report parameter of an invoice (its ID or number) and returns the run ID. */
	public long createReportParamForPeriodicalInvoice(long invoiceKey, int copyNumber) throws ServerArchipelException {
		List<ReportParam> params = new ArrayList<>();
		// One parameter carries the key and the copy number; the run ID is whatever
		// createReportParams returns for the list.
		ReportParam rp = new ReportParam(invoiceKey);
		rp.setCopyNumber(copyNumber);
		params.add(rp);
		return Main.getBean(ReportParamCreator.class).createReportParams(params);
	}

	public String exportPeriodicalInvoice(InvoiceHeader ih, long reportRunID, String languageCode, boolean copy) throws ServerArchipelException {
		// Same as the full form, with no printer name.
		return exportPeriodicalInvoice(ih, reportRunID, languageCode, copy, null);
	}

	public String exportPeriodicalInvoice(InvoiceHeader ih, long reportRunID, String languageCode, boolean copy, String printerName)
			throws ServerArchipelException {
		// The invoice header must not be null, since its number goes into the message before
		// anything is thrown.
		throw noEngine("periodical invoice " + ih.getInvoiceNumber(), reportRunID);
	}

	public String exportConsolidatedInvoice(InvoiceHeader ih, long reportRunID, String languageCode) throws ServerArchipelException {
		throw noEngine("consolidated invoice " + ih.getInvoiceNumber(), reportRunID);
	}

	public String exportConsolidatedInvoiceChild(InvoiceHeader ih, long reportRunID, String languageCode) throws ServerArchipelException {
		throw noEngine("consolidated child invoice " + ih.getInvoiceNumber(), reportRunID);
	}

	public String exportDirectInvoiceEU(InvoiceHeader ih, long reportRunID, String languageCode, boolean copy) throws ServerArchipelException {
		throw noEngine("direct invoice (EU) " + ih.getInvoiceNumber(), reportRunID);
	}

	public String exportDirectInvoiceUS(InvoiceHeader ih, long reportRunID, String languageCode, boolean copy) throws ServerArchipelException {
		throw noEngine("direct invoice (US) " + ih.getInvoiceNumber(), reportRunID);
	}

	public String exportInvoiceAppendix(InvoiceHeader ih, InvoiceAppendix invoiceAppendix, Language language, boolean filterOnCustomerLanguage,
			long debtorNumber, String weighingUnit, String printerName) throws ServerArchipelException {
		// An appendix has no run ID, so -1 appears in the message.
		throw noEngine("appendix of invoice " + ih.getInvoiceNumber(), -1);
	}

	public String exportInternetOrder(Customer cust, List<?> internetOrders, long reportRunID, String languageCode, boolean showCounts,
			boolean showOrders, Date countDate, int showLevel, boolean pagePerConsPoint, boolean showTotals, String dayDescription,
			boolean productDescriptionOnly) throws ServerArchipelException {
		throw noEngine("internet orders of customer " + cust.getNumber(), reportRunID);
	}

	public String exportWebOrder(Customer cust, Plant plant, long webUserID, List<?> webOrders, long reportRunID, String languageCode,
			Date deliveryDate, String webSessionID, int showLevel, boolean pagePerConsPoint, boolean allDepartments) throws ServerArchipelException {
		throw noEngine("web orders of customer " + cust.getNumber(), reportRunID);
	}

	public String exportWorkOrder(Plant plant, List<WorkOrder> workOrders, long reportRunID, long workOrderNumber, String languageCode)
			throws ServerArchipelException {
		throw noEngine("work order " + workOrderNumber, reportRunID);
	}

	public void exportConsignmentNote(long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU,
			long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode, String pdfExportPath)
			throws ServerArchipelException {
		throw noEngine("consignment note " + noteNumber, reportRunID);
	}

	public void exportOrderForm(Plant plant, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep,
			long maxDep, String languageCode, String pdfExportPath) throws ServerArchipelException {
		throw noEngine("order form " + noteNumber, reportRunID);
	}

	/**
	 * Returns rather than throws, so each caller writes throw noEngine(...) and the compiler sees
	 * the method end there. Without initialize or setReportServerRMIportAndHost, work order 42 of
	 * run 7 ends its message with "(report run 7, export folder null, mode 0, report server
	 * null:0)".
	 */
	private ServerArchipelException noEngine(String report, long reportRunID) {
		pageCount = 0;
		return new ServerArchipelException("No report engine is available to render the " + report + " (report run " + reportRunID
			+ ", export folder " + exportPath + ", mode " + exportMode + ", report server " + reportServerHost + ":" + reportServerRMIport + ")");
	}
}
