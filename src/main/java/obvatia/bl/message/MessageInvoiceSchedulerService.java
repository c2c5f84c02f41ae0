/*
 * Runs scheduled jobs that email statements, client invoices and invoices for one plant; the
 * statement and invoice jobs also send pay-by lists when the EXTINVOICESTRALFORS module is on.
 * Each public job opens a ScheduledProcessLogFile and exports pending documents to PDF under
 * PDFEXPORTPATH. It then loads the headers ready to send and resolves one EmailSetting per
 * business unit. For each header it collects matching files from the folder named after the debtor
 * number, optionally merges them, and queues messages through MessageService. Email status columns
 * on the headers are written along the way, and each job ends its log in a finally block.
 */
package obvatia.bl.message;

import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ContactPersonMailsService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.message.PDMessage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.billing.DTOInvoiceHeaderForExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvoiceAlreadyProcessed;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.PdfUtils;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * The logger and getSession used below come from the GenericService hierarchy. The three public
 * jobs share the private helpers, which are steered by a process type: 22 for statements, 138 for
 * client invoices, and otherwise the process ID of the plant process.
 */
@Service
public class MessageInvoiceSchedulerService extends GenericService {

	/**
	 * Padding modes for fill. LEFT and RIGHT delegate to ABSStringUtils padding. CENTER splits the
	 * spare spaces and puts the larger half on the left.
	 */
	public static final int   LEFT   = 1;
	public static final int   RIGHT  = 2;
	public static final int   CENTER = 3;
	/**
	 * Widths of the four log columns, in this order: customer number, name, send-to address and
	 * file name. getHeader truncates every column to its width; getMsgEmailSent truncates only the
	 * name.
	 */
	private static final int[] COL_SIZES = {10, 40, 60, 255}; // last field arbitrary big enough

	/**
	 * Suffix pattern used by renamePayByList, so a sent PayByList.pdf becomes
	 * PayByList_<yyyyMMdd_HHmm>.pdf. The renamed file no longer ends in paybylist.pdf, which keeps
	 * it out of the pay-by file filters on later runs.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");
	
	/**
	 * Data-access objects and services used by the jobs. pdInvoiceHeader reads the headers to send
	 * and writes their EMAILSTATUS and EMAILADDRESS columns.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	private ApplicationAccessService applicationAccessService;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private MessageService messageService;
	
	private MessageInvoiceService messageInvoiceService;
	
	private MessageStatementService messageStatementService;
	
	private PDMessage pdMessage;
	
	private PDStatementLine pdStatementLine;
	
	private PDCustomer pdCustomer;
	
	private PDBusinessUnit pdBusinessUnit;
	
	private PDContactPerson pdContactPerson;
	
	private PDLanguage pdLanguage;
	
	private AppServerCache appServerCache;
	
    private ContactPersonMailsService contactPersonMailsService;
	
	/**
	 * Job for statements. Every helper is called with process type 22, which getDocumentType maps
	 * to document type 2 and getEmailSettingDocType maps to email setting type 2. Each statement
	 * is sent on its own, followed by the pay-by lists. The plant process gets status 6 when any
	 * statement or pay-by list was not sent.
	 */
	public void sendStatementsByMailAgent(PlantProcess plantProcess) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		Plant plant = plantProcess.getPlant();
		ScheduledProcessLogFile log = null; 
		List<InvoiceHeader> invoices = new ArrayList<>();
		List<Customer> payByCustomers = new ArrayList<>();
		boolean hasExtInvoicesTralFors = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTINVOICESTRALFORS);
		// EMAILPDFMAXIMUMSIZE holds megabytes and must parse as a long. For example, 5 becomes 5 *
		// 1024 * 1024 = 5,242,880 bytes, which is compared with the body plus the attachments
		// before sending.
		Long bytesEmailPdfMaximumSize = 1024L * 1024L * Long.parseLong(systemSettingsAndModulesMgr.getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE"));
		// The export root always ends with the separator, so a debtor or customer number can be
		// appended directly.
		String pdfExportPath = this.getExportPdfPathFromSS(plant);
		boolean isSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		String docType = res.getString("Statements");

		try {
			// The log is created inside the try so the finally can end it. Export or loading
			// failures propagate to the caller after the log has been ended.
			log = prepareLog(plantProcess, docType);
			// Statements are exported before the ready-to-send list is read, so freshly generated
			// PDFs are already in the debtor folders when files are selected.
			exportStatementsToPDF(plantProcess, plant);
			invoices = getInvoices(res, plantProcess, log);
			payByCustomers = getPayByCustomers(res, plantProcess, log, hasExtInvoicesTralFors);

			if (invoices.isEmpty() && payByCustomers.isEmpty()) {
				writeErrorLogWhenNoDataToProcess(res, log, hasExtInvoicesTralFors, docType);
			} else {
				EmailSetting emailSetting = null;
				boolean hasHeader = false;
				int sendSuccess = 0;
				// Business units are deduplicated with BusinessUnit.equals, so each distinct unit
				// is loaded and looked up once.
				List<BusinessUnit> buToProcess = invoices.stream().map(ih -> ih.getInvoiceBusinessUnit()).distinct().toList();
				Map<Long, EmailSetting> emailSettingsPerBU = this.getEmailSettingPerBU
						(res, log, 22, buToProcess);
				// Statements whose business unit has no email setting are dropped here, and the
				// missing setting has already been logged per unit. They still count toward
				// sendErrors, because that total is based on the unfiltered invoices list.
				List<InvoiceHeader> invoicesWithEmailSettings 
					= invoices.stream().filter(ih -> emailSettingsPerBU.containsKey(ih.getInvoiceBusinessUnit().getID())).toList();

				for (InvoiceHeader ih : invoicesWithEmailSettings) {
					emailSetting = emailSettingsPerBU.get(ih.getInvoiceBusinessUnit().getID());
					// Swaps in the business unit loaded in getEmailSettingPerBU, so later steps
					// such as prepareOverlayPdf can read its invoice PDF template.
					ih.setInvoiceBusinessUnit(emailSetting.getBusinessUnit());
					// Starts as the statement alone. getFileNameToSendAndUpdateInvoice appends
					// invoice copies to this same list, and element 0, the statement, still names
					// the merged file.
					ArrayList<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();
					invoicesFound.add(ih);
					// Text identifying the bill-to customer, appended to every error message for
					// this statement.
					String billToCustomerNumber = messageInvoiceService.getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
					List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActive);
					// A statement without recipients is logged here and then skipped by the
					// condition below, so it is counted as an error.
					if(toEmails.isEmpty()) {
						writeError(log, res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber()
								+ billToCustomerNumber + ". " + res.getString("To_Email_not_found_"));
					}
					// Per-debtor folder: the export root, then the debtor number, then a
					// separator.
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
					if (!toEmails.isEmpty()
							&& this.checkFolderExport(folderExport, res, log, docType, ih, billToCustomerNumber)) {
						// The column header is written once, just before the first row that is
						// actually about to be sent.
						if (hasHeader == false) {
							writeHeader(log, res);
							hasHeader = true;
						}
						// This call also writes EMAILSTATUS 2 for the headers that produced files.
						// The two checks below overwrite that status when nothing can be sent.
						List<String> listFilesToSend = this.getFileNameToSendAndUpdateInvoice(
								22, plant, log, invoicesFound, ih, billToCustomerNumber, toEmails);
								listFilesToSend = this.processMergePdfStatement(plant, invoicesFound, ih, folderExport, listFilesToSend);
						
						// No attachment survived validation, so the header gets status 1 and is
						// not counted as a success.
						if (listFilesToSend.isEmpty()) {
							writeError(log, res.getString("msgNoFileFound"));
							pdInvoiceHeader.updateEmailStatus(ih.getID(), 1);
							continue;
						}
						// The literal 2 is document type 2, the only type the size check applies
						// to. When the body plus attachments exceed the limit, the header gets
						// status 4 and no message is queued.
						if (isEmailGreaterThanPdfMaximumSize(2, bytesEmailPdfMaximumSize, emailSetting, 
								listFilesToSend, log, res)) { //There is and error message and log writting
							pdInvoiceHeader.updateEmailStatus(ih.getID(), 4);
							continue;
						}
						// One separate message per recipient, each carrying the same attachment
						// list.
						for (String toEmail : toEmails) {
							processStatementEmailInfo(log, listFilesToSend, emailSetting, ih, billToCustomerNumber, toEmail);
						}
						// Renames the debtor's PayByList.pdf after sending, so it is not attached
						// again on a later run.
						this.renamePayByList(folderExport, res);
						sendSuccess++;
					}
				}

				// Pay-by customers reuse the settings map and add their own units to it. hasHeader
				// is passed by value, so a header written in that method does not change the flag
				// here.
				int sendSuccessCust = this.processPayByCustomers(log, payByCustomers, bytesEmailPdfMaximumSize,
						pdfExportPath, 22, hasHeader, emailSettingsPerBU);
				// Errors are derived rather than counted: every statement loaded but not sent
				// counts as one error, whatever the reason. For example, 10 loaded and 7 sent
				// gives 3.
				int sendErrors = (invoices.size() - sendSuccess);
				int sendErrorsCust = (payByCustomers.size() - sendSuccessCust);
				this.writeFinalInfoToLog(log, hasExtInvoicesTralFors, docType, sendErrors, sendSuccess, sendErrorsCust, sendSuccessCust);
	
				if (sendErrorsCust > 0 || sendErrors > 0) {
					// Set when at least one statement or pay-by list was not sent; the job still
					// returns normally.
					plantProcess.setStatus(6);
				}
			}
		}finally {
			// Ends the log even when an exception escapes the job.
			if (log != null) 
				log.end();
		}
	}
	
	/**
	 * Logs that nothing was found to email. The second line is added only when pay-by lists were
	 * searched as well.
	 */
	private static void writeErrorLogWhenNoDataToProcess(ABSResourceBundle res, ScheduledProcessLogFile log, boolean hasExtInvoicesTralFors, String docType) throws Exception {
		writeError(log, res.getString("No") + " " + docType + " " + res.getString("to") + " " + res.getString("email") + " " +
				res.getString("have_been_found_"));
		if (hasExtInvoicesTralFors) {
			writeError(log, res.getString("No") + " " + res.getString("payByListsForCustomersWithNoInvoices") +
					" " + res.getString("to") + " " + res.getString("email") + " " + res.getString("have_been_found_"));
		}
	}

	/**
	 * Reads PDFEXPORTPATH and appends File.separator when it is missing, so "exp" becomes "exp/"
	 * on a system whose separator is "/".
	 */
	private String getExportPdfPathFromSS(Plant plant) throws ServerArchipelException {
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
		if (!pdfExportPath.endsWith(File.separator)) {
			pdfExportPath += File.separator;
		}
		return pdfExportPath;
	}

	/**
	 * Sends each pay-by customer's PayByList.pdf in one message to the address stored by
	 * getPayByCustomersToProcess. Business units not yet in emailSettingsPerBU are loaded and
	 * added to the caller's map. Returns the number of customers whose message was built; a
	 * failure for one customer is logged and the loop continues.
	 */
	private int processPayByCustomers(ScheduledProcessLogFile log, List<Customer> payByCustomers, Long bytesEmailPdfMaximumSize, String pdfExportPath, int processType, boolean hasHeader, Map<Long, EmailSetting> emailSettingsPerBU) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");

		int sendSuccessCust = 0;
		List<Customer> customerToProcess = this.getPayByCustomersToProcess(res, log, payByCustomers, pdfExportPath);

		if (customerToProcess != null && !customerToProcess.isEmpty()) {
			// Only units missing from the map are loaded, so units already resolved for the
			// headers are not looked up again.
			List<BusinessUnit> buToProcess = customerToProcess.stream().map(c -> c.getDefaultBU())
					.filter(bu -> !emailSettingsPerBU.containsKey(bu.getID())).distinct().toList();
			if (buToProcess != null && !buToProcess.isEmpty()) {
				emailSettingsPerBU.putAll(getEmailSettingPerBU(res, log, processType, buToProcess));
			}
			// Customers whose default business unit has no email setting are skipped without a
			// per-customer message. They count as errors in the caller's totals.
			List<Customer> customerWithEmailSettings = 
					customerToProcess.stream().filter(c -> emailSettingsPerBU.containsKey(c.getDefaultBU().getID()))
					.toList();
			
			for (Customer customer : customerWithEmailSettings) {
				String toEmail = customer.getEMail();
				EmailSetting emailSetting = emailSettingsPerBU.get(customer.getDefaultBU().getID());
				try {
					String folderExport = pdfExportPath + customer.getNumber() + File.separator;
					File folderWithExports = new File(folderExport);
					// Keeps files whose lowercased path ends in paybylist.pdf, so timestamped
					// copies left by renamePayByList are not matched. A null result from listFiles
					// is treated as no files by prepareListFilesToSend.
					File[] filesToSend = folderWithExports.listFiles(pathname -> {
						String fileName = pathname.getAbsolutePath().toLowerCase();
						return fileName.endsWith("paybylist.pdf");
					});
					
					// Returns an empty list when no file is usable or the size limit is exceeded.
					// The reason has already been logged in both cases, and the customer is
					// skipped.
					List<String> listFilesToSend = prepareListFilesToSend(res, log, customer, filesToSend, getDocumentType(processType), bytesEmailPdfMaximumSize, emailSetting);
					if (listFilesToSend.isEmpty())
						continue;
					
					if (hasHeader == false) {
						writeHeader(log, res);
						hasHeader = true;
					}
					fillMessageDetailsForPayByCust(customer, toEmail, emailSetting, listFilesToSend, res, log, processType);
					writeEmailSent(log, customer.getNumber(), customer.getName(), toEmail, listFilesToSend);
					renamePayByList(folderExport, res);
					sendSuccessCust++;
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
				} catch (Exception ex) {
					String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " "
							+ res.getString("paybylistForCustomer") + " " + customer.getNumber() + " ";
					// A null exception message is replaced by a hint to check the email settings.
					if (ex.getMessage() == null) {
						msg += res.getString("Check_your") + " " + res.getString("email") + " " + res.getString("settings")
						+ "!";
					} else {
						msg += res.getString("Reason_") + ex.getMessage();
					}
					writeError(log, msg);
					ExceptionHandlerServer.handle(ex, msg);
				}
			}
		}
		return sendSuccessCust;
	}

	/**
	 * Keeps customers that have an export folder and whose first invoice contact person has a
	 * non-blank email. That address is stored on the customer with setEMail for
	 * processPayByCustomers. A missing folder or a missing contact person drops the customer
	 * silently. Any exception for one customer is logged and the loop moves on.
	 */
	private List<Customer> getPayByCustomersToProcess(ABSResourceBundle res, ScheduledProcessLogFile log, List<Customer> payByCustomers, String pdfExportPath) throws Exception {
		List<Customer> customerToProcess = new ArrayList<>();
		
		for (Customer customer : payByCustomers) {
			try {
				String folderExport = pdfExportPath + customer.getNumber() + File.separator;
				// The null arguments disable logging in checkFolderExport, so a missing folder is
				// not reported here.
				if (!checkFolderExport(folderExport, null, null, null, null, null)) {
					continue;
				}
				ContactPerson contactPerson = pdContactPerson.getFirstInvoiceContactPerson(customer.getID());
				String toEmail = (contactPerson != null) ? contactPerson.getEMail() : null;
				// Logged only when a contact person exists but has no usable address. A customer
				// without any contact person is skipped without a message.
				if (contactPerson != null && (toEmail == null || toEmail.isBlank())) {
					writeError(log, res.getString("Error_while_sending") + " " + res.getString("paybylistForCustomer") + " "
							+ customer.getNumber() + ". " + res.getString("To_Email_not_found_"));
				}
				if (toEmail != null && !toEmail.isBlank()) {
					customer.setEMail(toEmail);
					customerToProcess.add(customer);
				}
			} catch (Exception ex) {
				String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " "
						+ res.getString("paybylistForCustomer") + " " + customer.getNumber() + " ";
				if (ex.getMessage() == null) {
					msg += res.getString("Check_your") + " " + res.getString("email") + " " + res.getString("settings")
					+ "!";
				} else {
					msg += res.getString("Reason_") + ex.getMessage();
				}
				writeError(log, msg);
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		}
		return customerToProcess;
	}

	/**
	 * Writes the success and failure totals. The failure clause is added only for a positive
	 * count, and the pay-by line only when the module flag is set. For example, 7 sent and 3
	 * failed gives the Total_of text with 7, followed by 3 and the could_not_be_sent text.
	 */
	private static void writeFinalInfoToLog(ScheduledProcessLogFile log, boolean hasExtInvoicesTralFors, String docType, int sendErrors, int sendSuccess, int sendErrorsCust, int sendSuccessCust) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");

		String msg = res.getString("Total_of") + " " + sendSuccess + " " + docType + " " + res.getString("sent_by")
				+ res.getString("email") + ".";
		if (sendErrors > 0)
			msg += sendErrors + " " + docType + " " + res.getString("could_not_be_sent") + "!";
		write(log, msg);
		
		if (hasExtInvoicesTralFors) {
			msg = res.getString("Total_of") + " " + sendSuccessCust + " " + res.getString("payByListsForCustomersWithNoInvoices") + " " + res.getString("sent_by")
			+ res.getString("email") + ".";
			if (sendErrorsCust > 0)
				msg += sendErrorsCust + " " + res.getString("payByListsForCustomersWithNoInvoices") + " " +
						res.getString("could_not_be_sent") + "!";
			write(log, msg);
		}
	}
	
	/**
	 * Loads each business unit from the database and looks up its email setting for the document
	 * type derived from processType. The result is keyed by business unit ID; units without a
	 * setting are left out, so callers filter headers with containsKey. The loaded unit is stored
	 * on the setting, so callers can put it onto each header.
	 */
	private Map<Long, EmailSetting> getEmailSettingPerBU(ABSResourceBundle res, ScheduledProcessLogFile log, int processType, List<BusinessUnit> buList) throws Exception {
		Map<Long, EmailSetting> emailSettingsPerBU = new HashMap<>();
		for (BusinessUnit bu : buList) {
			pdBusinessUnit.load(bu); //load the bu from db
			EmailSetting emailSetting = getInvoiceOrStatementEmailSettingPerBU(res, log, processType, bu);
			if (emailSetting != null) {
				emailSetting.setBusinessUnit(bu);
				emailSettingsPerBU.put(bu.getID(), emailSetting);
			}
		}
		return emailSettingsPerBU;
	}
	
	/**
	 * Returns true unless ABSFileUtils.checkFolderExists throws FileNotFoundException; any other
	 * exception propagates. With a null log nothing is written, and the other message arguments
	 * are not read.
	 */
	private static boolean checkFolderExport(String folderExport, ABSResourceBundle res, ScheduledProcessLogFile log, String docType, InvoiceHeader ih, String billToCustomerNumber) throws Exception {
		try {
			ABSFileUtils.checkFolderExists(folderExport);
			return true;
		} catch(FileNotFoundException fnfe){
			if (log != null) {
				writeError(log, res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " "
						+ ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport
						+ " " + res.getString("not_found_"));
			}
			return false;
		}
	}
	
	/**
	 * Returns null when the unit has no setting for the document type, and logs the plant code and
	 * document type text.
	 */
	private static EmailSetting getInvoiceOrStatementEmailSettingPerBU(ABSResourceBundle res, ScheduledProcessLogFile log, int processType, BusinessUnit bu) throws Exception {
		EmailSetting emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(bu, getEmailSettingDocType(processType));
		if (emailSetting == null) {
			String msgEmailSetting = res.getString("Email_Settings_for") + " " + bu.getPlant().getCode() + " "
					+ res.getString("for_document_type") + " " + getDocumentTypeText(res, processType) + " "
					+ res.getString("not_defined_process");
			writeError(log, msgEmailSetting);
		}
		return emailSetting;
	}

	/**
	 * Maps a process type to an email setting document type: 22 gives 2, 138 gives 24, and any
	 * other value gives 1.
	 */
	private static int getEmailSettingDocType(int processType) {
		if (processType == 22)
			return 2;
		else if (processType == 138)
			return 24;
		return 1;
	}

	/**
	 * Returns an empty list when the module is off. Otherwise it queries the plant's pay-by
	 * customers, passing the document type and whether the process ID is 25. A query failure is
	 * logged and rethrown, which aborts the job after its finally block ends the log.
	 */
	private List<Customer> getPayByCustomers(ABSResourceBundle res, PlantProcess plantProcess,
			ScheduledProcessLogFile log, boolean hasExtInvoicesTralFors) throws Exception {
		if (!hasExtInvoicesTralFors)
			return new ArrayList<>();
		List<Customer> payByCustomers = new ArrayList<>();
		try {
			payByCustomers = pdCustomer.getAllPayByCustomersForEmailInvoices(plantProcess.getPlant().getID(),
					getDocumentType((int) plantProcess.getProcess().getID()), plantProcess.getProcess().getID() == 25L);
		} catch (Exception ex) {
			writeError(log, res.getString("Error_while") + " "
							+ getDocumentTypeText(res, (int) plantProcess.getProcess().getID()) + " "
							+ res.getString("to_be_emailed_") + res.getString("Reason_") + ex.getMessage());
			throw ex;
		}
		return payByCustomers;
	}

	/**
	 * Loads the plant's headers ready to send for the document type of the process, passing
	 * whether the process ID is 25. A failure is logged and rethrown, aborting the job.
	 */
	private List<InvoiceHeader> getInvoices(ABSResourceBundle res, PlantProcess plantProcess,
			ScheduledProcessLogFile log) throws Exception {
		List<InvoiceHeader> invoices = new ArrayList<>();
		try {
			invoices = pdInvoiceHeader.getInvoicesReadyToSend(plantProcess.getPlant().getID(),
					getDocumentType((int) plantProcess.getProcess().getID()), (int) plantProcess.getProcess().getID() == 25);
		} catch (Exception ex) {
			writeError(log, res.getString("Error_while") + " "
					+ getDocumentTypeText(res, (int) plantProcess.getProcess().getID()) + " " + res.getString("to_be_emailed_") 
					+ res.getString("Reason_") + ex.getMessage());
			throw ex;
		}
		return invoices;
	}
	
	/**
	 * Checks each candidate file. On the first missing or unreadable file it logs the file and
	 * stops, keeping the files collected before it. An empty result is logged, and a list that
	 * fails the size check is replaced by an empty one so the caller skips the customer.
	 */
	private static List<String> prepareListFilesToSend(ABSResourceBundle res, ScheduledProcessLogFile log, Customer customer, File[] filesToSend, int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting) throws Exception {
		// Check if needed files exists
		List<String> listFilesToSend = new ArrayList<>();
		// A null array, as returned by listFiles for an unreadable folder, is treated as no files.
		for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
			String fileNameToSend = filesToSend[j].getAbsolutePath();
			File file = new File(fileNameToSend);
			if (!file.exists() || !file.canRead()) {
				writeError(log,
						res.getString("Error_while1") + res.getString("emailing") + " "
								+ customer.getNumber() + ". " + res.getString("File") + " " + fileNameToSend + " "
								+ res.getString("not_found_"));
				break;
			} else
				listFilesToSend.add(fileNameToSend);
		}
		if (listFilesToSend.isEmpty()) {
			writeError(log, res.getString("Error_while_sending3") + " " + res.getString("email") + " "
					+ customer.getNumber() + ". " + res.getString("File_s_not_found_"));
			return listFilesToSend;
		}
		
		if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend, log, res)) { //There is and error message and log writting
			return new ArrayList<>();
		}
		
		return listFilesToSend;
	}
	
	/**
	 * Adds the oversize message to the log at level 2 when the check fails. Callers do not log it
	 * again.
	 */
	private static boolean isEmailGreaterThanPdfMaximumSize(int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting, List<String> listFilesToSend, ScheduledProcessLogFile log, ABSResourceBundle res) throws ServerArchipelException {
		boolean isGreater = isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend);
		if (isGreater) {
			log.addMessageLine(res.getString("msgEmailGreaterThanPdfMaximumSize"), 2); 
		}
		return isGreater;
	}

	/**
	 * Only document type 2 is checked; any other type is never oversized. The size is the email
	 * body in bytes in the platform default charset, plus the lengths of the attachments that
	 * exist as regular files. For example, a 2,000-byte body with files of 3,145,728 and 2,621,440
	 * bytes gives 5,769,168, which exceeds a 5 MB limit of 5,242,880.
	 */
	private static boolean isEmailGreaterThanPdfMaximumSize(int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting, List<String> listFilesToSend) {
		if ((documentType == 2) && listFilesToSend != null && !listFilesToSend.isEmpty()) {
			Long bytesAttachments = emailSetting.getBody().getBytes().length + listFilesToSend.stream()
				.filter(file -> new File(file).exists() && new File(file).isFile())
				.mapToLong(file -> new File(file).length()).sum();
			return (bytesAttachments > bytesEmailPdfMaximumSize);
		}
		return false;
	}
	
	/**
	 * Collects distinct attachment paths for every header in invoicesFound, plus invoice copies
	 * for statements, applying the business unit PDF overlay to each file. Headers that yielded
	 * files get EMAILSTATUS 2. Any exception other than an interruption is logged and handled, and
	 * the files gathered so far are still returned.
	 */
	private List<String> getFileNameToSendAndUpdateInvoice(int processType, Plant plant,
				ScheduledProcessLogFile log, List<InvoiceHeader> invoicesFound, InvoiceHeader ih, String billToCustomerNumber, List<String> toEmails) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		List<String> listFilesToSend = new ArrayList<>();
		int documentType = getDocumentType(processType);
		String docType = getDocumentTypeText(res, processType);
		
		try {
        	// This is an alias, not a copy, so invoice copies added below also land in the
        	// caller's invoicesFound list.
        	List<InvoiceHeader> listInvoicesToSend = invoicesFound;
        	
        	//Statements
			addToInvoiceToSendForStatement(log, ih, documentType, listInvoicesToSend);
        	
        	List<InvoiceHeader> invoicesSent = new ArrayList<>();
			for(InvoiceHeader invoiceToSend : listInvoicesToSend) {
				// Which files are selected depends on the header's document type, the process type
				// and the merge settings.
				List<File> filesToSend = filterFilesToSend(invoiceToSend, processType, plant);
				List<String> invoiceFileNames =  prepareFileListPerInvoice(log, res, docType, invoiceToSend, filesToSend);
				// A header whose files failed validation contributes nothing and is not marked as
				// sent.
				if (!invoiceFileNames.isEmpty()) {
					invoicesSent.add(invoiceToSend);
					listFilesToSend.addAll(invoiceFileNames);
				}
				// Deduplicates because one file, such as the pay-by list, can match several
				// headers in the same folder. It is collected into an ArrayList because the later
				// merge steps modify the list in place.
				listFilesToSend = listFilesToSend.stream().distinct().collect(Collectors.toCollection(ArrayList::new));
				// Logged per header while the accumulated list is still empty, so the message
				// repeats until some header yields files.
				if (listFilesToSend.isEmpty()) {
					writeError(log,
							res.getString("Error_while_sending3") + " " + res.getString("email") + " " + docType + " "
									+ invoiceToSend.getInvoiceNumber() + billToCustomerNumber + ". "
									+ res.getString("File_s_not_found_"));
				}
			}
			// Only headers that produced files are updated. The address stored is derived from all
			// recipients by ContactPersonMailsService.
			if (!invoicesSent.isEmpty()) {
				//update the status and email address in invoiceHeader table
				updateInvoiceHeaderEmailStatusAndAdress(ih, ContactPersonMailsService.getAddressForUpdateInvoiceHeader(toEmails), invoicesSent, documentType);
			}
		}  catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " "
					+ ih.getInvoiceNumber() + billToCustomerNumber + " ";
			if (ex.getMessage() == null) {
				msg += res.getString("Check_your") + " " + res.getString("email") + " " + res.getString("settings") + "!";
			} else {
				msg += res.getString("Reason_") + ex.getMessage();
			}
			writeError(log, msg);
			ExceptionHandlerServer.handle(ex, msg);
		}
		return listFilesToSend;
	}

	/**
	 * Queues one statement message to toEmail and writes a sent row to the log. An error raised
	 * here is logged with the Statement text and passed to ExceptionHandlerServer.
	 */
	private void processStatementEmailInfo(ScheduledProcessLogFile log, List<String> listFilesToSend,
			EmailSetting emailSetting, InvoiceHeader ih, String billToCustomerNumber, String toEmail) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		try {
			fillMessageDetailsForStatement(ih, toEmail, emailSetting,
						listFilesToSend, res, log, billToCustomerNumber);
			writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, listFilesToSend);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			String msg = writeErrorWhenProcessEmailInfo(log, ih, billToCustomerNumber, res, ex, res.getString("Statement"));
			ExceptionHandlerServer.handle(ex, msg);
		}
	}

	/**
	 * Builds, logs and returns the standard failure text, so callers can pass the same text to the
	 * exception handler.
	 */
	private static String writeErrorWhenProcessEmailInfo(ScheduledProcessLogFile log, InvoiceHeader ih, String billToCustomerNumber, ABSResourceBundle res, Exception ex, String docType) throws Exception {
		String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " "
				+ ih.getInvoiceNumber() + billToCustomerNumber + " ";
		if (ex.getMessage() == null) {
			msg += res.getString("Check_your") + " " + res.getString("email") + " " + res.getString("settings") + "!";
		} else {
			msg += res.getString("Reason_") + ex.getMessage();
		}
		writeError(log, msg);
		return msg;
	}
	
	/**
	 * Client-invoice counterpart of processStatementEmailInfo. Failures are labelled with the
	 * clientInvoices text.
	 */
	private void processClientInvoiceEmailInfo(ScheduledProcessLogFile log, List<String> listFilesToSend,
			EmailSetting emailSetting, InvoiceHeader ih, String billToCustomerNumber, String toEmail) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		try {
			fillMessageDetailsForClientInvoice(ih, toEmail, emailSetting,
						listFilesToSend, res, log, billToCustomerNumber);
			writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, listFilesToSend);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			String msg = writeErrorWhenProcessEmailInfo(log, ih, billToCustomerNumber, res, ex, res.getString("clientInvoices"));
			ExceptionHandlerServer.handle(ex, msg);
		}
	}
	
	/**
	 * Temporarily replaces the subject on the shared EmailSetting with one filled in for this
	 * header, then builds the message. The template is restored afterwards, so the next header of
	 * the same business unit starts again from the #B, #D and #N placeholders.
	 */
	private void processInvoiceEmailInfo(
			int processType, ScheduledProcessLogFile log, List<String> listFilesToSend,
			EmailSetting emailSetting, InvoiceHeader ih, String billToCustomerNumber, String toEmail) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		try {
			String defaultSubject = emailSetting.getSubject();
			emailSetting.setSubject(calculateEmailSubject(ih, defaultSubject));
			fillMessageDetailsForInvoice(ih, toEmail, emailSetting,
					listFilesToSend, log, billToCustomerNumber, processType);
			emailSetting.setSubject(defaultSubject);
			writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, listFilesToSend);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			String msg = writeErrorWhenProcessEmailInfo(log, ih, billToCustomerNumber, res, ex, res.getString("Statement"));
			ExceptionHandlerServer.handle(ex, msg);
		}
		
	}

	/**
	 * Appends lightweight headers for a statement's invoices so their PDFs are attached too. The
	 * printable line count is checked against the global MAXSTATEMENTSIZEFOREMAIL setting on every
	 * call, before the document type test. Copies are added only for document type 2, when the
	 * debtor's billing info asks for invoice copies and the count is within the limit. For
	 * example, with a limit of 50, a statement with 51 lines logs msgInvoicesNotAttached and is
	 * sent without copies.
	 */
	private void addToInvoiceToSendForStatement(ScheduledProcessLogFile log, InvoiceHeader ih, int documentType,
			List<InvoiceHeader> listInvoicesToSend) throws ServerArchipelException {
		// add the invoice copies of a statement to the list of invoice headers to send by email
		int ssMAXSTATEMENTSIZEFOREMAIL = Main.getBean(SystemSettingsAndModulesMgr.class)
				.getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
		boolean checkSizeForInvoicesToAttach;
		if (pdStatementLine.getCountInvoiceLinesToPrintForStatement(ih.getInvoiceNumber()) > ssMAXSTATEMENTSIZEFOREMAIL) {
			String message = MessageFormat.format(ABSResourceBundle.getBundle("SendInvoice_Res").getString("msgInvoicesNotAttached"), 
					ih.getInvoiceNumber(), ssMAXSTATEMENTSIZEFOREMAIL);
			log.addMessageLine(message, 2);
			checkSizeForInvoicesToAttach = false;
		} else {
			checkSizeForInvoicesToAttach = true;
		}
		if (documentType == 2
				&& ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() && checkSizeForInvoicesToAttach) {
			List<DTOInvoiceHeaderForExport> dtoInvoicesToSend = pdInvoiceHeader.getInvoicesInfoForExport(ih.getInvoiceNumber(), false);
			for (DTOInvoiceHeaderForExport dtoInvoce : dtoInvoicesToSend) {
				InvoiceHeader tempIh = getInvoiceFromDTO(ih.getDebtor(), dtoInvoce);
				listInvoicesToSend.add(tempIh);
			}
		}
	}

	/**
	 * Renames PayByList.pdf in the folder, if present, to PayByList_ plus the current time in the
	 * sdf pattern. A failed rename is only written to the server log, and sending is not undone.
	 */
	private void renamePayByList(String folderExport, ABSResourceBundle res) {
		// rename the sent pay-by list
		File payByListFile = new File(folderExport, "PayByList.pdf");
		if (payByListFile.exists()) {
			boolean fileRenamed = payByListFile.renameTo(new File(folderExport,
					"PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
			if (!fileRenamed)
				ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));

		}
	}

	/**
	 * Validates each file of one header and overlays it before adding it. A single missing or
	 * unreadable file clears the whole list, so that header sends nothing.
	 */
	private static List<String> prepareFileListPerInvoice(ScheduledProcessLogFile log, ABSResourceBundle res, String docType,
			InvoiceHeader invoiceToSend, List<File> filesToSend) throws Exception {
		List<String> invoiceFileNames = new ArrayList<>();
		for (File fileSend : filesToSend) {
			String fileNameToSend = fileSend.getAbsolutePath();
			// Check if needed files exists
			File file = new File(fileNameToSend);
			if (!file.exists() || !file.canRead()) {
				writeError(log,
						res.getString("Error_while1") + res.getString("emailing") + " " + docType + " "
								+ invoiceToSend.getInvoiceNumber() + ". " + res.getString("File") + " " + fileNameToSend + " "
								+ res.getString("not_found_"));
				invoiceFileNames.clear();
				break;
			} else {
				prepareOverlayPdf(log, invoiceToSend, fileNameToSend);
				invoiceFileNames.add(fileNameToSend);
			}
		}
		return invoiceFileNames;
	}

	/**
	 * When EMAILMERGEPDF is positive, merges the files in creation-time order into <first invoice
	 * number>_invoicedocuments.pdf in the debtor folder and returns that file first. With the
	 * INVOICESCRIPT module, only paths containing .PDF in any case are merged, and the others are
	 * appended unmerged. For example, [a.pdf, b.xml] becomes [<n>_invoicedocuments.pdf, b.xml].
	 * With a setting of 0 or less, the list is returned unchanged.
	 */
	private List<String> processMergePdf(Plant plant, List<InvoiceHeader> invoicesFound, String folderExport,
        List<String> listFilesToSend) throws IOException, ServerArchipelException {
		if (listFilesToSend.isEmpty()) {
			return listFilesToSend;
		}
		int emailMergePDF = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EMAILMERGEPDF");
		boolean hasINVOICESCRIPT = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT);
	    List<String> mergedFilesToSend = new ArrayList<>();
		if (emailMergePDF > 0) {
			List<String> listFilesToMerge = this.getFilesInCreationTimestampOrder(listFilesToSend);
			List<String> otherFiles = new ArrayList<>();
			if (hasINVOICESCRIPT) {
				List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
				for (String checkFile: listFilesToMerge) {
					// This is a substring test, so any path containing .pdf anywhere counts as a
					// PDF.
					if (checkFile.toUpperCase().contains(".PDF")) {
						listFilesToMergeOnlyPDF.add(checkFile);
					} else {
						otherFiles.add(checkFile);
					}
				}				
				listFilesToMerge = listFilesToMergeOnlyPDF;
			}
			
			String pdfName = folderExport + invoicesFound.get(0).getInvoiceNumber() 
					+ "_invoicedocuments.pdf";
			PdfUtils.mergePdfFiles(pdfName, listFilesToMerge);
			mergedFilesToSend.add(pdfName);
			listFilesToSend = mergedFilesToSend;
			listFilesToSend.addAll(otherFiles);
 		}		
		return listFilesToSend;
	}
	
	/**
	 * Statement variant of the merge. A positive EMAILMERGEPDF takes the general merge path.
	 * Otherwise, if the debtor wants invoice copies attached and merged, the ordered files become
	 * Statement_<n>_InvoiceCopies.pdf, and that single file is sent. In all other cases the files
	 * go out unmerged.
	 */
	private List<String> processMergePdfStatement(Plant plant, ArrayList<InvoiceHeader> invoicesFound, InvoiceHeader ih, String folderExport,
	        List<String> listFilesToSend) throws IOException, ServerArchipelException {
		if (listFilesToSend.isEmpty()) {
			return listFilesToSend;
		}
		int emailMergePDF = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EMAILMERGEPDF");
		if (emailMergePDF > 0) {
			return processMergePdf(plant, invoicesFound, folderExport, listFilesToSend);
		}
		if (ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()
				&& ih.getDebtor().getCustomerBillingInfo().isMergePDF()) {
			List<String> mergedFilesToSend = new ArrayList<>();
			
			// Orders the paths in place before merging, using the order rule of
			// MessageStatementService.
			messageStatementService.orderInvoicesForMerge(listFilesToSend);
			
			//logging for RAM Memory usage 
			Runtime rt = Runtime.getRuntime();
			long freeMemory = rt.freeMemory();
			long totalMemory = rt.totalMemory();
			
			logger.debug("EXTRA LOGGING Info before merging to PDF : Plant code %s, customer number %s, invoice number %s, listFilesToSend size %i, memory available: %d mb",
					plant.getCode(), ih.getDebtor().getNumber(), invoicesFound.get(0).getInvoiceNumber(), listFilesToSend.size(),(totalMemory - freeMemory) / (1024 * 1024));

			String documentName = "Statement_" + invoicesFound.get(0).getInvoiceNumber() + "_InvoiceCopies.pdf" ;
			// A merged file from an earlier run contains _<n>_ and is therefore selected by
			// filterFilesToSend. It is removed from the inputs before being overwritten.
			listFilesToSend.removeIf(p -> p.contains(documentName));			
			PdfUtils.mergePdfFiles(folderExport + documentName,
					listFilesToSend);
	
			mergedFilesToSend.add(folderExport + documentName);
			return mergedFilesToSend;
		}
		return listFilesToSend;
	}

	/**
	 * Stamps the business unit's invoice PDF template onto the whole file and writes the result
	 * over it. Files whose name contains acceptgiro, and headers without a template, are left
	 * alone. An IOException is logged, and the file is still sent without the overlay.
	 */
	private static void prepareOverlayPdf(ScheduledProcessLogFile log, InvoiceHeader invoiceToSend, String fileNameToSend)
			throws Exception {
		String pdfTemplatePath = invoiceToSend.getInvoiceBusinessUnit().getInvoicePdfTemplate();
		if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty() &&
				!fileNameToSend.toLowerCase().contains("acceptgiro")) {
			try {
				PdfUtils.overlayPdfWholeDocument(fileNameToSend, pdfTemplatePath, fileNameToSend);
			} catch (IOException e) {
				writeError(log, "Problem with adding the overlay to the document. Message: " + e.getMessage());
			}
		}
	}

	/**
	 * Selects the header's files from the debtor folder. A file is a candidate if its bare name is
	 * paybylist.pdf, or if its lowercased path contains _<number>. or _<number>_. For 1234,
	 * invoice_1234.pdf and statement_1234_invoicecopies.pdf match but invoice_12345.pdf does not.
	 * Callers confirm the folder exists first, since the listing is iterated directly.
	 */
	private List<File> filterFilesToSend(InvoiceHeader ih, int processType, Plant plant) throws ServerArchipelException {
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
		if (!pdfExportPath.endsWith(File.separator))
			pdfExportPath += File.separator;
		File folderWithExports = new File(pdfExportPath + ih.getDebtor().getNumber() + File.separator);
		final long invoiceNumberToSend = ih.getInvoiceNumber();
		File[] selectedFiles = folderWithExports.listFiles(pathname -> {
			String fileName1 = pathname.getAbsolutePath().toLowerCase();
			// The pay-by list is matched on the bare file name; invoice files match on the number
			// between _ and . or _ in the full path.
			return ("paybylist.pdf".equals(pathname.getName().toLowerCase())) || fileName1.contains("_" + invoiceNumberToSend + ".")
					|| fileName1.contains("_" + invoiceNumberToSend + "_");
		});
		// Set when EMAILMERGEPDF is 2 and the header's parent ID is neither -999 nor its own ID.
		// The header's invoice_<n>.pdf is then left out.
		boolean excludeChildInvoiceFile = 
				systemSettingsAndModulesMgr.getIntSettingValue(plant, "EMAILMERGEPDF")
				== 2
				&& ih.getParentInvoiceHeaderID() != -999L && ih.getParentInvoiceHeaderID() != ih.getID();
		boolean mergePDFandAttachInvoiceCopies = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() 
				&& ih.getDebtor().getCustomerBillingInfo().isMergePDF();
		boolean sendStatement = (processType == 22);
		// True only for statement runs, process 22, on a header of document type 1 whose debtor
		// merges attached invoice copies. It decides whether the dated or the undated invoice file
		// is taken.
		boolean checkInvoiceDate = sendStatement && ih.getDocumentType() == 1 && mergePDFandAttachInvoiceCopies;
		
		List<File> filesPerInvoiceNumber = new ArrayList<>();
		for (File f : selectedFiles) {
			String fileName = f.getAbsolutePath().toLowerCase();
			// Applies these rules in order. Non-PDF files are allowed only with INVOICESCRIPT.
			// Purchaseorder files are excluded in process 25. invoice_<n>.pdf is excluded for
			// document type 2 headers and when excludeChildInvoiceFile is set.
			// invoice_<n>_<invoice date>.pdf is kept only when checkInvoiceDate is true, and
			// invoice_<n>.pdf only when it is false. Duplicates are dropped.
			if ((systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICESCRIPT) || fileName.endsWith(".pdf"))
					&& (processType != 25 || fileName.indexOf("purchaseorder") < 0)
					&& (ih.getDocumentType() != 2
							|| !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))
					&& (!excludeChildInvoiceFile
							|| !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))
					&& (checkInvoiceDate || !fileName.endsWith("invoice_" + invoiceNumberToSend + "_" + ih.getInvoiceDate() + ".pdf"))
					&& (!checkInvoiceDate || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf")) 	
					&& !filesPerInvoiceNumber.contains(f))
				filesPerInvoiceNumber.add(f);
		}

		return filesPerInvoiceNumber;
	}

	/**
	 * Builds an in-memory header for one invoice copy with only the fields that file selection and
	 * overlay read: ID, number, parent ID, date, document type, and a fresh BusinessUnit holding
	 * just the PDF template. Sharing the statement's debtor makes filterFilesToSend search the
	 * statement debtor's folder.
	 */
	private static InvoiceHeader getInvoiceFromDTO(Debtor debtor, DTOInvoiceHeaderForExport dtoInvoce) {
		InvoiceHeader tempIh = new InvoiceHeader(dtoInvoce.getID());
		tempIh.setInvoiceNumber(dtoInvoce.getInvoiceNumber());
		tempIh.setParentInvoiceHeaderID(dtoInvoce.getParentInvoiceHeaderID());
		tempIh.setInvoiceBusinessUnit(new BusinessUnit());
		tempIh.getInvoiceBusinessUnit().setInvoicePdfTemplate(dtoInvoce.getInvoicePdfTemplate());
		tempIh.setInvoiceDate(dtoInvoce.getInvoiceDate());
		tempIh.setDocumentType(dtoInvoce.getDocumentType());
		tempIh.setDebtor(debtor);
		return tempIh;
	}
	
	/**
	 * Returns a new mutable list sorted by file creation time, oldest first. If the attributes of
	 * a pair cannot be read, the error is logged and the two files compare as equal.
	 */
	public List<String> getFilesInCreationTimestampOrder(List<String> files) {
		Comparator<String> comparator = (f1, f2) -> {
			try {
				BasicFileAttributes attr1 = Files.readAttributes(Paths.get(f1), BasicFileAttributes.class);
				BasicFileAttributes attr2 = Files.readAttributes(Paths.get(f2), BasicFileAttributes.class);
				return attr1.creationTime().compareTo(attr2.creationTime());
			} catch (IOException e) {
				logger.error("", e);
			}
		    return 0;
		};
		
		List<String> filesInOrder = new ArrayList<>();
		
		filesInOrder.addAll(files.stream().sorted(comparator).toList());
		
		return filesInOrder;
	}
	
	/**
	 * Fills the subject placeholders #B, #D and #N for one header. For example, "Inv #N #B" for
	 * invoice 77 with debtor 500, parent ID -999 and a different own ID: #B becomes 500, giving
	 * "Inv #N 500", and then #N becomes 77, giving "Inv 77 500".
	 */
	private String calculateEmailSubject(InvoiceHeader ih, String subject) {
		List<Long> listInvoiceNumbersForTemplate = new ArrayList<Long>();
		boolean hasBillToTemplate = subject.contains("#B");
		boolean hasDelToTemplate = subject.contains("#D");
		boolean hasInvoiceNumberTemplate = subject.contains("#N");
		if (hasInvoiceNumberTemplate) {
			messageInvoiceService.addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(),
					ih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
		}
		String newSubject = subject;
		if (hasDelToTemplate || hasBillToTemplate) {
			// A header that is its own parent uses the debtor number for whichever of #D or #B
			// comes first. When both are present, only the earlier one is replaced.
			if (ih.getParentInvoiceHeaderID() == ih.getID()) {
				newSubject = replaceCustomerInEmailSubjectTemplate(subject, ih.getDebtor().getNumber(), true, true);
			} else {
				// Otherwise #D takes the customer number, and #B then takes the debtor number in
				// the already updated subject.
				if (hasDelToTemplate)
					newSubject = replaceCustomerInEmailSubjectTemplate(subject, ih.getCustomer().getNumber(), true, false);
				if (hasBillToTemplate) 
					newSubject = replaceCustomerInEmailSubjectTemplate(newSubject, ih.getDebtor().getNumber(), false, true);
			}
		}
		// #N becomes the invoice number when the parent ID is -999 or the header's own ID. For any
		// other header the tag is removed.
		if (hasInvoiceNumberTemplate) {
			newSubject = replaceInvoiceNumberInEmailSubjectTemplate(newSubject,
					ih.getParentInvoiceHeaderID() == -999L || ih.getParentInvoiceHeaderID() == ih.getID() ? Long.valueOf(ih.getInvoiceNumber()) : null);
		}
		return newSubject;
	}

	/**
	 * Replaces one two-character tag with the customer number, or removes it when the number is
	 * null; a null subject gives an empty string. Positions of 0 or less count as absent, so a tag
	 * at the very start stays. For example, "Invoice #B" with 1234 and replaceBillTo only finds #B
	 * at 8, giving "Invoice 1234". With both flags, or when the requested tag is missing, the
	 * earliest tag present is replaced.
	 */
	public static String replaceCustomerInEmailSubjectTemplate(String subject, Long customerNumber, boolean replaceDelTo, boolean replaceBillTo) {
		String newSubject = subject == null ? "" : subject; 
		int posDelTo = newSubject.indexOf("#D");
		int posBillTo = newSubject.indexOf("#B");
		if (posDelTo <= 0 && posBillTo <= 0) {
			return newSubject;
		}
		if (replaceDelTo && !replaceBillTo && posDelTo > 0)
			return newSubject.substring(0, posDelTo) + (customerNumber != null ? customerNumber : "")
					+ (posDelTo + 2 < newSubject.length() ? newSubject.substring( posDelTo + 2, newSubject.length()) : "");
		if (!replaceDelTo && replaceBillTo && posBillTo > 0)
			return newSubject.substring(0, posBillTo) + (customerNumber != null ? customerNumber : "")
					+ (posBillTo + 2 < newSubject.length() ? newSubject.substring( posBillTo + 2, newSubject.length()) : "");
		
		int pos = calculatePosSubject(posDelTo, posBillTo);
		return (pos > 0 ? newSubject.substring(0, pos) : "") + (customerNumber != null ? customerNumber : "")
				+ (pos + 2 < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
	}

	/**
	 * When both tags are found, returns the smaller index. When neither is found, returns 0. When
	 * only one is found, returns its index; for example, -1 and 8 give 8.
	 */
	private static int calculatePosSubject(int posDelTo, int posBillTo) {
		if (posDelTo > 0 && posBillTo > 0) {
			return Math.min(posDelTo, posBillTo);
		} else if (posDelTo <= 0 && posBillTo <= 0) {
			return 0;
		} else {
			return Math.max(posDelTo, posBillTo);
		}
	}
	
	/**
	 * When both the run and the header are document type 2, writes EMAILSTATUS 2 only to the
	 * statement header. Otherwise it writes it to each sent header and stores toEmail in
	 * EMAILADDRESS wherever a header had none. The last branch does the same for ih alone when no
	 * sent list is given.
	 */
	private void updateInvoiceHeaderEmailStatusAndAdress(InvoiceHeader ih, String toEmail, List<InvoiceHeader> invoicesSent, int documentType) throws ServerArchipelException {
		if (documentType == 2 && ih.getDocumentType() == 2) {
			pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), 4);
		} else if (invoicesSent != null && !invoicesSent.isEmpty()) {
			for(InvoiceHeader ihSent : invoicesSent) {
				pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ihSent.getID(), Integer.valueOf(2), 4);
				if (ihSent.getEmailAddress() == null && toEmail != null) {
					pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ihSent.getID(), toEmail, 12);
				}
			}
		} else {
			pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), Integer.valueOf(2), 4);
			if (ih.getEmailAddress() == null && toEmail != null) {
				pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ih.getID(), toEmail, 12);
			}
		}
	}
	
	/**
	 * Replaces the first #N with the number, or deletes it when the number is null. For example,
	 * "Inv #N" with 77 gives "Inv 77", and with null gives "Inv ". The subject must contain #N,
	 * which calculateEmailSubject checks before calling.
	 */
	public static String replaceInvoiceNumberInEmailSubjectTemplate(String subject, Long invoiceNumber) {
		if (subject == null) {
			return "";
		}
		String newSubject = subject;
		int posInvoiceNrs = newSubject.indexOf("#N");
		if(invoiceNumber != null) {
			newSubject = subject.substring(0, posInvoiceNrs) + invoiceNumber + subject.substring(posInvoiceNrs + 2, subject.length());
		} else {
			newSubject = subject.substring(0, posInvoiceNrs) + subject.substring(posInvoiceNrs + 2, subject.length());
		}
		return newSubject;
	}
	
	/**
	 * Creates a message under source ProcessEmailStatements for the header's business unit, adds
	 * the email from the setting, attaches the files and links the message to the statement
	 * header. Errors are logged and handled here rather than rethrown, so
	 * processStatementEmailInfo goes on to write its sent row.
	 */
	private void fillMessageDetailsForStatement(InvoiceHeader statementHeader, String toEmail,
			EmailSetting emailSetting, List<String> fileNamesToSend, ABSResourceBundle res, ScheduledProcessLogFile log, String billToCustomerNumber)
					throws Exception {
		try {
			Message message = messageService.createMessageWithBusinessUnit("ProcessEmailStatements", 1, statementHeader.getInvoiceBusinessUnit().getID());
			messageService.createMessageEmailWithSettings(message, toEmail, emailSetting);
			messageInvoiceService.createMessageAttachment(fileNamesToSend, null, message);
			pdMessage.createDocumentMessageLink(statementHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
		} catch (Exception e) {
			String msgErr = res.getString("Error_while_sending") + " " + getDocumentTypeText(res, 22) + " " + statementHeader.getInvoiceNumber() + " to customer number" + billToCustomerNumber + ". " + e.getMessage();
			writeError(log, msgErr);
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Same steps as the statement variant, under source ProcessEmailClientInvoices. Failures are
	 * labelled with the clientInvoices text.
	 */
	private void fillMessageDetailsForClientInvoice(InvoiceHeader invoiceHeader, String toEmail,
			EmailSetting emailSetting, List<String> fileNamesToSend, ABSResourceBundle res, ScheduledProcessLogFile log, String billToCustomerNumber)
					throws Exception {
		try {
			Message message = messageService.createMessageWithBusinessUnit("ProcessEmailClientInvoices", 1, invoiceHeader.getInvoiceBusinessUnit().getID());
			messageService.createMessageEmailWithSettings(message, toEmail, emailSetting);
			messageInvoiceService.createMessageAttachment(fileNamesToSend, null, message);
			pdMessage.createDocumentMessageLink(invoiceHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
		} catch (Exception e) {
			String msgErr = res.getString("Error_while_sending") + " " + getDocumentTypeText(res, 138) + " " + invoiceHeader.getInvoiceNumber() + " to customer number" + billToCustomerNumber + ". " + e.getMessage();
			writeError(log, msgErr);
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * Same steps under the message source from getMessageSource(processType). Failures are
	 * labelled with the Invoices text.
	 */
	private void fillMessageDetailsForInvoice(InvoiceHeader invoiceHeader, String toEmail,
			EmailSetting emailSetting, List<String> fileNamesToSend, ScheduledProcessLogFile log, String billToCustomerNumber, int processType)
					throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		try {
			Message message = messageService.createMessageWithBusinessUnit(getMessageSource(processType), 1, invoiceHeader.getInvoiceBusinessUnit().getID());
			messageService.createMessageEmailWithSettings(message, toEmail, emailSetting);
			messageInvoiceService.createMessageAttachment(fileNamesToSend, null, message);
			pdMessage.createDocumentMessageLink(invoiceHeader.getID(), message.getID(), "INVOICEHEADERMESSAGE");
		} catch (Exception e) {
			String msgErr = res.getString("Error_while_sending") + " " + res.getString("Invoices") + " " + invoiceHeader.getInvoiceNumber() + " to customer number" + billToCustomerNumber + ". " + e.getMessage();
			writeError(log, msgErr);
			ExceptionHandlerServer.handle(e);
		}
	}
	
	/**
	 * A pay-by message has no invoice header. The message is therefore built, given the customer's
	 * default invoice business unit and persisted with pdMessage.create, and no document link is
	 * created.
	 */
	private void fillMessageDetailsForPayByCust(Customer cust, String toEmail,
			EmailSetting emailSetting, List<String> fileNamesToSend, ABSResourceBundle res, ScheduledProcessLogFile log, int processType)
					throws Exception {
		try {
			Message message = messageService.buildMessage(getMessageSource(processType), 1);
			message.setBusinessUnitID(cust.getDefaultInvoiceBU().getID());
			pdMessage.create(message);
			messageService.createMessageEmailWithSettings(message, toEmail, emailSetting);
			messageInvoiceService.createMessageAttachment(fileNamesToSend, null, message);
		} catch (Exception e) {
			String msgErr = res.getString("Error_while_sending") + " " + getDocumentTypeText(res, processType) + " for customer number" + cust.getNumber() + ". " + e.getMessage();
			writeError(log, msgErr);
			ExceptionHandlerServer.handle(e);
		}
	}
	
	
	/**
	 * 22 gives ProcessEmailStatements, 25 gives ProcessEmailDirectInvoices, and any other value
	 * gives ProcessEmailInvoices.
	 */
	private static String getMessageSource(int processType) {
		if (processType == 22)
			return "ProcessEmailStatements";
		return (processType == 25 ? "ProcessEmailDirectInvoices" : "ProcessEmailInvoices");
	}

	/**
	 * Sets the job's plant to the process plant first, so the plant code in the log name comes
	 * from that plant. The log is named BatchEmail, then the document type text, then _ and the
	 * plant code, and is stamped with the current time. Without a job, the ID is -1 and the
	 * destination is 1. With a job, the destination is 2 when it also writes to a file and 0
	 * otherwise.
	 */
	private static ScheduledProcessLogFile prepareLog(PlantProcess plantProcess, String docType) throws ServerArchipelException {
		AbsLogProcessJob absLogProcessJob = plantProcess.getAbsLogProcessJob();
		if (absLogProcessJob != null)
			absLogProcessJob.setPlant(plantProcess.getPlant());
		int systemSettingLogDestination = 1;
		String plantIdStrForFileName ="";
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			systemSettingLogDestination = (absLogProcessJob.isWriteAlsoInFile()) ? 2 : 0;
			plantIdStrForFileName = "_" + absLogProcessJob.getPlant().getCode();
		}
		return new ScheduledProcessLogFile("BatchEmail" + docType + plantIdStrForFileName,
				ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);
				
	}
	
	/**
	 * Writes at level -1. A failure in addMessageLine is handed to ExceptionHandlerServer.handle
	 * instead of propagating from here.
	 */
	private static void write(ScheduledProcessLogFile log, String msg) throws Exception {
		try { log.addMessageLine(msg, -1, true); }
		catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
	}
	
	/**
	 * Same as write but at level 3, which every failure line in this class uses.
	 */
	private static void writeError(ScheduledProcessLogFile log, String msg) throws Exception {
		try { log.addMessageLine(msg, 3, true); }
		catch (Exception ex) { ExceptionHandlerServer.handle(ex); }
	}
	
	// Builds the column header line of the log
	private static String getHeader(ABSResourceBundle res) {
		// Each column name is padded with RIGHT mode, truncated to its COL_SIZES width and
		// followed by a space.
		String[] colNames = {res.getString("Customer") + "#", res.getString("Name"), res.getString("Send_to"), res.getString("Filename")};
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < colNames.length; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder,
					fill(colNames[i], COL_SIZES[i], RIGHT, true) + " ");
		}
		return builder.toString();
	}
	
	private static void writeHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
		String s = getHeader(res);
		write(log, s);
	}
	
	/**
	 * The customer number is padded with LEFT mode in 10 columns without truncation, and the name
	 * with RIGHT mode cut at 40 characters. The address and each file name are trimmed after
	 * padding, so they keep their full length rather than a fixed width.
	 */
	private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, List<String> listFilesToSend) {
		String s = fill("" + customerNumber, COL_SIZES[0], LEFT, false) + " ";
		s += fill(customerName, COL_SIZES[1], RIGHT, true) + " ";
		s += fill(sendTo, COL_SIZES[2], RIGHT, false).trim() + "  ";
		StringBuilder builder = new StringBuilder();
		for (String filename : listFilesToSend) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder, " " +  fill(filename, COL_SIZES[3], RIGHT, false).trim() + " ");
		}
		s += builder.toString();
		return s;
	}
	
	private static void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo, List<String> listFilesToSend) throws Exception {
		String s = getMsgEmailSent(customerNumber, customerName, sendTo, listFilesToSend);
		write(log, s);
	}
	
	/**
	 * Gets the IDs of the plant's statements still to export, reads STATEMENTSORTING and passes
	 * both to StatementGeneratorProcess.printAndExportStatements, before any statement is read for
	 * sending.
	 */
	private void exportStatementsToPDF(PlantProcess plantProcess, Plant plant) throws Exception {
		List<Long> statementsToExport = pdInvoiceHeader.getStatementsForExportToPdf(plant.getID(), false);
		int sortOn = systemSettingsAndModulesMgr.getIntSettingValue(plant, "STATEMENTSORTING");
		Main.getBean(StatementGeneratorProcess.class).printAndExportStatements(null, statementsToExport, sortOn, null, plantProcess);
	}
	
	// Functions to format strings
	public static String fill(int no) {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < no; i++)
			ABSStringUtils.concatenateStringsToStringBuilder(builder, " ");
		return builder.toString();
	}
	
	/** Return a string filled to a specific number to be aligned in report field.
	 * @param value initial value
	 * @param columns length which has to be return
	 * @param padding padding mode (LEFT, RIGHT or CENTER)
	 * @param truncate true if the string must be truncated
	 */
	public static String fill(String value, int columns, int padding, boolean truncate) {
		// A null value gives a blank field of the full width.
		if(value == null) return fill(columns);
		String s = "";
		s = value.trim();
		if(truncate && s.length() > columns) s = s.substring(0, columns);
		// spaces is used only by CENTER. For example, "abc" in 6 columns leaves 3 spaces, 2 before
		// and 1 after, giving "  abc ". An unknown padding mode returns the trimmed value
		// unpadded.
		int spaces = columns - s.length();
		if(spaces < 0) spaces = 0;
		String s1;
		switch(padding) {
		case LEFT: s1 = ABSStringUtils.LeftPad(s, columns, ' '); break;
		case RIGHT: s1 = ABSStringUtils.rightPad(s, columns, ' '); break;
		case CENTER: s1 = fill(spaces - spaces / 2) + s + fill(spaces / 2); break;
		default: s1 = s; break;
		}
		return s1;
	}
	
	/**
	 * @return the message type text based on the process type.
	 */
	private static String getDocumentTypeText(ABSResourceBundle res, int processType) {
		// 22 gives the Statements text, 138 gives clientInvoices, and any other value gives
		// Invoices.
		if (processType == 22)
			return res.getString("Statements");
		if (processType == 138)
			return res.getString("clientInvoices");
		return res.getString("Invoices");
	}
	
	/**
	 * 138 gives 3; 21 and 25 give 1; every other value, including 22, gives 2. The document type
	 * drives the file filtering, invoice copies, the size check and the status updates.
	 */
	private static int getDocumentType(int processType) {
		if (processType == 138)
			return 3;
		return processType != 21 && processType != 25 ? 
				2 : 1;
	}
	
	/**
	 * Generates PDFs for client invoices waiting for export. The two setting flags fall back to
	 * false if reading them fails. Zero-amount invoices are skipped unless both SETTLEMENTACTIVE
	 * and DIRECTUSEMAILFULLCREDITIN are on. With AMMCUSTOM, only debtors that opt for email are
	 * exported. A successful export sets EMAILSTATUS to 1.
	 */
	private void exportClientInvoicesToPDF(long plantID, String pdfExportPath) throws Exception {
		boolean ssSETTLEMENTACTIVE = false;
		boolean ssDIRECTUSEMAILFULLCREDITIN = false;
		try {
			ssSETTLEMENTACTIVE = systemSettingsAndModulesMgr.getBooleanSettingValue(new Plant(plantID), "SETTLEMENTACTIVE");
			ssDIRECTUSEMAILFULLCREDITIN = systemSettingsAndModulesMgr.getBooleanSettingValue("DIRECTUSEMAILFULLCREDITIN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + ssSETTLEMENTACTIVE +
					"DIRECTUSEMAILFULLCREDITIN = " + ssDIRECTUSEMAILFULLCREDITIN);
		}
		List<InvoiceHeader> invoicesForExportToPdf = pdInvoiceHeader.getClientInvoicesToExportToPDF();
		if (ABSCollectionsUtils.isEmpty(invoicesForExportToPdf))
			return;
		String pdfInvoiceFileName = null;
		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		// The report sender is prepared once for the whole loop, with the export root as its
		// target.
		sendReportsFromServer.initialize(pdfExportPath, 0);
		for (InvoiceHeader invoiceToExportPdf : invoicesForExportToPdf) {
			pdInvoiceHeader.loadInfo(invoiceToExportPdf);
			// Equivalent to an amount of 0 and not both flags on. For example, settlement on with
			// the credit flag off still skips the invoice.
			if ((invoiceToExportPdf.getPayThisAmount() == 0)
					&& (!ssSETTLEMENTACTIVE || ssSETTLEMENTACTIVE && !ssDIRECTUSEMAILFULLCREDITIN))
				continue;
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AMMCUSTOM)
					&& !debtorHasExportToPDF(invoiceToExportPdf)) {
				continue;
			}
			Language language =  pdLanguage.getLanguageForCustomer(invoiceToExportPdf.getCustomer().getID());
			try {
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getID(),
						0);
				pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceToExportPdf,
							reportRunID, language.getCode(), false, null);
				if (pdfInvoiceFileName != null) {
					pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceToExportPdf.getID(),
							Integer.valueOf(1), 4);
				}
			} catch (Exception e) {
				// An export error with a failed connection test is rethrown and stops the
				// remaining exports. Otherwise it is logged and the loop goes on.
				if (!sendReportsFromServer.testConnection()) {
					throw e;// no connection to the report server, nothing to do, so stop here!
				} else {
					ExceptionHandlerServer.handleWithLogOnly(e, 
							"error in creating pdf invoicenum = " + invoiceToExportPdf.getID());
				}
			}
		}
	}

	/**
	 * When the debtor has no billing info, it is loaded through getCustomerInfoForPrint and kept
	 * on the debtor. Returns true when either invoice or direct invoice email sending is enabled.
	 * A missing customer or any exception gives false.
	 */
	private boolean debtorHasExportToPDF(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		try {
			if (invoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
				Customer cust = pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader.getID());
				if (cust == null)
					return false;
				invoiceHeader.getDebtor().setCustomerBillingInfo(cust.getCustomerBillingInfo());
			}
			boolean sendPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendInvoiceByEmail();
			boolean sendDirectPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();
			return sendPDFByEmail || sendDirectPDFByEmail;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
			return false;
		}
	}
	
	
	/**
	 * Job for client invoices, process type 138. Unlike the statement job, an export failure is
	 * logged and sending continues. It sends no pay-by lists and does no size check or pay-by
	 * rename. A failure while ending the log is handled rather than thrown.
	 */
	public void sendClientInvoicesByMailAgent(PlantProcess plantProcess) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		Plant plant = plantProcess.getPlant();
		ScheduledProcessLogFile log = null; 
		List<InvoiceHeader> invoices = new ArrayList<>();
		String pdfExportPath = this.getExportPdfPathFromSS(plant);
		String docType = res.getString("clientInvoices");
		
		try {
			log = prepareLog(plantProcess, docType);
			try {
				exportClientInvoicesToPDF(plant.getID(), pdfExportPath);
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while1") + " " + res.getString("msgExporting_pdf") + " "
		    			+ res.getString("Reason_") + " " + ex.getMessage());
	    	}
	    	invoices = getInvoices(res, plantProcess, log);
			if (invoices.isEmpty()) {
				writeErrorLogWhenNoDataToProcess(res, log, false, docType);
			} else {
		        EmailSetting emailSetting = null;
		        boolean hasHeader = false;
		        int sendSuccess = 0;
		        List<BusinessUnit> buToProcess = invoices.stream().map(ih -> ih.getInvoiceBusinessUnit()).distinct().toList();
		        Map<Long, EmailSetting> emailSettingsPerBU = this.getEmailSettingPerBU
		        		(res, log, 138, buToProcess);
		        List<InvoiceHeader> invoicesWithEmailSettings 
		        			= invoices.stream().filter(ih -> emailSettingsPerBU.containsKey(ih.getInvoiceBusinessUnit().getID())).toList();
		
		        for (InvoiceHeader ih : invoicesWithEmailSettings) {
					emailSetting = emailSettingsPerBU.get(ih.getInvoiceBusinessUnit().getID());
					ih.setInvoiceBusinessUnit(emailSetting.getBusinessUnit());
					ArrayList<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();
					invoicesFound.add(ih);
					
					String billToCustomerNumber = messageInvoiceService.getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
					// SETTLEMENTACTIVE is read again for every header.
					List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE"));
					if(toEmails.isEmpty()) {
						writeError(log, res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber()
								+ billToCustomerNumber + ". " + res.getString("To_Email_not_found_"));
					}
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
					if (!toEmails.isEmpty()
							&& this.checkFolderExport(folderExport, res, log, docType, ih, billToCustomerNumber)) {
						if (hasHeader == false) {
							writeHeader(log, res);
							hasHeader = true;
						}
						List<String> listFilesToSend = this.getFileNameToSendAndUpdateInvoice(
								138, plant, log, invoicesFound, ih, billToCustomerNumber, toEmails);
						// Uses the general merge only; the statement-specific merging of invoice
						// copies does not apply here.
						listFilesToSend = this.processMergePdf(plant, invoicesFound, folderExport, listFilesToSend);
						if (listFilesToSend.isEmpty()) {
							writeError(log, res.getString("msgNoFileFound"));
							pdInvoiceHeader.updateEmailStatus(ih.getID(), 1);
							continue;
						}
						for (String toEmail : toEmails) {
							processClientInvoiceEmailInfo(log, listFilesToSend, emailSetting, ih, billToCustomerNumber, toEmail);
						}
						sendSuccess++;
					}
				}
		        
				// The pay-by totals are fixed at zero, since this job never sends pay-by lists.
				int sendErrors = (invoices.size() - sendSuccess);
				int sendErrorsCust = 0;
				int sendSuccessCust = 0;
			    this.writeFinalInfoToLog(log, false, docType, sendErrors, sendSuccess, sendErrorsCust, sendSuccessCust);
			    
				if (sendErrors > 0) {
					plantProcess.setStatus(6);
				}
			}
		}finally {
			try {
				if (log != null) 
					log.end();
			}catch (Exception ex) {ExceptionHandlerServer.handle(ex, ex.getMessage());}
			
		}
	}
	
	/**
	 * Job for invoices, using the process ID as process type, so 21 and 25 give document type 1.
	 * Headers are grouped by recipient set: consolidated invoices, split-up invoices that share
	 * addresses, or the header alone. Each group goes out as one message to the joined addresses
	 * of its key.
	 */
	public void sendInvoicesByMailAgent(PlantProcess plantProcess) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		Plant plant = plantProcess.getPlant();
		ScheduledProcessLogFile log = null; 
		List<InvoiceHeader> invoices = new ArrayList<>();
		List<Customer> payByCustomers = new ArrayList<>();
		boolean hasExtInvoicesTralFors = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTINVOICESTRALFORS);
		String pdfExportPath = this.getExportPdfPathFromSS(plant);
		String docType = res.getString("Invoices");
		try {
			log = prepareLog(plantProcess, docType);
			// Exports pending invoices first. Unlike the client invoice job, a failure here aborts
			// the run.
			exportInvoicesToPDF(plantProcess, pdfExportPath);
			invoices = getInvoices(res, plantProcess, log);
			payByCustomers = getPayByCustomers(res, plantProcess, log, hasExtInvoicesTralFors);

			if (invoices.isEmpty() && payByCustomers.isEmpty()) {
				writeErrorLogWhenNoDataToProcess(res, log, hasExtInvoicesTralFors, docType);
			} else {
		        EmailSetting emailSetting = null;
		        boolean hasHeader = false;
		        int sendSuccess = 0;
		        int processType = (int)plantProcess.getProcess().getID();
		        List<BusinessUnit> buToProcess = invoices.stream().map(ih -> ih.getInvoiceBusinessUnit()).distinct().toList();
		        Map<Long, EmailSetting> emailSettingsPerBU = this.getEmailSettingPerBU
		        		(res, log, processType, buToProcess);
		        List<InvoiceHeader> invoicesWithEmailSettings 
		        			= invoices.stream().filter(ih -> emailSettingsPerBU.containsKey(ih.getInvoiceBusinessUnit().getID())).toList();
		        // Outside process 25, only headers whose parent ID is -999 or their own ID enter
		        // this loop.
		        if (processType != 25)
		        	invoicesWithEmailSettings = invoicesWithEmailSettings.stream().filter(ih -> (ih.getParentInvoiceHeaderID() == -999L || ih.getID() == ih.getParentInvoiceHeaderID())).toList();
		        
		        // Numbers of invoices already handled as split-up groups during this run.
		        // getSplitUpInvoices checks it, so a group is not sent twice when several of its
		        // members are in the list.
		        List<Long> checkedInvoices = new ArrayList<Long>();
		        boolean isSettlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		        // A value of 1 enables split-up grouping in getInvoicesToEmail.
		        int ssInvCombined = systemSettingsAndModulesMgr.getIntSettingValue(plant, "EMAILCOMBINEPERIODINVOICE");
		        
		        for (InvoiceHeader ih : invoicesWithEmailSettings) {
					emailSetting = emailSettingsPerBU.get(ih.getInvoiceBusinessUnit().getID());
					ih.setInvoiceBusinessUnit(emailSetting.getBusinessUnit());
					Map<String, List<InvoiceHeader>> invoicesFoundPerEmails = this.getInvoicesToEmail(processType, res, checkedInvoices, ih, isSettlementActive, ssInvCombined, log);
					// An empty map means this header's split-up group was already handled.
					if(invoicesFoundPerEmails.isEmpty())
						continue;
					
					String billToCustomerNumber = messageInvoiceService.getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
					// The header's own recipients decide whether anything is sent at all. Each
					// group below is addressed to its own key.
					List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActive);
					
					if(toEmails.isEmpty()) {
						writeError(log, res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("To_Email_not_found_"));
					}
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
					if (!toEmails.isEmpty() && this.checkFolderExport(folderExport, res, log, docType, ih, billToCustomerNumber)) {
						if (hasHeader == false) {
							writeHeader(log, res);
							hasHeader = true;
						}
						for (Map.Entry<String, List<InvoiceHeader>> invPerEmail : invoicesFoundPerEmails.entrySet()) {		
							List<String> listFilesToSend = this.getFileNameToSendAndUpdateInvoice(
									processType, plant, log, invPerEmail.getValue(), ih, billToCustomerNumber, toEmails);
							listFilesToSend = this.processMergePdf(plant, invPerEmail.getValue(), folderExport, listFilesToSend);
							if (listFilesToSend.isEmpty()) {
								writeError(log, res.getString("msgNoFileFound"));
								pdInvoiceHeader.updateEmailStatus(ih.getID(), 1);
								continue;
							}
							// The key is the sorted recipient list joined by ";", passed as one
							// toEmail value.
							processInvoiceEmailInfo(processType,  log, listFilesToSend, emailSetting, ih, billToCustomerNumber, invPerEmail.getKey());
							this.renamePayByList(folderExport, res);
							// Success counts invoices, not messages: a group of 3 adds 3.
							// sendErrors is then the loaded headers minus the invoices sent.
							sendSuccess += invPerEmail.getValue().size();
 						}
					}
				}
				int sendSuccessCust = this.processPayByCustomers(log, payByCustomers, null, pdfExportPath, processType, hasHeader, emailSettingsPerBU);
				int sendErrors = (invoices.size() - sendSuccess);
				int sendErrorsCust = (payByCustomers.size() - sendSuccessCust);
			    this.writeFinalInfoToLog(log, hasExtInvoicesTralFors, docType, sendErrors, sendSuccess, sendErrorsCust, sendSuccessCust);
			    
				if (sendErrorsCust > 0 || sendErrors > 0) {
					plantProcess.setStatus(6);
				}
			}
		}finally {
			if (log != null) 
				log.end();
		}
	}
	
	/**
	 * Generates PDFs and appendixes for the plant's invoices pending export, passing whether the
	 * process ID is 25. The report to run is chosen by SendReportsFromServer.getInvoiceType from
	 * the header's ID, parent ID, frequency number and SETTLEMENTACTIVE. The skipping rules,
	 * status update and error handling match the client invoice export.
	 */
	private void exportInvoicesToPDF(PlantProcess plantProcess, String pdfExportPath) throws Exception {
		boolean ssSETTLEMENTACTIVE = false;
		String ssWEIGHTUNIT = "";
		boolean ssDIRECTUSEMAILFULLCREDITIN = false;
		try {
			ssSETTLEMENTACTIVE = systemSettingsAndModulesMgr.getBooleanSettingValue(new Plant(plantProcess.getPlant().getID()), "SETTLEMENTACTIVE");
			ssDIRECTUSEMAILFULLCREDITIN = systemSettingsAndModulesMgr.getBooleanSettingValue("DIRECTUSEMAILFULLCREDITIN");
			ssWEIGHTUNIT = systemSettingsAndModulesMgr.getStringSettingValue("WEIGHTUNIT");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + ssSETTLEMENTACTIVE + 
					"WEIGHTUNIT = " + ssWEIGHTUNIT + "DIRECTUSEMAILFULLCREDITIN = " + ssDIRECTUSEMAILFULLCREDITIN);
		}
		List<InvoiceHeader> invoicesForExportToPdf = pdInvoiceHeader.getInvoicesToExportToPDF(-1L, plantProcess.getProcess().getID() == 25L, plantProcess.getPlant().getID(), false);
		if (ABSCollectionsUtils.isEmpty(invoicesForExportToPdf))
			return;
		String pdfInvoiceFileName = null;
		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0);
		for (InvoiceHeader invoiceToExportPdf : invoicesForExportToPdf) {
			// Computed from the header as returned by the query, before loadInfo fills in the
			// rest.
			int invoiceType = SendReportsFromServer.getInvoiceType(invoiceToExportPdf.getID(), invoiceToExportPdf.getParentInvoiceHeaderID(), invoiceToExportPdf.getInvoiceFrequency().getInvoiceFrequencyNumber(), ssSETTLEMENTACTIVE);
			pdInvoiceHeader.loadInfo(invoiceToExportPdf);
			if ((invoiceToExportPdf.getPayThisAmount() == 0)
					&& (!ssSETTLEMENTACTIVE || ssSETTLEMENTACTIVE && !ssDIRECTUSEMAILFULLCREDITIN))
				continue;
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.AMMCUSTOM)
					&& !debtorHasExportToPDF(invoiceToExportPdf)) {
				continue;
			}
			Language language =  pdLanguage.getLanguageForCustomer(invoiceToExportPdf.getCustomer().getID());
			try {
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getID(),
						0);
				switch(invoiceType) {
					case SendReportsFromServer.CONSOLIDATED_INVOICE:
						pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(invoiceToExportPdf, reportRunID, language.getCode());
						break;
					case SendReportsFromServer.DIRECT_INVOICE_EU:
						pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(invoiceToExportPdf, reportRunID, language.getCode(), false);
						break;
					case SendReportsFromServer.DIRECT_INVOICE_US:
						// US direct invoices get a new report run keyed by the invoice number
						// instead of the header ID.
						reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getInvoiceNumber(),0);
						pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(invoiceToExportPdf, reportRunID, language.getCode(), false);
						break;
					default:
						pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceToExportPdf,
								reportRunID, language.getCode(), false, null);
				}
				// Appendixes are exported even when the main export returned no file name; only
				// the status update depends on that name.
				applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, invoiceToExportPdf, language, false, 0, ssWEIGHTUNIT);
						
				if (pdfInvoiceFileName != null) {
					pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceToExportPdf.getID(),
							Integer.valueOf(1), 4);
				}
			} catch (Exception e) {
				if (!sendReportsFromServer.testConnection()) {
					throw e;// no connection to the report server, nothing to do, so stop here!
				} else {
					ExceptionHandlerServer.handleWithLogOnly(e,"error in creating pdf invoicenum = " + invoiceToExportPdf.getID());
				}
			}
		}
	}
	
	/**
	 * Applies outside process 25, to a header whose parent ID is not -999 and whose debtor has
	 * EmailConsolidatedInvoice 0. It loads the consolidated invoices for exactly this invoice
	 * number and date, with the status ID that appServerCache returns for IN and 2, and gives each
	 * the header's debtor. Otherwise it returns an empty list.
	 */
	private List<InvoiceHeader> getConsolidatedInvoicesFound(int processType, InvoiceHeader ih)
			throws Exception {
		List<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();
		long statusSettled = appServerCache.getStatusID("IN", "2", super.getSession().getLocale());
		if (processType != 25 && ih.getParentInvoiceHeaderID() != -999L && ih.getDebtor().getCustomerBillingInfo().getEmailConsolidatedInvoice() == 0) {
			invoicesFound = pdInvoiceHeader.getConsolidatedInvoicesToPrint(null, -1L, -1L, -1L, -1L, ih.getInvoiceNumber(), ih.getInvoiceNumber(), 
					ih.getInvoiceDate(), ih.getInvoiceDate(), statusSettled, false, true, true, false, true, -1L);
			Debtor deb = ih.getDebtor();
			invoicesFound.forEach(ihx -> ihx.setDebtor(deb));
		}
		return invoicesFound;
	}

	/**
	 * Returns the header together with the split-up invoices found for the same customer, date,
	 * frequency and business unit, each given the header's debtor, and records all their numbers
	 * in checkedInvoices. If this number was already recorded, the header gets status 2 and
	 * InvoiceAlreadyProcessed is thrown for getInvoicesToEmail to catch.
	 */
	private List<InvoiceHeader> getSplitUpInvoices(ABSResourceBundle res, List<Long>checkedInvoices, InvoiceHeader ih, ScheduledProcessLogFile log) throws Exception {
		long invNr = ih.getInvoiceNumber();
		if(checkedInvoices.stream().anyMatch(ihnr -> ihnr.longValue() == invNr)) {
			write(log, res.getString("Splitup_Invoice_per") + ih.getInvoiceNumber() + res.getString("already_tried_to_send"));
			pdInvoiceHeader.updateEmailStatus(ih.getID(), 2);
			throw new InvoiceAlreadyProcessed(res.getString("Splitup_Invoice_per") + invNr + res.getString("already_tried_to_send"));
		}
		
		List<InvoiceHeader> invoicesFound = pdInvoiceHeader.getAddSplitUpInvoices(ih.getID(), ih.getCustomer().getID(), ih.getInvoiceDate(), ih.getInvoiceFrequency().getID(), ih.getInvoiceBusinessUnit().getID());
		Debtor deb = ih.getDebtor();
		invoicesFound.forEach(ihx -> ihx.setDebtor(deb));
		invoicesFound.add(ih);
		
		checkedInvoices.addAll(invoicesFound.stream().map(InvoiceHeader::getInvoiceNumber).toList());
		
		return invoicesFound;
	}
	
	/**
	 * Groups the invoices to send with ih by a recipient key: the sorted addresses joined with
	 * ";". Consolidated invoices come first. If there are none, and the run is document type 1
	 * with a split-up code and EMAILCOMBINEPERIODINVOICE 1, each split-up invoice is keyed by its
	 * own recipients, so addresses q,p and p,q share key p;q and one message. Otherwise one entry
	 * keyed by ih's recipients holds the consolidated list or ih alone.
	 */
	private Map<String, List<InvoiceHeader>> getInvoicesToEmail(final int processType, ABSResourceBundle res, List<Long> checkedInvoices, InvoiceHeader ih, boolean isSettlementActive, int ssInvCombined, ScheduledProcessLogFile log) throws Exception {
		List<InvoiceHeader> invoices = null;
		Map<String, List<InvoiceHeader>> invoicesPerEmail = new HashMap<>(); 
		try {
			invoices = getConsolidatedInvoicesFound(processType, ih); 
			
			if(invoices.isEmpty() ) {
				if(getDocumentType(processType) == 1
					&& ih.getSplitUpCode() != null && ssInvCombined == 1) {
					invoices = getSplitUpInvoices(res, checkedInvoices, ih, log);
					
					//checks if the splitup invoices has the same email address. Otherwise sends per email.
					for (InvoiceHeader ihSplitup : invoices) {
						// Reloads the export info for the split-up invoice before reading its
						// recipients. The flag passed is whether the customer's SendInvoiceTo is
						// 0.
						ihSplitup = pdInvoiceHeader.getInvoiceInfoForExport(ihSplitup, ihSplitup.getCustomer().getSendInvoiceTo() == 0);
						List<String> toEmailList = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ihSplitup, isSettlementActive);
						String toEmailsSplitUp = String.join(";", toEmailList.stream().sorted().toList());
						if (invoicesPerEmail.containsKey(toEmailsSplitUp)) {
							// Values put with List.of are immutable, so the group is copied before
							// the invoice is added.
							List<InvoiceHeader> ihSplitUpList = invoicesPerEmail.get(toEmailsSplitUp).stream().collect(Collectors.toCollection(ArrayList::new));
							ihSplitUpList.add(ihSplitup);
							invoicesPerEmail.replace(toEmailsSplitUp, ihSplitUpList);
						} else {
							invoicesPerEmail.put(toEmailsSplitUp,  List.of(ihSplitup));	
						}
					}
				}			
			}
		} catch (InvoiceAlreadyProcessed ex) {
			logger.debug(ex);
			// An already processed split-up group gives an empty map, which the caller skips.
			return Collections.emptyMap();
		}
		
		if (invoicesPerEmail.isEmpty()) {
			List<String> toEmailList = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActive);
			String toEmails = String.join(";", toEmailList.stream().sorted().toList());
			// Reached when no split-up grouping took place. Consolidated invoices are sent
			// together to ih's recipients.
			invoicesPerEmail.put(toEmails, invoices.isEmpty() ? List.of(ih) : invoices);			
		}
		
		return invoicesPerEmail;
	}
	
}
