/*
 * Emails invoices, statements and client invoices as PDF attachments and records each header's
 * email status. The scheduled entry sendInvoicesByEmail loads plant settings into the debug,
 * pdfExportPath and emailMergePDF fields. sendInvoices then either hands the work to
 * MessageInvoiceSchedulerService or, through sendInvoicesByMailSender, exports pending PDFs,
 * groups each ready invoice with its consolidated or split-up siblings by recipient list, sends
 * every group in processOneInvoice and mails pay-by-list PDFs;
 * exportInvoicesOrStatementsNeedToCreatePdf runs as a second pass. Interactive callers use
 * sendInvoice for one header, or sendAllInvoices, which delegates to the list-based sendInvoices,
 * and report through a log writer, a callback listener, an RALogFile and a returned MailMessage
 * list. File lookups such as filterFilesToSend read pdfExportPath and emailMergePDF, so each entry
 * method sets pdfExportPath, and the scheduled and list paths also emailMergePDF, before any
 * search runs.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.message.MessageInvoiceSchedulerService;
import obvatia.bl.message.MessageService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.billing.DTOInvoiceHeaderForExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvoiceAlreadyProcessed;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.PdfUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope makes Spring create a new instance for each lookup, so the per-run fields debug,
 * pdfExportPath and emailMergePDF belong to the run that obtained the bean.
 */
@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject {
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Map key that the list-based sendInvoices uses, next to invoice-header ID keys, to keep a
	 * single pay-by-list file per recipient address; in the merge branch it is pulled out first so
	 * that file is attached unmerged.
	 */
	private static final String PAYBYLIST = "paybylist";

	/**
	 * Passed to StatementGeneratorProcess.attachAndPrintInvoices by sendInvoice when invoice
	 * copies are attached to a statement.
	 */
	public final static int STATEMENTEMAILANDPRINT_NOTUSED = 99;

	/**
	 * Padding modes understood by fill; any other value returns the trimmed text without padding.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;

	/**
	 * Joins several addresses into one recipient string when MULTIPLEINVANDSTMCONTACTS does not
	 * allow separate contacts, so two addresses p and q become "p; q".
	 */
	public static final String EMAIL_SEPARATOR = "; ";

	/**
	 * Widths of the four log columns: customer number, name, send-to and file name. getHeader and
	 * getMsgEmailSent index it in that order, which keeps the header and the data rows aligned.
	 */
	private static final int[] COL_SIZES = { 10, 40, 60, 255 };

	/**
	 * Pause in milliseconds that writeMsgError makes after showing an error on the writer or
	 * listener when no MailMessage list is collecting it.
	 */
	private static final int TIME_TO_WAIT_FOR_LOG_DISPLAY = 2 * 1000; // 2 seconds

	private ApplicationAccessService applicationAccessService;
	private MessageService messageService;

	/**
	 * Formats the year, month, day, hour and minute suffix that is added to PayByList.pdf when it
	 * is renamed after mailing; one formatter per bean serves every rename site.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmm");

	private PDInvoiceHeader pdInvoiceHeader;
	private PDBusinessUnit pdBusinessUnit;
	private PDCustomer pdCustomer;
	private PDContactPerson pdContactPerson;
	private PDLanguage pdLanguage;
	private PDStatementLine pdStatementLine;
	private ContactPersonMailsService contactPersonMailsService;
	private AppServerCache appServerCache;
	private CallbackManager callbackManager;


	/**
	 * True when DEBUG_LEVEL is non-zero; it gates writeLogInDebugMode, writeDebug and the debug
	 * file-name lists, and switches MailSender debug output on.
	 */
	private boolean debug;
	/**
	 * Root export folder, ending in the file separator once an entry method has read
	 * PDFEXPORTPATH; each debtor or pay-by customer has a subfolder named after its number.
	 */
	private String pdfExportPath;
	/**
	 * EMAILMERGEPDF: 0 sends the found files one by one, any value above 0 merges them into
	 * <invoiceNumber>_invoicedocuments.pdf, and 2 also makes filterFilesToSend skip
	 * invoice_<n>.pdf for a header whose parent ID is neither -999 nor its own ID.
	 */
	private int emailMergePDF;

	/**
	 * Scheduled entry point. msg is set before each setting read, so when a read throws
	 * ServerArchipelException the SendEmailException names the setting that failed and carries the
	 * original as a suppressed exception. The fields loaded here are read later by the file
	 * searches and merges, so they must be set before sendInvoices runs. PDF creation for
	 * documents that still need a file runs last, after all mailing, and only when
	 * SETTLEMENTACTIVE is on.
	 */
	public void sendInvoicesByEmail(PlantProcess plantprocess, int processType) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		String msg = "";
		Plant plant = plantprocess.getPlant();
		// The fallback plant only feeds the setting reads below; the called methods read
		// plantprocess.getPlant() again themselves.
		if (plant == null) {
			plant = getCurrentPlant();
		}
		boolean isSettlementActive = false;
		try {
			debug = getIntSettingValue(plant, "DEBUG_LEVEL") != 0;
			msg = res.getString("System_Setting") + " " + "PDFEXPORTPATH " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			pdfExportPath = getStringSettingValue(plant, "PDFEXPORTPATH");
			// A trailing separator lets every later folder path be built by plain concatenation,
			// as in pdfExportPath + debtor number + separator.
			if (!pdfExportPath.endsWith(File.separator))
				pdfExportPath += File.separator;
			msg = res.getString("System_Setting") + " " + "EMAILMERGEPDF " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			emailMergePDF = getIntSettingValue(plant, "EMAILMERGEPDF");
			msg = res.getString("System_Setting") + " " + "SETTLEMENTACTIVE " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			isSettlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch (ServerArchipelException e) {
			SendEmailException see = new SendEmailException(msg);
			see.addSuppressed(e);
			throw see;
		}
		sendInvoices(plantprocess, processType, res);
		exportInvoicesOrStatementsNeedToCreatePdf(plantprocess, processType, res, pdfExportPath, isSettlementActive);
	}

	/**
	 * Chooses the transport. A message agent takes over when one is configured: process type 22
	 * with agent type 2 (only while ASCIIPRINTSTATEMENT is off), type 138 with 24, types 21 and 25
	 * with 1. These agent numbers equal what decodeEmailDocTypeFromInvoiceHeaderDocType returns
	 * for document types 2, 3 and 1. Otherwise mail goes out directly through
	 * sendInvoicesByMailSender.
	 */
	private void sendInvoices(PlantProcess plantprocess, final int processType, ABSResourceBundle res) throws Exception {
		if (!getBooleanSettingValue("ASCIIPRINTSTATEMENT") && processType == 22 && messageService.useMessageAgent(2, -1L)) {
			Main.getBean(MessageInvoiceSchedulerService.class).sendStatementsByMailAgent(plantprocess);
		} else if (processType == 138 && messageService.useMessageAgent(24, -1L)) {
			Main.getBean(MessageInvoiceSchedulerService.class).sendClientInvoicesByMailAgent(plantprocess);
		} else if ((processType == 21 || processType == 25) && messageService.useMessageAgent(1, -1L)) {
			Main.getBean(MessageInvoiceSchedulerService.class).sendInvoicesByMailAgent(plantprocess);
		} else {
			// The UNFCUSTOM module together with MULTIPLEINVANDSTMCONTACTS = 1 is refused for
			// scheduled runs: the reason is written to a fresh process log and thrown, so nothing
			// is sent and the PDF pass in sendInvoicesByEmail does not run either.
			if (hasModule(ABSModules.UNFCUSTOM) && allowsMultipleInvoiceOrStatementContacts()) {
				AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
				String docType = getDocumentTypeText(res, getDocumentType(processType));
				// Default destination; prepareLog replaces it and the job ID whenever a job is
				// present.
				int systemSettingLogDestination = 1;
				ScheduledProcessLogFile log = prepareLog(absLogProcessJob, docType, absLogProcessJob.getID(), systemSettingLogDestination);
				String errorMessage = "System setting MULTIPLEINVANDSTMCONTACTS allowing multiple contacts is not supported for scheduled processes sending emails so this process cannot be run";
				writeError(log, errorMessage);
				throw new SendEmailException(errorMessage);
			} else {
				sendInvoicesByMailSender(plantprocess, processType, res);
			}
		}
	}

	/**
	 * Direct SMTP path for scheduled runs. It exports pending PDFs, loads the invoices ready to
	 * send (plus, when the module read into hasExtInvoicesTralFors is present, pay-by customers
	 * without invoices), groups each invoice with its siblings by recipient list and sends every
	 * group through processOneInvoice, then mails each pay-by customer's paybylist PDF.
	 * Per-invoice and per-customer errors are counted and logged, while a failed invoice read or
	 * missing mail or email settings for a business unit abort the run. Any failure sets process
	 * status 6, and the finally block always ends the log.
	 */
	private void sendInvoicesByMailSender(PlantProcess plantprocess, final int processType, ABSResourceBundle res) throws Exception {
		Plant plant = plantprocess.getPlant();
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		if (absLogProcessJob != null) {
			// The log prepared below takes the job's plant code for its file name, so the plant is
			// attached first.
			absLogProcessJob.setPlant(plant);
		}
		ScheduledProcessLogFile log = null;
		int documentType = getDocumentType(processType);
		String docType = null;
		ArrayList<Long> checkedInvoices = new ArrayList<>();
		List<InvoiceHeader> invoices = new ArrayList<>();
		List<Customer> payByCustomers = new ArrayList<>();
		long absLogProcessJobID = -1L;
		int systemSettingLogDestination = 1;
		boolean hasExtInvoicesTralFors = hasModule(ABSModules.EXTINVOICESTRALFORS);
		String emailPdfMaximumSize = getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE");
		// EMAILPDFMAXIMUMSIZE is multiplied by 1024 * 1024, so a setting of 5 gives 5,242,880
		// bytes; it is parsed before the try, so a non-numeric value throws before any log is
		// opened.
		Long bytesEmailPdfMaximumSize = 1024 * 1024 * Long.parseLong(emailPdfMaximumSize);
		try {
			docType = getDocumentTypeText(res, documentType);
			log = prepareLog(absLogProcessJob, docType, absLogProcessJobID, systemSettingLogDestination);

			// PDFs are exported before the ready list is read, so files created in this run are on
			// disk when processOneInvoice searches the debtor folders.
			createInvoiceStatementPDF(plantprocess, processType, res, plant, log, documentType);

			try {
				// A failed read is logged with its reason and rethrown, which ends the run through
				// the finally block.
				invoices = pdInvoiceHeader.getInvoicesReadyToSend(plant.getID(), documentType, isDirectInvoice(processType));
				if (hasExtInvoicesTralFors) {
					payByCustomers = pdCustomer.getAllPayByCustomersForEmailInvoices(plant.getID(), documentType, isDirectInvoice(processType));
				}
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while") + " " + docType + " " + res.getString("to_be_emailed_") + res.getString("Reason_") + ex.getMessage());
				throw ex;
			}

			// Nothing to send at all: both empty lists are reported, the pay-by line only when
			// pay-by lists apply, and the method returns; the finally block still ends the log.
			if (invoices.isEmpty() && payByCustomers.isEmpty()) {
				writeError(log, res.getString("No") + " " + docType + " " + res.getString("to") + " " + res.getString("email") + " " + res.getString("have_been_found_"));
				if (isPayByCustomerAndDocTypeValid(documentType, hasExtInvoicesTralFors)) {
					writeError(log, res.getString("No") + " " + res.getString("payByListsForCustomersWithNoInvoices") + " " + res.getString("to") + " " + res.getString("email") + " " + res.getString("have_been_found_"));
				}
				return;
			}

			// One MailSender serves the whole run; setMailSettingsPerBU overwrites its server,
			// user, password, port and STARTTLS each time the business unit changes.
			MailSender mailSender = setMailDebugLevel(debug);
			EmailSetting emailSetting = null;

			// The last unit and plant are tracked so settings are reloaded only when an invoice's
			// unit differs from the previous one's; lastPlantID is carried into the pay-by loop to
			// skip a reload for the same plant.
			long lastInvoiceBusinessUnitID = -1L;
			long lastPlantID = -1L;
			// processOneInvoice writes the column header only when it receives false and cannot
			// change this flag, so it is set to true here after the first group has been handed
			// over.
			boolean hasHeader = false;

			int sendErrors = 0;
			int sendSuccess = 0;

			boolean isSettlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");

			for (int i = 0; i < invoices.size(); i++) {
				InvoiceHeader ih = invoices.get(i);
				if (ih.getInvoiceBusinessUnit().getID() != lastInvoiceBusinessUnitID) {
					lastInvoiceBusinessUnitID = ih.getInvoiceBusinessUnit().getID();
					// The invoice's unit is reloaded through pdBusinessUnit so its plant is known
					// for the plant-level mail settings.
					BusinessUnit bu = new BusinessUnit(ih.getInvoiceBusinessUnit().getID());
					pdBusinessUnit.load(bu);
					lastPlantID = bu.getPlant().getID();
					setMailSettingsPerBU(plant, res, log, bu, null, null, mailSender);
					emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(bu, decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
					// Without an email setting for the unit and document type no mail can be
					// built, so the whole run stops here instead of failing invoice by invoice.
					if (emailSetting == null) {
						String msg = res.getString("Email_Settings_for") + " " + plant.getCode() + " " + res.getString("for_document_type") + " " + docType + " " + res.getString("not_defined_process");
						writeError(log, msg);
						throw new Exception(msg);
					}
				}

				writeLogInDebugMode(log, "Start process of invoice header=" + ih.getInvoiceNumber());
				try {
					// An empty map means the header is already covered, as a consolidated child or
					// as part of a split-up group handled earlier, so it is skipped without
					// counting an error.
					Map<String, List<InvoiceHeader>> invoicesFoundPerEmails = getInvoicesToEmail(processType, res, log, checkedInvoices, ih, isSettlementActive);
					if (invoicesFoundPerEmails.isEmpty()) {
						continue;
					}
					String billToCustomerNumber = getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
					// The lead invoice's recipients decide whether its groups are tried at all;
					// the groups themselves are mailed to the recipient lists stored as map keys
					// by getInvoicesToEmail.
					List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActive);
					if (toEmails.isEmpty()) {
						sendErrors++;
						writeError(log, res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("To_Email_not_found_"));
						continue;
					}

					writeLogInDebugMode(log, "	search file(s) to export:");

					// Files sit in a folder named after the debtor number; a missing folder counts
					// as one error for this header.
					String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
					try {
						ABSFileUtils.checkFolderExists(folderExport);
					} catch (FileNotFoundException fnfe) {
						sendErrors++;
						writeError(log, res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport + " " + res.getString("not_found_"));
						continue;
					}
					// One processOneInvoice call per distinct recipient set; the key, a sorted
					// list joined with ";", is split back into addresses. sendSuccess adds the
					// group's invoice count whatever error count the call returns.
					for(Map.Entry<String, List<InvoiceHeader>> invPerEmail : invoicesFoundPerEmails.entrySet()) {
						sendErrors += runThroughProxy(this).processOneInvoice(processType, res, plant, log, documentType, docType, invPerEmail.getValue(), bytesEmailPdfMaximumSize, mailSender, emailSetting, hasHeader, ih, billToCustomerNumber, List.of(invPerEmail.getKey().split(";")), folderExport);
						sendSuccess += invPerEmail.getValue().size();
						hasHeader = true;
					}
				} catch (Exception e) {
					// Any other failure for this header counts as one error and the loop moves on
					// to the next header.
					sendErrors++;
					continue;
				}
			}

			// Taken before the pay-by loop, which can only turn it false.
			boolean allSentSuccessfull = sendErrors == 0;

			int sendErrorsCust = 0;
			int sendSuccessCust = 0;

			long lastBuID = -1L;

			// Pay-by customers are mailed their paybylist PDF alone; mail settings are reloaded
			// only when both the default unit and its plant differ from the last ones seen, the
			// last plant possibly coming from the invoice loop.
			for (int i = 0; i < payByCustomers.size(); i++) {
				Customer customer = payByCustomers.get(i);
				if (customer.getDefaultBU().getID() != lastBuID) {
					lastBuID = customer.getDefaultBU().getID();
					BusinessUnit bu = customer.getDefaultBU();
					if (bu.getPlant().getID() != lastPlantID) {
						lastPlantID = bu.getPlant().getID();
						setMailSettingsPerBU(plant, res, log, bu, null, null, mailSender);
						emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(bu, decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
						if (emailSetting == null) {
							String msg = res.getString("Email_Settings_for") + " " + bu.getPlant().getCode() + " " + res.getString("for_document_type") + " " + docType + " " + res.getString("not_defined_process");
							writeError(log, msg);
							throw new Exception(msg);
						}
					}
				}

				try {
					writeLogInDebugMode(log, "	Email payByList=" + customer.getNumber());
					// Only non-empty addresses of the customer's invoice contact persons are used:
					// a customer without such contacts is skipped silently, one with contacts but
					// no address is counted as an error.
					List<ContactPerson> contactPersons = pdContactPerson.getInvoiceContactPersons(customer.getID());
					if (!ABSCollectionsUtils.isEmpty(contactPersons)) {
						List<String> contactPersonEmails = contactPersons
								.stream()
								.map(ContactPerson::getEMail)
								.filter(email -> !ABSStringUtils.isEmpty(email))
								.collect(Collectors.toList());

						if (!ABSCollectionsUtils.isEmpty(contactPersonEmails)) {

							writeLogInDebugMode(log, "	search paybylist.pdf to export:");

							// A missing customer folder is skipped without an error count.
							String folderExport = pdfExportPath + customer.getNumber() + File.separator;
							try {
								ABSFileUtils.checkFolderExists(folderExport);
							} catch (FileNotFoundException fnfe) {
								continue;
							}

							File folderWithExports = new File(folderExport);
							ArrayList<String> listFilesToSend = new ArrayList<>();

							// Matches case-insensitively every file whose path ends in
							// paybylist.pdf, which leaves out the renamed
							// PayByList_<timestamp>.pdf copies of earlier runs.
							File[] filesToSend = folderWithExports.listFiles(pathname -> {
								String fileName = pathname.getAbsolutePath().toLowerCase();
								return fileName.endsWith("paybylist.pdf");
							});
							String debugfileNames = "";
							for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
								String fileNameToSend = filesToSend[j].getAbsolutePath();
								if (debug) {
									debugfileNames += filesToSend[j].getPath() + ";";
								}

								File file = new File(fileNameToSend);
								// One unreadable file stops the scan; files collected before it
								// are still sent.
								if (!file.exists() || !file.canRead()) {
									allSentSuccessfull = false;
									sendErrorsCust++;
									writeError(log, res.getString("Error_while1") + res.getString("emailing") + " " + customer.getNumber() + ". " + res.getString("File") + " " + fileNameToSend
											+ " " + res.getString("not_found_"));
									break;
								}
								listFilesToSend.add(fileNameToSend);
							}

							// No file at all counts as an error and the customer is skipped.
							if (listFilesToSend.isEmpty()) {
								allSentSuccessfull = false;
								sendErrorsCust++;

								writeError(log, res.getString("Error_while_sending3") + " " + res.getString("email") + " " + customer.getNumber() + ". " + res.getString("File_s_not_found_"));

								continue;
							}

							// The size limit only bites for document type 2, since
							// isEmailGreaterThanPdfMaximumSize returns false for every other type;
							// an oversized mail is logged and skipped.
							if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend, log, res)) {
								continue;
							}

							String[] fileVector = new String[listFilesToSend.size()];

							for (int j = 0; j < listFilesToSend.size(); j++) {
								fileVector[j] = listFilesToSend.get(j);
							}

							// Each address gets its own mail; a send failure is logged and the
							// loop goes on with the next address.
							for (String toEmail : contactPersonEmails) {
								writeLogInDebugMode(log, "	Start sending to email: " + toEmail);
								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}
								// Thread.sleep takes the configured delay in milliseconds before
								// every send.
								if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
								}

								try {
									prepareAndSendMail(toEmail, emailSetting, fileVector, mailSender);
								} catch (SendEmailException e) {
									allSentSuccessfull = false;
									sendErrors++;
									String msgErr = res.getString("Error_while_sending") + " " + docType + " for customer number" + customer.getNumber() + ". " + e.getMessage();
									writeError(log, msgErr);
									continue;
								}

								writeEmailSent(log, customer.getNumber(), customer.getName(), toEmail, fileVector);
							}

							writeLogInDebugMode(log, "	End sending email ");

							// Renaming after mailing takes the list out of the paybylist.pdf
							// pattern searched above, so it is not picked up again; a failed
							// rename is only logged.
							File payByListFile = new File(folderExport, "PayByList.pdf");
							boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
							if (!fileRenamed) {
								ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
							}
							// Counted once per customer, even when some of its addresses failed.
							sendSuccessCust++;
						} else {
							allSentSuccessfull = false;
							sendErrorsCust++;
							writeError(log, res.getString("Error_while_sending") + " " + res.getString("paybylistForCustomer") + " " + customer.getNumber() + ". " + res.getString("To_Email_not_found_"));
						}
					}

				} catch (InterruptedException ie) {

					// The interrupt flag is restored and the loop goes on with the next customer
					// without counting an error.
					Thread.currentThread().interrupt();
				} catch (Exception ex) {
					allSentSuccessfull = false;
					sendErrorsCust++;
					String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + res.getString("paybylistForCustomer") + " " + customer.getNumber() + " ";
					if (ex.getMessage() == null) {
						msg = msg + res.getString("Check_your") + " " + res.getString("email") + " " + res.getString("settings") + "!";
					} else {
						msg = msg + res.getString("Reason_") + ex.getMessage();
					}
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				}
			}

			// Summary line for invoices, followed by one for pay-by lists when they apply; both go
			// to the normal log level.
			String msg = res.getString("Total_of") + " " + sendSuccess + " " + docType + " " + res.getString("sent_by") + res.getString("email") + ".";
			if (sendErrors > 0) {
				msg += sendErrors + " " + docType + " " + res.getString("could_not_be_sent") + "!";
			}
			write(log, msg);

			if (isPayByCustomerAndDocTypeValid(documentType, hasExtInvoicesTralFors)) {
				msg = res.getString("Total_of") + " " + sendSuccessCust + " " + res.getString("payByListsForCustomersWithNoInvoices") + " " + res.getString("sent_by") + res.getString("email") + ".";
				if (sendErrorsCust > 0) {
					msg += sendErrorsCust + " " + res.getString("payByListsForCustomersWithNoInvoices") + " " + res.getString("could_not_be_sent") + "!";
				}
				write(log, msg);
			}
			// Any failure in either loop marks the process with status 6 instead of throwing.
			if (!allSentSuccessfull) {
				plantprocess.setStatus(6);
			}
		} finally {
			// The lists are cleared and the log ended even when a step threw; an error while
			// ending the log is handled here so the original exception still propagates.
			if (checkedInvoices != null) {
				checkedInvoices.clear();
				checkedInvoices = null;
			}
			if (invoices != null) {
				invoices.clear();
				invoices = null;
			}
			try {
				if (log != null) {
					log.end();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, ex.getMessage());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void createInvoiceStatementPDF(PlantProcess plantprocess, final int processType, ABSResourceBundle res, Plant plant, ScheduledProcessLogFile log, int documentType) throws Exception {
		// Process type 22 exports statements through exportStatementsToPDF and lets its errors
		// stop the run; other types export invoices and only log a failure, so files already on
		// disk are still mailed.
		if (processType == 22) {
			runThroughProxy(this).exportStatementsToPDF(plantprocess, plant, res);
		} else {
			try {
				runThroughProxy(this).exportInvoicesToPDF(plant.getID(), documentType, isDirectInvoice(processType), pdfExportPath);
			} catch (Exception ex) {
				writeError(log, res.getString("Error_while1") + " " + res.getString("msgExporting_pdf") + " " + res.getString("Reason_") + " " + ex.getMessage());
			}
		}
	}

	/**
	 * Builds a map from recipient list to the invoices sharing one mail; the key is the sorted
	 * list joined with ";", so the same addresses in any order give the same key. Consolidated
	 * invoices are tried first; only when none are found are split-up siblings collected, each
	 * reloaded and grouped by its own recipients. Example: split-up A and B both with recipients
	 * [q, p] and C with [r] give "p;q" -> [A, B] and "r" -> [C]. When no group was built, the lead
	 * header's recipients map to the consolidated list or to the lead header alone.
	 */
	private Map<String, List<InvoiceHeader>> getInvoicesToEmail(final int processType, ABSResourceBundle res, ScheduledProcessLogFile log, ArrayList<Long> checkedInvoices, InvoiceHeader ih, boolean isSettlementActive) throws Exception {
		List<InvoiceHeader> invoices = null;
		Map<String, List<InvoiceHeader>> invoicesPerEmail = new HashMap<>();
		try {
			invoices = getConsolidatedInvoicesFound(processType, log, ih);
			if (invoices.isEmpty()) {
				invoices = getSplitUpInvoices(processType, res, log, checkedInvoices, ih);
				for (InvoiceHeader ihSplitup : invoices) {
					// Each split-up header is reloaded with export details before its recipients
					// are read; the flag passed is whether the customer's sendInvoiceTo is 0.
					ihSplitup = pdInvoiceHeader.getInvoiceInfoForExport(ihSplitup, ihSplitup.getCustomer().getSendInvoiceTo() == 0);
					List<String> toEmailList = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ihSplitup, isSettlementActive);
					String toEmailsSplitUp = String.join(";", toEmailList.stream().sorted().toList());
					if(invoicesPerEmail.containsKey(toEmailsSplitUp)) {
						// Values made by List.of are immutable, so an existing group is copied
						// into an ArrayList before the new header is added.
						List<InvoiceHeader> ihSplitUpList = invoicesPerEmail.get(toEmailsSplitUp).stream().collect(Collectors.toCollection(ArrayList::new));
						ihSplitUpList.add(ihSplitup);
						invoicesPerEmail.replace(toEmailsSplitUp, ihSplitUpList);
					}else {
						invoicesPerEmail.put(toEmailsSplitUp, List.of(ihSplitup));
					}
				}
			}
		} catch (InvoiceAlreadyProcessed ex) {
			// An already handled header yields an empty map, which the caller treats as nothing to
			// send.
			logger.debug(ex);
			return Collections.emptyMap();
		}
		// Fallback under the lead header's own recipients: its consolidated list when one was
		// found, otherwise the lead header alone.
		if(invoicesPerEmail.isEmpty()) {
			List<String> toEmailList = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActive);
			String toEmails = String.join(";", toEmailList.stream().sorted().toList());
			invoicesPerEmail.put(toEmails, invoices.isEmpty() ? List.of(ih) : invoices);
		}
		
		
		return invoicesPerEmail;
	}

	/**
	 * Sends one group of invoices to one recipient set and returns the number of errors met; it is
	 * declared REQUIRES_NEW with doCommit. It gathers readable files per invoice, optionally
	 * merges them, checks the size limit, fills the subject placeholders on the shared
	 * emailSetting, mails each address and marks the sent headers. A group with no files gets
	 * email status 1 and an oversized one status 4, both without mailing.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public int processOneInvoice(final int processType, ABSResourceBundle res, Plant plant, ScheduledProcessLogFile log, int documentType, String docType, List<InvoiceHeader> invoicesFound, Long bytesEmailPdfMaximumSize, MailSender mailSender, EmailSetting emailSetting, boolean hasHeader, InvoiceHeader ih, String billToCustomerNumber, List<String> toEmails, String folderExport) throws Exception {
		int sendErrors = 0;
		try {
			// copy, the given list may be immutable
			List<InvoiceHeader> listInvoicesToSend = new ArrayList<>(invoicesFound);
			ArrayList<String> listFilesToSend = new ArrayList<>();
			ArrayList<String> mergedFilesToSend = new ArrayList<>();
			ArrayList<InvoiceHeader> invoicesSent = new ArrayList<>();

			List<Long> listDelToCustomers = new ArrayList<>();
			List<Long> listBillToCustomers = new ArrayList<>();
			List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();

			// For a statement whose debtor attaches invoice copies, the related invoices are added
			// when the statement's invoice line count is within MAXSTATEMENTSIZEFOREMAIL; each
			// becomes a light header built from its export DTO.
			if (documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() && checkSizeForInvoicesToAttach(null, null, log, null, ih.getInvoiceNumber(), pdStatementLine)) {
				List<DTOInvoiceHeaderForExport> dtoInvoicesToSend = pdInvoiceHeader.getInvoicesInfoForExport(ih.getInvoiceNumber(), false);
				for (DTOInvoiceHeaderForExport dtoInvoce : dtoInvoicesToSend) {
					InvoiceHeader tempIh = getInvoiceFromDTO(ih.getDebtor(), dtoInvoce);
					listInvoicesToSend.add(tempIh);
				}
			}

			// sizeBefore marks where this invoice's files start: when one of its files is
			// unreadable, the files it already added are removed and its remaining files are
			// skipped. Example: with 2 files listed before, a third added and a fourth missing,
			// the list goes back to 2.
			for (int inv = 0; inv < listInvoicesToSend.size(); inv++) {
				InvoiceHeader invoiceToSend = listInvoicesToSend.get(inv);
				long invoiceNumberToSend = invoiceToSend.getInvoiceNumber();

				writeLogInDebugMode(log, "	Email invoice=" + invoiceNumberToSend);
				// A null dialog name makes searchForFilesToSend look only once, with no waiting.
				File[] filesToSend = searchForFilesToSend(null, null, null, null, invoiceToSend, processType);

				String debugfileNames = "";
				int sizeBefore = listFilesToSend.size();
				for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
					String fileNameToSend = filesToSend[j].getAbsolutePath();
					if (debug) {
						debugfileNames += filesToSend[j].getPath() + ";";
					}

					File file = new File(fileNameToSend);
					if (!file.exists() || !file.canRead()) {
						sendErrors++;
						writeError(log, res.getString("Error_while1") + res.getString("emailing") + " " + docType + " " + invoiceToSend.getInvoiceNumber() + ". " + res.getString("File") + " " + fileNameToSend + " " + res.getString("not_found_"));
						while (listFilesToSend.size() > sizeBefore) {
							listFilesToSend.remove(listFilesToSend.size() - 1);
						}
						break;
					}

					String pdfTemplatePath = invoiceToSend.getInvoiceBusinessUnit().getInvoicePdfTemplate();
					// The business unit's PDF template is overlaid onto the file in place, except
					// for acceptgiro files; a failed overlay is logged and the file is still sent
					// as it is.
					if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty() && !fileNameToSend.toLowerCase().contains("acceptgiro")) {
						try {
							PdfUtils.overlayPdfWholeDocument(fileNameToSend, pdfTemplatePath, fileNameToSend);
						} catch (IOException e) {
							writeError(log, "Problem with adding the overlay to the document. Message: " + e.getMessage());
						}
					}
					// A file matched by several invoices of the group is listed once, and each
					// invoice is recorded once as sent.
					if (!listFilesToSend.contains(fileNameToSend)) {
						listFilesToSend.add(fileNameToSend);
					}
					if (!invoicesSent.contains(invoiceToSend)) {
						invoicesSent.add(invoiceToSend);
					}
				}
				// The test is on the group's whole list, so an invoice without files is reported
				// only while no earlier invoice of the group has contributed any.
				if (listFilesToSend.isEmpty()) {
					sendErrors++;
					writeError(log, res.getString("Error_while_sending3") + " " + res.getString("email") + " " + docType + " " + invoiceToSend.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("File_s_not_found_"));
				} else {
					if (!"".equals(debugfileNames)) {
						writeLogInDebugMode(log, "	 Files to send: " + debugfileNames);
					}
				}
			}
			// The subject placeholders #B, #D and #N decide which customer and invoice numbers are
			// collected for calculateEmailSubject; only the lead header ih feeds these lists.
			boolean hasBillToTemplate = false;
			boolean hasDelToTemplate = false;
			boolean hasInvoiceNumberTemplate = false;
			String subject = emailSetting.getSubject();
			if (subject.contains("#B")) {
				hasBillToTemplate = true;
			}
			if (subject.contains("#D")) {
				hasDelToTemplate = true;
			}
			if (subject.contains("#N")) {
				hasInvoiceNumberTemplate = true;
			}
			if (hasDelToTemplate && !listDelToCustomers.contains(ih.getCustomer().getNumber())) {
				listDelToCustomers.add(ih.getCustomer().getNumber());
			}
			// A bill-to number is also collected for #D when the lead header's parent ID is not
			// -999.
			if ((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999L)) && !listBillToCustomers.contains(ih.getDebtor().getNumber())) {
				listBillToCustomers.add(ih.getDebtor().getNumber());
			}
			if (hasInvoiceNumberTemplate) {
				addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
			}
			writeLogInDebugMode(log, "	Start sending to email: " + ContactPersonMailsService.createSingleToLineFromRecipientList(toEmails));
			// Only the first group of a run writes the column header, ahead of its first sent
			// line.
			if (!hasHeader) {
				writeHeader(log, res);
			}

			// With EMAILMERGEPDF above 0 the files are merged in creation-time order into <first
			// invoice number>_invoicedocuments.pdf in the debtor folder. With the INVOICESCRIPT
			// module, files without .PDF in their name stay out of the merge and are sent after
			// the merged file.
			if (emailMergePDF > 0 && !listFilesToSend.isEmpty()) {
				List<String> listFilesToMerge = getFilesInCreationTimestampOrder(listFilesToSend);
				List<String> otherFiles = new ArrayList<>();
				if (hasModule(ABSModules.INVOICESCRIPT)) {
					List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
					for (String checkFile : listFilesToMerge) {
						if (checkFile.toUpperCase().contains(".PDF")) {
							listFilesToMergeOnlyPDF.add(checkFile);
						} else {
							otherFiles.add(checkFile);
						}
					}
					listFilesToMerge = listFilesToMergeOnlyPDF;
				}
				PdfUtils.mergePdfFiles(folderExport + invoicesFound.get(0).getInvoiceNumber() + "_" + "invoicedocuments.pdf", listFilesToMerge);
				mergedFilesToSend.add(folderExport + invoicesFound.get(0).getInvoiceNumber() + "_" + "invoicedocuments.pdf");
				listFilesToSend = mergedFilesToSend;
				listFilesToSend.addAll(otherFiles);
			}
			// Statement merge instead, only when EMAILMERGEPDF is 0 and the debtor both attaches
			// and merges invoice copies: the statement file stays first and the copies follow in
			// comparator order. A Statement_<n>_InvoiceCopies.pdf left by an earlier merge is
			// dropped from the inputs so it is not merged into itself, and memory figures are
			// logged before the merge.
			if ((emailMergePDF == 0 && documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() && ih.getDebtor().getCustomerBillingInfo().isMergePDF())) {

				orderInvoicesForMerge(listFilesToSend);
				Runtime rt = Runtime.getRuntime();
				long freeMemory = rt.freeMemory();
				long totalMemory = rt.totalMemory();
				logger.info("EXTRA LOGGING Info before merging to PDF : Plant code " + plant.getCode() + ", customer number " + ih.getDebtor().getNumber() + ", invoice number " + invoicesFound.get(0).getInvoiceNumber() + ", listFilesToSend size " + listFilesToSend.size() + ", memory available: " + (totalMemory - freeMemory) / (1024 * 1024) + "mb");
				String documentName = "Statement_" + invoicesFound.get(0).getInvoiceNumber() + "_InvoiceCopies.pdf";
				listFilesToSend.removeIf(p -> p.contains(documentName));
				PdfUtils.mergePdfFiles(folderExport + documentName, listFilesToSend);
				mergedFilesToSend.add(folderExport + documentName);
				listFilesToSend = mergedFilesToSend;
			}
			String[] fileVector = new String[listFilesToSend.size()];

			// With no file nothing is mailed; the lead header gets email status 1 and the current
			// error count is returned.
			if (listFilesToSend.isEmpty()) {
				writeError(log, res.getString("msgNoFileFound"));
				updateEmailStatus(ih.getID(), 1);
				return sendErrors;
			}

			for (int j = 0; j < listFilesToSend.size(); j++) {
				fileVector[j] = listFilesToSend.get(j);
			}

			// An oversized mail is not sent; the lead header gets email status 4.
			if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend, log, res)) {
				updateEmailStatus(ih.getID(), 4);
				return sendErrors;
			}

			// prepareAndSendMail reads the subject from emailSetting, so the computed subject is
			// set on the shared object for these sends; the template is put back after the loop
			// and on a send error so the next group again starts from the placeholders.
			String tmpSubject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate, listDelToCustomers, listBillToCustomers, listInvoiceNumbersForTemplate, ih.getParentInvoiceHeaderID() == ih.getID(), subject);
			emailSetting.setSubject(tmpSubject);
			// Each address gets its own mail; the first send failure counts one error and ends the
			// group, leaving the remaining addresses unsent.
			for (String toEmail : toEmails) {
				if (emailSetting.getDelay() > 0) {
					Thread.sleep(emailSetting.getDelay());
				}

				try {
					prepareAndSendMail(toEmail, emailSetting, fileVector, mailSender);
				} catch (SendEmailException e) {
					sendErrors++;
					String msgErr = res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber() + " to customer number" + billToCustomerNumber + ". " + e.getMessage();
					writeError(log, msgErr);
					emailSetting.setSubject(subject);
					return sendErrors;
				}

				writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail, fileVector);

				writeLogInDebugMode(log, "	End sending email ");

				// Status is written after every successful address, so headers already mailed to
				// one address stay marked when a later address fails.
				updateInvoiceHeaderEmailStatusAndAdress(ih, toEmail,  invoicesSent,  documentType);

			}
			emailSetting.setSubject(subject);

			// A PayByList.pdf in the debtor folder is renamed with a timestamp after mailing,
			// which takes it out of later searches.
			File payByListFile = new File(folderExport, "PayByList.pdf");
			if (payByListFile.exists()) {
				boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
				if (!fileRenamed) {
					ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
				}
			}
			writeLogInDebugMode(log, "	 update email status of " + ih.getInvoiceNumber());
		} catch (InterruptedException ie) {
			// The interrupt flag is restored and the error count so far is returned.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			String msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + " ";
			if (ex.getMessage() == null) {
				msg = msg + res.getString("Check_your") + " " + res.getString("email") + " " + res.getString("settings") + "!";
			} else {
				msg = msg + res.getString("Reason_") + ex.getMessage();
			}
			writeError(log, msg);
			ExceptionHandlerServer.handle(ex, msg);
		}
		return sendErrors;
	}

	/**
	 * Collects split-up siblings only for document type 1 headers that have a split-up code, and
	 * only when EMAILCOMBINEPERIODINVOICE is non-zero; otherwise it returns an empty list.
	 * checkedInvoices remembers every number grouped during this run, so a sibling that comes up
	 * later as its own header gets email status 2 and InvoiceAlreadyProcessed is thrown. Example:
	 * handling A finds B and C and records A, B and C, so B and C are skipped when reached.
	 */
	private List<InvoiceHeader> getSplitUpInvoices(final int processType, ABSResourceBundle res, ScheduledProcessLogFile log, ArrayList<Long> checkedInvoices, InvoiceHeader ih) throws Exception {
		if (getDocumentType(processType) == 1 && ih.getSplitUpCode() != null && getIntSettingValue("EMAILCOMBINEPERIODINVOICE") != 0) {
			long invNr = ih.getInvoiceNumber();
			if (checkedInvoices.stream().anyMatch(ihnr -> ihnr == invNr)) {
				write(log, res.getString("Splitup_Invoice_per") + invNr + res.getString("already_tried_to_send"));
				updateEmailStatus(ih.getID(), 2);
				throw new InvoiceAlreadyProcessed(res.getString("Splitup_Invoice_per") + invNr + res.getString("already_tried_to_send"));
			}
			// The siblings take the lead header's debtor, so file lookups use the same debtor
			// folder; the lead header is appended last.
			List<InvoiceHeader> invoicesFound = pdInvoiceHeader.getAddSplitUpInvoices(ih.getID(), ih.getCustomer().getID(), ih.getInvoiceDate(), ih.getInvoiceFrequency().getID(), ih.getInvoiceBusinessUnit().getID());
			writeLogInDebugMode(log, "	found splitup invoices for " + ih.getInvoiceNumber());
			Debtor deb = ih.getDebtor();
			invoicesFound.forEach(ihx -> ihx.setDebtor(deb));
			invoicesFound.add(ih);
			checkedInvoices.addAll(invoicesFound.stream().map(InvoiceHeader::getInvoiceNumber).toList());
			return invoicesFound;
		}
		return Collections.emptyList();
	}

	/**
	 * Applies only to non-direct document type 1 headers whose parent ID is not -999. A header
	 * pointing at another parent is skipped by throwing InvoiceAlreadyProcessed. A header that is
	 * its own parent, and whose debtor has EmailConsolidatedInvoice 0, gets its consolidated list
	 * with its debtor set on every entry; otherwise an empty list is returned.
	 */
	private List<InvoiceHeader> getConsolidatedInvoicesFound(final int processType, ScheduledProcessLogFile log, InvoiceHeader ih) throws Exception {
		if (!isDirectInvoice(processType) && getDocumentType(processType) == 1 && ih.getParentInvoiceHeaderID() != -999L) {
			if (ih.getID() != ih.getParentInvoiceHeaderID()) {
				writeLogInDebugMode(log, "	Child invoice: " + ih.getInvoiceNumber());
				throw new InvoiceAlreadyProcessed("Child invoice: " + ih.getInvoiceNumber());
			}
			List<InvoiceHeader> invoicesFound = new ArrayList<>();
			if (ih.getDebtor().getCustomerBillingInfo().getEmailConsolidatedInvoice() == 0) {
				invoicesFound = pdInvoiceHeader.getConsolidatedInvoicesToPrint(null, -1L, -1L, -1L, -1L, ih.getInvoiceNumber(), ih.getInvoiceNumber(), ih.getInvoiceDate(), ih.getInvoiceDate(), appServerCache.getStatusID("IN", "2", getCurrentLocale()), false, true, true, false, true, -1L);
				Debtor deb = ih.getDebtor();
				invoicesFound.forEach(ihx -> ihx.setDebtor(deb));
				writeLogInDebugMode(log, "	found " + invoicesFound.size() + " consolidated invoices for " + ih.getInvoiceNumber());
			}
			return invoicesFound;
		}
		return Collections.emptyList();
	}

	/**
	 * Builds a minimal header for an invoice copy holding only the fields that the file search,
	 * the overlay and the status update read; its business unit is a fresh object carrying just
	 * the PDF template path.
	 */
	private InvoiceHeader getInvoiceFromDTO(Debtor debtor, DTOInvoiceHeaderForExport dtoInvoce) {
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
	 * Second PDF pass after mailing. It returns at once unless SETTLEMENTACTIVE is on, and also
	 * for process type 138, for 21 and 25 unless CREATEPDFINVOICE is 1, and for 22 unless
	 * CREATEPDFSTATEMENT is 1. Statements go through exportStatementsNeedToCreatePdf and may
	 * throw; invoice failures are only logged. The log is ended in finally in every case.
	 */
	private void exportInvoicesOrStatementsNeedToCreatePdf(PlantProcess plantprocess, final int processType, ABSResourceBundle res, String pdfExportPath, boolean isSettlementActive) throws Exception {
		if (!isSettlementActive || processType == 138
				|| ((processType == 21 || processType == 25)
						&& getIntSettingValue("CREATEPDFINVOICE") != 1)
				|| (processType == 22 && getIntSettingValue("CREATEPDFSTATEMENT") != 1)) {
			return;
		}
		Plant plant = plantprocess.getPlant();
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		if (absLogProcessJob != null) {
			absLogProcessJob.setPlant(plant);
		}
		ScheduledProcessLogFile log = null;
		int documentType = getDocumentType(processType);
		try {
			log = prepareLog(absLogProcessJob, getDocumentTypeText(res, documentType), -1L, 1);
			if (processType == 22) {
				exportStatementsNeedToCreatePdf(plantprocess, plant, res);
			} else {
				try {
					exportInvoicesNeedToCreatePdf(plant.getID(), pdfExportPath);
				} catch (Exception ex) {
					writeError(log, res.getString("Error_while1") + " " + res.getString("msgExporting_pdf") + " " + res.getString("Reason_") + " " + ex.getMessage());
				}
			}
		} finally {
			try {
				if (log != null) {
					log.end();
				}
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae, "");
			}
		}
	}
	/**
	 * Logging variant: the same test, plus a warning-level line in the scheduled log when the
	 * limit is exceeded.
	 */
	private boolean isEmailGreaterThanPdfMaximumSize(int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting, ArrayList<String> listFilesToSend, ScheduledProcessLogFile log, ABSResourceBundle res) throws ServerArchipelException {
		boolean isGreater = isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend);
		if (isGreater) {
			log.addMessageLine(res.getString("msgEmailGreaterThanPdfMaximumSize"), 2);
		}
		return isGreater;
	}

	/**
	 * Only document type 2 with at least one file is checked: the body's byte length in the
	 * platform charset plus the sizes of the existing files must not exceed the limit. Example: a
	 * limit of 5 gives 5,242,880 bytes; a 2,000-byte body and 5,241,000 bytes of files make
	 * 5,243,000, so the mail counts as too large.
	 */
	private boolean isEmailGreaterThanPdfMaximumSize(int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting, ArrayList<String> listFilesToSend) {
		if (documentType == 2 && listFilesToSend != null && !listFilesToSend.isEmpty()) {
			Long bytesAttachments = emailSetting.getBody().getBytes().length + getAttachmentsSize(listFilesToSend);
			return bytesAttachments > bytesEmailPdfMaximumSize;
		}
		return false;
	}
	/**
	 * Paths that do not exist or are not regular files add nothing to the total.
	 */
	private long getAttachmentsSize(ArrayList<String> listFilesToSend) {
		return listFilesToSend.stream().filter(file -> new File(file).exists() && new File(file).isFile()).mapToLong(file -> new File(file).length()).sum();
	}
	
	/**
	 * Maintains the numbers shown for #N: a header with parent ID -999 adds its own number once, a
	 * header that is its own parent replaces the list with just its number, and any other header
	 * leaves the list unchanged.
	 */
	private void addInvoiceNumbersForTemplate(long invoiceHeaderID, long invoiceHeaderNumber, long parentInvoiceHeaderID, List<Long> listInvoiceNumbersForTemplate) {
		if (parentInvoiceHeaderID == -999L) {
			if (!listInvoiceNumbersForTemplate.contains(invoiceHeaderNumber)) {
				listInvoiceNumbersForTemplate.add(invoiceHeaderNumber);
			}
		} else if (parentInvoiceHeaderID == invoiceHeaderID) {
			listInvoiceNumbersForTemplate.clear();
			listInvoiceNumbersForTemplate.add(invoiceHeaderNumber);
		}
	}

	/**
	 * Pay-by lists apply when the module is present and the document type is not 3.
	 */
	private boolean isPayByCustomerAndDocTypeValid(int documentType, boolean hasExtInvoicesTralFors) {
		return hasExtInvoicesTralFors && documentType != 3;
	}

	/**
	 * Declared REQUIRES_NEW with doCommit; the update itself is done by pdInvoiceHeader.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updateEmailStatus(long invoiceHeaderId, int status) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatus(invoiceHeaderId, status);
	}

	/**
	 * Names the log BatchEmail<docType>, plus _<plant code> when a job exists, and stamps it with
	 * the current time. With a job, its ID is used and the destination becomes 2 when the job also
	 * writes to a file, else 0; the passed ID and destination apply only without a job. The job's
	 * plant has to be set beforehand, since its code goes into the name.
	 */
	private ScheduledProcessLogFile prepareLog(AbsLogProcessJob absLogProcessJob, String docType, long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException {
		String plantIdStrForFileName = "";
		if (absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			plantIdStrForFileName = "_" + absLogProcessJob.getPlant().getCode();
		}
		return new ScheduledProcessLogFile("BatchEmail" + docType + plantIdStrForFileName, ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);
	}

	/**
	 * The first entry is taken as the statement and kept in front while the rest are sorted with
	 * MyFileNameInvoiceComparator; the list is changed in place, and a null or empty list is left
	 * alone.
	 */
	private void orderInvoicesForMerge(ArrayList<String> listFilesToSend) {
		if (listFilesToSend == null || listFilesToSend.isEmpty()) {
			return;
		}

		String statementName = listFilesToSend.get(0);
		listFilesToSend.remove(0);

		Collections.sort(listFilesToSend, new MyFileNameInvoiceComparator());

		listFilesToSend.add(0, statementName);
	}

	private MailSender setMailDebugLevel(boolean debug) {
		MailSender mailSender = new MailSender();
		mailSender.setDebug(debug);
		return mailSender;
	}

	/**
	 * Loads SMTP server, user name, password, port and STARTTLS for the business unit's plant into
	 * mailSender. msg is updated before each step, so a failure reports the setting involved: to
	 * the scheduled log when no progress listener is given, otherwise to the writer and listener.
	 * The exception is rethrown after reporting.
	 */
	private void setMailSettingsPerBU(Plant plant, ABSResourceBundle res, ScheduledProcessLogFile log, BusinessUnit bu, ProxyCallbackProgressListener proxyPL, OutputStreamWriter outPutLog, MailSender mailSender) throws Exception {
		String msg = "";
		try {
			msg = res.getString("System_Setting") + " " + "SMTPSERVERNAME " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			setSMTPServerName(msg, bu, mailSender);

			msg = res.getString("System_Setting") + " " + "MAILUSERNAME " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			setMailUserName(msg, bu, mailSender);

			msg = res.getString("System_Setting") + " " + "MAILUSERPASSWORD " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			setMailUserPass(msg, bu, mailSender);

			msg = res.getString("System_Setting") + " " + "MAILPORT " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			setMailPort(msg, bu, mailSender);

			setEmailViaSecureSMTPs(bu, mailSender);
		} catch (Exception e) {
			if (proxyPL == null) {
				writeError(log, msg);
			} else {
				writeMsg(outPutLog, proxyPL, msg, true);
			}
			throw e;
		}
	}

	private void setEmailViaSecureSMTPs(BusinessUnit bu, MailSender mailSender) throws Exception {
		boolean emailViaSecureSMTPs = getBooleanSettingValue(bu.getPlant(), "EMAILVIASECURESMTPS");
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
	}

	/**
	 * A port of 0 counts as missing; the sender has already been given it when the exception is
	 * thrown.
	 */
	private void setMailPort(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		int mailPort = 0;
		mailPort = getIntSettingValue(bu.getPlant(), "MAILPORT");
		mailSender.setMailPort(mailPort);
		if (mailPort == 0) {
			throw new Exception(msg);
		}
	}

	/**
	 * A null password counts as missing and raises the prepared message after the sender has been
	 * given it.
	 */
	private void setMailUserPass(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		String mailUserPass = null;
		mailUserPass = getStringSettingValue(bu.getPlant(), "MAILUSERPASSWORD");
		mailSender.setPassword(mailUserPass);
		if (mailUserPass == null) {
			throw new Exception(msg);
		}
	}

	/**
	 * A null user name counts as missing and raises the prepared message.
	 */
	private void setMailUserName(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		String mailUserName = null;
		mailUserName = getStringSettingValue(bu.getPlant(), "MAILUSERNAME");
		mailSender.setUserName(mailUserName);
		if (mailUserName == null) {
			throw new Exception(msg);
		}
	}

	/**
	 * A null server name counts as missing; otherwise the name is also returned.
	 */
	private String setSMTPServerName(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		String smtpServerName = null;
		smtpServerName = getStringSettingValue(bu.getPlant(), "SMTPSERVERNAME");
		mailSender.setSmtpServer(smtpServerName);
		if (smtpServerName == null) {
			throw new Exception(msg);
		}
		return smtpServerName;
	}

	/**
	 * Fills the #B and #D customer placeholders, then #N. For a consolidated invoice the bill-to
	 * list decides: several numbers give <Multiple>, a single one replaces the first placeholder.
	 * For other invoices several delivery-to or bill-to customers give <Multiple>, and a single
	 * one replaces its own placeholder. Example: "Invoice #N" with numbers [101, 102] and no
	 * customer placeholder becomes "Invoice 101 & 102".
	 */
	private static String calculateEmailSubject(boolean hasBillToTemplate, boolean hasDelToTemplate, boolean hasInvoiceNumberTemplate, List<Long> listDelToCustomers, List<Long> listBillToCustomers,
			List<Long> listInvoiceNumbersForTemplate, boolean isConsolidated, String subject) {
		String newSubject = subject;
		if (hasDelToTemplate || hasBillToTemplate) {
			if (isConsolidated) {
				// it is impossible to know how to create correctly the subject in case of a
				// consolidated invoice includes multiple invoices
				if (listBillToCustomers.size() > 1) {
					newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
				} else if (listBillToCustomers.size() == 1) {
					newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
				}

			} else if ((hasDelToTemplate && listDelToCustomers.size() > 1) || (hasBillToTemplate && listBillToCustomers.size() > 1)) {
				newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);
			} else {
				if (hasDelToTemplate && listDelToCustomers.size() == 1) {
					newSubject = replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);
				}
				if (hasBillToTemplate && listBillToCustomers.size() == 1) {
					newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, false, true);
				}
			}
		}
		if (hasInvoiceNumberTemplate) {
			newSubject = replaceInvoiceNumberInEmailSubjectTemplate(newSubject, listInvoiceNumbersForTemplate, isConsolidated);
		}
		return newSubject;
	}

	/**
	 * When both the run and the lead header are document type 2, only the lead header's
	 * EMAILSTATUS becomes 2. Otherwise every header recorded as sent gets status 2 and, when it
	 * has no stored address, the address just used; with none recorded the lead header is updated
	 * the same way.
	 */
	private void updateInvoiceHeaderEmailStatusAndAdress(InvoiceHeader ih, String toEmail, ArrayList<InvoiceHeader> invoicesSent, int documentType) throws ServerArchipelException {
		if (documentType == 2 && ih.getDocumentType() == 2) {
			pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 2, Types.INTEGER);
		} else {
			if (invoicesSent != null && !invoicesSent.isEmpty()) {
				for (InvoiceHeader ihSent : invoicesSent) {
					pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ihSent.getID(), 2, Types.INTEGER);
					if (ihSent.getEmailAddress() == null && toEmail != null) {
						pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ihSent.getID(), toEmail, Types.VARCHAR);
					}
				}
			} else {
				pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(), 2, Types.INTEGER);
				if (ih.getEmailAddress() == null && toEmail != null) {
					pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ih.getID(), toEmail, Types.VARCHAR);
				}

			}
		}
	}

	/**
	 * Document types 1 and 3 get their own texts; every other type, 2 included, uses the
	 * statements text.
	 */
	private String getDocumentTypeText(ABSResourceBundle res, int documentType) {
		String docType;
		if (documentType == 1) {
			docType = res.getString("Invoices");
		} else if (documentType == 3) {
			docType = res.getString("clientInvoices");
		} else {
			docType = res.getString("Statements");
		}
		return docType;
	}

	private void writeLogInDebugMode(ScheduledProcessLogFile log, String msg) throws Exception {
		if (debug) {
			write(log, msg);
		}
	}

	/**
	 * Writes at level -1; a logging failure goes to ExceptionHandlerServer instead of stopping the
	 * send.
	 */
	private void write(ScheduledProcessLogFile log, String msg) throws Exception {
		try {
			log.addMessageLine(msg, -1, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Same as write but at error level 3.
	 */
	private void writeError(ScheduledProcessLogFile log, String msg) throws Exception {
		try {
			log.addMessageLine(msg, 3, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Header row: each column name is passed through fill in RIGHT mode at its COL_SIZES width and
	 * followed by a space, so it lines up with the rows from getMsgEmailSent.
	 */
	private static String getHeader(ABSResourceBundle res) {
		String[] colNames = new String[] { res.getString("Customer") + "#", res.getString("Name"), res.getString("Send_to"), res.getString("Filename") };
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < colNames.length; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder, fill(colNames[i], COL_SIZES[i], RIGHT) + " "); //$NON-NLS-1$
		}
		return builder.toString();
	}

	private void writeHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
		String s = getHeader(res);
		write(log, s);
	}

	/**
	 * Data row matching getHeader: customer number in LEFT mode over 10 columns without
	 * truncation, the name truncated to 40, the send-to address in a 60-column field that is then
	 * trimmed, and every attachment by its bare file name, trimmed and set between spaces.
	 */
	private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, String[] fileVector) {
		String s = ""; //$NON-NLS-1$
		s += fill("" + customerNumber, COL_SIZES[0], LEFT, false) + " ";
		s += fill(customerName, COL_SIZES[1], RIGHT) + " ";
		s += fill(sendTo, COL_SIZES[2], RIGHT, false).trim() + "  "; //$NON-NLS-1$
		String filename = null;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fileVector.length; i++) {
			filename = getFileName(fileVector[i]);
			ABSStringUtils.concatenateStringsToStringBuilder(builder, " " + fill(filename, COL_SIZES[3], RIGHT, false).trim() + " "); //$NON-NLS-1$
		}
		s += builder.toString();
		return s;
	}
	/**
	 * Copies the list into an array for the array overload; the row format is the same.
	 */
	public static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, ArrayList<String> listFilesToSend) {
		String[] fileVector = new String[listFilesToSend.size()];
		for (int j = 0; j < listFilesToSend.size(); j++) {
			fileVector[j] = listFilesToSend.get(j);
		}
		return getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
	}

	private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo, String[] fileVector) throws Exception {
		String s = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
		write(log, s);
	}

	/**
	 * Returns n spaces; zero or a negative count gives an empty string.
	 */
	public static String fill(int no) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < no; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder, " ");
		}
		return builder.toString();
	}

	public static String fill(String value, int columns, int padding) {
		return fill(value, columns, padding, true);
	}

	/**
	 * A null value becomes a blank field of the full width. The value is trimmed and, when
	 * truncate is set, cut to the width; CENTER puts the odd space on the left, so "ab" in 7
	 * columns leaves 5 spaces, 3 before and 2 after. Unknown padding values return the trimmed
	 * text.
	 */
	public static String fill(String value, int columns, int padding, boolean truncate) {
		if (value == null) {
			return fill(columns);
		}
		String s = ""; //$NON-NLS-1$
		s = value.trim();
		if (truncate) {
			if (s.length() > columns) {
				s = s.substring(0, columns);
			}
		}
		int spaces = columns - s.length();
		if (spaces < 0) {
			spaces = 0;
		}
		String s1;
		switch (padding) {
		case LEFT:
			s1 = ABSStringUtils.LeftPad(s, columns, ' ');
			break;
		case RIGHT:
			s1 = ABSStringUtils.rightPad(s, columns, ' ');
			break;
		case CENTER:
			s1 = fill(spaces - (spaces / 2)) + s + fill(spaces / 2);
			break;
		default:
			s1 = s;
			break;
		}
		s = s1;
		return s;
	}

	/**
	 * Writes one line ending in CRLF to the writer and flushes, and shows the right-trimmed text
	 * on the listener as an error or a plain message; either sink may be null. A cancelled process
	 * is only handled, other failures are also shown as an error on the listener.
	 */
	private static void writeMsg(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, String msg, boolean error) throws Exception {
		try {
			if (log != null) {
				log.write(msg + "\r\n"); //$NON-NLS-1$
				log.flush();
			}
			if (proxyPL != null) {
				if (error) {
					proxyPL.setErrorMessage(ABSStringUtils.rightTrim(msg));
				} else {
					proxyPL.setMessage(ABSStringUtils.rightTrim(msg));
				}
			}
		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.handle(pce, " ");
		} catch (Exception ex) {
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, " ");
		}
	}

	/**
	 * Opens a send log once and appends to it afterwards. A null logName marks the first call: the
	 * processes folder under the log folder is created when missing, the name becomes
	 * EmailInvoices_ for type 1 or EmailStatements_ otherwise plus a timestamp, and the file is
	 * truncated and gets a start line and the column header. Later calls append msg with CRLF. The
	 * name is returned, also after an error, so the caller can pass it back.
	 */
	public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType, boolean addCallbackMessage) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		OutputStreamWriter log = null;
		FileOutputStream file = null;

		try {

			boolean firstTime = logName == null;

			if (firstTime) {
				String path2 = ABSFolders.getInstance().getLogFolder() + File.separator + "processes"; //$NON-NLS-1$
				File dir2 = new File(path2);
				if (!dir2.exists() || !dir2.isDirectory()) {
					boolean folderCreated = dir2.mkdir();
					if (!folderCreated) {
						ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
					}
				}
				path2 = dir2.getPath();
				String fileName = "Email" + ((documentType == 1) ? "Invoices" : "Statements") + "_";
				if (logName == null) {
					logName = path2 + File.separator + fileName + ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())) + ".log";
				}
			}
			// The append flag is off only on the first call, so a new log starts empty and later
			// lines are added to its end.
			file = new FileOutputStream(logName, !firstTime);
			log = new OutputStreamWriter(file, StandardCharsets.UTF_8);

			if (firstTime) {
				String msg2 = null;
				msg2 = res.getString("Batch_Email_Reports");
				log.write(msg2 + " " + res.getString("started_on") + " " + new Date());
				log.write("\r\n"); //$NON-NLS-1$
				log.flush();
				String s = getHeader(res);
				log.write(s + "\r\n"); //$NON-NLS-1$
				log.flush();
				if (addCallbackMessage) {
					pl.setMessage(s);
				}
			} else {
				String s = ABSStringUtils.rightTrim(msg) + "\r\n";
				log.write(s);
				log.flush();
				if (addCallbackMessage && pl != null) {
					pl.setMessage(s);
				}
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, " ");
			return logName;

		} finally {
			try {
				if (file != null) {
					file.close();
				}
				if (log != null) {
					log.close();
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			}
			file = null;
			log = null;
		}

		return logName;

	}

	/**
	 * Writes the column-formatted row to the writer, then builds a readable sentence naming the
	 * invoice, the address and the full file paths, adds it to mailMessageLog as a non-error entry
	 * and shows it on the listener. Returns that sentence, or an empty string when building it
	 * failed.
	 */
	public static String writeMsgSent(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, List<MailMessage> mailMessageLog, long invoiceNumber, long customerNumber, String customerName, String sendTo, ArrayList<String> fileVector, ABSResourceBundle res) throws Exception {
		String resultMsg = "";
		try {
			String buildingMsg = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
			if (log != null) {
				log.write(buildingMsg + "\r\n"); //$NON-NLS-1$
				log.flush();
			}
			buildingMsg = res.getString("Invoice") + " " + invoiceNumber + " " + res.getString("sent_successfully_to") + " " + res.getString("email") + " " + sendTo + "." + res.getString("Files_sent") + " ";

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < fileVector.size(); i++) {
				ABSStringUtils.concatenateStringsToStringBuilder(builder, fill(fileVector.get(i), COL_SIZES[3], RIGHT, false).trim() + " ");
			}
			buildingMsg += builder.toString();
			resultMsg = ABSStringUtils.rightTrim(buildingMsg);
			mailMessageLog.add(new MailMessage(resultMsg, false));
			if (proxyPL != null) {
				proxyPL.setMessage(resultMsg);
			}
		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.handleWithLogOnly(pce, "");
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex, " ");
		}
		return resultMsg;
	}

	/**
	 * Interactive single send. It loads the header's export data, checks mail and email settings,
	 * recipients and the debtor folder, collects the files of the header and, for statements, of
	 * attached invoices, merges them when the debtor wants it, checks the size limit and mails
	 * each address. Returns 2 after sending, 4 when the mail is too large, and -1 for every other
	 * outcome, including missing recipients or folder and caught failures. The log writer opened
	 * here is closed in finally.
	 */
	public int sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType, List<MailMessage> mailMessageLog) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
		String msg = null;
		DTOInvoiceHeaderForExport ih = null;
		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
		try {
			Plant plant = getCurrentPlant();
			try {
				// Settings come from the current context rather than a given plant; EMAILMERGEPDF
				// is not read on this path.
				debug = getIntSettingValue("DEBUG_LEVEL") != 0;
				msg = res.getString("System_Setting") + " " + "PDFEXPORTPATH " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
				pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
				if (!pdfExportPath.endsWith(File.separator))
					pdfExportPath += File.separator;
			} catch (ServerArchipelException e) {
				SendEmailException see = new SendEmailException(msg);
				see.addSuppressed(e);
				throw see;
			}
			// First export row of the header; the document type given by the caller replaces the
			// stored one.
			ih = pdInvoiceHeader.getInvoicesInfoForExport(invoiceHeaderID, true).get(0);
			ih.setDocumentType(documentType);

			try {

				String docType = (documentType == 1) ? res.getString("Invoice") : res.getString("Statement");

				// Appends to the named log, with a listener wrapping the caller's callback that is
				// marked as already started.
				log = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.startProcess();
				proxyPL.setProcessAlreadyStarted();

				MailSender mailSender = setMailDebugLevel(debug);
				EmailSetting emailSetting = null;
				boolean hasBillToTemplate = false;
				boolean hasDelToTemplate = false;
				boolean hasInvoiceNumberTemplate = false;

				// SMTP and email settings come from the current business unit; a missing email
				// setting is reported and thrown.
				setMailSettingsPerBU(plant, res, null, getCurrentBusinessUnit(), proxyPL, log, mailSender);

				emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(getCurrentBusinessUnit(), decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
				if (emailSetting == null) {
					msg = res.getString("Email_Settings_for") + " " + getCurrentPlant().getCode() + " " + res.getString("for_document_type") + " " + docType + " " + res.getString("not_defined_process");
					writeMsgError(null, msg, log, proxyPL, null);
					throw new Exception(msg);
				}

				if (emailSetting.getSubject().contains("#B")) { // check for template
					hasBillToTemplate = true;
				}
				if (emailSetting.getSubject().contains("#D")) { // check for template
					hasDelToTemplate = true;
				}
				if (emailSetting.getSubject().contains("#N")) { // check for template
					hasInvoiceNumberTemplate = true;
				}

				String billToCustomerNumber = getBillToCustomerAndClientNumberMsg(res, ih.getDebtorNumber(), ih.getIhClientNumber());
				// Recipients come from the DTO overload, which takes SETTLEMENTACTIVE and the
				// debtor's direct-invoice email choice into account.
				List<String> toEmails = getEmailsToSendInvoiceOrStatement(ih, getBooleanSettingValue(plant, "SETTLEMENTACTIVE"));
				if (toEmails.isEmpty()) {
					msg = res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("To_Email_not_found_");
					writeMsgError(null, msg, log, proxyPL, mailMessageLog);
					return -1;
				}

				String folderExport = pdfExportPath + ih.getDebtorNumber() + File.separator;
				try {
					ABSFileUtils.checkFolderExists(folderExport);
				} catch (FileNotFoundException fnfe) {
					msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport + " " + res.getString("not_found_");
					writeMsgError(null, msg, log, proxyPL, mailMessageLog);
					return -1;
				}
				ArrayList<String> listFilesToSend = new ArrayList<>();
				List<InvoiceHeader> listInvoicesToSend = new ArrayList<>();

				// The full header is reloaded by number and document type so debtor and billing
				// info are available for file lookups and for building invoice copies.
				InvoiceHeader ihOriginal = pdInvoiceHeader.getDocumentHeaderByNumber(ih.getInvoiceNumber(), documentType);
				ihOriginal = pdInvoiceHeader.getInvoiceInfoForExport(ihOriginal, true);

				listInvoicesToSend.add(ihOriginal);
				if (documentType == 2 && ih.isCustBillingInfoAttachInvoiceCopies() && checkSizeForInvoicesToAttach(null, proxyPL, null, log, ih.getInvoiceNumber(), pdStatementLine)) {
					List<DTOInvoiceHeaderForExport> dtoInvoicesToSend = pdInvoiceHeader.getInvoicesInfoForExport(ih.getInvoiceNumber(), false);
					for (DTOInvoiceHeaderForExport dtoInvoice : dtoInvoicesToSend) {
						InvoiceHeader tempIh = getInvoiceFromDTO(ihOriginal.getDebtor(), dtoInvoice);
						listInvoicesToSend.add(tempIh);
					}
					// With UNFCUSTOM or AMMCUSTOM the invoice copies are also produced through
					// StatementGeneratorProcess, passing the debtor's merge choice and the isAMM
					// flag.
					if (hasModule(ABSModules.UNFCUSTOM) || hasModule(ABSModules.AMMCUSTOM)) {
						boolean isMergePDF = ih.isCustBillingInfoMergePDF();
						Main.getBean(StatementGeneratorProcess.class).attachAndPrintInvoices(null, proxyPL, ih.getInvoiceNumber(), pdfExportPath, false, STATEMENTEMAILANDPRINT_NOTUSED, isMergePDF, isAMM, null);
					}
				}
				for (int invoiceIndex = 0; invoiceIndex < listInvoicesToSend.size(); invoiceIndex++) {
					InvoiceHeader invoiceToSend = listInvoicesToSend.get(invoiceIndex);

					// Statements search with process type 22 so filterFilesToSend can pick dated
					// invoice copies; other documents pass -1.
					File[] filesToSend = filterFilesToSend(invoiceToSend, (documentType == 2) ? 22 : -1);

					List<String> filesToSendList = new ArrayList<>();
					for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
						String fileNameToSend = filesToSend[j].getAbsolutePath();
						if (!filesToSendList.contains(fileNameToSend)) {
							filesToSendList.add(fileNameToSend);
						}
					}
					for (String fileNameToSend : filesToSendList) {
						// Files named with InvoiceCopies are skipped, so an earlier merged
						// statement is neither resent nor merged again; any other unreadable file
						// aborts the send with an exception.
						if (fileNameToSend.contains("InvoiceCopies")) {
							continue;
						}
						File file = new File(fileNameToSend);
						if (!file.exists() || !file.canRead()) {
							msg = res.getString("Error_while_sending3") + res.getString("email") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("File_s_") + " " + fileNameToSend + " " + res.getString("not_found_");
							writeMsgError(null, msg, log, proxyPL, null);
							throw new Exception(msg);
						}
						listFilesToSend.add(fileNameToSend);
					}
				}
				List<Long> listDelToCustomers = new ArrayList<>();
				List<Long> listBillToCustomers = new ArrayList<>();
				List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();

				if (hasDelToTemplate && !listDelToCustomers.contains(ih.getCustomerNumber())) {
					listDelToCustomers.add(ih.getCustomerNumber());
				}
				if ((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999L)) && !listBillToCustomers.contains(ih.getDebtorNumber())) {
					listBillToCustomers.add(ih.getDebtorNumber());
				}
				// The header counts as consolidated when it is its own parent.
				boolean isConsolidated = ih.getParentInvoiceHeaderID() == ih.getID();
				if (hasInvoiceNumberTemplate) {
					addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
				}

				if (emailSetting != null) {
					// For a debtor who attaches and merges copies, the statement stays first and
					// all files are merged into Statement_<n>_InvoiceCopies.PDF, which becomes the
					// only attachment.
					if (documentType == 2 && ih.isCustBillingInfoAttachInvoiceCopies() && ih.isCustBillingInfoMergePDF()) {

						orderInvoicesForMerge(listFilesToSend);
						ArrayList<String> mergedFilesToSend = new ArrayList<>();
						PdfUtils.mergePdfFiles(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF", listFilesToSend);
						mergedFilesToSend.add(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF");
						listFilesToSend = mergedFilesToSend;
					}
					ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
					String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
					String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());

					String[] fileVector = null;
					// No files: the message is reported and the method falls through to return -1.
					if (listFilesToSend.isEmpty()) {
						msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_No");
						writeMsgError(null, msg, log, proxyPL, mailMessageLog);
					} else {

						fileVector = new String[listFilesToSend.size()];

						for (int i = 0; i < listFilesToSend.size(); i++) {
							fileVector[i] = listFilesToSend.get(i);
						}
						// Same megabyte limit as the scheduled path, read only when there are
						// files.
						String emailPdfMaximumSize = getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE");
						Long bytesEmailPdfMaximumSize = 1024 * 1024 * Long.parseLong(emailPdfMaximumSize);
						if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend)) {
							msg = res.getString("msgEmailGreaterThanPdfMaximumSize");
							writeMsg(log, proxyPL, msg, false);
							mailMessageLog.add(new MailMessage(msg, false));
							return 4;
						}

						String subject = emailSetting.getSubject();
						subject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate, listDelToCustomers, listBillToCustomers, listInvoiceNumbersForTemplate, isConsolidated, subject);

						// Each address is sent and logged in turn; a failed send leaves the loop
						// through the catch blocks below, so later addresses are skipped.
						for (String toEmail : toEmails) {
							String[] to = absEmailUtil.getEmailAddresses(toEmail);

							if (emailSetting.getDelay() > 0) {
								Thread.sleep(emailSetting.getDelay());
							}

							mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, emailSetting.getBody(), fileVector);

							writeMsgSent(log, proxyPL, mailMessageLog, ih.getInvoiceNumber(), ih.getDebtorNumber(), ih.getDebtorName(), toEmail, listFilesToSend, res);
						}
						// The debtor folder's PayByList.pdf is renamed with a timestamp after
						// mailing so later searches do not pick it up.
						File payByListFile = new File(folderExport, "PayByList.pdf");
						if (payByListFile.exists()) {
							boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
							if (!fileRenamed) {
								ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
							}
						}
						return 2;
					}
				}
			} catch (SendEmailException ex) {
				// A SendEmailException is reported and rethrown, an interrupt restores the flag,
				// and other failures are only logged before -1 is returned.
				msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_") + " " + ex.getMessage();
				writeMsgError(null, msg, log, proxyPL, null);
				throw ex;
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();

			} catch (Exception ex) {
				msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " " + res.getString("cannot_be_sent_") + " " + ex.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			if (log != null) {
				try {
					log.close();
				} catch (IOException ioe) {
					ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
				}
			}
		}
		return -1;
	}

	/**
	 * Overload for callers logging to an RALogFile, with no callback, log name or dialog name.
	 */
	public List<MailMessage> sendAllInvoices(RALogFile raLogFile, List<InvoiceHeader> invoices, int documentType, Session session, PDInvoiceHeader pdInvoiceHeader, PDBusinessUnit pdBusinessUnit,
			PDRouteTransaction pdRouteTransaction, PDStatementLine pdStatementLine, PDCustomer pdCustomer) throws ServerArchipelException {
		return sendAllInvoices(null, null, invoices, documentType, session, pdInvoiceHeader, pdBusinessUnit, null, raLogFile, pdRouteTransaction, pdStatementLine, pdCustomer);
	}

	/**
	 * Interactive entry for a list of invoices of one document type. It refuses an empty list,
	 * opens the append-mode log and listener when no RALogFile is given, loads the first header's
	 * export data (client-invoice data for type 3) and runs sendInvoices through runThroughProxy.
	 * The returned MailMessage list carries every message produced; exceptions inside the try are
	 * logged here rather than passed on.
	 */
	public List<MailMessage> sendAllInvoices(CallbackObject pl, String logName, List<InvoiceHeader> invoices, int documentType, Session session, PDInvoiceHeader pdInvoiceHeader, PDBusinessUnit pdBusinessUnit,
			String dlgName, RALogFile raLogFile, PDRouteTransaction pdRouteTransaction, PDStatementLine pdStatementLine, PDCustomer pdCustomer) throws ServerArchipelException {
		String msg = null;
		InvoiceHeader firstInvoiceHeader = null;
		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		List<MailMessage> mailMessageLog = new ArrayList<>();
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res"); //$NON-NLS-1$
		try {
			Plant plant = session.getCurrentBusinessUnit().getPlant();

			debug = getIntSettingValue(plant, "DEBUG_LEVEL") != 0;
			if (invoices == null || invoices.isEmpty()) {
				String message = res.getString("Cannot_send_invoices"); //$NON-NLS-1$
				writeMsgError(raLogFile, message, log, proxyPL, mailMessageLog);
				return mailMessageLog;
			}
			if (raLogFile == null) {
				log = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
				proxyPL = new ProxyCallbackProgressListener(pl);
				proxyPL.setProcessAlreadyStarted();
			}
			boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(getCompanyShortName());
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
			// The first header is loaded once here and reused for recipients, error messages and
			// the folder of the pay-by-list rename.
			if (documentType == 3) {
				firstInvoiceHeader = (InvoiceHeader) pdInvoiceHeader.getClientInvoiceInfoForExport(invoices.get(0));
			} else {
				firstInvoiceHeader = pdInvoiceHeader.getInvoiceInfoForExport(invoices.get(0), isSMG || isAMM);
			}

			try {
				runThroughProxy(this).sendInvoices(invoices, documentType, session, pdInvoiceHeader, pdBusinessUnit, dlgName, raLogFile, pdRouteTransaction, pdStatementLine, pdCustomer, firstInvoiceHeader, log,
						proxyPL, res, mailMessageLog, plant, isSMG);

			} catch (SendEmailException e) {
				writeMsgError(raLogFile, e.getMessage(), log, proxyPL, null);
				throw e;
			} catch (Exception ex) {
				msg = (debug ? ABSStringUtils.getCurrentDateTimeToString() + " " : "") + res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber() + " " + res.getString("cannot_be_sent_") + " " + ex.getMessage(); //$NON-NLS-1$
				ExceptionHandlerServer.handleWithLogOnly(ex, msg);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			if (log != null) {
				try {
					log.close();
				} catch (IOException ioe) {
					ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
				}
			}
		}
		return mailMessageLog;
	}

	/**
	 * Sends a batch grouped by address, one mail per address carrying the files of every invoice
	 * going there. The plant's mail settings are checked first, each missing one reported and
	 * thrown. Each header is then reloaded, its files found and stored in a map of address ->
	 * (invoice key -> EmailInvoiceInfo), a consolidated child under its parent's ID and a pay-by
	 * list under PAYBYLIST. Finally each address's files are merged or listed, overlaid,
	 * size-checked and mailed, and its entries get their email status.
	 */
	@SuppressWarnings("unchecked")
	public void sendInvoices(List<InvoiceHeader> invoices, int documentType, Session session, PDInvoiceHeader pdInvoiceHeader, PDBusinessUnit pdBusinessUnit, String dlgName, RALogFile raLogFile,
			PDRouteTransaction pdRouteTransaction, PDStatementLine pdStatementLine, PDCustomer pdCustomer, InvoiceHeader firstInvoiceHeader, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL,
			ABSResourceBundle res, List<MailMessage> mailMessageLog, Plant plant, boolean isSMG) throws Exception {
		String msg = "";
		String docType = null;

		if (documentType == 1) {
			docType = res.getString("Invoice");
		} else if (documentType == 3) {
			docType = res.getString("clientInvoices");
		} else {
			docType = res.getString("Statement");
		}
		try {
			String smtpServerName = null;
			int mailPort = 0;
			String mailUserName = null;
			String mailUserPass = null;
			MailSender invoiceMailSender = null;
			boolean emailViaSecureSMTPs = false;
			EmailSetting emailSetting = null;
			boolean hasBillToTemplate = false;
			boolean hasDelToTemplate = false;
			boolean hasInvoiceNumberTemplate = false;
			try {
				msg = res.getString("System_Setting") + " " + "PDFEXPORTPATH " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
				pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
				if (!pdfExportPath.endsWith(File.separator))
					pdfExportPath += File.separator;
				msg = res.getString("System_Setting") + " " + "EMAILMERGEPDF " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
				emailMergePDF = getIntSettingValue(plant, "EMAILMERGEPDF");
			} catch (ServerArchipelException e) {
				SendEmailException see = new SendEmailException(msg);
				see.addSuppressed(e);
				throw see;
			}
			// Each SMTP setting is read with its own message: a read failure is reported and
			// rethrown, a null value or a port of 0 is reported and thrown as missing.
			msg = res.getString("System_Setting") + " " + "SMTPSERVERNAME " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			try {
				smtpServerName = getStringSettingValue(plant, "SMTPSERVERNAME");
			} catch (Exception e) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw e;
			}
			if (smtpServerName == null) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw new Exception(msg);
			}

			msg = res.getString("System_Setting") + " " + "MAILUSERNAME " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			try {
				mailUserName = getStringSettingValue(plant, "MAILUSERNAME");
			} catch (Exception e) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw e;
			}
			if (mailUserName == null) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw new Exception(msg);
			}

			msg = res.getString("System_Setting") + " " + "MAILUSERPASSWORD " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			try {
				mailUserPass = getStringSettingValue(plant, "MAILUSERPASSWORD");
			} catch (Exception e) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw e;
			}
			if (mailUserPass == null) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw new Exception(msg);
			}

			msg = res.getString("System_Setting") + " " + "MAILPORT " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			try {
				mailPort = getIntSettingValue(plant, "MAILPORT");
			} catch (Exception e) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw e;
			}
			if (mailPort == 0) {
				writeMsgError(raLogFile, msg, log, proxyPL, null);
				throw new Exception(msg);
			}

			emailViaSecureSMTPs = getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

			invoiceMailSender = new MailSender();
			invoiceMailSender.setDebug(debug);
			boolean isSettlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
			// The first header's recipients are checked up front; with none the whole batch is
			// reported and abandoned.
			List<String> toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(firstInvoiceHeader, isSettlementActive);

			if (toEmails.isEmpty()) {
				msg = res.getString("Error_while_sending") + " " + docType + " " + firstInvoiceHeader.getInvoiceNumber() + " " + res.getString("forCustomerNo") + " " + firstInvoiceHeader.getDebtor().getNumber() + ". " + res.getString("To_Email_not_found_");
				writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
				return;
			}
			HashMap<String, HashMap<String, EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<>();
			List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();
			EmailInvoiceInfo emailInfo = null;
			List<Long> listDelToCustomers = new ArrayList<>();
			List<Long> listBillToCustomers = new ArrayList<>();
            // Turns true as soon as any header is its own parent and then applies to the subject
            // of every address.
            boolean isConsolidated = false;

			for (InvoiceHeader ih : invoices) {
				String currentInvoiceId = String.valueOf(ih.getID());
				// Client invoices (type 3) use client export data; other headers refresh the
				// customer's sendInvoiceTo first, which checkForDeliveryToEmailAddress then reads.
				if (documentType == 3) {
					ih = (InvoiceHeader) pdInvoiceHeader.getClientInvoiceInfoForExport(ih);
				} else {
					if(ih.getCustomer() != null) {
						ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
					}
					ih = pdInvoiceHeader.getInvoiceInfoForExport(ih, checkForDeliveryToEmailAddress(isSMG, ih));
				}
				BusinessUnit invoiceBU = ih.getInvoiceBusinessUnit();
				// The unit gets its plant ID so the email-setting lookup can resolve it; the
				// setting of the last header processed is the one used for every send below.
				invoiceBU.setPlant(new Plant(pdBusinessUnit.getPlantIdForBusinessUnitId(invoiceBU.getID())));
				emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(invoiceBU, decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
				if (emailSetting == null) {
					msg = res.getString("Email_Settings_for") + " " + session.getCurrentBusinessUnit().getPlant().getCode() + " " + res.getString("for_document_type") + " " + docType + " " + res.getString("not_defined_process");
					writeMsgError(raLogFile, msg, log, proxyPL, null);
					throw new Exception(msg);
				}
				if (emailSetting.getSubject().contains("#B")) {// check for template
					hasBillToTemplate = true;
				}
				if (emailSetting.getSubject().contains("#D")) { // check for template
					hasDelToTemplate = true;
				}
				if (emailSetting.getSubject().contains("#N")) {// check for template
					hasInvoiceNumberTemplate = true;
				}

				String billToCustomerNumber = getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
				toEmails = contactPersonMailsService.getEmailsToSendInvoiceOrStatement(ih, isSettlementActive);
				// A header without recipients ends the whole batch, including headers already
				// grouped.
				if (toEmails.isEmpty()) {
					msg = res.getString("Error_while_sending") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("To_Email_not_found_");
					writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
					return;
				}
				String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
				try {
					ABSFileUtils.checkFolderExists(folderExport);
				} catch (FileNotFoundException fnfe) {
					String message = res.getString("Error_while_sending2") + " " + res.getString("email") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport + " " + res.getString("not_found_");
					writeMsgError(raLogFile, message, log, proxyPL, mailMessageLog);
					return;
				}
				// One lookup per header unless the dialog is MaintainInvoices, which waits up to
				// 30 seconds for files to appear.
				File[] filesToSend = searchForFilesToSend(dlgName, raLogFile, log, proxyPL, ih, -1);
				writeDebug(raLogFile, "	 Files found " + (filesToSend == null ? "-none-" : "" + filesToSend.length), log, proxyPL);

				// Statement files are extended with the related invoice copies; when none are
				// found the statement files stay as they are.
				if (pdStatementLine != null && ih.getDocumentType() == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()) {
					File[] newFilesToSend = attachInvoicesToStatements(raLogFile, pdStatementLine, ih, filesToSend, log, proxyPL);
					if (newFilesToSend.length > 0) {
						filesToSend = newFilesToSend;
					}
				}

				for (String toEmail : toEmails) {
					HashMap<String, EmailInvoiceInfo> invoicesPerEmailAddress = new HashMap<>();
					if (listFilesToSendPerEmail.containsKey(toEmail)) {
						invoicesPerEmailAddress = listFilesToSendPerEmail.get(toEmail);
					}
					// A child of a consolidated invoice files its documents under the parent's ID
					// and reuses the entry the parent created earlier for this address.
					if ((ih.getParentInvoiceHeaderID() != -999L) && (ih.getParentInvoiceHeaderID() != ih.getID())) {
						currentInvoiceId = String.valueOf(ih.getParentInvoiceHeaderID());
						emailInfo = invoicesPerEmailAddress.get(currentInvoiceId);
					}
					// A parent or standalone header starts a fresh entry carrying its number, ID
					// and stored address.
					if ((ih.getParentInvoiceHeaderID() == -999L) || (ih.getParentInvoiceHeaderID() == ih.getID())) {
						emailInfo = new EmailInvoiceInfo();
						emailInfo.setInvoiceNumber(ih.getInvoiceNumber());
						emailInfo.setInvoiceHeaderID(ih.getID());
						emailInfo.setEmailAddress(ih.getEmailAddress());
					}

					if (hasDelToTemplate && !listDelToCustomers.contains(ih.getCustomer().getNumber())) {
						listDelToCustomers.add(ih.getCustomer().getNumber());
					}
					if ((hasBillToTemplate || (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999L)) && !listBillToCustomers.contains(ih.getDebtor().getNumber())) {
						listBillToCustomers.add(ih.getDebtor().getNumber());
					}
					if (ih.getParentInvoiceHeaderID() == ih.getID()) {
						isConsolidated = true;
					}
					if (hasInvoiceNumberTemplate) {
						addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
					}
					String fileNameToSend = "";
					for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
						fileNameToSend = filesToSend[j].getAbsolutePath();
						File file = new File(fileNameToSend);
						writeDebug(raLogFile, "\t\t checking file " + fileNameToSend, log, proxyPL);
						if (file.exists() && file.canRead()) {
							// Only the first pay-by list found for an address is kept.
							if (file.getName().toLowerCase().endsWith("paybylist.pdf")) {
								if (!invoicesPerEmailAddress.containsKey(PAYBYLIST)) {
									EmailInvoiceInfo emailInfoPBL = new EmailInvoiceInfo();
									emailInfoPBL.setInvoiceNumber(ih.getInvoiceNumber());
									emailInfoPBL.setInvoiceHeaderID(ih.getID());
									emailInfoPBL.setEmailAddress(ih.getEmailAddress());
									emailInfoPBL.getListFilesToSend().add(fileNameToSend);
									invoicesPerEmailAddress.put(PAYBYLIST, emailInfoPBL);
								}
							} else {
								ArrayList<String> listFilesToSend = emailInfo.getListFilesToSend();
								if (!listFilesToSend.contains(fileNameToSend)) {
									listFilesToSend.add(fileNameToSend);
								}
								// Entries reach the maps only once a file has been added, so
								// headers without readable files are neither mailed nor marked.
								invoicesPerEmailAddress.put(currentInvoiceId, emailInfo);
								listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress);
								if (debug && listFilesToSend.isEmpty()) {
									msg = ABSStringUtils.getCurrentDateTimeToString() + "  listFilesToSend.isEmpty() because " + fileNameToSend + " " + res.getString("not_found_") + " in " + folderExport;
									writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
								}
							}
						} else {
							writeDebug(raLogFile, "\t\t checking file " + fileNameToSend + " failed file.exists()=" + file.exists() + ", file.canRead()=" + file.canRead(), log, proxyPL);
							msg = res.getString("Error_while_sending3") + res.getString("email") + " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("File_s_") + " " + fileNameToSend + " " + res.getString("not_found_");
							writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
							if (debug) {
								msg = ABSStringUtils.getCurrentDateTimeToString() + " " + fileNameToSend + " in " + folderExport + " cannot be read or not exist";
								writeMsgError(raLogFile, msg, log, proxyPL, null);
							}
							// An unreadable file aborts the batch; the exception without a message
							// is caught at the end of this method, logged and reported.
							throw new Exception();
						}
					}
				}

			}
			String emailPdfMaximumSize = getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE");
			Long bytesEmailPdfMaximumSize = 1024 * 1024 * Long.parseLong(emailPdfMaximumSize);

			// The sender is configured only after grouping, from the settings checked at the
			// start.
			invoiceMailSender.setSmtpServer(smtpServerName);
			invoiceMailSender.setMailPort(mailPort);
			invoiceMailSender.setUserName(mailUserName);
			invoiceMailSender.setPassword(mailUserPass);
			invoiceMailSender.setUseSTARTTLS(emailViaSecureSMTPs);

			ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
			String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());

			for (Map.Entry<String, HashMap<String, EmailInvoiceInfo>> entry : listFilesToSendPerEmail.entrySet()) {
				String emailAddress = entry.getKey();
				String[] to = absEmailUtil.getEmailAddresses(emailAddress);

				ArrayList<String> listFilesToSend;
				// With EMAILMERGEPDF 0 all files of all entries for the address are sent as they
				// are. Otherwise the pay-by list goes first and is removed from the address's
				// entries, and each remaining entry is merged on its own, in creation-time order,
				// into <invoice number>_invoicedocuments.pdf in the folder of its first file; with
				// INVOICESCRIPT, files without .PDF in their name are sent beside the merged file.
				if (emailMergePDF == 0) {
					listFilesToSend = entry.getValue().values().stream().flatMap(x -> x.getListFilesToSend().stream()).collect(Collectors.toCollection(ArrayList::new));
				} else {
					listFilesToSend = new ArrayList<>();
					if (entry.getValue().containsKey(PAYBYLIST)) {
						listFilesToSend.add(entry.getValue().get(PAYBYLIST).getListFilesToSend().get(0));
						entry.getValue().remove(PAYBYLIST);
					}

					boolean hasInvoiceScript = hasModule(ABSModules.INVOICESCRIPT);

					for (EmailInvoiceInfo eii : entry.getValue().values()) {
						if (eii.getListFilesToSend() == null || eii.getListFilesToSend().isEmpty()) {
							continue;
						}
						String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();
						List<String> listFilesToMerge = getFilesInCreationTimestampOrder(eii.getListFilesToSend());

						if (hasInvoiceScript) {
							List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
							List<String> otherFiles = new ArrayList<>();
							for (String checkFile : listFilesToMerge) {
								if (checkFile.toUpperCase().contains(".PDF")) {
									listFilesToMergeOnlyPDF.add(checkFile);
								} else {
									otherFiles.add(checkFile);
								}
							}
							listFilesToMerge = listFilesToMergeOnlyPDF;
							listFilesToSend.addAll(otherFiles);
						}

						PdfUtils.mergePdfFiles(folderExport + File.separator + eii.getInvoiceNumber() + "_" + "invoicedocuments.pdf", listFilesToMerge);
						listFilesToSend.add(folderExport + File.separator + eii.getInvoiceNumber() + "_" + "invoicedocuments.pdf");

					}
				}

				String[] fileVector = null;

				if (!listFilesToSend.isEmpty()) {
					// The template comes from the first invoice's unit; duplicates are removed
					// first so every file is overlaid once, acceptgiro files excepted, and a
					// failed overlay is reported while sending goes on.
					pdBusinessUnit.loadInfo(invoices.get(0).getInvoiceBusinessUnit());
					String pdfTemplatePath = invoices.get(0).getInvoiceBusinessUnit().getInvoicePdfTemplate();
					listFilesToSend = listFilesToSend.stream().distinct().collect(Collectors.toCollection(ArrayList::new));
					if (pdfTemplatePath != null && !pdfTemplatePath.isEmpty() && !listFilesToSend.isEmpty()) {
						for (String fileToSend : listFilesToSend) {
							if (!fileToSend.toLowerCase().contains("acceptgiro")) {
								try {
									PdfUtils.overlayPdfWholeDocument(fileToSend, pdfTemplatePath, fileToSend);
								} catch (IOException e) {
									msg = "Problem with adding the overlay to the document. Continue without templating the document. Message: " + e.getMessage();
									writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
								}
							}
						}
					}

					// Too large: every entry of the address gets status 4 and the address is
					// skipped.
					boolean isGreater = isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend);
					if (isGreater) {
						updateEmailStatus(pdInvoiceHeader, raLogFile, pdRouteTransaction, emailSetting, listFilesToSendPerEmail, emailAddress, 4);
						msg = res.getString("msgEmailGreaterThanPdfMaximumSize");
						writeMsg(log, proxyPL, msg, false);
						if (raLogFile != null) {
							raLogFile.write(emailAddress + " " + msg, 2);
						}
						continue;
					}

					fileVector = new String[listFilesToSend.size()];

					for (int i = 0; i < listFilesToSend.size(); i++) {
						fileVector[i] = listFilesToSend.get(i);
					}
					try {
						String subject = emailSetting.getSubject();
						subject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate, hasInvoiceNumberTemplate, listDelToCustomers, listBillToCustomers, listInvoiceNumbersForTemplate, isConsolidated,
								subject);

						if (emailSetting.getDelay() > 0) {
							Thread.sleep(emailSetting.getDelay());
						}

						// A failed send is reported and the loop goes on with the next address,
						// leaving that address's statuses unchanged.
						invoiceMailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject, emailSetting.getBody(), fileVector);
					} catch (InterruptedException ie) {
						Thread.currentThread().interrupt();
					} catch (Exception eSend) {
						msg = ABSStringUtils.getCurrentDateTimeToString() + " " + res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber() + " cannot be sent by Email to: " + emailAddress + "!\nError: " + eSend.getMessage();
						writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
						continue;
					}

					// After a successful send every entry of the address gets status 2 and the
					// sent line names the first header of the batch.
					updateEmailStatus(pdInvoiceHeader, raLogFile, pdRouteTransaction, emailSetting, listFilesToSendPerEmail, emailAddress, 2);
					writeMsgSent(log, proxyPL, mailMessageLog, firstInvoiceHeader.getInvoiceNumber(), firstInvoiceHeader.getDebtor().getNumber(), firstInvoiceHeader.getDebtor().getName(), emailAddress, listFilesToSend,
							res);
					// The pay-by-list rename uses the first header's debtor folder.
					File payByListFile = new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator, "PayByList.pdf");
					if (payByListFile.exists()) {
						boolean fileRenamed = payByListFile.renameTo(
								new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator, "PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
						if (!fileRenamed) {
							ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
						}
					}
				} else {
					StringBuilder msgError = new StringBuilder(res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber() + " " + res.getString("cannot_be_sent_No"));
					if (debug) {
						msgError.append(" " + ABSStringUtils.getCurrentDateTimeToString() + " listFilesToSend is empty");
					}
					msg = msgError.toString();
					writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
				}
			}
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();

		} catch (Exception e) {
			msg = (debug ? ABSStringUtils.getCurrentDateTimeToString() + " " : "") + res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber() + " " + res.getString("cannot_be_sent_") + " " + e.getMessage();
			ExceptionHandlerServer.handleWithLogOnly(e, msg);
			writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
		}
	}

	/**
	 * A missing debtor or client gives 0, which getBillToCustomerAndClientNumberMsg leaves out of
	 * the text.
	 */
	private static String getBillToCustomerAndClientNumberMsgByInvoiceHeader(ABSResourceBundle res, InvoiceHeader ih) {
		long ihDebtorNumber = ih.getDebtor() != null ? ih.getDebtor().getNumber() : 0L;
		long ihClientNumber = ih.getInvoiceHeaderClient() != null && ih.getInvoiceHeaderClient().getClient() != null ? ih.getInvoiceHeaderClient().getClient().getClientNumber() : 0L;
		return getBillToCustomerAndClientNumberMsg(res, ihDebtorNumber, ihClientNumber);
	}

	/**
	 * For each entry mailed to the address: with MULTIPLEINVANDSTMCONTACTS on and a status other
	 * than 4, updateEmailStatusIfNotAlreadySent is used, otherwise EMAILSTATUS is written
	 * directly, and every child ID on the entry follows the same path. Route transactions are
	 * updated next; for status 4 the entry ends there. Otherwise the address is stored when the
	 * header had none, and an RA log line is written.
	 */
	private void updateEmailStatus(PDInvoiceHeader pdInvoiceHeader, RALogFile raLogFile, PDRouteTransaction pdRouteTransaction, EmailSetting emailSetting,
			HashMap<String, HashMap<String, EmailInvoiceInfo>> listFilesToSendPerEmail, String emailAddress, int status) throws ServerArchipelException {
		for (EmailInvoiceInfo emailInvoiceInfo : listFilesToSendPerEmail.get(emailAddress).values()) {
			if (allowsMultipleInvoiceOrStatementContacts() && status != 4) {
				pdInvoiceHeader.updateEmailStatusIfNotAlreadySent(emailInvoiceInfo.getInvoiceHeaderID(), status);
				for (long childConsolidatedInvoiceID : emailInvoiceInfo.getChildConsolidatedInvoiceIDList()) {
					pdInvoiceHeader.updateEmailStatusIfNotAlreadySent(childConsolidatedInvoiceID, status);
				}
			} else {
				pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", emailInvoiceInfo.getInvoiceHeaderID(), status, Types.INTEGER);
				for (long childConsolidatedInvoiceID : emailInvoiceInfo.getChildConsolidatedInvoiceIDList()) {
					pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", childConsolidatedInvoiceID, status, Types.INTEGER);
				}
			}
			if (pdRouteTransaction != null) {
				pdRouteTransaction.updateTransWithIHToProcessed(emailInvoiceInfo.getInvoiceHeaderID(), 2, null);
			}
			if (status == 4) {
				continue;
			}
			if (emailInvoiceInfo.getEmailAddress() == null && emailAddress != null) {
				pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", emailInvoiceInfo.getInvoiceHeaderID(), emailAddress, Types.VARCHAR);
			}
			if (raLogFile != null) {
				raLogFile.write((emailSetting.getDocumentType() == 1 ? "Invoice" : "Statement") + " " + emailInvoiceInfo.getInvoiceNumber() + " sent by email to " + emailInvoiceInfo.getEmailAddress(),
						1);
			}
		}
	}

	/**
	 * Example: debtor 500 and client 0 give " <forCustomerNo text> 500"; a null bundle gives an
	 * empty string.
	 */
	private static String getBillToCustomerAndClientNumberMsg(ABSResourceBundle res, long debtorNumber, long clientNumber) {
		StringBuilder msg = new StringBuilder();
		if (res == null) {
			return msg.toString();
		}
		if (debtorNumber != 0) {
			msg.append(" " + res.getString("forCustomerNo") + " " + debtorNumber);
		}
		if (clientNumber != 0) {
			msg.append(" " + res.getString("forClientNo") + " " + clientNumber);
		}
		return msg.toString();
	}

	/**
	 * Sorts paths by file creation time into a new list; a pair whose attributes cannot be read
	 * compares equal and the error is logged. Sorting an ordered stream is stable, so equal times
	 * keep their input order.
	 */
	public static ArrayList<String> getFilesInCreationTimestampOrder(List<String> files) {
		ArrayList<String> filesInOrder = new ArrayList<>();
		Comparator<String> comparator = (f1, f2) -> {
			try {
				Path filePath1 = Paths.get(f1);
				BasicFileAttributes attr1 = Files.readAttributes(filePath1, BasicFileAttributes.class);
				Path filePath2 = Paths.get(f2);
				BasicFileAttributes attr2 = Files.readAttributes(filePath2, BasicFileAttributes.class);

				return attr1.creationTime().compareTo(attr2.creationTime());
			} catch (IOException e) {
				logger.error("", e);
			}
			return 0;
		};

		filesInOrder.addAll(files.stream().sorted(comparator).collect(Collectors.toList()));

		return filesInOrder;
	}

	/**
	 * With a customer present, its sendInvoiceTo being 0 decides; without one, the isSMG flag
	 * does.
	 */
	private boolean checkForDeliveryToEmailAddress(boolean isSMG, InvoiceHeader ih) {
		return ((ih.getCustomer() != null) ? ih.getCustomer().getSendInvoiceTo() == 0 : isSMG);
	}

	/**
	 * Adds the message as an error entry when a list is given, then writes it to the RA log at
	 * level 3, or else to the writer and listener; in that last case without a list it sleeps
	 * TIME_TO_WAIT_FOR_LOG_DISPLAY.
	 */
	private static void writeMsgError(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, List<MailMessage> mailMessageLog) throws Exception {
		if (mailMessageLog != null) {
			mailMessageLog.add(new MailMessage(msg, true));
		}
		if (raLogFile != null) {
			raLogFile.write(msg, 3);
		} else {
			writeMsg(log, proxyPL, msg, true);
			if (mailMessageLog == null) {
				Thread.sleep(TIME_TO_WAIT_FOR_LOG_DISPLAY);
			}
		}
	}

	/**
	 * Returns the statement files followed by the invoice-copy files; an empty array when the
	 * statement has no files or no copies were found, which the caller treats as no change.
	 */
	private File[] attachInvoicesToStatements(RALogFile raLogFile, PDStatementLine pdStatementLine, InvoiceHeader ih, File[] filesToSend, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL)
			throws Exception {

		if (filesToSend.length == 0) {
			return new File[0];
		}

		File[] attachInvoicesToSend = attachInvoicesToStatements(raLogFile, ih, pdStatementLine, log, proxyPL);

		if (attachInvoicesToSend.length == 0) {
			return new File[0];
		}

		List<File> mergeFilesToSend = new ArrayList<>();
		mergeFilesToSend.addAll(Arrays.asList(filesToSend));
		mergeFilesToSend.addAll(Arrays.asList(attachInvoicesToSend));
		File[] newFilesToSend = new File[mergeFilesToSend.size()];
		mergeFilesToSend.toArray(newFilesToSend);

		return newFilesToSend;
	}

	/**
	 * Retries while nothing is found. MaintainInvoices starts the counter at 1, giving up to 30
	 * lookups with a one-second sleep after each empty one but the last; any other dialog name,
	 * null included, starts at 30, so the lookup runs once: 30 < 30 is false, no sleep follows and
	 * the counter moves to 31.
	 */
	private File[] searchForFilesToSend(String dlgName, RALogFile raLogFile, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, InvoiceHeader ih, final int processType) throws Exception {
		final int WAIT_SECONDS = 30;
		int waitCounter = 1;
		if (!"MaintainInvoices".equals(dlgName)) {
			waitCounter = WAIT_SECONDS;
		}
		File[] filesToSend = null;
		if (raLogFile != null || log != null) {
			writeDebug(raLogFile, "	 Checking for files into " + pdfExportPath, log, proxyPL);
		}

		while ((filesToSend == null || filesToSend.length == 0) && waitCounter <= WAIT_SECONDS) {
			filesToSend = filterFilesToSend(ih, processType);
			if ((filesToSend == null || filesToSend.length == 0) && waitCounter < WAIT_SECONDS) {
				writeDebug(raLogFile, "	 No files could be read from " + pdfExportPath + " ... waiting 1 second... " + waitCounter, log, proxyPL);
				try {
					Thread.sleep(1000);

				} catch (InterruptedException e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					Thread.currentThread().interrupt();
				}
			}
			waitCounter++;
		}
		return filesToSend;
	}

	/**
	 * Lists the debtor folder for files whose lower-cased path contains _<number>. or _<number>_,
	 * so invoice 123 matches invoice_123.pdf and statement_123_x.pdf. Kept are PDFs (any file with
	 * INVOICESCRIPT), no purchaseorder file for process type 25, and no invoice_<n>.pdf for
	 * statement headers or, with EMAILMERGEPDF 2, for child headers. When a type 22 run looks up a
	 * type 1 header of a debtor who attaches and merges copies, invoice_<n>_<invoice date>.pdf
	 * replaces invoice_<n>.pdf; otherwise the dated file is dropped.
	 */
	private File[] filterFilesToSend(InvoiceHeader ih, int processType) {
		File folderWithExports = new File(pdfExportPath + ih.getDebtor().getNumber() + File.separator);
		long invoiceNumberToSend = ih.getInvoiceNumber();

		boolean mergePDFandAttachInvoiceCopies = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() && ih.getDebtor().getCustomerBillingInfo().isMergePDF();
		boolean sendStatement = processType == 22;
		boolean excludeChildInvoiceFile = (emailMergePDF == 2) && (ih.getParentInvoiceHeaderID() != -999L) && (ih.getParentInvoiceHeaderID() != ih.getID());
		boolean checkInvoiceDate = sendStatement && ih.getDocumentType() == 1 && mergePDFandAttachInvoiceCopies;

		List<File> filesPerInvoiceNumber = new ArrayList<>();
		File[] selectedFiles = folderWithExports.listFiles((pathname) -> {
			String fileName = pathname.getAbsolutePath().toLowerCase();
			return (fileName.equals("paybylist.pdf") || fileName.contains("_" + invoiceNumberToSend + ".") || fileName.contains("_" + invoiceNumberToSend + "_"));
		});
		for (File f : selectedFiles) {
			String fileName = f.getAbsolutePath().toLowerCase();
			if ((hasModule(ABSModules.INVOICESCRIPT) || fileName.endsWith(".pdf")) && (!isDirectInvoice(processType) || (fileName.indexOf("purchaseorder") < 0))
					&& (ih.getDocumentType() != 2 || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf")) && (!excludeChildInvoiceFile || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))
					&& (checkInvoiceDate || !fileName.endsWith("invoice_" + invoiceNumberToSend + "_" + String.valueOf(ih.getInvoiceDate()) + ".pdf")) && (!checkInvoiceDate || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))
					&& !filesPerInvoiceNumber.contains(f)) {
				filesPerInvoiceNumber.add(f);
			}
		}

		return filesPerInvoiceNumber.toArray(new File[0]);
	}

	/**
	 * Debug output only: to the RA log at level 5, otherwise to the writer and listener.
	 */
	private void writeDebug(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL) throws Exception {
		if (debug) {
			if (raLogFile != null) {
				raLogFile.write(msg, 5);
			} else {
				writeMsg(log, proxyPL, msg, false);
			}
		}
	}

	/**
	 * Finds the files of each invoice listed for the statement through a temporary header carrying
	 * the statement's debtor, so the same folder is searched, with a single lookup per invoice.
	 * Returns an empty array when the statement's invoice line count is over
	 * MAXSTATEMENTSIZEFOREMAIL or no related invoice list comes back.
	 */
	private File[] attachInvoicesToStatements(RALogFile raLogFile, InvoiceHeader statementInvoice, PDStatementLine pdStatementLine, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL)
			throws Exception {
		long invoiceNumber = statementInvoice.getInvoiceNumber();
		ArrayList<File> filesToSend = new ArrayList<>();
		if (checkSizeForInvoicesToAttach(raLogFile, proxyPL, null, log, invoiceNumber, pdStatementLine)) {
			List<Long> relatedInvoices = pdStatementLine.getInvoiceNumbersToPrintForStatement(invoiceNumber);
			if (relatedInvoices == null) {
				return new File[0];
			}
			for (Long invoiceNo : relatedInvoices) {
				InvoiceHeader ih = new InvoiceHeader(invoiceNo);
				ih.setDebtor(statementInvoice.getDebtor());
				File[] fileFoundPerInvoice = searchForFilesToSend(null, raLogFile, null, null, ih,-1);
				for (int i = 0; fileFoundPerInvoice != null && i < fileFoundPerInvoice.length; i++) {
					filesToSend.add(fileFoundPerInvoice[i]);
				}
			}
		}
		File[] filesToSendArray = new File[filesToSend.size()];
		filesToSend.toArray(filesToSendArray);
		return filesToSendArray;
	}

	private static boolean isDirectInvoice(int processType) {
		return processType == 25;
	}

	/**
	 * Example: 138 gives 3, 21 and 25 give 1, and 22 or any other value gives 2.
	 */
	private static int getDocumentType(int processType) {
		if (processType == 138) {
			return 3;
		}
		return (processType == 21 || processType == 25) ? 1 : 2;
	}

	/**
	 * Exports PDFs for invoices that still need one: client invoices for document type 3,
	 * otherwise the plant's invoices of the direct or regular run. Settings that fail to load keep
	 * false and "" and are only logged. Each exported invoice gets EMAILSTATUS 1. A failure for
	 * one invoice is logged and skipped while the report connection still answers; when the
	 * connection test fails the error is rethrown and the export stops.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void exportInvoicesToPDF(long plantID, int documentType, boolean isSendDirectInvoiceProcess, String pdfExportPath) throws Exception {
		boolean ssSETTLEMENTACTIVE = false;
		String ssWEIGHTUNIT = "";
		boolean ssDIRECTUSEMAILFULLCREDITIN = false;
		try {
			ssSETTLEMENTACTIVE = getBooleanSettingValue(new Plant(plantID), "SETTLEMENTACTIVE");
			ssWEIGHTUNIT = getStringSettingValue(new Plant(plantID), "WEIGHTUNIT");
			ssDIRECTUSEMAILFULLCREDITIN = getBooleanSettingValue("DIRECTUSEMAILFULLCREDITIN");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + ssSETTLEMENTACTIVE + "WEIGHTUNIT = " + ssWEIGHTUNIT + "DIRECTUSEMAILFULLCREDITIN = " + ssDIRECTUSEMAILFULLCREDITIN);
		}
		List<InvoiceHeader> invoicesForExportToPdf = null;
		if (documentType == 3) {
			invoicesForExportToPdf = pdInvoiceHeader.getClientInvoicesToExportToPDF();
		} else {
			invoicesForExportToPdf = pdInvoiceHeader.getInvoicesToExportToPDF(-1L, isSendDirectInvoiceProcess, plantID, false);
		}
		if (ABSCollectionsUtils.isEmpty(invoicesForExportToPdf)) {
			return;
		}
		String pdfInvoiceFileName = null;

		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0);
		for (InvoiceHeader invoiceToExportPdf : invoicesForExportToPdf) {
			int invoiceType = SendReportsFromServer.getInvoiceType(invoiceToExportPdf.getID(), invoiceToExportPdf.getParentInvoiceHeaderID(),
					invoiceToExportPdf.getInvoiceFrequency().getInvoiceFrequencyNumber(), ssSETTLEMENTACTIVE);
			pdInvoiceHeader.loadInfo(invoiceToExportPdf);
			// Skipped are invoices with nothing to pay unless SETTLEMENTACTIVE and
			// DIRECTUSEMAILFULLCREDITIN are both on, and, with AMMCUSTOM, every invoice whose
			// debtor sends neither invoices nor direct invoices by email.
			if (invoiceToExportPdf.getPayThisAmount() == 0 && (!ssSETTLEMENTACTIVE || (ssSETTLEMENTACTIVE && !ssDIRECTUSEMAILFULLCREDITIN)) || (hasModule(ABSModules.AMMCUSTOM) && !debtorHasExportToPDF(invoiceToExportPdf))) {
				continue;
			}
			Language language = pdLanguage.getLanguageForCustomer(invoiceToExportPdf.getCustomer().getID());
			try {
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getID(), 0);
				if (documentType == 3) {
					pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceToExportPdf, reportRunID, language.getCode(), false, null);
				} else {
					switch (invoiceType) {
					case SendReportsFromServer.CONSOLIDATED_INVOICE:
						pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(invoiceToExportPdf, reportRunID, language.getCode());
						break;
					case SendReportsFromServer.DIRECT_INVOICE_EU:
						pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceEU(invoiceToExportPdf, reportRunID, language.getCode(), false);
						break;
					case SendReportsFromServer.DIRECT_INVOICE_US:
						// Direct US invoices build their report parameters from the invoice number
						// rather than the header ID.
						reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getInvoiceNumber(), 0);
						pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(invoiceToExportPdf, reportRunID, language.getCode(), false);
						break;
					default:
						pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceToExportPdf, reportRunID, language.getCode(), false, null);
						break;
					}
					// Appendixes are exported for every non-client invoice, after its main PDF.
					applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, invoiceToExportPdf, language, false, 0, ssWEIGHTUNIT);
				}
				if (pdfInvoiceFileName != null) {
					pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceToExportPdf.getID(), 1, Types.INTEGER);
				}

			} catch (Exception e) {
				// A failing connection test turns the per-invoice error into a stop for the whole
				// export.
				if (!sendReportsFromServer.testConnection()) {
					throw e;
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "error in creating pdf invoicenum = " + invoiceToExportPdf.getID());
			}
		}

	}

	/**
	 * Exports only invoices classified as DIRECT_INVOICE_US, with the classification made as if
	 * settlement were active; success is recorded through updatePdfCreatedStatus instead of
	 * EMAILSTATUS.
	 */
	private void exportInvoicesNeedToCreatePdf(long plantID, String pdfExportPath) throws Exception {
		boolean ssDIRECTUSEMAILFULLCREDITIN = false;
		try {
			ssDIRECTUSEMAILFULLCREDITIN = getBooleanSettingValue("DIRECTUSEMAILFULLCREDITIN");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "DIRECTUSEMAILFULLCREDITIN = " + ssDIRECTUSEMAILFULLCREDITIN);
		}
		List<InvoiceHeader> invoicesForExportToPdf = pdInvoiceHeader.getInvoicesNeedToCreatePDF(plantID);
		if (ABSCollectionsUtils.isEmpty(invoicesForExportToPdf)) {
			return;
		}
		String pdfInvoiceFileName = null;

		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0);
		for (InvoiceHeader invoiceToExportPdf : invoicesForExportToPdf) {
			int invoiceType = SendReportsFromServer.getInvoiceType(invoiceToExportPdf.getID(), invoiceToExportPdf.getParentInvoiceHeaderID(),
					invoiceToExportPdf.getInvoiceFrequency().getInvoiceFrequencyNumber(), true);
			if (invoiceType != SendReportsFromServer.DIRECT_INVOICE_US) {
				continue;
			}
			pdInvoiceHeader.loadInfo(invoiceToExportPdf);
			Language language = pdLanguage.getLanguageForCustomer(invoiceToExportPdf.getCustomer().getID());
			try {
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getInvoiceNumber(), 0);
				pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(invoiceToExportPdf, reportRunID, language.getCode(), false);
				if (pdfInvoiceFileName != null) {
					pdInvoiceHeader.updatePdfCreatedStatus(invoiceToExportPdf.getID(), -1, 2);
				}

			} catch (Exception e) {
				if (!sendReportsFromServer.testConnection()) {
					throw e;
				}
				ExceptionHandlerServer.handleWithLogOnly(e, "Error in creating pdf invoicenum = " + invoiceToExportPdf.getID());
			}
		}
	}

	/**
	 * Loads the debtor's billing info when it is missing; returns true when either the invoice or
	 * the direct-invoice email flag is set, and false when no customer is found or any step fails.
	 */
	private boolean debtorHasExportToPDF(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		try {
			if (invoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
				Customer cust = pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader.getID());
				if (cust == null) {
					return false;
				}
				invoiceHeader.getDebtor().setCustomerBillingInfo(cust.getCustomerBillingInfo());
			}

			boolean sendPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendInvoiceByEmail();
			boolean sendDirectPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();
			return sendPDFByEmail || sendDirectPDFByEmail;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return false;
	}

	/**
	 * The subject is taken from emailSetting, so callers that compute a subject set it there
	 * before calling; a send failure is logged and rethrown.
	 */
	private void prepareAndSendMail(String toEmail, EmailSetting emailSetting, String[] fileVector, MailSender mailSender) throws SendEmailException {
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
		String[] to = absEmailUtil.getEmailAddresses(toEmail);
		String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
		String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
		try {
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
		} catch (SendEmailException e) {
			ExceptionHandler.handleWithLogOnly(e, "MailSender error");
			throw e;
		}
	}

	/**
	 * Replaces one customer placeholder: the earlier of #D and #B when both are found, or the one
	 * named by the flags. Example: "Invoice #B for #D" has #B at 8 and #D at 15, so multiple gives
	 * "Invoice <Multiple> for #D" and bill-to 500 alone gives "Invoice 500 for #D". A null number
	 * leaves the placeholder replaced by nothing.
	 */
	public static String replaceCustomerInEmailSubjectTemplate(String subject, Long customerNumber, boolean multiple, boolean replaceDelTo, boolean replaceBillTo) {
		String newSubject = subject == null ? "" : subject;
		int posDelTo = newSubject.indexOf("#D");
		int posBillTo = newSubject.indexOf("#B");
		// pos is the earlier of the two placeholder positions, or the only one found.
		int pos = (posDelTo > 0) ? ((posDelTo < posBillTo) ? posDelTo : (posBillTo > 0) ? posBillTo : posDelTo) : (posBillTo > 0) ? posBillTo : 0;
		if (posDelTo > 0 || posBillTo > 0) {
			if (multiple) {
				newSubject = ((pos > 0) ? newSubject.substring(0, pos) : "") + "<Multiple>" + ((pos + 2) < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
			} else if (replaceDelTo && !replaceBillTo && posDelTo > 0) {
				newSubject = newSubject.substring(0, posDelTo) + String.valueOf(customerNumber != null ? customerNumber : "")
						+ ((posDelTo + 2) < newSubject.length() ? newSubject.substring(posDelTo + 2, newSubject.length()) : "");
			} else if (!replaceDelTo && replaceBillTo && posBillTo > 0) {
				newSubject = newSubject.substring(0, posBillTo) + String.valueOf(customerNumber != null ? customerNumber : "")
						+ ((posBillTo + 2) < newSubject.length() ? newSubject.substring(posBillTo + 2, newSubject.length()) : "");
			} else {
				newSubject = ((pos > 0) ? newSubject.substring(0, pos) : "") + String.valueOf(customerNumber != null ? customerNumber : "")
						+ ((pos + 2) < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
			}
		}
		return newSubject;
	}

	/**
	 * Fills #N: one number, or a consolidated invoice, gives the first number; two give "a & b";
	 * three give "a, b & c"; more remove the placeholder. Example: "Inv #N" with [101, 102, 103]
	 * becomes "Inv 101, 102 & 103". The callers here only pass subjects they found to contain #N.
	 */
	public static String replaceInvoiceNumberInEmailSubjectTemplate(String subject, List<Long> invoiceNumbers, boolean isConsolidated) {
		if (subject == null) {
			return "";
		}
		String newSubject = subject;
		int posInvoiceNrs = newSubject.indexOf("#N");

		if (invoiceNumbers.size() == 1 || isConsolidated) {
			newSubject = subject.substring(0, posInvoiceNrs) + String.valueOf(invoiceNumbers.get(0)) + subject.substring(posInvoiceNrs + 2, subject.length());
		} else if (invoiceNumbers.size() == 2) {
			newSubject = subject.substring(0, posInvoiceNrs) + String.valueOf(invoiceNumbers.get(0)) + " & " + String.valueOf(invoiceNumbers.get(1)) + subject.substring(posInvoiceNrs + 2, subject.length());
		} else if (invoiceNumbers.size() == 3) {
			newSubject = subject.substring(0, posInvoiceNrs) + String.valueOf(invoiceNumbers.get(0)) + ", " + String.valueOf(invoiceNumbers.get(1)) + " & " + String.valueOf(invoiceNumbers.get(2))
					+ subject.substring(posInvoiceNrs + 2, subject.length());
		} else {
			newSubject = subject.substring(0, posInvoiceNrs) + subject.substring(posInvoiceNrs + 2, subject.length());
		}

		return newSubject;
	}

	/**
	 * Orders file paths by the text between the last underscore and .pdf, compared as plain
	 * strings, so "a_12_b.pdf" sorts before "a_12_c.pdf" and a suffix "10" sorts before "9".
	 */
	private static class MyFileNameInvoiceComparator implements Comparator, Serializable {
		public MyFileNameInvoiceComparator() {
			super();
		}

		@Override
		public int compare(Object o1, Object o2) {
			String invoiceDate1 = ((String) o1).toLowerCase();
			String invoiceDate2 = ((String) o2).toLowerCase();

			int start1 = invoiceDate1.lastIndexOf('_') + 1;
			int start2 = invoiceDate2.lastIndexOf('_') + 1;
			int end1 = invoiceDate1.indexOf(".pdf");
			int end2 = invoiceDate2.indexOf(".pdf");

			invoiceDate1 = invoiceDate1.substring(start1, end1);
			invoiceDate2 = invoiceDate2.substring(start2, end2);

			return compareStrings(invoiceDate1, invoiceDate2);
		}

		/**
		 * Null sorts first; two nulls are equal.
		 */
		private int compareStrings(String s1, String s2) {
			if (s1 == null && s2 == null) {
				return 0;
			}
			if (s1 == null) {
				return -1;
			}
			if (s2 == null) {
				return 1;
			}
			return s1.compareTo(s2);
		}

	}

	/**
	 * Exports the plant's statements selected with the false flag through
	 * StatementGeneratorProcess, ordered by STATEMENTSORTING. A callback thread with a placeholder
	 * listener is started so the logging listener, tied to the process job, can report; errors are
	 * shown on it and rethrown, and the process is ended in finally. Declared REQUIRES_NEW with
	 * doCommit.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void exportStatementsToPDF(PlantProcess plantProcess, Plant plant, ABSResourceBundle res) throws Exception {
		List<Long> statementsToExport = pdInvoiceHeader.getStatementsForExportToPdf(plant.getID(), false);
		int sortOn = getIntSettingValue(plant, "STATEMENTSORTING");
		StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
		CallbackObject callbackObj = new CallbackObject("StatementGenerator" + this.hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadServer.start();
		final ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "PrintAndExportStatements", true);
		try {
			proxyPL.startProcess();
			sgp.printAndExportStatements(proxyPL, statementsToExport, sortOn, null, plantProcess);
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		} finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/**
	 * Same sequence for statements selected with the true flag, calling
	 * printAndExportStatementsNeedToCreatePdf.
	 */
	private void exportStatementsNeedToCreatePdf(PlantProcess plantProcess, Plant plant, ABSResourceBundle res) throws Exception {
		List<Long> statementsToExport = pdInvoiceHeader.getStatementsForExportToPdf(plant.getID(), true);
		int sortOn = getIntSettingValue(plant, "STATEMENTSORTING");
		StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
		CallbackObject callbackObj = new CallbackObject("StatementGenerator" + this.hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadServer.start();
		final ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "PrintAndExportStatementsNeedToCreatePdf", true);
		try {
			proxyPL.startProcess();
			sgp.printAndExportStatementsNeedToCreatePdf(proxyPL, statementsToExport, sortOn);
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		} finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/**
	 * Takes the text after the last '/' or '\', whichever comes later, so "a\b/c.pdf" gives
	 * "c.pdf"; a path without separator is returned whole.
	 */
	private static String getFileName(String fullFilePathName) {
		int backslashIndex = fullFilePathName.lastIndexOf('\\');
		int slashIndex = fullFilePathName.lastIndexOf('/');
		int separatorIndex = (slashIndex > backslashIndex) ? slashIndex : backslashIndex;
		if (separatorIndex >= 0) {
			return fullFilePathName.substring(separatorIndex + 1, fullFilePathName.length()); // drop the path name
		}

		return fullFilePathName;
	}


	/**
	 * Maps document types 1 and 2 to themselves and 3 to 24; other values pass through unchanged.
	 */
	private static int decodeEmailDocTypeFromInvoiceHeaderDocType(int invoiceHeaderDocType) {
		int emailDocType;
		switch (invoiceHeaderDocType) {
		case 1:
			emailDocType = 1;
			break;
		case 2:
			emailDocType = 2;
			break;
		case 3:
			emailDocType = 24;
			break;
		default:
			emailDocType = invoiceHeaderDocType;
			break;
		}
		return emailDocType;
	}
	
	/**
	 * Without SETTLEMENTACTIVE, for statements, or when EmailDirectInvoiceTo is 0, the contact
	 * person emails are used. Otherwise choice 1 takes the customer's address, falling back to the
	 * debtor's when that is null and they differ; 2 takes the debtor's; 3 takes the customer's
	 * plus the debtor's when they differ; other values give no address. Blanks are dropped; with
	 * multiple contacts allowed the addresses stay separate, otherwise they are joined with "; "
	 * into one entry, or an empty list.
	 */
	public List<String> getEmailsToSendInvoiceOrStatement(DTOInvoiceHeaderForExport ih, boolean isSettlementActive) throws ServerArchipelException {
		if (!isSettlementActive || ih.getDocumentType() == 2 || ih.getCustBillingInfoEmailDirectInvoiceTo() == 0) {
			return ContactPersonMailsService.getContactPersonEmails(ih.getContactPersonEmail());
		}
		String email = "";
		String email2 = "";
		int emailDirectInvoiceTo = ih.getCustBillingInfoEmailDirectInvoiceTo();
		switch (emailDirectInvoiceTo) {
		case 1: {
			email = getInvoiceContactPersonEmail(ih.getCustomerContactPersonEmail(), ih.getCustomerEmail());
			if (email == null && ih.getCustomerId() != ih.getDebtorId()) {
				email = getInvoiceContactPersonEmail(ih.getDebtorContactPersonEmail(), ih.getDebtorEmail());
			}
		}
			break;
		case 2: {
			email = getInvoiceContactPersonEmail(ih.getDebtorContactPersonEmail(), ih.getDebtorEmail());
		}
			break;
		case 3: {
			email = getInvoiceContactPersonEmail(ih.getCustomerContactPersonEmail(), ih.getCustomerEmail());
			if (ih.getCustomerId() != ih.getDebtorId()) {
				email2 = getInvoiceContactPersonEmail(ih.getDebtorContactPersonEmail(), ih.getDebtorEmail());
			}
		}
			break;
		default:
		}
		Stream<String> emailStream = Stream.of(email, email2).filter(x -> !ABSStringUtils.isEmpty(x));
		if (allowsMultipleInvoiceOrStatementContacts()) {
			return emailStream.collect(Collectors.toList());
		} else {
			String emailString = emailStream.collect(Collectors.joining(EMAIL_SEPARATOR));
			return ABSStringUtils.isEmpty(emailString) ? Collections.emptyList() : Collections.singletonList(emailString);
		}
	}

	/**
	 * The contact person's address wins; a blank one falls back to the customer's own.
	 */
	private static String getInvoiceContactPersonEmail(String contractPersonEmail, String customerEmail) {
		return ABSStringUtils.isEmpty(contractPersonEmail) ? customerEmail : contractPersonEmail;
	}
	/**
	 * Compares the statement's count of invoice lines to print with MAXSTATEMENTSIZEFOREMAIL; with
	 * a limit of 50, 50 lines return true and 51 return false after the warning goes to every sink
	 * that is not null.
	 */
	public static boolean checkSizeForInvoicesToAttach(RALogFile raLog, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, OutputStreamWriter writer, long statementNr, PDStatementLine pdStatementLine)
			throws ServerArchipelException, IOException {
		int ssMAXSTATEMENTSIZEFOREMAIL = Main.getBean(SystemSettingsAndModulesMgr.class).getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
		if (pdStatementLine.getCountInvoiceLinesToPrintForStatement(statementNr) > ssMAXSTATEMENTSIZEFOREMAIL) {
			String message = MessageFormat.format(ABSResourceBundle.getBundle("SendInvoice_Res").getString("msgInvoicesNotAttached"), statementNr, ssMAXSTATEMENTSIZEFOREMAIL);
			if (raLog != null) {
				raLog.write(message, 2);
			}
			if (proxyPL != null) {
				proxyPL.setWarningMessage(message);
			}
			if (log != null) {
				log.addMessageLine(message, 2);
			}
			if (writer != null) {
				writer.write(message + "\r\n"); //$NON-NLS-1$
				writer.flush();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Only the exact value 1 allows multiple contacts.
	 */
	public boolean allowsMultipleInvoiceOrStatementContacts() throws ServerArchipelException {
		return getIntSettingValue("MULTIPLEINVANDSTMCONTACTS") == 1;
	}
	
	/**
	 * Files and identity of one invoice, or of the pay-by list, for one recipient address;
	 * updateEmailStatus also updates every ID in childConsolidatedInvoiceIDList with the same
	 * status.
	 */
	public static class EmailInvoiceInfo{
		private ArrayList<String> listFilesToSend = new ArrayList<>();
		private long invoiceNumber;
		private long invoiceHeaderID;
		private String emailAddress;
		private List<Long> childConsolidatedInvoiceIDList = new ArrayList<>();
		private boolean consolidated;
		public void setConsolidated(boolean consolidated) {
			this.consolidated = consolidated;
		}
		public boolean isConsolidated() {
			return consolidated;
		}
		public void setListFilesToSend(ArrayList<String> listFilesToSend) {
			this.listFilesToSend = listFilesToSend;
		}
		public ArrayList<String> getListFilesToSend(){
			return this.listFilesToSend;
		}
		public long getInvoiceNumber() {
			return invoiceNumber;
		}
		public void setInvoiceNumber(long invoiceNumber) {
			this.invoiceNumber = invoiceNumber;
		}
		public long getInvoiceHeaderID() {
			return invoiceHeaderID;
		}
		public void setInvoiceHeaderID(long invoiceHeaderID) {
			this.invoiceHeaderID = invoiceHeaderID;
		}
		public String getEmailAddress() {
			return emailAddress;
		}
		public void setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
		}
		public List<Long> getChildConsolidatedInvoiceIDList() {
			return childConsolidatedInvoiceIDList;
		}
		public void setChildConsolidatedInvoiceIDList(List<Long> childConsolidatedInvoiceIDList) {
			this.childConsolidatedInvoiceIDList = childConsolidatedInvoiceIDList;
		}

	}
}
