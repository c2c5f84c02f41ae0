/*
 * Runs an invoice run as a template method. doGenerate(list, param) stores the parameters,
 * initializes the shared InvoiceEntities and opens the main log if none is set. It then calls
 * initializeGeneralData, initializeFixedData and, for each input object,
 * initializeFixedDataPersistentObjectDependent, doGenerate(po) and
 * doUpdateStatusOfPersistentObject, and finally endOperations. Subclasses supply those steps. The
 * per-object call goes through the Spring proxy when one wraps this instance, so advice declared
 * on it applies to each object. Counters and the invoice list grow through addInvoiceGenerated,
 * and a finally block always writes the invoice count and ends the logs the run opened itself.
 */
package obvatia.bl.invgen;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.invgen.cust.InvoiceSettingAndModulesReader;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.aop.framework.AopContext;
import org.springframework.aop.framework.AopProxyUtils;

/**
 * Template of an invoice run: it reads the run's parameters, prepares the shared data, then
 * generates for each input object (a customer, a route stop, an invoice ...) in its own
 * transaction, and ends with the run's closing operations and summary.
 */
public abstract class AbstractInvoiceGenerator<T extends PersistentObject> implements MethodObject {

	/**
	 * Replaced at the start of every doGenerate(list, param) call; the getter exposes it to
	 * collaborators.
	 */
	protected InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO;
	protected InvoiceEntities invoiceEntities;
	/**
	 * Never null during a run, because a null input list is replaced by an empty one that subclass
	 * steps can fill.
	 */
	protected List<T> inputPersistentObjects;
	/**
	 * Resolved when the instance is created; the cancel text and the invoice-count label come from
	 * this bundle.
	 */
	protected ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceGenerator_Res");
	/**
	 * The session current when this instance is constructed, not the one current when a run
	 * starts.
	 */
	protected Session session = ServerSessionMgr.getCurrentSession();
	protected PDInvoiceHeader pdInvoiceHeader;
	/**
	 * Not assigned in this class, and getCustomersToInvoice dereferences it, so it must be set
	 * before that method is called.
	 */
	protected PDCustomer pdCustomer;
	protected PDCustomerActivities pdCustomerActivities;
	protected InvoiceSettingAndModulesReader invoiceSettingAndModulesReader;

	/**
	 * Main log. When it is still null at a run's start, setLogFileForInvoice opens it. A log set
	 * beforehand, for example by setLogFilesForInvoiceJob, is used as it is and is never ended by
	 * this class.
	 */
	protected InvoiceLogger invoiceLog;
	/**
	 * These logs are set only by setLogFilesForInvoiceJob; getLogNotInvoicedCustomers falls back
	 * to the main log while its own log is null.
	 */
	protected InvoiceLogger logMissingPrices;
	protected InvoiceLogger logNotProcessedNotes;
	protected InvoiceLogger logNotInvoicedActivities;
	protected InvoiceLogger logNotClosedBatches;
	protected InvoiceLogger logNotInvoicedCustomers;

	/** The logs that this run opened itself and closes at its end. */
	private final List<InvoiceLogger> ownLogs = new ArrayList<>();
	/**
	 * True only from the start of doGenerate(list, param) until its finally block.
	 * initializeInvoiceLogger registers a logger for closing only while this is true, so a logger
	 * made outside a run must be ended by its caller.
	 */
	private boolean running;

	/**
	 * No method of this class resets these counters, so they add up over every run of the same
	 * instance; only the invoice count is written at a run's end.
	 */
	protected int noOfInvoicesGenerated;
	protected int noOfNotInvoicedCustomers;
	protected int noOfMissingPrices;
	protected int noOfNotProcessedNotes;
	/**
	 * Sums getTotalAmountExclVAT of every header passed to addInvoiceGenerated;
	 * lastGeneratedAmount keeps only the latest one.
	 */
	protected double generatedAmount;
	protected double lastGeneratedAmount;

	/** Runs the generation for the given objects (null: the objects that initializeGeneralData finds). */
	public List doGenerate(List<T> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		invoiceParametersForGlobalUseDTO = param;
		if (invoiceEntities == null) {
			// Fetched from the Spring context once per generator and reused by later runs.
			// initialize does not clear the list of created invoices, so that list accumulates
			// over runs of the same instance.
			invoiceEntities = Main.getBean(InvoiceEntities.class);
		}
		// Called before running is set and outside the try, so if it throws, no log is opened and
		// no closing step runs.
		invoiceEntities.initialize(getInvoiceSettingAndModulesReader(), param);
		// Set before setLogFileForInvoice so that the main log it opens is added to ownLogs and
		// ended in the finally block.
		running = true;
		if (invoiceLog == null) {
			setLogFileForInvoice(param);
		}
		// A null list becomes a new empty list, so the loop below does nothing unless a subclass
		// step adds objects to it.
		inputPersistentObjects = inputParams != null ? inputParams : new ArrayList<>();
		try {
			// A false result returns the created-invoice list at once; the finally block still
			// writes the count and ends the owned logs.
			if (!initializeGeneralData(param)) {
				return invoiceEntities.getInvoiceCreated();
			}
			initializeFixedData(inputPersistentObjects, param);
			// Resolved once before the loop, because calling doGenerate(po) on this directly would
			// bypass any advice on the proxy.
			AbstractInvoiceGenerator<T> self = proxy();
			for (T po : inputPersistentObjects) {
				// Cancellation is checked only before each object, so an object already being
				// generated finishes. The exception skips endOperations but not the finally block.
				if (param.getCallbackobject() != null && param.getCallbackobject().isProcessCancelled()) {
					throw new ProcessCancelledException(res.getString("Process_cancelled"));
				}
				initializeFixedDataPersistentObjectDependent(po);
				self.doGenerate(po);
				// Runs after the proxied call returns, so it is outside that call's advice. An
				// exception from either step ends the whole run.
				doUpdateStatusOfPersistentObject(po);
			}
			endOperations(inputPersistentObjects);
		} finally {
			// Runs on success, on an early stop and on an exception alike; writeMessage does
			// nothing when no main log exists.
			writeMessage(res.getString("Number_of_invoices") + " " + noOfInvoicesGenerated);
			closeLogs();
			running = false;
		}
		return invoiceEntities.getInvoiceCreated();
	}

	/** This generator's proxy (so that doGenerate(po) runs in its own transaction), or itself when it has none. */
	@SuppressWarnings("unchecked")
	private AbstractInvoiceGenerator<T> proxy() {
		try {
			// Spring's AopContext.currentProxy throws IllegalStateException when no proxy is
			// exposed for the current call, and the catch below turns that into using this.
			Object proxy = AopContext.currentProxy();
			// The proxy must wrap this very instance; otherwise a proxy of another generator
			// exposed on the same thread would receive the per-object calls.
			if (proxy instanceof AbstractInvoiceGenerator && AopProxyUtils.getSingletonTarget(proxy) == this) {
				return (AbstractInvoiceGenerator<T>) proxy;
			}
		} catch (IllegalStateException ex) {
			// not called through a proxy
		}
		return this;
	}

	/** Generates for one input object. */
	public abstract List doGenerate(T po) throws ServerArchipelException;

	protected abstract List<?> collect(T po, GlobalCollection name, InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO)
			throws ServerArchipelException;

	public abstract void doUpdateStatusOfPersistentObject(T obj) throws ServerArchipelException;

	protected abstract void initializeFixedDataPersistentObjectDependent(T obj) throws ServerArchipelException;

	protected abstract void initializeFixedData(List<T> inputParams, InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException;

	protected abstract void endOperations(List<T> inputParams) throws ServerArchipelException;

	/** Reads the run's general data; false stops the run. */
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// The default lets every run continue; a subclass overrides it to read its data or to stop
		// the run.
		return true;
	}

	/** The customers that the periodical parameters select. */
	protected List<Customer> getCustomersToInvoice(InvoiceParametersForPeriodicalInvoiceDTO param) throws ServerArchipelException {
		// Passes null as the ID filter, so every customer that matches the other criteria
		// qualifies.
		return getCustomersToInvoice(param.getInvoiceBU(), param.getCluster(), param.getInvoiceFrequency(), param.getMinCustomerNo(),
				param.getMaxCustomerNo(), param.isAllCustomers(), param.isExcludeCustomersInCluster(), param.getPwbSelection(),
				param.isPwbClients(), param.isPwbCustomers(), null);
	}

	/**
	 * The customers of the invoice business unit within the customer number range (all numbers when
	 * allCustomers), of the invoice frequency when one is given, of the cluster when one is given (else,
	 * with excludeCustomersInCluster, of no cluster), and of the given IDs when given.
	 */
	public List<Customer> getCustomersToInvoice(BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo,
			long maxCustomerNo, boolean allCustomers, boolean excludeCustomersInCluster, int pwbSelection, boolean pwbClients,
			boolean pwbCustomers, List<Long> customerIDs) throws ServerArchipelException {
		// allCustomers widens the number range to 0 through 999999999999. The other fixed
		// arguments are passed to pdCustomer as they stand.
		List<Customer> customers = pdCustomer.getCustomersToInvoice(-1L, allCustomers ? 0L : minCustomerNo,
				allCustomers ? 999999999999L : maxCustomerNo, false, false, null, invoiceBU, false);
		List<Customer> result = new ArrayList<>();
		// The query runs only when a cluster is given or exclusion is asked for. With no cluster,
		// both parameters are -1, so "? < 0" is true and it returns every customer linked to any
		// cluster. With a cluster, it returns only that cluster's customers.
		List<Long> inCluster = cluster == null && !excludeCustomersInCluster ? null : DbUtils.queryLongs("select C.CUSTOMER_ID from CUSTOMER C join CUSTOMERSPERCLUSTER CPC"
				+ " on CPC.CUSTOMERSPERCLUSTER_ID = C.CUSTOMERSPERCLUSTER_ID where ? < 0 or CPC.CLUSTER = ?", cluster == null ? -1L : cluster.getID(), cluster == null ? -1L : cluster.getID());
		if (customers != null) {
			for (Customer c : customers) {
				// A required frequency drops customers that have none. Matching is by ID, so a
				// frequency with ID 3 keeps only customers whose frequency also has ID 3.
				boolean frequencyOk = invoiceFrequency == null || (c.getInvoiceFrequency() != null && c.getInvoiceFrequency().getID() == invoiceFrequency.getID());
				// A non-null but empty ID list keeps no customer at all.
				boolean idOk = customerIDs == null || customerIDs.contains(c.getID());
				// With a cluster, the customer must be in the list; without one, it must be in no
				// cluster. Example: cluster null, exclusion on, customer listed gives false ==
				// true, so the customer is dropped.
				boolean clusterOk = inCluster == null || (cluster != null) == inCluster.contains(c.getID());
				if (frequencyOk && idOk && clusterOk) {
					result.add(c);
				}
			}
		}
		return result;
	}

	public InvoiceSettingAndModulesReader getInvoiceSettingAndModulesReader() {
		// Fetched lazily once from the Spring context; later calls and runs reuse the same reader.
		if (invoiceSettingAndModulesReader == null) {
			invoiceSettingAndModulesReader = Main.getBean(InvoiceSettingAndModulesReader.class);
		}
		return invoiceSettingAndModulesReader;
	}

	public InvoiceEntities getInvoiceEntities() {
		return invoiceEntities;
	}

	public InvoiceParametersForGlobalUseDTO getInvoiceParametersForGlobalUseDTO() {
		return invoiceParametersForGlobalUseDTO;
	}

	// ---- logs

	/** Opens the run's main log, named after the parameters' processing file name. */
	public void setLogFileForInvoice(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// Falls back to the concrete subclass's simple name when the parameters give no processing
		// file name.
		String name = param.getProcessingFileName() != null ? param.getProcessingFileName() : getClass().getSimpleName();
		// Job ID -1 makes initializeInvoiceLogger pass 1 as the file's last argument.
		invoiceLog = initializeInvoiceLogger(param.getCallbackobject(), name, param.getDialogcode(),
				getInvoiceSettingAndModulesReader().getDEBUG_LEVEL(), -1);
	}

	public InvoiceLogger getLogFileForInvoice() {
		return invoiceLog;
	}

	/** Uses the invoice job's log files for this run. */
	public void setLogFilesForInvoiceJob(ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logNotInvoicedActivities,
			ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, ScheduledProcessLogFile logNotClosedBatches,
			ScheduledProcessLogFile logNotInvoicedCustomers) {
		// These loggers wrap the job's files with no callback and job ID -1. They are not added to
		// ownLogs, so no run ever ends them.
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		this.invoiceLog = new InvoiceLogger(logProcessing, null, debugLevel, -1);
		this.logNotInvoicedActivities = new InvoiceLogger(logNotInvoicedActivities, null, debugLevel, -1);
		this.logMissingPrices = new InvoiceLogger(logMissingPrices, null, debugLevel, -1);
		this.logNotProcessedNotes = new InvoiceLogger(logNotProcessedNotes, null, debugLevel, -1);
		this.logNotClosedBatches = new InvoiceLogger(logNotClosedBatches, null, debugLevel, -1);
		this.logNotInvoicedCustomers = new InvoiceLogger(logNotInvoicedCustomers, null, debugLevel, -1);
	}

	protected InvoiceLogger initializeInvoiceLogger(CallbackObject callback, String name, String dialogCode, int debugLevel,
			long absLogProcessJobID) throws ServerArchipelException {
		// The pattern yyyyMMdd_HHmmss has second resolution, so two logs with the same name opened
		// in the same second get equal timestamps.
		String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
		// A non-empty dialog code is joined to the name by an underscore: dialog code AB and name
		// Run give AB_Run, while a null or empty code gives just Run.
		String processName = (dialogCode != null && !dialogCode.isEmpty() ? dialogCode + "_" : "") + name;
		// The last argument is 2 for a positive job ID and 1 otherwise.
		ScheduledProcessLogFile file = new ScheduledProcessLogFile(processName, timestamp, "I", 0, absLogProcessJobID,
				absLogProcessJobID > 0 ? 2 : 1);
		InvoiceLogger logger = new InvoiceLogger(file, callback, debugLevel, absLogProcessJobID);
		if (running) {
			ownLogs.add(logger);
		}
		return logger;
	}

	public InvoiceLogger getLogNotInvoicedCustomers() {
		// Without a dedicated log, not-invoiced customers are written to the main log, which may
		// itself be null.
		return logNotInvoicedCustomers != null ? logNotInvoicedCustomers : invoiceLog;
	}

	public void incrementNoOfNotInvoicedCustomers() {
		noOfNotInvoicedCustomers++;
	}

	/** Counts a created invoice and keeps it in the run's list. */
	public void addInvoiceGenerated(InvoiceHeader invoiceHeader) {
		// A null header is neither counted nor added, and the amounts stay as they were.
		if (invoiceHeader == null) {
			return;
		}
		noOfInvoicesGenerated++;
		lastGeneratedAmount = invoiceHeader.getTotalAmountExclVAT();
		generatedAmount += lastGeneratedAmount;
		// Adds to the same shared list that doGenerate(list, param) returns.
		invoiceEntities.getInvoiceCreated().add(invoiceHeader);
	}

	/** Writes the run's settings and modules to the log at debug level 1. */
	protected void logSystemSettingsAndModules(boolean withModules) {
		// The text is written only if the main log's debug level lets level-1 messages through.
		writeDebugMessage(1, getInvoiceSettingAndModulesReader().describe(withModules));
	}

	public void writeMessage(String message) {
		// Silently dropped when no main log exists, as in the other write methods. It differs from
		// writeMessageLOG only in the true flag passed on.
		if (invoiceLog != null) {
			invoiceLog.writeMessage(message, true);
		}
	}

	public void writeMessageLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeMessage(message, false);
		}
	}

	public void writeWarningLOG(String message) {
		if (invoiceLog != null) {
			invoiceLog.writeWarning(message);
		}
	}

	public void writeErrorLOG(String message) {
		if (invoiceLog != null) {
			// Errors go to the logger's setErrorMessage rather than to a write method.
			invoiceLog.setErrorMessage(message);
		}
	}

	public void writeDebugMessage(int level, String message) {
		if (invoiceLog != null) {
			invoiceLog.writeDebugMessage(level, message);
		}
	}

	private void closeLogs() {
		// Each log is ended in its own try, so a failing end is only logged and the remaining logs
		// are still ended.
		for (InvoiceLogger l : ownLogs) {
			try {
				l.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
		}
		// Cleared so that a later run of the same instance starts with no owned logs.
		ownLogs.clear();
	}
}
