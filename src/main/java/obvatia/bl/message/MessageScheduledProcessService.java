/*
 * Builds queued e-mail messages for scheduled plant processes: container usage reports per stop,
 * consignment notes, delivery notes and correction tickets, delinquency letters, and invoice job
 * files. The container usage, consignment note and delivery note jobs share one order of steps.
 * Each opens a ScheduledProcessLogFile, reads and checks the export directory from a plant system
 * setting, and loads the email setting for a document type. It then queries pending documents and
 * finds or generates their PDFs. It creates a message with its email and attachments, updates the
 * documents' email status, and writes a read/processed/not-processed footer. A failed setup step
 * logs a line, may set the plant process status, and returns early. A failure for one document or
 * group is logged and counted as not processed, so the rest of the batch still runs. PDF paths are
 * built from the export directory, the customer number or route control ID, a fixed report prefix
 * and the document's ID or note number.
 */
package obvatia.bl.message;

import obvatia.bl.billing.BillingService;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity;
import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.plant.Plant;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.message.PDMessage;
import obvatia.dtos.message.DTOInfoForLogFooter;
import obvatia.dtos.message.EmailDelinquencyLetterDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * This class contains the necessary functionalities for sending messages  by scheduled processes.
 * The public methods generate pdfs (if necessary) and create email messages for customers.
*/
  
@Service
public class MessageScheduledProcessService extends GenericService {	
	
	/**
	 * Prefixes of the PDF file names looked up or generated below; each file is named prefix,
	 * underscore, then the stop ID or note number, then .pdf, e.g. ConsignmentNote_4711.pdf for
	 * note number 4711.
	 */
	private static final String REPORTFILENAME_CONTAINERUSAGE = "ReportContainerUsage";
	private static final String REPORTFILENAME_CONSIGNMENTNOTE = "ConsignmentNote";
	private static final String REPORTFILENAME_ORDERFORM = "OrderForm";
	private static final String REPORTFILENAME_DELIVERYNOTE = "DeliveryNote";
	private static final String REPORTFILENAME_CORRECTIONTICKET = "CorrectionTicket";
	
	/**
	 * Data access objects and services the job methods call; the class holds no other fields, so
	 * each run keeps its log, settings and counters in local variables.
	 */
	private PDMessage pdMessage;
	private PDStop pdStop;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDRouteControl pdRouteControl;
	private PDConsignmentNote pdConsignmentNote;
	private PDPackingNote pdPackingNote;
	private PDCustomer pdCustomer;
	private PDContactPerson pdContactPerson;
	private GenerateReportService generateReportService;
	private MessageService messageService;
	private DatabaseSettingsCache databaseSettingsCache;
	private HelperService helperService;
	private BillingService billingService;
	

	/**
	 * Generates containerUsage reports and creates messages for these reports.<br/>
	* @param plantProcess The plant process
	* @throws ServerArchipelException This exception will be thrown if there were problems with 
	* 		  sending messages or there were some problems with the data being used
	*/
	public void generateReportAndFillMessageDetailsForContainerUsage(PlantProcess plantProcess) throws ServerArchipelException {
		// Setup runs in a fixed order and each check returns early: export directory, email
		// setting, stop query, then the report server test. The first two set the process status
		// themselves before returning, while an empty query or an unreachable server only writes a
		// log line.
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");

		long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
		// The log destination passed to the log file is 2 when the job asks to write also to a
		// file and 0 otherwise; all four job methods use this same rule.
		int systemSettingLogDestination = (plantProcess.getAbsLogProcessJob().isWriteAlsoInFile()) ?  2 : 0;

		// The log is named from the process's log file name and stamped with the current time; the
		// same object is handed to every helper, so all lines of one run end up in one log.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);

		String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + " " + res.getString("containerUsageRpts") + " " + res.getString("msgProcessWillBeStopped2");

		String pdfExportPath = getAndValidateExportPath("EXPORTDIRCNTUSAGERPT", plantProcess, log, msgProcessWillBeStopped);
		if(pdfExportPath == null) {
			return;
		}

		// Email setting type 20 is loaded for this job; a null result has already been logged and
		// the status set inside getEmailSettings, so only the return is needed here.
		EmailSetting emailSetting = getEmailSettings(20, plantProcess, log, msgProcessWillBeStopped);
		if(emailSetting == null) {
			return;
		}

		// Each returned entity stands for one stop whose container usage report is due; the list
		// size becomes the read count in the footer.
		List<POEmailEntity> emailEntities = pdStop.getStopsForContainerUsageReport(plantProcess.getPlant().getID());		
		if (emailEntities == null || emailEntities.isEmpty()) {
			String msg = res.getString("No") + " " + res.getString("containerUsageRpt") + " " + res.getString("nothingFound");
			log.addMessageLine(msg, 1, true);
			return;
		}

		// The report server client is fetched as a bean and initialized with the export path; its
		// connection is tested once before the loop, so no stop is processed when the test fails.
		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0);
		if (!sendReportsFromServer.testConnection()) {
			log.addMessageLine(res.getString("msgNoReportServerFound"), 3, true);
			return;
		}

		int noOfLinesProcessed = 0;
		// A ServerArchipelException for one stop is logged and the loop moves on, so that stop
		// only lowers the processed count.
		for (POEmailEntity emailEntity : emailEntities) {
			try {
				if (generateReportAndFillMessageDetailsPerStop(log, emailSetting, pdfExportPath, emailEntity)) {
					noOfLinesProcessed ++;
				}
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorSendingEmails"));
				log.addMessageLine(res.getString("msgErrorSendingEmails") + (ex.getMessage() != null ? " " + ex.getMessage() + " " : ""), 3, true);
			}
		}
		DTOInfoForLogFooter infoFooter = new DTOInfoForLogFooter(res.getString("noOf") + " " + res.getString("containerUsageRpts"), emailEntities.size(), noOfLinesProcessed);
		writeLogFooter(infoFooter, log);
		
		// The status changes only when some stops failed: 3 when none succeeded, 6 when some did.
		// For example, 10 read and 7 processed gives 6. When every stop succeeds the status is
		// left as it was.
		if(noOfLinesProcessed < emailEntities.size()) {
			plantProcess.setStatus(noOfLinesProcessed == 0 ? 3 : 6);
		}
	}
	
	/**
	 * Generate Container Usage report for a stop and create a message.
	 * @param log - the log file object
	 * @param emailSetting - the <code>EmailSetting</code> object
	 * @param pdfExportPath - path to pdf reports
	 * @param emailEntity - the <code>POEmailEntity</code> object
	 * @return true if there are no errors, false otherwise
	 * @throws ServerArchipelException
	 */
	private boolean generateReportAndFillMessageDetailsPerStop(ScheduledProcessLogFile log, EmailSetting emailSetting, String pdfExportPath, POEmailEntity emailEntity) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		//----Check if the contact person is retrieved
		if (emailEntity.getContactPersonNumber() == -999) {
			String msg = res.getString("msgNoContactPerson") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ".";
			log.addMessageLine(msg, 3, true);
			return false;
		}
				
		//----Check if the email address for the contact person is specified
		if (emailEntity.getToEmailAddress() == null || "".equals(emailEntity.getToEmailAddress().trim())) {
			String msg = res.getString("msgNoEmailForContactPerson") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ".";
			log.addMessageLine(msg, 3, true);
			return false;
		}

		
		// The report is expected in a subdirectory named after the route control ID, e.g.
		// <export>/55/ReportContainerUsage_901.pdf for route control 55 and stop 901; the
		// existence check below looks only at this path.
		File pdfFile = new File(pdfExportPath + File.separator + emailEntity.getRouteControlID() + File.separator + REPORTFILENAME_CONTAINERUSAGE + "_" + emailEntity.getID() + ".pdf");
		//--If the report not yet generated, then generate it
		if (!emailEntity.isAllowEmail()) {			
			// Generation runs only when isAllowEmail is false; when it is true an existing file at
			// the path is reused, and a missing one ends in the no-PDF log line below.
			generateReportService.generateContainerUsageReport(emailEntity, pdfExportPath);
		}
		//--Check if the pdf file has been generated
		if (pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead()) { // PDF file has been generated
			
			// The message is created in the database first, then its email with the loaded setting
			// and the PDF as attachment 1; the stop is updated only after both succeed.
			Message message = messageService.buildMessage("ProcessSendContainerUsageReport", 1);
			message.setBusinessUnitID(emailEntity.getBusinessUnitId());

			pdMessage.create(message);
			messageService.createMessageEmailWithSettings(message, emailEntity.getToEmailAddress(), emailSetting);
			messageService.createMessageAttachements(message, pdfFile, 1);

			// Sets the stop's EMAILSTATUSCNTUSAGERPT to 3 and clears the route control's container
			// usage email flag, using the route control ID read from the stop row.
			pdStop.updateColumn("STOP", "EMAILSTATUSCNTUSAGERPT", emailEntity.getID(), 3);
			pdRouteControl.updateEmailCNTUsageRpt(helperService.getIdByCode("STOP", "ROUTECONTROL_ID", "STOP_ID", emailEntity.getID()), false);
			
			String msg = pdfFile.getName() + " " + res.getString("sentSuccessfully") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName()+ " ("+ emailEntity.getToEmailAddress() + ")";
			log.addMessageLine(msg, 1, true);

			return true;
		} 
		// Reached when the file is still missing after the optional generation; the suffix adds
		// the stop number, route and driving date so the stop can be found from the log.
		String msg = res.getString("noPdfFile") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + getAdditionalInfoForContainerUsageReport(emailEntity) + ".";
		log.addMessageLine(msg, 3, true);
		return false;
	}
	
	/**
	 * Creates additional info for the container usage report/message (e.g. <b>" and stop 1, route 1, date"</b>)
	 * @param entity the <code>POEmailEntity</code> object
	 * @return additional info
	 * @throws ServerArchipelException
	 */
	private String getAdditionalInfoForContainerUsageReport(POEmailEntity entity) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

		// The route control may be null; then only the stop part is appended, e.g. " and stop 12"
		// instead of " and stop 12, route 3, date" followed by the dd-MM-yyyy driving date.
		RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(entity.getRouteControlID());
		
		return " " + res.getString("andStop")+" "+ entity.getNoteNumber() +
				(routeControl != null ? ", " + res.getString("route") + " " + routeControl.getRoute().getRouteNumber() + 
						", " + res.getString("date") + " " + sdf.format(routeControl.getDrivingDate()) 
				: "");
	}
	

	/**
	 * Creates messages with the consignment notes to be send by email (including attached reports if they exist)
	 * and puts these messages in the email queue. 
	 * @param plantProcess the plant process to be executed
	 * @throws ServerArchipelException If any errors occurred during execution
	 */
	public void fillMessageDetailsForCNList(PlantProcess plantProcess) throws ServerArchipelException {
			
		// The setup order matches the container usage job, with the directory from PDFEXPORTPATH
		// and email setting type 9; there is no report server test because consignment note PDFs
		// are only looked up here, never generated.
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();  

		int systemSettingLogDestination = (plantProcess.getAbsLogProcessJob().isWriteAlsoInFile()) ?  2 : 0;

		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);
		
		String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + " " +  res.getString("consNotes") + " " + res.getString("msgProcessWillBeStopped2"); 
		String pdfExportPath = getAndValidateExportPath("PDFEXPORTPATH", plantProcess, log, msgProcessWillBeStopped);
		if(pdfExportPath == null) {
			return;
		}
	
		EmailSetting emailSetting = getEmailSettings(9, plantProcess, log, msgProcessWillBeStopped);
		if(emailSetting == null) {
			return;
		}

		List<POEmailEntity> emailEntities = pdConsignmentNote.getConsignmentNotesToBeSendByEmail(plantProcess.getPlant().getID());
		if (emailEntities == null || emailEntities.isEmpty()) {
			String msg = res.getString("No") + " " + res.getString("consNotes") + " " + res.getString("nothingFound");
			log.addMessageLine(msg, 1, true);
			return;
		}

		// Notes are grouped by customer number because their PDFs lie in one subdirectory per
		// customer; groupingBy returns a HashMap, so customers are handled in no fixed order.
		Map<Long, List<POEmailEntity>> mapEmailEntityPerCustomerNb = emailEntities.stream().collect(Collectors.groupingBy(POEmailEntity::getCustomerNumber));
		
		int noOfLinesProcessed = 0;
		for(Map.Entry<Long, List<POEmailEntity>> entryPerCustomerNb : mapEmailEntityPerCustomerNb.entrySet()) {
			// process consignment notes that have export directory for customer
			if(existsExportDirectoryForCustomer(pdfExportPath, entryPerCustomerNb.getKey(), log)) {
				// When a customer's directory is missing, that customer's whole group is skipped,
				// and every note in it counts as not processed in the footer.
				noOfLinesProcessed += fillMessageDetailsForCNPerCustomer(entryPerCustomerNb.getValue(), emailSetting, plantProcess.getPlant(), log);
			}
		}

		DTOInfoForLogFooter infoFooter = new DTOInfoForLogFooter(res.getString("noOf") + " " + res.getString("consNotes"), emailEntities.size(), noOfLinesProcessed);
		writeLogFooter(infoFooter, log);
		
		// Same status rule as the container usage job; the totals compare notes read with notes
		// sent, not customers.
		if(noOfLinesProcessed < emailEntities.size()) {
			plantProcess.setStatus(noOfLinesProcessed == 0 ? 3 : 6);
		}
	}
	
	/**
	 * Checks that <export>/<customer number> is an existing directory; on false it has already
	 * written an error line naming the customer and the path, so the caller only needs to skip.
	 */
	private boolean existsExportDirectoryForCustomer(String pdfExportPath, Long customerNumber, ScheduledProcessLogFile log) throws ServerArchipelException {
		File exportDirectoryForCust = new File(pdfExportPath + File.separator + customerNumber);
		if(exportDirectoryForCust.exists() && exportDirectoryForCust.isDirectory()) {
			return true;
		}

		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		String msg = MessageFormat.format(res.getString("msgInvalidPdfExportPathForCustomer"), String.valueOf(customerNumber), exportDirectoryForCust);
		log.addMessageLine(msg, 3, true);
		return false;
	}
	
	/**
	 * Sends each note of one customer on its own and returns how many were queued; a
	 * ServerArchipelException for one note is logged without stopping the others.
	 */
	private int fillMessageDetailsForCNPerCustomer(List<POEmailEntity> emailEntities, EmailSetting emailSetting, Plant plant, ScheduledProcessLogFile log) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		int noOfLinesProcessed = 0;

		for (POEmailEntity emailEntity : emailEntities) {
			try {
				if (fillMessageDetailsForCN(emailEntity, emailSetting, plant, log)) {
					noOfLinesProcessed ++;
				}
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorSendingEmails"));
				log.addMessageLine(res.getString("msgErrorSendingEmails") + (ex.getMessage() != null ? " " + ex.getMessage() + " " : ""), 3, true);
			}
		}

		return noOfLinesProcessed;
	}
	

	/**
	 * One email per consignment note. Contact and address checks come first, then the file lookup,
	 * then the message with attachments numbered from 1 in list order. The document link and
	 * EMAILSTATUS 2 are written last. Any failed check returns false before a message is created.
	 */
	private boolean fillMessageDetailsForCN(POEmailEntity emailEntity, EmailSetting emailSetting, Plant plant, ScheduledProcessLogFile log) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");

		if(!isValidContactEmail(emailEntity, res.getString("consNote"), log)) {
			return false;
		}

		List<File> filesToSend = getConsignementNoteReports(plant, log, emailEntity); 		//collect existing pdf files to attach
		if(filesToSend.isEmpty()) {
			return false;
		}
		
		Message message = messageService.buildMessage("ProcessSendConsignementsNotesByEmail", 1);
		message.setBusinessUnitID(emailEntity.getBusinessUnitId());
		
		pdMessage.create(message);
		messageService.createMessageEmailWithSettings(message, emailEntity.getToEmailAddress(), emailSetting);

		int fileSeq = 1;
		for (File fileToSend : filesToSend) {
			messageService.createMessageAttachements(message, fileToSend, fileSeq++);
	
			String msg = fileToSend.getName() + " " + res.getString("sentSuccessfully") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + " (" + emailEntity.getToEmailAddress() + ")";
			log.addMessageLine(msg, 1, true);
		}
		
		// The link and status are written after all attachments, so an exception while attaching
		// leaves the note's EMAILSTATUS unchanged.
		pdMessage.createDocumentMessageLink(emailEntity.getID(), message.getID(), "CONSIGNMENTNOTEMESSAGE");
		pdConsignmentNote.updateColumn("CONSIGNMENTNOTE", "EMAILSTATUS", emailEntity.getID(), 2);
		
		return true;
	}
	
	/**
	 * Returns an empty list when the consignment note PDF is missing, which makes the caller skip
	 * the note. The order form is optional and added only when present, so a non-empty list holds
	 * one or two files, the consignment note first.
	 */
	private List<File> getConsignementNoteReports(Plant plant, ScheduledProcessLogFile log, POEmailEntity emailEntity) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		List<File> filesToSend = new ArrayList<>();

		// search pdf for consignment note
		String pdfExportPathForCust = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH") + File.separator + emailEntity.getCustomerNumber();
		// The path reads the same plant PDFEXPORTPATH setting as the list method, and the file
		// name uses the note number rather than the entity ID.
		File pdfCN = new File(pdfExportPathForCust + File.separator + REPORTFILENAME_CONSIGNMENTNOTE + "_" + emailEntity.getNoteNumber() + ".pdf");
		if(!pdfCN.exists()) {
			String msg = res.getString("noPdfFile") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ", " + res.getString("consNote") + " " + res.getString("withNumber") + " " + emailEntity.getNoteNumber() + " " + res.getString("hasNotBeenSent");
			log.addMessageLine(msg, 3, true);
			return filesToSend;
		}
		filesToSend.add(pdfCN);

		// search pdf for order form
		File pdfOrderForm = new File(pdfExportPathForCust + File.separator + REPORTFILENAME_ORDERFORM + "_" + emailEntity.getNoteNumber() + ".pdf");
		if(pdfOrderForm.exists()) {
			filesToSend.add(pdfOrderForm);
		}
		return filesToSend;
	}

	/**
	 * Generates the delivery note reports if necessary and creates messages with them (zipped per contact person
	 * if there are several), which are put in the email queue. 
	 * @param plantProcess the plant process to be executed
	 * @throws ServerArchipelException If any errors occurred during execution
	 */
	public void fillMessageDetailsForDNList(PlantProcess plantProcess) throws ServerArchipelException {
			
		// Same setup as the consignment note job, but without a per-customer directory check; the
		// delivery note query is called with null as its second argument.
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();  
		int systemSettingLogDestination = (plantProcess.getAbsLogProcessJob().isWriteAlsoInFile()) ?  2 : 0;
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);
		
		String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + " " +  res.getString("delNotes") + " " + res.getString("msgProcessWillBeStopped2"); 
		String pdfExportPath = getAndValidateExportPath("PDFEXPORTPATH", plantProcess, log, msgProcessWillBeStopped);
		if(pdfExportPath == null) {
			return;
		}
	
		EmailSetting emailSetting = getEmailSettings(9, plantProcess, log, msgProcessWillBeStopped);
		if(emailSetting == null) {
			return;
		}

		List<POEmailEntity> emailEntities = pdPackingNote.getDeliveryNotesToBeSendByEmail(plantProcess.getPlant().getID(), null);
		if (emailEntities == null || emailEntities.isEmpty()) {
			String msg = res.getString("No") + " " + res.getString("delNotes") + " " + res.getString("nothingFound");
			log.addMessageLine(msg, 1, true);
			return;
		}

		// Notes are grouped first by customer here and then by contact person in the helper, so
		// each contact person of a customer gets a single email.
		Map<Long, List<POEmailEntity>> mapEmailEntityPerCustomerNb = emailEntities.stream().collect(Collectors.groupingBy(POEmailEntity::getCustomerNumber));
		
		int noOfLinesProcessed = 0;
		for(Map.Entry<Long, List<POEmailEntity>> entryPerCustomerNb : mapEmailEntityPerCustomerNb.entrySet()) {
			noOfLinesProcessed += fillMessageDetailsForDNPerCustomer(entryPerCustomerNb.getValue(), plantProcess.getPlant(), log);
		}
		
		DTOInfoForLogFooter infoFooter = new DTOInfoForLogFooter(res.getString("noOf") + " " + res.getString("delNotes"), emailEntities.size(), noOfLinesProcessed);
		writeLogFooter(infoFooter, log);
		
		if(noOfLinesProcessed < emailEntities.size()) {
			plantProcess.setStatus(noOfLinesProcessed == 0 ? 3 : 6);
		}
	}

	/**
	 * Catches any Exception per contact-person group, including I/O errors from zipping or
	 * deleting. A failed group adds nothing to the count, even for notes whose PDFs were found
	 * before the failure.
	 */
	private int fillMessageDetailsForDNPerCustomer(List<POEmailEntity> emailEntities, Plant plant, ScheduledProcessLogFile log) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		int noOfLinesProcessed = 0;

		// group by contact person
		Map<Long, List<POEmailEntity>> mapEmailEntityPerContactPersonNb = emailEntities.stream().collect(Collectors.groupingBy(POEmailEntity::getContactPersonNumber));
		for(Map.Entry<Long, List<POEmailEntity>> entryEmailEntitites : mapEmailEntityPerContactPersonNb.entrySet()) {
			try {
				noOfLinesProcessed += fillMessageDetailsForDN(plant, log, entryEmailEntitites.getValue());
			}	catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrorSendingEmails"));
				log.addMessageLine(res.getString("msgErrorSendingEmails") + (ex.getMessage() != null ? " " + ex.getMessage() + " " : ""), 3, true);
			}
		}
		
		return noOfLinesProcessed;
	}
	
	
	/**
	 * Collects the readable PDFs for one contact person's notes, sends them in one message and
	 * updates all of them in one batch. The count returned is the number of notes with a file. The
	 * address, customer and business unit are taken from the first entity in the list.
	 */
	private int fillMessageDetailsForDN(Plant plant, ScheduledProcessLogFile log, List<POEmailEntity> emailEntities) throws Exception {

		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
		List<String> filesToSend = new ArrayList<>();
		List<Long> processedPNIds = new ArrayList<>();
		int noOfLinesProcessed = 0;
		
		for (POEmailEntity emailEntity : emailEntities) {

			// pnOrigin 3 selects the correction ticket wording, and any other value the delivery
			// note wording; getOrGenerateDNReport applies the same rule to the file name.
			String documentType = emailEntity.getPnOrigin() == 3 ? res.getString("corrTicket") : res.getString("delNote");
			if(!isValidContactEmail(emailEntity, documentType, log)) {
				continue;
			}

			// A note counts only when its PDF exists after the optional regeneration; notes
			// rejected here have already been logged by the helpers.
			String fileToSendForContactPerson = getOrGenerateDNReport(emailEntity, pdfExportPath, log);
			if(fileToSendForContactPerson != null) {
				filesToSend.add(fileToSendForContactPerson);
				processedPNIds.add(emailEntity.getID());
				noOfLinesProcessed ++;
			}
		}

		// No message is created when no note had a file, e.g. when every contact in the group
		// lacks an email address.
		if(filesToSend.isEmpty()) {
			return noOfLinesProcessed;
		}
		
		// The zip is placed in the customer subdirectory and named with the customer number and a
		// 14-digit timestamp, e.g. 1042_ followed by yyyyMMddHHmmss digits and .zip.
		long custNr = emailEntities.get(0).getCustomerNumber();
		String zipFileName = custNr + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".zip";
		String zipFile = pdfExportPath + File.separator + custNr + File.separator + zipFileName;
		// A single file is attached as is instead of zipped, so zipFile then holds that PDF's
		// absolute path.
		if(filesToSend.size() == 1) {
			zipFile = filesToSend.get(0);
		} else {
			ABSSystemUtils.packToZip(filesToSend, zipFile, false);
		}

		Message message = messageService.buildMessage("ProcessSendDeliveryNotesByEmail",	1);
		message.setBusinessUnitID(emailEntities.get(0).getBusinessUnitId());

		pdMessage.create(message);
		// The email is created with type 9 through createMessageEmail rather than with an
		// EmailSetting object.
		messageService.createMessageEmail(message, emailEntities.get(0).getToEmailAddress(), 9);
		messageService.createMessageAttachements(message, new File(zipFile), 1);

		String msg = zipFile + " " + res.getString("sentSuccessfully") + " " + custNr + " " + emailEntities.get(0).getCustomerName() + " (" + emailEntities.get(0).getToEmailAddress() + ")";
		log.addMessageLine(msg, 1, true);

		// Only notes that contributed a file are linked and set to EMAILSTATUS 2; notes rejected
		// by the checks keep their status.
		pdMessage.createDocumentMessageLinkInBatch(processedPNIds, message.getID(), "PACKINGNOTEMESSAGE");
		pdPackingNote.updateEmailStatusInBatch(processedPNIds, 2);
		
		//--Delete created zip file and individual .pdf files
        Files.delete(Path.of(zipFile));
		// The file at zipFile is deleted in both cases, so with one file the PDF itself is
		// removed, and with several the zip and then each PDF are removed. A failing delete throws
		// after the status update has been written, and the group's count is then lost in the
		// caller.
		if(filesToSend.size() > 1) {
			for (String filePath : filesToSend) {
	            Files.delete(Path.of(filePath));
			}
			
		}
		
		return noOfLinesProcessed;
	}

	/**
	 * The checks run in order: allow-email flag, the contact person number -999, then a non-blank
	 * address. The first one that fails writes its own error line with the document type and note
	 * number and returns false.
	 */
	private boolean isValidContactEmail(POEmailEntity emailEntity, String documentType, ScheduledProcessLogFile log) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		
		//--Check if the contact person has rights to be emailed
		if (!emailEntity.isAllowEmail()) {
			String msg = res.getString("noLevelFor") + " " + documentType + " " + res.getString("msgSetupEmail") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ". " + documentType+" "+res.getString("withNumber") + " " + emailEntity.getNoteNumber() + " "+res.getString("hasNotBeenSent");
			log.addMessageLine(msg, 3, true);
			return false;
		}

		//----Check if the contact person is retrieved
		if (emailEntity.getContactPersonNumber() == -999) {
			String msg = res.getString("msgNoContactPerson") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ". " + documentType + " " + res.getString("withNumber") + " " + emailEntity.getNoteNumber() + " " + res.getString("hasNotBeenSent");
			log.addMessageLine(msg, 3, true);
			return false;
		}
				
		//----Check if the email address for the contact person is specified
		if (emailEntity.getToEmailAddress() == null || "".equals(emailEntity.getToEmailAddress().trim())) {
			String msg = res.getString("msgNoEmailForContactPerson") + " " + emailEntity.getContactPersonNumber() + " " + emailEntity.getContactPersonName() + " " + res.getString("ofCustomer") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ". " + documentType + " " + res.getString("withNumber") + " " + emailEntity.getNoteNumber() + " " + res.getString("hasNotBeenSent");
			log.addMessageLine(msg, 3, true);
			return false;
		}
		return true;
	}

	//returns file path for pdf
	private String getOrGenerateDNReport(POEmailEntity emailEntity, String pdfExportPath, ScheduledProcessLogFile log) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");

		// The file path is <export>/<customer number>/<CorrectionTicket or DeliveryNote>_<note
		// number>.pdf, e.g. DeliveryNote_880.pdf for note 880.
		String reportName = emailEntity.getPnOrigin() == 3 ? REPORTFILENAME_CORRECTIONTICKET : REPORTFILENAME_DELIVERYNOTE;
		File pdfFile = new File(pdfExportPath + File.separator + emailEntity.getCustomerNumber() + File.separator + reportName + "_" + emailEntity.getNoteNumber() + ".pdf");
		// The report is regenerated when the file is missing or unreadable, and also whenever the
		// packing note has a signature or proof of visit, even if a file exists. The entity's
		// customer ID is set from the packing note before generating.
		if (!pdfFile.exists() || !pdfFile.isFile()	|| !pdfFile.canRead() || pdPackingNote.existsSignatureOrProofOfVisitForPN(emailEntity.getNoteNumber())) {
			emailEntity.setCustomerID(pdPackingNote.getCustomerForPackingNote(emailEntity.getID()));
			generateReportService.generateDeliveryNoteReport(emailEntity, pdfExportPath);
		}
		if (pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead()) { // PDF file has been generated
			// EMAILSTATUS 1 is written as soon as the file is available, before any message
			// exists; the caller later sets 2 in batch for the notes it sent.
			pdPackingNote.updateColumn("PACKINGNOTE", "EMAILSTATUS", emailEntity.getID(), 1);
			return pdfFile.getAbsolutePath();
		} 
		
		String documentType = emailEntity.getPnOrigin() == 3 ? res.getString("corrTicket") : res.getString("delNote");
		String msg = res.getString("noPdfFile") + " " + emailEntity.getCustomerNumber() + " " + emailEntity.getCustomerName() + ", " + documentType + " " + res.getString("withNumber") + " " + emailEntity.getNoteNumber() + " " + res.getString("hasNotBeenSent");
		log.addMessageLine(msg, 3, true);
		
		// Null tells the caller to skip this note without counting it.
		return null;
	}

	/**
	 * Returns null both when no setting exists for the document type and when loading it throws.
	 * In both cases a line is logged and the process status set to 3, so callers only need the
	 * null check.
	 */
	private EmailSetting getEmailSettings(int documentType, PlantProcess plantProcess, ScheduledProcessLogFile log, String msgProcessWillBeStopped) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("MessageScheduledProcessService_Res");
		
		// Email settings 
		EmailSetting emailSetting = null;
		try {
			emailSetting = messageService.getEmailSetting(documentType); 
			if(emailSetting == null) {
				String msg = MessageFormat.format(res.getString("msgNoEmailSettings"), documentType, plantProcess.getPlant().getCode()) + " " + msgProcessWillBeStopped;
				log.addMessageLine(msg, 3, true);		
				plantProcess.setStatus(3);
			}
		} catch (Exception ex) {
			String msg = MessageFormat.format(res.getString("msgNoEmailSettings"), documentType, plantProcess.getPlant().getCode()) + " " + msgProcessWillBeStopped;
			log.addMessageLine(msg, 3, true);		
			plantProcess.setStatus(3);
		}
		return emailSetting;
	}

	/**
	 * Reads the export directory from the given system setting and checks that it is an existing directory.
	 * @param ssExportPath - the system setting holding the export directory
	 * @param plantProcess - the plant process
	 * @param log - the log file object
	 * @param msgProcessWillBeStopped - message appended to the log line when the directory is invalid
	 * @return the export directory, or null if it is not a valid directory
	 * @throws ServerArchipelException
	 */
	private String getAndValidateExportPath(String ssExportPath, PlantProcess plantProcess, ScheduledProcessLogFile log, String msgProcessWillBeStopped) throws ServerArchipelException {
		ABSResourceBundle res = getResourceBundle("MessageScheduledProcessService_Res");

		// Export directory is retrieved
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), ssExportPath);

		File f = new File(pdfExportPath); // Create file object for checking the directory
		
		if (!f.exists() || !f.isDirectory()) { // It is not valid directory 
			String msg = MessageFormat.format(res.getString("msgInvalidPdfExportPath"), pdfExportPath) + " " + msgProcessWillBeStopped;
			log.addMessageLine(msg, 3, true);
			plantProcess.setStatus(3);
			return null;
		}
		return pdfExportPath;
	}

	/**
	 * Writes the footer information (the number of documents read, processed and not processed) in the scheduled log file.
	 * @param footerInfo - the document type and the numbers of records read and processed
	 * @param log - the logFileObject
	 * @throws ServerArchipelException 
	 */
	private void writeLogFooter(DTOInfoForLogFooter footerInfo, ScheduledProcessLogFile log) throws ServerArchipelException {
		// Each label is padded to a common width. The pad argument is the longest label length
		// minus this label's length plus 10; e.g. labels of 11, 19 and 18 characters give 18, 10
		// and 11. If LeftPad pads to that width, the numbers end in one column.
		ABSResourceBundle res = getResourceBundle("SendInvoice_Res");
		log.addMessageLine(" ", 1, true);
		
		String msgRead = footerInfo.getMessageDocType() + " " + res.getString("msgRead") + ":";
		String ms2ProcessedOk = footerInfo.getMessageDocType() + " " + res.getString("msgProcessedOk") + ":";
		String msgNotProcessed = footerInfo.getMessageDocType() + " " + res.getString("msgNotProcessed") + ":";
		
		int maxLength = msgRead.length();
		if (ms2ProcessedOk.length() > maxLength)
			maxLength = ms2ProcessedOk.length();
		if (msgNotProcessed.length() > maxLength) 
			maxLength = msgNotProcessed.length();

		log.addMessageLine(msgRead + " " + ABSStringUtils.LeftPad(String.valueOf(footerInfo.getNbOfRecordsRead()), maxLength - msgRead.length() + 10), 1, true);
		log.addMessageLine(ms2ProcessedOk + " " + ABSStringUtils.LeftPad(String.valueOf(footerInfo.getNbOfRecordsProcessed()), maxLength - ms2ProcessedOk.length() + 10), 1, true);
		// The not-processed figure is read minus processed, e.g. 10 read and 7 processed gives 3.
		log.addMessageLine(msgNotProcessed + " " + ABSStringUtils.LeftPad(String.valueOf(footerInfo.getNbOfRecordsRead() - footerInfo.getNbOfRecordsProcessed()), maxLength - msgNotProcessed.length() + 10), 1, true);
	}

	/**
	 * Creates one message with createMessage and email type 6, then attaches each path in list
	 * order from sequence 1. It sets no business unit, writes no log and does not check that the
	 * files exist.
	 */
	public void fillMessageDetailsForInvoiceJob(String toEmail, List<String> listFilesToSend) throws ServerArchipelException {
			
		Message message = messageService.createMessage("ProcessInvoiceJob", 1);
		messageService.createMessageEmail(message, toEmail, 6);

		int attachmentSeq = 1;
		for (int i = 0; i < listFilesToSend.size(); i++) {
	        File file = new File(listFilesToSend.get(i));
	        messageService.createMessageAttachements(message, file, attachmentSeq++);
		}
	}

	/**
	 * Generates delinquency letters and creates messages for these letters.<br/>
	 * @param plantProcess - the plant process
	 * @throws Exception - This exception will be thrown if there were problems with sending messages or there were some problems with the data being used
	 */
	public void generateReportAndFillMessageDetailsForDelinquencyLetter(PlantProcess plantProcess) throws Exception {
		// Resources come from MessageScheduledProcessService_Res. A setup failure returns from
		// inside the try, which skips the final status block, so the status 3 set by the helper
		// stays.
		ABSResourceBundle res = ABSResourceBundle.getBundle("MessageScheduledProcessService_Res");
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
		int systemSettingLogDestination = (plantProcess.getAbsLogProcessJob().isWriteAlsoInFile()) ? 2 : 0;
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);
		String msgProcessWillBeStopped = MessageFormat.format(res.getString("msgProcessWillBeStopped"), res.getString("docDelinquencyLetters"));

		int nbOfEmailsSent = 0;
		int nbOfDeliquents = 0;
		try {
			String pdfExportPath = getAndValidateExportPath("PDFEXPORTPATH", plantProcess, log, msgProcessWillBeStopped);
			if (pdfExportPath == null) {
				return;
			}

			EmailSetting emailSetting = getEmailSettings(42, plantProcess, log, msgProcessWillBeStopped);
			if (emailSetting == null) {
				return;
			}

			//-- Create the report(s) and send messages
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			List<Customer> custListForProcessPlant = pdCustomer.getCustomerListForPlant(plantProcess.getPlant().getID());
			// Every customer of the plant is checked. Only those with a positive aging sum count
			// as delinquent, and each of them gets one letter and at most one email.
			for (Customer cust : custListForProcessPlant) {
				EmailDelinquencyLetterDTO custEmailDetails = null;
				ARAgingControlDTO arAgingControlDTO = getAgingControlInfo(plantProcess, isAMM, cust);
				if (arAgingControlDTO == null) {
					continue;
				}
				nbOfDeliquents++;
				
				custEmailDetails = generateReportService.generateDeliquencyLetterReport(plantProcess, pdfExportPath, arAgingControlDTO, cust, res, log);
				// A null report file name means no PDF was produced. The customer still counts as
				// delinquent but not sent, and a no-report line is logged.
				if (custEmailDetails.getReportFileName() != null) { 	// PDF file has been generated
					String emailAddressTo = pdContactPerson.getEmailForInvoiceContactPerson(cust.getID());
					// The address is the invoice contact person's email; when it is null or empty
					// an error line is logged, no message is created, and the final status drops
					// below 2.
					if (emailAddressTo != null && !"".equals(emailAddressTo)) {
						fillMessageDetailsForForDelinquencyLetter(custEmailDetails, emailSetting, emailAddressTo, res, log);
						nbOfEmailsSent++;
					} else {
						log.addMessageLine(MessageFormat.format(res.getString("msgNoContactEmailDefined"), String.valueOf(cust.getNumber())), 3, true);
					}
					continue;
				}
				log.addMessageLine(MessageFormat.format(res.getString("msgNoReportGenerated"), res.getString("docDelinquencyLetter"), String.valueOf(cust.getNumber())), 3, true);
			}
		} catch (Exception ex) {
			log.addMessageLine(res.getString("msgErrorSendingEmails") + " " + ex.getMessage(), 3, true);
			throw ex;
		}		
		// Status 2 when no customer was delinquent or every delinquent customer got an email, 6
		// when some did, and 3 when none did. For example, 4 delinquent customers and 1 email
		// gives 6.
		if (nbOfDeliquents == 0 || nbOfDeliquents == nbOfEmailsSent)
			plantProcess.setStatus(2);
		else if (nbOfEmailsSent > 0) {
			plantProcess.setStatus(6);
		} else {
			plantProcess.setStatus(3);			
		}
	}
		
	/**
	 * This method creates a message which will be sent together with the report.
	 * @param custEmailDetails - customer info
	 * @param emailSetting - email settings 
	 * @param emailAddressTo - receiver's e-mail address 
	 * @param res - Localization resources
	 * @param log - log file object
	 * @throws Exception 
	 */
	private void fillMessageDetailsForForDelinquencyLetter(EmailDelinquencyLetterDTO custEmailDetails, EmailSetting emailSetting, String emailAddressTo, ABSResourceBundle res, ScheduledProcessLogFile log) throws Exception {
		// The message is created first, then the email with the loaded setting and the letter as
		// attachment 1. The message is then linked to the customer ID with message type 1 and the
		// link name MESSAGE_CUSTOMER.
		Message message = messageService.buildMessage("ProcessEmailDelinquencyLetter", 1);
		message.setBusinessUnitID(custEmailDetails.getBusinessUnitID());

		pdMessage.create(message);
		messageService.createMessageEmailWithSettings(message, emailAddressTo, emailSetting);
		messageService.createMessageAttachements(message, new File(custEmailDetails.getReportFileName()), 1);
		pdMessage.createDocumentMessageLinkWithMessageType(custEmailDetails.getCustomerID(), message.getID(), 1, "MESSAGE_CUSTOMER");
		log.addMessageLine(MessageFormat.format(res.getString("msgCreatedEmailForCust"), String.valueOf(custEmailDetails.getCustomerNumber())), 1, true);
	}
	
	/**
	 * Retrieves all unpaid debts for the current customer, and the current plant. 
	 * The customer is not accounted as delinquent if there aren't any debts.
	 * @param plantProcess - the plant process
	 * @param isAMM - flag indicating if the company is AMM
	 * @param cust - current customer
	 * @return - the aging information, or null if the customer has no debts
	 * @throws ServerArchipelException - in case of error
	 */
	private ARAgingControlDTO getAgingControlInfo(PlantProcess plantProcess, boolean isAMM, Customer cust) throws ServerArchipelException {
		// Filters by the open and not_child_consolid conditions, the customer ID and the process
		// plant; the use_dell_to_customer condition is added only for AMM.
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("open", 1, "null",	9);
		sc.addCondition("not_child_consolid", 1, "null", 9);
		if (isAMM) {
			sc.addCondition("use_dell_to_customer", 1, "true", 9); //Filter debts for customer only
		}
		sc.addCondition("customer", 1, cust.getID(), 9);
		sc.addCondition("plantID", 1, plantProcess.getPlant().getID(), 9);
		ARAgingControlDTO arAgingControlDTO = billingService.getFinancialAggingInformation(sc);
		// The current amount counts only for AMM; otherwise only the 30, 60, 90 and 120 amounts
		// are summed. For example, current 500 with all others 0 sums to 0 and returns null, while
		// for AMM the same figures sum to 500 and the customer is delinquent.
		double amnCurrent = isAMM ? arAgingControlDTO.getAmountCurrent() : 0;
		if (amnCurrent + arAgingControlDTO.getAmount30() + arAgingControlDTO.getAmount60() + arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120() <= 0) {
			return null;
		}
		return arAgingControlDTO;
	}
}
