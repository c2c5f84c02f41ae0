/*
 * Emails generated report PDFs (delivery notes or correction tickets, consignment notes, on-site
 * scan lists and container usage reports) to the addresses held on each entity. Subclasses supply
 * the report type, the entities to send and the update that marks one entity as sent.
 * sendReportsByEmail first checks the plant's mail and export-path settings and the email setting
 * for the document type, and stops at the first missing one, setting a given plant process to
 * status 3. It then walks the entities in order: it derives each PDF path, exports the PDF on the
 * report server where needed, checks permission and recipient, and either sends one email per
 * document or, in grouped mode, one email per run of entities with the same customer and contact
 * person. Sent-status and export bookkeeping run in their own committed transactions, and every
 * outcome is written to a scheduled-process log, with totals in a footer.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ABSSystemUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Subclasses choose the report through getReportType, which the shared code reads again at almost
 * every branch, so it has to return the same value for the whole run.
 */
public abstract class SendReportsByEmail implements MethodObject
{
	/**
	 * File-name stems, joined with the export path, customer or route-control folder and note
	 * number in getFileName.
	 */
	private static final String REPORTFILENAME_DELIVERYNOTE = "DeliveryNote";
	private static final String REPORTFILENAME_CORRECTIONTICKET = "CorrectionTicket";
	private static final String REPORTFILENAME_CONSIGNMENTNOTE = "ConsignmentNote";
	
	/**
	 * Stem used when SOILREPORTFORMAT is 0; the detail stem is used for any other value.
	 */
	public static final String REPORTFILENAME_ONSITESCANLIST = "ReportOnSiteScan";
	public static final String REPORTFILENAME_ONSITESCANLISTDETAIL = "ReportOnSiteScanDetail";
	
	/**
	 * Stem of the order-form PDF, which is attached next to a consignment note only when that file
	 * exists.
	 */
	private static final String REPORTFILENAME_ORDERFORM = "OrderForm";
	private static final String REPORTFILENAME_CONTAINERUSAGE = "ReportContainerUsage";
	
	/**
	 * Packing-note data access: loads notes for export, checks for signatures or proof of visit,
	 * and writes EMAILSTATUS.
	 */
	private PDPackingNote pdPackingNote;
	private PDLanguage pdLanguage;
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	
	protected HelperService helperService;
	
	private ServerMgr serverMgr;
	
	/**
	 * Selects the file names, the email-setting document type, the export-path setting and the log
	 * texts.
	 */
	protected enum ReportType
	{
		DELIVERYNOTE, CONSIGNMENTNOTE, ONSITESCANLIST, CONTAINERUSAGE
	}
	;
	protected abstract ReportType getReportType();
	
	/**
	 * Source of entities for scheduled runs, when no ids are passed in; the returned list is
	 * sorted and emptied in place by the send loop.
	 */
	protected abstract List<POEmailEntity> getDataToProcess(long plantId) throws Exception;
	
	/**
	 * Source of entities when the caller passes explicit ids; on this path the report-server
	 * connection test is skipped.
	 */
	protected abstract List<POEmailEntity> getDataToProcessFromClient(List entityIds) throws Exception;
	
	/**
	 * Called once for each entity after its email went out, through an annotated wrapper that
	 * commits in a new transaction.
	 */
	protected abstract void updateEmailStatusToSent(long entityId) throws ServerArchipelException;
	
	/**
	 * The log name comes from getLogFileName and the start time from the current local time; the
	 * job id stays -1 when no job is given.
	 */
	protected ScheduledProcessLogFile createLogFile(long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException
	{
		return new ScheduledProcessLogFile(getLogFileName(), ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), absLogProcessJobID, systemSettingLogDestination);
	}
	
	/**
	 * Builds the absolute PDF path that the send loop checks, exports to and attaches, so exports
	 * must write files under exactly this name.
	 */
	private String getFileName(String pdfExportPath, POEmailEntity entity) throws ServerArchipelException
	{
		String fileName = null;
		switch (getReportType())
		{
			case DELIVERYNOTE:
				// Origin 3 picks the correction-ticket stem; every other origin gives a delivery
				// note.
				if (entity.getPnOrigin() == 3)
				{
					fileName = REPORTFILENAME_CORRECTIONTICKET;
				}
				else
				{
					fileName = REPORTFILENAME_DELIVERYNOTE;
				}
				break;
			case CONSIGNMENTNOTE:
				fileName = REPORTFILENAME_CONSIGNMENTNOTE;
				break;
			case ONSITESCANLIST:
				fileName = getIntSettingValue("SOILREPORTFORMAT") == 0 ? REPORTFILENAME_ONSITESCANLIST : REPORTFILENAME_ONSITESCANLISTDETAIL;
				break;
			case CONTAINERUSAGE:
				fileName = REPORTFILENAME_CONTAINERUSAGE;
				break;
		}
		
		// Example: export path /exp, customer 1001, note 55 and a delivery note of origin 3 give
		// /exp/1001/CorrectionTicket_55.pdf. Scan lists have no note number, so one customer
		// folder holds a single file for them.
		fileName = switch (getReportType())
		{
			case DELIVERYNOTE, CONSIGNMENTNOTE -> pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + fileName + "_" + entity.getNoteNumber() + ".pdf";
			case ONSITESCANLIST -> pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + fileName + ".pdf";
			// Container usage files sit in a folder named after the route control ID and are
			// numbered by the entity ID, not the customer or note number.
			case CONTAINERUSAGE -> pdfExportPath + File.separator + entity.getRouteControlID() + File.separator + fileName + "_" + entity.getID() + ".pdf";
		};
		
		return fileName;
	}
	
	/**
	 * Scheduled entry point: uses the process's own plant, loads data by plant, logs only to the
	 * job log and never throws on per-entity errors.
	 */
	public void sendReportsByEmail(PlantProcess plantProcess, AbsLogProcessJob absLogProcessJob, boolean groupingUsed) throws Exception
	{
		sendReportsByEmail(plantProcess, plantProcess.getPlant(), absLogProcessJob, null, null, false, groupingUsed);
	}
	
	/**
	 * Returns early, without sending anything, when a required setting is missing; with
	 * throwExceptionOnErrors every logged error becomes an exception instead, which ends the whole
	 * run.
	 */
	public void sendReportsByEmail(PlantProcess plantProcess, Plant plant, AbsLogProcessJob absLogProcessJob, List persistentObjectId, RALogFile rAErrorLogFile, boolean throwExceptionOnErrors,
			boolean groupingUsed) throws Exception
	{
		long absLogProcessJobID = -1;
		// The destination defaults to 1; with a job it becomes 2 when the job also writes to a
		// file, otherwise 0.
		int systemSettingLogDestination = 1;
		String msg = null;
		int noOfLinesRead = 0;
		int noOfLinesProcessed = 0;
		int noOfErrors = 0;
		int noOfLinesToSend = 0;
		EmailSetting emailSetting = null;
		ScheduledProcessLogFile log = null;
		ABSResourceBundle res = null;
		try
		{
			
			res = ABSResourceBundle.getBundle("SendInvoice_Res", getCurrentLocale());
			if (absLogProcessJob != null)
			{
				absLogProcessJobID = absLogProcessJob.getID();
				systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			}
			log = createLogFile(absLogProcessJobID, systemSettingLogDestination);
			// Shared suffix for every configuration error below, built once the bundle is loaded.
			String msgProcessWillBeStopped = res.getString("msgProcessWillBeStopped1") + " " + getTranslatedDocumentName(true, res) + " " + res.getString("msgProcessWillBeStopped2");
			
			//check the mail port:
			int mailPort = 0;
			try
			{
				// A read failure is treated like an unset port, so both paths end in the same stop
				// below.
				mailPort = getIntSettingValue(plant, "MAILPORT");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				mailPort = 0;
			}
			if (mailPort == 0)
			{
				writeError(res.getString("msgNoMailPort") + " MAILPORT. " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
				//update process status:
				if (plantProcess != null)
				{
					plantProcess.setStatus(3);
				}
				return;
			}
			
			//check the mail user name:
			String mailUserName = null;
			try
			{
				mailUserName = getStringSettingValue(plant, "MAILUSERNAME");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				mailUserName = null;
			}
			
			// The values "user", "-" and "mail.com" in these checks are treated as not configured,
			// the same as a missing value.
			if (mailUserName == null || "user".equalsIgnoreCase(mailUserName))
			{
				writeError(res.getString("msgNoMailUserName") + " MAILUSERNAME. " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
				//update process status:
				if (plantProcess != null)
				{
					plantProcess.setStatus(3);
				}
				return;
			}
			
			//check the mail user password:
			String mailUserPass = null;
			try
			{
				mailUserPass = getStringSettingValue(plant, "MAILUSERPASSWORD");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				mailUserPass = null;
			}
			
			if (mailUserPass == null || "-".equalsIgnoreCase(mailUserPass))
			{
				writeError(res.getString("msgNoMailPassword") + " MAILUSERPASSWORD. " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
				//update process status:
				if (plantProcess != null)
				{
					plantProcess.setStatus(3);
				}
				return;
			}
			
			//check the smtp server name:
			String smtpServerName = null;
			try
			{
				smtpServerName = getStringSettingValue(plant, "SMTPSERVERNAME");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				smtpServerName = null;
			}
			if (smtpServerName == null || "mail.com".equalsIgnoreCase(smtpServerName))
			{
				writeError(res.getString("msgNoSmtpServerName") + " SMTPSERVERNAME. " + msgProcessWillBeStopped, log, rAErrorLogFile, throwExceptionOnErrors);
				//update process status:
				if (plantProcess != null)
				{
					plantProcess.setStatus(3);
				}
				return;
			}
			
			//check mails send via secure SMTP
			boolean emailViaSecureSMTPs = getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");
			
			//check the pdf export path:
			String pdfExportPath = null;
			// Container usage reports use their own export-directory setting; all other types
			// share PDFEXPORTPATH, and the error text names whichever was read.
			String ssNameForPdfExportPath = getReportType() == ReportType.CONTAINERUSAGE ? "EXPORTDIRCNTUSAGERPT" : "PDFEXPORTPATH";
			try
			{
				pdfExportPath = getStringSettingValue(plant, ssNameForPdfExportPath);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				pdfExportPath = null;
			}
			
			boolean folderExists = false;
			if (pdfExportPath != null)
			{
				File f = new File(pdfExportPath);
				// The path must already exist as a directory; nothing here creates it.
				folderExists = f.exists() && f.isDirectory();
			}
			if (!folderExists)
			{
				writeError(res.getString("msgInvalidPdfExportPath1") + " " + ssNameForPdfExportPath + " " + res.getString("msgInvalidPdfExportPath2") + " " + msgProcessWillBeStopped, log, rAErrorLogFile,
						throwExceptionOnErrors);
				//update process status:
				if (plantProcess != null)
				{
					plantProcess.setStatus(3);
				}
				return;
			}
			
			//check and fetch settings from emailSettings for chosen docType
			int docType = switch (getReportType())
			{
				case DELIVERYNOTE, CONSIGNMENTNOTE -> 9;
				case ONSITESCANLIST -> 13;
				case CONTAINERUSAGE -> 20;
			};
			
			BusinessUnit currentBU = getCurrentBusinessUnit();
			// The plant is set on the current business unit so the email-setting lookup is done
			// for this plant.
			currentBU.setPlant(plant);
			
			emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(currentBU, docType);
			if (emailSetting == null)
			{
				writeError(res.getString("msgNoEmailSettings1") + " " + docType + " " + res.getString("msgNoEmailSettings2") + " " + plant.getCode() + ". " + msgProcessWillBeStopped, log,
						rAErrorLogFile, throwExceptionOnErrors);
				//update process status:
				if (plantProcess != null)
				{
					plantProcess.setStatus(3);
				}
				return;
			}
			
			List<POEmailEntity> data = null;
			// A null id list means a scheduled run; a non-null one, even an empty one, loads only
			// those ids.
			if (persistentObjectId == null)
			{
				data = getDataToProcess(plant.getID());
			}
			else
			{
				data = getDataToProcessFromClient(persistentObjectId);
			}
			
			//no results found:
			if (data == null || data.isEmpty())
			{
				msg = res.getString("No") + " " + getTranslatedDocumentName(true, res) + " " + res.getString("nothingFound");
				writeMsg(msg, log);
				return;
			}
			
			//enable mail debugging if a debug level is set:
			boolean debug = false;
			try
			{
				// Any non-zero DEBUG_LEVEL turns on mail debugging; a read failure leaves it off.
				debug = getIntSettingValue(plant, "DEBUG_LEVEL") != 0;
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
			
			// One sender serves the whole run; sendOneEmail sets server, port, credentials and
			// STARTTLS again before each message.
			MailSender mailSender = new MailSender();
			mailSender.setDebug(debug);
			
			if (persistentObjectId == null)
			{
				SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
				sendReportsFromServer.initialize(pdfExportPath, 0);
				// A failed connection test is logged as an error, but unless errors throw, the
				// loop still runs and exports may then fail per entity.
				boolean connectionOk = sendReportsFromServer.testConnection();
				if (!connectionOk)
				{
					msg = res.getString("msgNoReportServerFound");
					writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
				}
			}
			
			POEmailEntity entity = null;
			String fileName = null;
			String orderFormName = null;
			File pdfFile = null;
			File pdfOrderForm = null;
			
			// Validated settings bundled once and passed to every send.
			EmailFixedInfo emailFixedInfo = new EmailFixedInfo(smtpServerName, mailPort, mailUserName, mailUserPass, pdfExportPath, emailViaSecureSMTPs);
			
			// -999 means no group started yet; the first usable entity in grouped mode replaces
			// both values.
			long prevCustomerNumber = -999;
			long prevContactPersonNumber = -999;
			ArrayList<POEmailEntity> entitiesToZip = new ArrayList<>();
			
			// Grouping only compares each entity with the one before it, so equal customer and
			// contact person numbers must be adjacent, which this sort ensures.
			if (groupingUsed)
			{
				Collections.sort(data, new MyEntityComparator());
			}
			
			Iterator<POEmailEntity> it = data.iterator();
			while (it.hasNext())
			{
				entity = it.next();
				noOfLinesRead++;
				// Computed for every entity, before any export, so the existence checks below look
				// at the exact file an export writes.
				fileName = getFileName(pdfExportPath, entity);
				
				String hasNotBeenSentMessage = "";
				// Only note types get a "has not been sent" tail; scan lists and container usage
				// reports leave it empty in their error texts.
				switch (getReportType())
				{
					case DELIVERYNOTE, CONSIGNMENTNOTE:
						hasNotBeenSentMessage = getTranslatedDocumentName(false, entity.getPnOrigin(), res) + " " + res.getString("withNumber") + " " + entity.getNoteNumber() + " " + res.getString(
								"hasNotBeenSent");
						break;
					case ONSITESCANLIST:
						//keep empty
						break;
					case CONTAINERUSAGE:
						//keep empty
						break;
				}
				boolean ok = true;
				
				pdfFile = new File(fileName);
				String fName = pdfFile.getName();
				
				//If there is no PDF file yet, export it before sending:
				if (ok && getReportType() == ReportType.DELIVERYNOTE)
				{
					if (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead() || (plantProcess != null && pdPackingNote.existsSignatureOrProofOfVisitForPN(entity.getNoteNumber()))) //create file if the call is not done from the client:
					{
						PackingNote pn = new PackingNote(entity.getID());
						pdPackingNote.load(pn);
						
						exportDeliveryNote(pn, pdfExportPath, pdfFile);
					}
				}
				
				if (ok && getReportType() == ReportType.CONTAINERUSAGE)
				{
					// Container usage reports are exported only for entities whose allowEmail flag
					// is false.
					if (!entity.isAllowEmail())
					{
						exportContainerUsage(entity, pdfExportPath, fileName, pdfFile);
					}
				}
				
				//more PDF files (dn + order form) will be attached to one email: 
				if (!pdfFile.exists() || !pdfFile.isFile() || !pdfFile.canRead())
				{
					msg = res.getString("noPdfFile") + " " + entity.getCustomerNumber() + " " + entity.getCustomerName() + getAdditionalInfo(entity, res) + ". " + hasNotBeenSentMessage;
					writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
					ok = false;
				}
				else //PDF file exists:
				{
					if (ok && getReportType() == ReportType.CONSIGNMENTNOTE)
					{
						// Order forms sit beside the consignment note in the customer folder and
						// share its note number.
						orderFormName = pdfExportPath + File.separator + entity.getCustomerNumber() + File.separator + REPORTFILENAME_ORDERFORM + "_" + entity.getNoteNumber() + ".pdf";
						pdfOrderForm = new File(orderFormName);
					}
					
					// Both delivery and consignment notes map to docType 9, so this allowEmail
					// check applies to both; the message still names the note by its packing-note
					// origin.
					if (ok && docType == 9 && !entity.isAllowEmail()) //for delivery note, the email level is also checked:
					{
						msg = res.getString("noLevelFor") + " " + getTranslatedDocumentName(false, entity.getPnOrigin(), res) + " " + res.getString("msgSetupEmail") + " " + entity.getCustomerNumber()
								+ " " + entity.getCustomerName() + ". " + hasNotBeenSentMessage;
						writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
						ok = false;
					}
					
					if (ok && (entity.getToEmailAddress() == null || "".equals(entity.getToEmailAddress().trim())))
					{
						// A contact person number of -999 means the entity has no contact person,
						// which picks the shorter message.
						if (entity.getContactPersonNumber() > -999)
						{
							msg = res.getString("msgNoEmailForContactPerson") + " " + entity.getContactPersonNumber() + " " + entity.getContactPersonName() + " " + res.getString("ofCustomer");
						}
						else
						{
							msg = res.getString("msgNoContactPerson");
						}
						msg += " " + entity.getCustomerNumber() + " " + entity.getCustomerName() + getAdditionalInfo(entity, res) + ". " + hasNotBeenSentMessage;
						writeError(msg, log, rAErrorLogFile, throwExceptionOnErrors);
						ok = false;
					}
					
					String[] fileVector = null;
					// pdfOrderForm is kept across iterations and is only replaced for consignment
					// notes, so it is always the file built for the current note on that path.
					if (getReportType() == ReportType.CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists()) //send also the order form:
					{
						fileVector = new String[2];
						fileVector[0] = pdfFile.getAbsolutePath();
						fileVector[1] = pdfOrderForm.getAbsolutePath();
					}
					else
					{
						fileVector = new String[1];
						fileVector[0] = pdfFile.getAbsolutePath();
					}
					
					//send one email per document:
					if (!groupingUsed)
					{
						if (ok)
						{
							noOfLinesToSend = 1;
							ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector, fName, log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
						}
						
						//no errors while sending the e-mail
						//update status:
						if (ok)
						{
							try
							{
								// Runs in its own committed transaction; if it fails, the email
								// has already gone out, yet the entity is counted as not
								// processed.
								runThroughProxy(this).innerUpdateEmailStatusToSent(entity.getID());
							}
							catch (Exception e)
							{
								ExceptionHandlerServer.handleWithLogOnly(e, "");
								if (docType == 9)
								{
									msg = res.getString("msgErrorUpdatingStatus") + " " + getTranslatedDocumentName(false, entity.getPnOrigin(), res) + " " + res.getString("withNumber") + " "
											+ entity.getNoteNumber() + "!";
								}
								writeError(msg + " " + e.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
								ok = false;
							}
						}
					}
					else
					{
						if (ok)
						{
							//Special handling for grouping
							//First, sending emails grouped
							//Send first set of entities together
							if (prevCustomerNumber == -999)
							{
								prevCustomerNumber = entity.getCustomerNumber();
								prevContactPersonNumber = entity.getContactPersonNumber();
							}
							if (entity.getCustomerNumber() == prevCustomerNumber && entity.getContactPersonNumber() == prevContactPersonNumber)
							{
								entitiesToZip.add(entity);
							}
							else
							{
								// noOfLinesToSend is the size of the group just flushed, so a
								// successful flush adds its whole size at the count below, while
								// merely collecting an entity adds 0.
								noOfLinesToSend = entitiesToZip.size();
								ok = sendOneGrouppedEmail(emailFixedInfo, emailSetting, entitiesToZip, log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
								entitiesToZip = new ArrayList<>();
								entitiesToZip.add(entity);
								prevCustomerNumber = entity.getCustomerNumber();
								prevContactPersonNumber = entity.getContactPersonNumber();
							}
						}
					}
					
					// In grouped mode an entity that failed its checks is never added to a group,
					// so it stays in the read count only and ends up counted as an error.
					if (ok)
					{
						noOfLinesProcessed += noOfLinesToSend;
					}
					// Reset so a later iteration that only collects an entity does not count a
					// previous group twice.
					noOfLinesToSend = 0;
				}
				// Removes the handled entity from the list returned by getDataToProcess or
				// getDataToProcessFromClient, emptying it as the loop proceeds.
				it.remove();
			}
			
			// Flushes the last open group, which the loop never sends because no later entity
			// differs from it.
			if (!entitiesToZip.isEmpty())
			{
				noOfLinesToSend = entitiesToZip.size();
				boolean ok = sendOneGrouppedEmail(emailFixedInfo, emailSetting, entitiesToZip, log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
				if (ok)
				{
					noOfLinesProcessed += noOfLinesToSend;
				}
			}
			
			// Errors are derived, not counted: every entity read but not processed counts,
			// whatever the reason.
			noOfErrors = noOfLinesRead - noOfLinesProcessed;
			writeFooter(noOfLinesRead, noOfLinesProcessed, noOfErrors, log, res);
			
		}
		catch (Exception ex)
		{
			// With throwExceptionOnErrors this writeError throws again, so the failure leaves the
			// method with this message; otherwise it is logged and handled here.
			msg = res != null ? res.getString("msgErrorSendingEmails") : "";
			writeError(msg + (ex.getMessage() != null ? " " + ex.getMessage() + " " : ""), log, rAErrorLogFile, throwExceptionOnErrors);
			ExceptionHandlerServer.handle(ex, msg);
		}
		finally
		{
			//update plant process status:
			if (plantProcess != null && noOfLinesRead != 0 && noOfErrors > 0)
			{
				if (noOfLinesProcessed == 0)
				{
					plantProcess.setStatus(3);
				}
				else
				{
					plantProcess.setStatus(6);
				}
			}
		}
	}
	
	/**
	 * Wrapper that carries the transaction annotation (commit, REQUIRES_NEW) around the subclass's
	 * abstract update.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerUpdateEmailStatusToSent(long entityID) throws ServerArchipelException
	{
		updateEmailStatusToSent(entityID);
	}
	
	/**
	 * Only container usage reports add text: the stop number and, when the route control loads,
	 * the route number and driving date as day-month-year.
	 */
	public String getAdditionalInfo(POEmailEntity entity, ABSResourceBundle res) throws ServerArchipelException
	{
		switch (getReportType())
		{
			case CONTAINERUSAGE:
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				RouteControl routeControl = pdRouteControl.loadRouteControlMinInfo(entity.getRouteControlID());
				return " " + res.getString("andStop") + " " + entity.getNoteNumber() + (routeControl != null ? ", " + res.getString("route") + " " + routeControl.getRoute().getRouteNumber()
						+ ", " + res.getString("date") + " " + sdf.format(routeControl.getDrivingDate()) : "");
		}
		return "";
	}
	
	/**
	 * Builds a timestamp for zip names from year, month (the Calendar month is 0-based), day, hour
	 * and minute, without zero padding, so minute 7 gives "7", not "07".
	 */
	private static final String getTimeStr()
	{
		Calendar cal = ABSCalendar.getInstance();
		int monthNr = 1 + cal.get(Calendar.MONTH); //int numbers from 0 to 11, so add 1
		return cal.get(Calendar.YEAR) + "-" + monthNr + "-" + cal.get(Calendar.DATE) + "_" + cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE);
	}
	
	/**
	 * Sends one group as one email; a null or empty group returns false, and with it nothing is
	 * counted.
	 */
	private boolean sendOneGrouppedEmail(EmailFixedInfo emailFixedInfo, EmailSetting emailSetting, ArrayList<POEmailEntity> entities, ScheduledProcessLogFile log, ABSResourceBundle res, RALogFile rAErrorLogFile,
			boolean throwExceptionOnErrors, MailSender mailSender) throws Exception
	{
		if (entities == null || entities.isEmpty())
		{
			return false;
		}
		
		POEmailEntity firstEntity = entities.get(0);
		String msg = "";
		boolean ok = true;
		
		String orderFormName = "";
		File pdfFile = null;
		File pdfOrderForm = null;
		String fileName = "";
		POEmailEntity entity = null;
		
		String zipFileName = "";
		String zipFile = "";
		
		// The zip is named after the first entity's customer number and the current minute and is
		// written into that customer's folder.
		zipFileName = firstEntity.getCustomerNumber() + "_" + getTimeStr() + ".zip";
		zipFile = emailFixedInfo.getPdfExportPath() + File.separator + firstEntity.getCustomerNumber() + File.separator + zipFileName;
		List<String> files = new ArrayList<>();
		
		try
		{
			Iterator<POEmailEntity> it = entities.iterator();
			while (it.hasNext())
			{
				entity = it.next();
				if (ok && getReportType() == ReportType.CONSIGNMENTNOTE)
				{
					orderFormName = emailFixedInfo.getPdfExportPath() + File.separator + entity.getCustomerNumber() + File.separator + REPORTFILENAME_ORDERFORM + "_" + entity.getNoteNumber() + ".pdf";
					pdfOrderForm = new File(orderFormName);
				}
				
				// Paths are rebuilt with getFileName; the send loop already confirmed each file
				// exists before adding the entity to the group.
				fileName = getFileName(emailFixedInfo.getPdfExportPath(), entity);
				pdfFile = new File(fileName);
				
				if (getReportType() == ReportType.CONSIGNMENTNOTE && pdfOrderForm != null && pdfOrderForm.exists()) //send also the order form:
				{
					files.add(pdfFile.getAbsolutePath());
					files.add(pdfOrderForm.getAbsolutePath());
				}
				else
				{
					files.add(pdfFile.getAbsolutePath());
				}
			}
			// A group that yields a single file is sent as that PDF under its own name, without
			// zipping; zipFile then points at the PDF itself.
			if (files.size() == 1)
			{
				zipFile = files.get(0);
				zipFileName = zipFile.substring(zipFile.lastIndexOf(File.separator) + 1);
			}
			else
			{
				ABSSystemUtils.packToZip(files, zipFile, false);
			}
			
			String[] fileVector = new String[1];
			fileVector[0] = zipFile;
			
			// entity is the last one of the group here; its address and names are used for the
			// recipient and the success log line.
			ok = sendOneEmail(emailFixedInfo, emailSetting, entity, fileVector, zipFileName, log, res, rAErrorLogFile, throwExceptionOnErrors, mailSender);
			
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			msg = zipFileName + " " + res.getString("msgCouldNotBeSentTo") + " " + firstEntity.getCustomerNumber() + " " + firstEntity.getCustomerName() + " (" + firstEntity.getToEmailAddress() + ")";
			writeError(msg + " " + e.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
			ok = false;
		}
		finally
		{
			//delete ZIP file
			ABSFileUtils.deleteFile(new File(zipFile));
			//delete files that are added to ZIP file
			if (files.size() > 1)
			{
				files.forEach(file -> {
					ABSFileUtils.deleteFile(new File(file));
				});
			}
		}
		
		if (ok)
		{
			//no errors while sending the e-mail
			//update status:
			try
			{
				// Marks the whole group in one committed transaction; that call also empties the
				// list passed in.
				runThroughProxy(this).updateEmailStatusToSend(entities);
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, "");
				writeError(msg + " " + e.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
				ok = false;
			}
		}
		
		return ok;
	}
	
	/**
	 * Updates each entity through the abstract per-entity method and removes it from the list as
	 * it goes; a failure stops the loop, and the annotation commits in a new transaction.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmailStatusToSend(List<POEmailEntity> entities) throws Exception
	{
		Iterator<POEmailEntity> it = entities.iterator();
		while (it.hasNext())
		{
			POEmailEntity entity = it.next();
			updateEmailStatusToSent(entity.getID());
			it.remove();
		}
	}
	
	/**
	 * Export failures are handled here and not rethrown; the caller then finds no PDF and logs the
	 * entity as not sent.
	 */
	public void exportDeliveryNote(PackingNote pn, String exportPath, File pdfFile) throws ServerArchipelException
	{
		try
		{
			// The customer's language comes first, then the current plant's language; if neither
			// is found, the code stays null.
			Language language = pdLanguage.getLanguageForCustomer(pn.getCustomer().getID());
			String languageCode = null;
			if (language != null)
			{
				languageCode = language.getCode();
			}
			else
			{
				language = pdLanguage.getLanguageCode(getCurrentPlant().getLanguage().getID());
				if (language != null)
				{
					languageCode = language.getCode();
				}
			}
			ReportEngineNew ren = null;
			ReportParam rp = null;
			List<ReportParam> parameters = new ArrayList<>();
			
			// Correction tickets (origin 3) are built from the note number alone; other notes also
			// pass the language code and fixed "N" and 0 values.
			if (pn.getOrigin() == 3)
			{
				ren = new ReportEngineNew("CorrectionTicket.rpt");
				rp = new ReportParam(pn.getNoteNumber());
			}
			else
			{
				ren = new ReportEngineNew("DeliveryNote.rpt");
				rp = new ReportParam(pn.getNoteNumber(), 1, String.valueOf(languageCode));
				rp.setStringValue1("N");
				rp.setNumber1Value(0);
			}
			parameters.add(rp);
			
			long pnNumber = pn.getNoteNumber();
			long custNumber = pn.getCustomer().getNumber();
			
			// The parameters are stored first, and the report reads them through the returned run
			// ID set below.
			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			ren.setInvoiceInfo(new ReportInvoiceInfo(pnNumber, 4, custNumber, getIntSettingValue("EMAILPDFPREFIX"), 0));
			ren.setParameter("{?REPRINT}", String.valueOf(false)); //the documents will be exported the first time
			ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
			ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
			
			// The printing engine is a shared instance, so the host and RMI port are set before
			// each connect.
			PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
			PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
			
			ren.setPdfExportPath(exportPath);
			
			PrintingEngineManager.getInstance().connectReportServer();
			
			PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			
			//set the email status of the packing note in the database:
			if (pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead())
			{
				runThroughProxy(this).updateEmailStatusForPackingNote(pn);
			}
			
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}
	
	/**
	 * Commits separately, so the flag stays set even if a later step of the run fails.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmailStatusForPackingNote(PackingNote pn) throws ServerArchipelException
	{
		pdPackingNote.updateColumn("PACKINGNOTE", "EMAILSTATUS", pn.getID(), 1);
	}
	
	/**
	 * Unlike the delivery note, there is no fallback to the plant language; without a customer
	 * language, the language parameters are simply left out.
	 */
	public void exportContainerUsage(POEmailEntity entity, String exportPath, String fileName, File pdfFile) throws ServerArchipelException
	{
		try
		{
			ReportEngineNew ren = null;
			String languageCode = null;
			Language language = pdLanguage.getLanguageForCustomer(entity.getCustomerID());
			if (language != null)
			{
				languageCode = language.getCode();
			}
			ren = new ReportEngineNew("ReportContainerUsage.rpt");
			
			ren.setInvoiceInfo(new ReportInvoiceInfo(entity.getID(), 4, entity.getRouteControlID(), getIntSettingValue("EMAILPDFPREFIX"), 0));
			ren.setParameter("{?REPRINT}", String.valueOf(false)); //the documents will be exported the first time
			ren.setParameter("{?PARAM_STOP_ID}", String.valueOf(entity.getID()));
			if (languageCode != null)
			{
				ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(true));
				ren.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
			}
			
			PrintingEngineManager.getInstance().setReportServerRMIport(serverMgr.getReportServerRMIPort());
			PrintingEngineManager.getInstance().setReportServerName(serverMgr.getReportServerHost());
			
			ren.setPdfExportPath(exportPath);
			
			PrintingEngineManager.getInstance().connectReportServer();
			
			PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			
			//mark the container usage report as generated in the database:
			if (pdfFile.exists() && pdfFile.isFile() && pdfFile.canRead())
			{
				runThroughProxy(this).updateEmailCNTUsageReportForRouteAndRouteControl(entity, fileName);
			}
			
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmailCNTUsageReportForRouteAndRouteControl(POEmailEntity entity, String fileName) throws ServerArchipelException
	{
		pdStop.updateStopForPDFCntUsageReportGeneration(entity.getID(), fileName);
		pdRouteControl.updateEmailCNTUsageRpt(entity.getRouteControlID(), false);
	}
	
	/**
	 * Returns false instead of throwing when sending fails, unless writeError is set to throw.
	 */
	private boolean sendOneEmail(EmailFixedInfo emailFixedInfo, EmailSetting emailSetting, POEmailEntity entity, String[] fileVector, String fName, ScheduledProcessLogFile log, ABSResourceBundle res,
			RALogFile rAErrorLogFile, boolean throwExceptionOnErrors, MailSender mailSender) throws Exception
	{
		String msg = "";
		boolean ok = true;
		
		try
		{
			mailSender.setSmtpServer(emailFixedInfo.getSmtpServerName());
			mailSender.setMailPort(emailFixedInfo.getMailPort());
			mailSender.setUserName(emailFixedInfo.getMailUserName());
			mailSender.setPassword(emailFixedInfo.getMailUserPass());
			mailSender.setUseSTARTTLS(emailFixedInfo.isEmailViaSecureSMTPs());
			
			ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
			
			// To comes from the entity, CC and BCC from the email setting; all three go through
			// the same address parser.
			String[] to = absEmailUtil.getEmailAddresses(entity.getToEmailAddress());
			String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
			//pauza:
			if (emailSetting.getDelay() != 0)
			{
				Thread.sleep(emailSetting.getDelay());
			}
			
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
			msg = fName + " " + res.getString("sentSuccessfully") + " " + entity.getCustomerNumber() + " " + entity.getCustomerName() + " (" + entity.getToEmailAddress() + ")";
			writeMsg(msg, log);
		}
		catch (InterruptedException ie)
		{
			// re-assert the interrupted status
			Thread.currentThread().interrupt();
			ok = false;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			msg = fName + " " + res.getString("msgCouldNotBeSentTo") + " " + entity.getCustomerNumber() + " " + entity.getCustomerName() + " (" + entity.getToEmailAddress() + ")";
			writeError(msg + " " + e.getMessage(), log, rAErrorLogFile, throwExceptionOnErrors);
			ok = false;
		}
		return ok;
	}
	
	/**
	 * Only the two note types have a log name; the other report types get an empty name.
	 */
	private String getLogFileName()
	{
		String logFileName = switch (getReportType())
		{
			case DELIVERYNOTE -> "BatchEmailDeliveryNotes";
			case CONSIGNMENTNOTE -> "BatchEmailConsignmentNotes";
			default -> "";
		};
		
		return logFileName;
	}
	
	private String getTranslatedDocumentName(boolean plural, ABSResourceBundle res)
	{
		return getTranslatedDocumentName(plural, -1, res);
	}
	
	/**
	 * A pnOrigin of -1, which the overload passes, always picks the delivery-note wording;
	 * ONSITESCANLIST falls to the empty default.
	 */
	private String getTranslatedDocumentName(boolean plural, int pnOrigin, ABSResourceBundle res)
	{
		return switch (getReportType())
		{
			case DELIVERYNOTE -> (pnOrigin == 3 ? (plural ? res.getString("corrTickets") : res.getString("corrTicket")) : (plural ? res.getString("delNotes") : res.getString("delNote")));
			case CONSIGNMENTNOTE -> (plural ? res.getString("consNotes") : res.getString("consNote"));
			case CONTAINERUSAGE -> (plural ? res.getString("containerUsageRpts") : res.getString("containerUsageRpt"));
			default -> "";
		};
	}
	
	/**
	 * With nothing read, prints a single "nothing" line; otherwise prints the three counts in one
	 * column.
	 */
	private void writeFooter(int noOfLinesRead, int noOfLinesProcessed, int noOfErrors, ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception
	{
		writeMsg(" ", log);
		
		if (noOfLinesRead == 0)
		{
			writeMsg(res.getString("msgNothing1") + " " + getTranslatedDocumentName(true, res) + " " + res.getString("msgNothing2"), log);
		}
		else
		{
			String msg1 = res.getString("noOf") + " " + getTranslatedDocumentName(true, res) + " " + res.getString("msgRead") + ":";
			String msg2 = res.getString("noOf") + " " + getTranslatedDocumentName(true, res) + " " + res.getString("msgProcessedOk") + ":";
			String msg3 = res.getString("noOf") + " " + getTranslatedDocumentName(true, res) + " " + res.getString("msgNotProcessed") + ":";
			// Example: labels of 20, 25 and 22 characters give pad widths of 15, 10 and 13 for
			// LeftPad, so the three counts line up.
			int maxLength = msg1.length();
			if (msg2.length() > maxLength)
			{
				maxLength = msg2.length();
			}
			
			if (msg3.length() > maxLength)
			{
				maxLength = msg3.length();
			}
			writeMsg(msg1 + " " + ABSStringUtils.LeftPad("" + noOfLinesRead, (maxLength - msg1.length()) + 10), log);
			writeMsg(msg2 + " " + ABSStringUtils.LeftPad("" + noOfLinesProcessed, (maxLength - msg2.length()) + 10), log);
			writeMsg(msg3 + " " + ABSStringUtils.LeftPad("" + noOfErrors, (maxLength - msg3.length()) + 10), log);
		}
	}
	
	/**
	 * All configuration and per-entity errors pass through here; the throwing branch skips both
	 * logs, so the message only reaches the caller through the exception.
	 */
	protected void writeError(String msg, ScheduledProcessLogFile log, RALogFile errorLogFile, boolean throwExceptionOnErrors) throws Exception
	{
		if (throwExceptionOnErrors)
		{
			throw new ServerArchipelException(msg);
		}
		else
		{
			if (errorLogFile != null)
			{
				errorLogFile.write(msg, 3);
			}
			write(msg, 3, log);
		}
	}
	
	protected void writeMsg(String msg, ScheduledProcessLogFile log) throws Exception
	{
		write(msg, 1, log);
	}
	
	/**
	 * Logging failures are handled and swallowed, so a broken log never stops sending.
	 */
	protected void write(String msg, int priority, ScheduledProcessLogFile log) throws Exception
	{
		try
		{
			log.addMessageLine(msg, priority, true);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}
	
	/**
	 * One item to email: the note or stop ID, the recipient data, the allowEmail flag and the
	 * packing-note origin.
	 */
	public static final class POEmailEntity
	{
		private long ID;
		private long customerNumber;
		private long noteNumber;
		private String toEmailAddress;
		private String customerName;
		private long contactPersonNumber;
		private String contactPersonName;
		private boolean allowEmail;
		private int pnOrigin;
		private long routeControlID;
		private long customerID;
		private long businessUnitId;
		
		/**
		 * routeControlID, customerID and businessUnitId are not set here and stay 0 until their
		 * setters are called.
		 */
		public POEmailEntity(long ID, long noteNumber, long customerNumber, String customerName, long contactPersonNumber, String contactPersonName, String toEmailAddress, boolean allowEmail,
				int pnOrigin)
		{
			this.ID = ID;
			this.noteNumber = noteNumber;
			this.customerNumber = customerNumber;
			this.customerName = customerName;
			this.contactPersonNumber = contactPersonNumber;
			this.contactPersonName = contactPersonName;
			this.toEmailAddress = toEmailAddress;
			this.allowEmail = allowEmail;
			this.pnOrigin = pnOrigin;
		}
		
		public void setCustomerNumber(long customerNumber)
		{
			this.customerNumber = customerNumber;
		}
		
		public long getCustomerNumber()
		{
			return customerNumber;
		}
		
		public void setNoteNumber(long noteNumber)
		{
			this.noteNumber = noteNumber;
		}
		
		public long getNoteNumber()
		{
			return noteNumber;
		}
		
		public void setID(long ID)
		{
			this.ID = ID;
		}
		
		public long getID()
		{
			return ID;
		}
		
		public void setToEmailAddresses(String toEmailAddress)
		{
			this.toEmailAddress = toEmailAddress;
		}
		
		public String getToEmailAddress()
		{
			return toEmailAddress;
		}
		
		public void setCustomerName(String customerName)
		{
			this.customerName = customerName;
		}
		
		public String getCustomerName()
		{
			return customerName;
		}
		
		public void setContactPersonNumber(long contactPersonNumber)
		{
			this.contactPersonNumber = contactPersonNumber;
		}
		
		public long getContactPersonNumber()
		{
			return contactPersonNumber;
		}
		
		public void setContactPersonName(String contactPersonName)
		{
			this.contactPersonName = contactPersonName;
		}
		
		public String getContactPersonName()
		{
			return contactPersonName;
		}
		
		public void setAllowEmail(boolean allowEmail)
		{
			this.allowEmail = allowEmail;
		}
		
		public boolean isAllowEmail()
		{
			return allowEmail;
		}
		
		public void setPnOrigin(int pnOrigin)
		{
			this.pnOrigin = pnOrigin;
		}
		
		public int getPnOrigin()
		{
			return pnOrigin;
		}
		
		public long getRouteControlID()
		{
			return routeControlID;
		}
		
		public void setRouteControlID(long routeControlID)
		{
			this.routeControlID = routeControlID;
		}
		
		public long getCustomerID()
		{
			return customerID;
		}
		
		public void setCustomerID(long customerID)
		{
			this.customerID = customerID;
		}
		
		public long getBusinessUnitId()
		{
			return businessUnitId;
		}
		
		public void setBusinessUnitId(long businessUnitId)
		{
			this.businessUnitId = businessUnitId;
		}
		
	}
	
	/**
	 * Sorts ascending by customer number, then by contact person number, with null entries last;
	 * serializable so it can travel with sorted collections.
	 */
	public static final class MyEntityComparator implements Comparator<POEmailEntity>, Serializable
	{
		@Override
		public int compare(POEmailEntity o1, POEmailEntity o2)
		{
			if (o1 != null && o2 == null)
			{
				return -1;
			}
			if (o1 == null && o2 != null)
			{
				return 1;
			}
			if (o1 == null && o2 == null)
			{
				return 0;
			}
			
			// Equal customer and contact person numbers compare as 0, which is exactly the key
			// that decides group membership in the send loop.
			if (o1.getCustomerNumber() < o2.getCustomerNumber())
			{
				return -1;
			}
			else if (o1.getCustomerNumber() > o2.getCustomerNumber())
			{
				return 1;
			}
			if (o1.getContactPersonNumber() < o2.getContactPersonNumber())
			{
				return -1;
			}
			else if (o1.getContactPersonNumber() > o2.getContactPersonNumber())
			{
				return 1;
			}
			return 0;
		}
	}
	
	/**
	 * Immutable holder for the settings validated at the start of a run, shared by every send in
	 * that run.
	 */
	private static final class EmailFixedInfo
	{
		private String smtpServerName;
		private int mailPort;
		private String mailUserName;
		private String mailUserPass;
		private String pdfExportPath;
		private boolean emailViaSecureSMTPs;
		
		public EmailFixedInfo(String smtpServerName, int mailPort, String mailUserName, String mailUserPass, String pdfExportpath, boolean emailViaSecureSMTPs)
		{
			this.smtpServerName = smtpServerName;
			this.mailPort = mailPort;
			this.mailUserName = mailUserName;
			this.mailUserPass = mailUserPass;
			this.pdfExportPath = pdfExportpath;
			this.emailViaSecureSMTPs = emailViaSecureSMTPs;
		}
		
		public String getSmtpServerName()
		{
			return smtpServerName;
		}
		
		public int getMailPort()
		{
			return mailPort;
		}
		
		public String getMailUserName()
		{
			return mailUserName;
		}
		
		public String getMailUserPass()
		{
			return mailUserPass;
		}
		
		public String getPdfExportPath()
		{
			return pdfExportPath;
		}
		
		public boolean isEmailViaSecureSMTPs()
		{
			return emailViaSecureSMTPs;
		}
		
	}
}
