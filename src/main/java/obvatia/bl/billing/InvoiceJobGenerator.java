/*
 * Runs a scheduled invoice job one business unit at a time and then closes the job. The public
 * generateInvoice opens the unit's log files, queues some of them for mailing in filesPerBU and
 * hands over to the private generateInvoice. That method builds the periodical invoices through
 * InvoiceGeneratorPeriodical, links them to the schedule, finalizes, cleans up and exports them,
 * and writes the OK log. Counts and amounts are stored on the InvoiceJobBusinessUnit entries and
 * the InvoiceJobSchedule totals; writeSummary reads them to write and mail one summary log per
 * job. closeInvoiceJob then mails the queued logs, creates follow-up schedules and updates
 * statuses, using instance state (folder, emailSetting, the configured mail sender) left by the
 * earlier calls.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.ApplicationAccessServiceProcessor;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.message.MessageScheduledProcessService;
import obvatia.bl.message.MessageService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class InvoiceJobGenerator extends AbstractInvoiceGenerator_OldMechanism {
	/**
	 * Base name of the per-unit log that writeLogOkInvoiceJob fills with start and end times,
	 * counts, the amount and the invoice number range.
	 */
	protected String OK_PROCESSING_FILE_NAME = "OK";
	/**
	 * Base name used for the one summary log per invoice job that writeSummary writes.
	 */
	public static final String SUMMARY_FILE_NAME = "Summary";
	private ApplicationAccessService applicationAccessService;
	private PDInvoiceJobSchedule pdInvoiceJobSchedule;
	private PDEmailSetting pdEmailSetting;
	private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	/**
	 * Running total kept across finalizeInvoice calls on this instance; each call adds the number
	 * of distinct consolidated debtors it found, and generateInvoice copies the running value onto
	 * each unit it processes, so a later unit's value includes earlier units' debtors.
	 */
	private int noOfChildInvoices = 0;
	/**
	 * Log files waiting to be mailed, keyed by the unit's email address, two bars and the unit's
	 * ID, such as an address followed by ||42; generateInvoice appends to it and closeInvoiceJob
	 * sends each entry.
	 */
	protected Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<>();
	/**
	 * Set through setStartTimestamp and used in every log file name and in the OK log's start
	 * line, so it should be set before generateInvoice runs.
	 */
	private Timestamp startTimestamp;
	/**
	 * Given its server, port, credentials and STARTTLS flag by getEmailSetting before sendLogs and
	 * sendSummary send with it.
	 */
	MailSender mailSender = new MailSender();
	/**
	 * Cached by sendLogs, which only looks it up while it is null; sendSummary and getEmailSetting
	 * overwrite it on each call.
	 */
	EmailSetting emailSetting = null;
	/**
	 * Overwritten by each public generateInvoice call and passed on to invoice finalization.
	 */
	private long absLogProcessJobID = -1;
	/**
	 * Directory of the latest processing log, derived in generateInvoice; sendLogs and
	 * listOfFilesToBeSent join it with each queued log name plus .log.
	 */
	private String folder = "";
	/**
	 * Prints amounts in the logs without grouping separators and with at most six decimals,
	 * dropping trailing zeros, so 1234.5 prints as 1234.5 and 10.0 as 10; rounding at the sixth
	 * decimal follows the HALF_UP mode set in postConstruct.
	 */
	DecimalFormat df = new DecimalFormat("###########.######");
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	/**
	 * Runs after Spring creates this prototype bean: the superclass setup runs first, then the
	 * amount format gets HALF_UP rounding and res is loaded for the session's current language,
	 * which the log and error messages of this class read.
	 */
	@Override
	@PostConstruct
	public void postConstruct() throws ServerArchipelException {
		super.postConstruct();
		df.setRoundingMode(RoundingMode.HALF_UP);
		res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));

	}

    /**
     * Entry point for one business unit of a schedule, run in a new committing transaction. It
     * creates the unit's log files, passes them to the private generateInvoice and returns true
     * when that call completes; any exception is logged and turns into false. The processing,
     * missing price, not processed, OK and not closed batches logs are ended in the finally block
     * either way.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean generateInvoice(
        InvoiceJobSchedule invoiceJobSched,
        InvoiceJobBusinessUnit ijbu,
        String invoiceJobLogDir,
        long absLogProcessJobID,
        boolean settingStoreTestInvoiceJob) throws ServerArchipelException {
        BusinessUnit bu = ijbu.getBusinessUnit();
        // Stored on the instance so that later steps reading the field, such as invoice
        // finalization, use this run's process job ID.
        this.absLogProcessJobID = absLogProcessJobID;

        // Create files for processing log
        File fileLogProcessing = null;
        ScheduledProcessLogFile logProcessing = null;
        ScheduledProcessLogFile logMissingPrices = null;
        ScheduledProcessLogFile logNotProcessedNotes = null;
        ScheduledProcessLogFile logNotInvoicedActivities = null;
        ScheduledProcessLogFile logOkProcessing = null;
        ScheduledProcessLogFile logNotClosedBatches = null;
        ScheduledProcessLogFile logNotInvoicedCustomers = null;
        try {
            // Creating log files
            fileLogProcessing = createLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), PROCESSING_FILE_NAME, bu.getCode(), startTimestamp);
            logProcessing = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), PROCESSING_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            logMissingPrices = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), MISSING_PRICE_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            initLogMissingPricesInvoiceJob(logMissingPrices);
            logNotProcessedNotes = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), NOT_PROCESSED_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            initLogNotProcessedNotes(logNotProcessedNotes);

            // The not closed batches log exists only when hasPWBBasis is set; otherwise it stays
            // null and the finally block skips it.
            if (hasPWBBasis) {
                logNotClosedBatches = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), NOT_CLOSED_BATCHES_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
                initLogNotClosedBatches(logNotClosedBatches);
            }

            logOkProcessing = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), OK_PROCESSING_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            logNotInvoicedActivities = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), NOT_INVOICED_ACTIVITTIES_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            initLogNotProcessedNotes(logNotInvoicedActivities);

            logNotInvoicedCustomers = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJobSched.getInvoiceJob().getCode(), NOT_INVOICED_ACTIVITTIES_FILE_NAME, bu.getCode(), startTimestamp, absLogProcessJobID);
            initLogNotInvoicedCustomers(logNotInvoicedCustomers);

            // String.replaceFirst reads its first argument as a regular expression; when the log
            // name matches, removing that name plus .log from the absolute path leaves the
            // directory with its trailing separator, for example /logs/job/ from /logs/job/A.log.
            folder = fileLogProcessing.getAbsolutePath().replaceFirst(logProcessing.getLogFileName() + ".log", "");


            // Rebuilds the job's unit list from the same objects so that the entry with this
            // unit's ID, as well as ijbu itself, carries the OK log that writeLogOkInvoiceJob
            // later writes to.
            ArrayList invoiceJobBusinessUnits = new ArrayList();
            Iterator itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
            while (itInvoiceJobBusinessUnits.hasNext()) {
                InvoiceJobBusinessUnit invoiceJobBusinessUnit = (InvoiceJobBusinessUnit) itInvoiceJobBusinessUnits.next();
                if (ijbu.getID() == invoiceJobBusinessUnit.getID()) {
                    invoiceJobBusinessUnit.setFileLogOk(logOkProcessing);
                    ijbu.setFileLogOk(logOkProcessing);
                }
                invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);


            }
            invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);

            // Only the missing price, not processed and OK logs are queued for mailing.
            ArrayList<ScheduledProcessLogFile> logFiles = new ArrayList<>();
            logFiles.add(logMissingPrices);
            logFiles.add(logNotProcessedNotes);
            logFiles.add(logOkProcessing);
            //To send Logs
            String emailAddress = ijbu.getEmailAddress();
            ArrayList<ScheduledProcessLogFile> files = new ArrayList<>();
            // Queues the logs when an address is set and the run type matches the unit's flag:
            // type 0 needs isSimulationRun and type 1 needs isGenerationRun; because the type 2
            // test stands outside that grouping, a type 2 run always queues them.
            if (emailAddress != null && ((invoiceJobSched.getTypeRun() == 0 && ijbu.isSimulationRun()) ||
                (invoiceJobSched.getTypeRun() == 1 && ijbu.isGenerationRun())) || (invoiceJobSched.getTypeRun() == 2)) {
                // Appending to an existing entry keeps the logs of earlier runs for the same
                // address and unit, so closeInvoiceJob sends them together in one mail.
                if (filesPerBU.containsKey(emailAddress + "||" + ijbu.getID()))
                    files = filesPerBU.get(emailAddress + "||" + ijbu.getID());
                else
                    files = new ArrayList<>();

                files.addAll(logFiles);
                filesPerBU.put(emailAddress + "||" + ijbu.getID(), files);
            }

            // Exceptions thrown before the inner try of the private method, and any
            // RuntimeException, reach the catch below and make this method return false.
            generateInvoice(invoiceJobSched, ijbu, logProcessing, logMissingPrices, logNotProcessedNotes, settingStoreTestInvoiceJob, logNotInvoicedActivities, logNotClosedBatches, logNotInvoicedCustomers);
            return true;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_"));
            return false;
        } finally {
            // Each log is ended only if it was created, because creation can fail part way and
            // leave later logs null.
            try {
                if (logProcessing != null)
                    logProcessing.end();
                if (logMissingPrices != null)
                    logMissingPrices.end();
                if (logNotProcessedNotes != null)
                    logNotProcessedNotes.end();
                if (logOkProcessing != null)
                    logOkProcessing.end();
                if (logNotClosedBatches != null)
                    logNotClosedBatches.end();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
        }
    }

	/**
	 * Generates invoices for every customer and client of the unit, links them to the schedule
	 * and, for runs other than simulation, finalizes, cleans up, exports and records the invoice
	 * number range. Counts and totals end up on ijbu and on the schedule, and the OK log is
	 * written last.
	 */
	private void generateInvoice(InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu, ScheduledProcessLogFile logProcessing, ScheduledProcessLogFile logMissingPrices, ScheduledProcessLogFile logNotProcessedNotes, boolean settingStoreTestInvoiceJob, ScheduledProcessLogFile logNotInvoicedActivities, ScheduledProcessLogFile logNotClosedBatches, ScheduledProcessLogFile logNotInvoicedCustomers) throws Exception {

		// Reset for each unit, because removeRevenueInvoices reads this inherited field to decide
		// whether any cleanup is needed.
		invoiceCreated = new ArrayList<>();
		//ENUM - typerun {0=Simulation run;1=Invoice generation run;2=Revenue generation run}
		boolean simulationJob = invoiceJobSched.getTypeRun() == 0;
		// When the inherited setup reports failure, the unit gets no invoices, no counts and no OK
		// log lines.
		if (!initializeGeneralData(null, logProcessing, false))
			return;

		//STEP1: INITIALISE DATA
		Cluster cluster = invoiceJobSched.getInvoiceJob().getCluster();
		// A cluster's invoice frequency takes precedence over the job's own frequency.
		InvoiceFrequency invFrequency = invoiceJobSched.getInvoiceJob().getCluster() != null
			? invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency()
			: invoiceJobSched.getInvoiceJob().getInvoiceFrequency();

		Date cutOffDate = invoiceJobSched.getCutOffDate();
		Date fromDate = invoiceJobSched.getFromDate();
		Date toDate = invoiceJobSched.getToDate();
		Date invoiceDate = invoiceJobSched.getInvoiceDate();
		Date fromDateInAdvance = invoiceJobSched.getFromDateNextPeriod();
		Date toDateInAdvance = invoiceJobSched.getToDateNextPeriod();
		boolean generateRevenueInvoices = invoiceJobSched.getTypeRun() == 2;
		// Only when there is no cut-off but there is an in-advance period start does the cut-off
		// default, to the day before that start, or to null when no frequency was found.
		if (cutOffDate == null && fromDateInAdvance != null) {
			cutOffDate = getDefaultCutOffDate(invFrequency, fromDateInAdvance);
		}


		try {
			//2) STEP2: PROCESS CUSTOMERS
			InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
			dto.setCallbackobject(null);
			dto.setInvoiceBU(ijbu.getBusinessUnit());
			dto.setCluster(cluster);
			dto.setInvoiceFrequency(invFrequency);
			dto.setMinCustomerNo(0L);
			// Bounds 0 to 999999999999 for customers and clients, together with the all flags,
			// select every customer and client of the unit.
			dto.setMaxCustomerNo(999999999999L);
			dto.setAllCustomers(true);
			dto.setCutOffDate(cutOffDate);
			dto.setInvoiceDate(invoiceDate);
			dto.setFromDate(fromDate);
			dto.setToDate(toDate);
			dto.setFromDateInAdvance(fromDateInAdvance);
			dto.setToDateInAdvance(toDateInAdvance);
			dto.setExcludeCustomersInCluster(invoiceJobSched.getInvoiceJob().isExcludeCustomersIncluster());
			dto.setPwbCustomers(true);
			dto.setPwbSelection(invoiceJobSched.getResidentialServices());
			dto.setPwbClients(invoiceJobSched.isClientInvoices());
			dto.setMinClientNo(0L);
			dto.setMaxClientNo(999999999999L);
			dto.setAllClients(true);
			dto.setSimulationJob(simulationJob);
			dto.setRunFromInvoiceJob(true);
			dto.setGenerateRevenueInvoices(generateRevenueInvoices);

			// A fresh generator bean is given the open log files before doGenerate, so its
			// messages land in this unit's logs.
			InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);
			invoiceGenerator.setLogFilesForInvoiceJob(logProcessing, logNotInvoicedActivities, logMissingPrices, logNotProcessedNotes,
				logNotClosedBatches, logNotInvoicedCustomers);
			invoiceGenerator.doGenerate(null, dto);
			// The created headers are kept in the inherited invoiceCreated field, which the rest
			// of this method and removeRevenueInvoices read.
			invoiceCreated = (ArrayList) invoiceGenerator.getInvoiceEntities().getInvoiceCreated();
			showMessage(null, logProcessing, "All customers were processed for invoice creation !!! ");

			List<Long> invoiceHeadersID = new ArrayList<>();
			double totalAmountExclVATforBU = 0.0D;
			double totalAmountInclVATforBU = 0.0D;

			if (invoiceCreated != null) {
				//Update the invoices created for the current job run and summarise the amount per business Unit
				for (int k = 0; k < invoiceCreated.size(); k++) {
					InvoiceHeader invoiceHeader = invoiceCreated.get(k);
					invoiceHeadersID.add(invoiceHeader.getID());
					// The prebilled amount is summed as the amount including VAT; headers of 10.10
					// and 20.20 give 30.3 after the rounding below.
					totalAmountInclVATforBU += invoiceHeader.getPreBilledAmount();
					totalAmountExclVATforBU += invoiceHeader.getTotalAmountExclVAT();
				}
				showMessage(null, logProcessing, "Invoices Created : " + invoiceCreated.size());
				//rounding the amount to avoid rounding issues
				totalAmountInclVATforBU = ABSNumberUtils.round(totalAmountInclVATforBU, 3);
				totalAmountExclVATforBU = ABSNumberUtils.round(totalAmountExclVATforBU, 3);
			}

			// Called even when nothing was created; the helper itself skips an empty ID list.
			updateInvoicesInvoiceJob(invoiceJobSched, settingStoreTestInvoiceJob, invoiceHeadersID);

			int noOfInvoiceCreated = 0;
			if (invoiceCreated != null && !invoiceCreated.isEmpty()) {
				//update  no Of Invoice Created for ScheduledProcessLogFile - OK in BU  and totalAmountInclVATforBU
				noOfInvoiceCreated = invoiceCreated.size();

				// Puts the count and totals on the matching entry of the job's unit list, which
				// writeSummary later reads; a run that created nothing does not call these setters
				// here.
				ArrayList invoiceJobBusinessUnits = new ArrayList();
				Iterator itInvoiceJobBusinessUnits = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator();
				while (itInvoiceJobBusinessUnits.hasNext()) {
					InvoiceJobBusinessUnit invoiceJobBusinessUnit = (InvoiceJobBusinessUnit) itInvoiceJobBusinessUnits.next();
					if (ijbu.getID() == invoiceJobBusinessUnit.getID()) {
						invoiceJobBusinessUnit.setNoOfInvoiceCreated(noOfInvoiceCreated);
						invoiceJobBusinessUnit.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
						invoiceJobBusinessUnit.setTotalAmountExclVATforBU(totalAmountExclVATforBU);
					}
					invoiceJobBusinessUnits.add(invoiceJobBusinessUnit);
				}
				invoiceJobSched.getInvoiceJob().setAllInvoiceJobBusinessUnits(invoiceJobBusinessUnits);
			}



			// Type 0 simulation runs stop after generation: nothing is finalized, exported or
			// cleaned up, only the created count is recorded.
			if (invoiceJobSched.getTypeRun() != 0) {
				InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);

				if (invoiceCreated != null && !invoiceCreated.isEmpty()) {
					ArrayList<InvoiceHeader> allFinalizedInvoices = new ArrayList<>();
					//*********************************************************************************************************
					//start Normal invoice finalization
					//*********************************************************************************************************

					List<InvoiceHeader> finalizedNormalInvoices = null;
					try {
						// The period start passed is the cut-off date when the schedule has a from
						// date, otherwise the next period start; the end is the to date, or the
						// next period end when there is none. Missing cluster or frequency IDs are
						// passed as 0.
						finalizedNormalInvoices = invoiceFinalization.finalizeInvoices(null, invoiceCreated, invoiceJobSched.getInvoiceJob().getCluster() != null ? invoiceJobSched.getInvoiceJob().getCluster().getID() : 0,
							invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID() : 0, -1, -1, invoiceJobSched.getFromDate() != null ? cutOffDate : invoiceJobSched.getFromDateNextPeriod(),
							true, false, true, invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate() : invoiceJobSched.getToDateNextPeriod(), true, false, -1, -1,
							false, false, simulationJob, absLogProcessJobID, null, generateRevenueInvoices, false, false);
						if (finalizedNormalInvoices != null)
							allFinalizedInvoices.addAll(finalizedNormalInvoices);
					} catch (Exception e) {
						ExceptionHandlerServer.handleWithLogOnly(e, "Finalizing invoice error ! ");
					}
					// Statistics for normal invoices are filled when the module flag is on or the
					// run produces revenue invoices; the schedule flag further down fills them for
					// the consolidated invoices, so both can run in one pass.
					if (this.hasWeekStatistics || generateRevenueInvoices) {
						try {
							if (finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty())
								pdWeekStatistics.fillWeekStatistics(finalizedNormalInvoices, generateRevenueInvoices);
							else
								showMessage(null, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
							showMessage(null, logProcessing, "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " );
						} catch (Exception ex) {
							showErrorMessage(null, logProcessing, "Error while filling WeekStatistics table" + ex.getMessage() + "  Check error log!");
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
						}
					}
					// Finalizes the invoices of consolidated customers for this unit; it logs its
					// own failures and returns what it finished.
					ArrayList finalizedConsolidatedInvoices = finalizeInvoice(invoiceJobSched, ijbu);
					//NOTE: this is not null but it can be empty; pdInvoiceHeader.getInvoiceHeadersForSchedule might return null or empty
					allFinalizedInvoices.addAll(finalizedConsolidatedInvoices);

					//start export Revenue
					if (invoiceJobSched.isExportRevenue()) {
						ExportRevenueInvoices exportRevenueInvoices = Main.getBean(ExportRevenueInvoices.class);
						// Receives a null normal list when normal finalization threw above.
						exportRevenueInvoices.exportInvoices(null, finalizedNormalInvoices, finalizedConsolidatedInvoices);

					}
					//start export Week Statistics
					if (invoiceJobSched.isWeekStatistics()) {
						try {
							pdWeekStatistics.fillWeekStatistics(finalizedConsolidatedInvoices, invoiceJobSched.getTypeRun() == 2);
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "Error while ExportWeekStatistics");
						}
					}

					// Cleanup runs after the revenue and statistics exports and before the PDF
					// export, and the combined finalized list decides between one and two cleanup
					// passes.
					removeRevenueInvoices(invoiceJobSched, logProcessing, cluster, invoiceDate, allFinalizedInvoices);

					//export invoice Only normal invoices
					if (!generateRevenueInvoices) {
						try {
							// Export failures go to the processing log and do not stop the invoice
							// number range and count steps.
							exportInvoices(allFinalizedInvoices, ijbu);
						} catch (ServerArchipelException ex) {
							showMessage(null, logProcessing, "Error while exporting invoices: " + ex.getMessage());
						}
					}

					//get invoice number for each BU
					if (!allFinalizedInvoices.isEmpty()) {
						// Ascending sort by invoice number puts the lowest first and the highest
						// last, so numbers 1007, 1003 and 1005 give a range from 1003 to 1007.
						Collections.sort(allFinalizedInvoices, (o1, o2) -> o1.getInvoiceNumber() == o2.getInvoiceNumber() ? 0 : o1.getInvoiceNumber() > o2.getInvoiceNumber() ? 1 : -1);
						ijbu.setFirstInvNo(allFinalizedInvoices.get(0).getInvoiceNumber());
						ijbu.setLastInvNo(allFinalizedInvoices.get(allFinalizedInvoices.size() - 1).getInvoiceNumber());
					}
					// Adds to the schedule's count, so several units of one schedule add up.
					invoiceJobSched.setInvoiceCreated(invoiceJobSched.getInvoiceCreated() + invoiceCreated.size());
				}
				// Both are set for every run other than simulation; noOfInvoiceCreated stays 0
				// when nothing was created.
				ijbu.setNoOfChildInvoices(noOfChildInvoices);
				ijbu.setNoOfInvoiceCreated(noOfInvoiceCreated);
			} else {
				if (invoiceCreated != null && !invoiceCreated.isEmpty()) {
					invoiceJobSched.setInvoiceCreated(invoiceJobSched.getInvoiceCreated() + invoiceCreated.size());
					invoiceJobSched.setInvoiceFailed(invoiceJobSched.getInvoiceFailed());
					ijbu.setNoOfInvoiceCreated(invoiceCreated.size());
				}
			}
			// The unit totals are added to the schedule's running totals, so a schedule covering
			// two units with 100.0 and 50.5 including VAT ends at 150.5.
			ijbu.setTotalAmountInclVATforBU(totalAmountInclVATforBU);
			ijbu.setTotalAmountExclVATforBU(totalAmountExclVATforBU);
			invoiceJobSched.setTotalValueInclVAT(invoiceJobSched.getTotalValueInclVAT() + ijbu.getTotalAmountInclVATforBU());
			invoiceJobSched.setTotalValueExclVAT(invoiceJobSched.getTotalValueExclVAT() + ijbu.getTotalAmountExclVATforBU());

			//write logOK
			writeLogOkInvoiceJob(startTimestamp, ijbu);

		} catch (RuntimeException e) {
			// RuntimeExceptions reach the public generateInvoice, which logs them and returns
			// false; other exceptions go to ExceptionHandlerServer.handle rather than the log-only
			// variant.
			throw e;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Stamps the created invoices with this schedule's ID, except for a simulation run while
	 * storing test jobs is off, or when the list is empty. A type 0 run with the setting on stores
	 * the link, with it off it does not; a type 1 or 2 run always does. Failures are only logged.
	 */
	private static void updateInvoicesInvoiceJob(InvoiceJobSchedule invoiceJobSched, boolean settingStoreTestInvoiceJob, List<Long> invoiceHeadersID) {
		try {


			if (!(invoiceJobSched.getTypeRun() == 0 && !settingStoreTestInvoiceJob) && !invoiceHeadersID.isEmpty()) {
				Main.getBean(ApplicationAccessServiceProcessor.class).updateInvoiceJob(invoiceHeadersID, invoiceJobSched.getID());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "INVOICEJOBSCHEDULE_ID can not be set to one invoiceheader_id");
		}
	}

	/**
	 * Deletes invoices through CleanupInvoices, but only while invoiceCreated holds invoices; the
	 * action type is 2 when the given finalized list has entries and 1 otherwise. A missing
	 * cluster or frequency is passed as -1, and the end date is the schedule's to date or, failing
	 * that, its next period end.
	 */
	public void removeRevenueInvoices(InvoiceJobSchedule invoiceJobSched, ScheduledProcessLogFile logProcessing, Cluster cluster, Date invoiceDate, ArrayList finalizedNormalInvoices) throws ServerArchipelException {

		if (invoiceCreated != null && !invoiceCreated.isEmpty()) {

			int cleanActionType = finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty() ? 2 : 1;

			Main.getBean(CleanupInvoices.class).cleanupInvoices(null, cleanActionType, cluster != null ? cluster.getID() : -1,
				invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID() : -1
				, 0, 999999999999L, -1, -1, invoiceDate, invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate() : invoiceJobSched.getToDateNextPeriod(),
				true, true, true, invoiceJobSched.getResidentialServices(), true, true, true, 0, 999999999999L, true);

			if (cleanActionType == 2) {
				//with finalized invoices, a second cleanup with action type 1 follows
				cleanActionType = 1;
				Main.getBean(CleanupInvoices.class).cleanupInvoices(null, cleanActionType, cluster != null ? cluster.getID() : -1,
					invoiceJobSched.getInvoiceJob().getInvoiceFrequency() != null ? invoiceJobSched.getInvoiceJob().getInvoiceFrequency().getID() : -1
					, 0, 999999999999L, -1, -1, invoiceDate, invoiceJobSched.getToDate() != null ? invoiceJobSched.getToDate() : invoiceJobSched.getToDateNextPeriod(),
					true, true, true, invoiceJobSched.getResidentialServices(), true, true, true, 0, 999999999999L, true);

			}
		} else
			showMessage(null, logProcessing, " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");


	}

	/**
	 * Prints every finalized invoice to PDF through the plant's export path, then flags those
	 * whose customer wants email delivery. Consolidated customers get a parent report when the
	 * header is its own parent, otherwise a child report plus appendixes; other customers get a
	 * periodical invoice plus appendixes. A failure on any invoice is rethrown as
	 * ServerArchipelException, ending the loop before the email status update.
	 */
	protected void exportInvoices(ArrayList<InvoiceHeader> allFinalizedInvoices, InvoiceJobBusinessUnit ijbu) throws ServerArchipelException {
		//All invoices for this current job(current plant,current cluster and current BU)

		ArrayList<Long> invoicesForEmail = new ArrayList<>();
		if (allFinalizedInvoices.isEmpty())
			return;

		Language plantLanguage = pdLanguage.getLanguageCode(ijbu.getBusinessUnit().getPlant().getLanguage().getID());
		String pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(ijbu.getBusinessUnit().getPlant(), "PDFEXPORTPATH");

		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		// The report sender is initialised once with the plant's PDF export path and reused for
		// every invoice.
		sendReportsFromServer.initialize(pdfExportPath, 0);

		//for all finalized invoices (normal and consolidates)
		Iterator<InvoiceHeader> it = allFinalizedInvoices.iterator();
		while (it.hasNext()) {
			InvoiceHeader ih = it.next();
			Customer cust = pdInvoiceHeader.getCustomerInfoForPrint(ih.getID());
			//Get info for sendByEmailInfo for this customer. Store all invoices to be sent per email.
			boolean sendInvoiceByEmail = false;
			if (cust.getCustomerBillingInfo() != null) {
				sendInvoiceByEmail = cust.getCustomerBillingInfo().isSendInvoiceByEmail();
			}
			// The plant language is the default; a customer whose language translates descriptions
			// gets reports in that language and appendixes filtered on it.
			Language language = plantLanguage;
			boolean filterOnCustomerLanguage = false;
			if (cust.getLanguage().isTranslateDescription()) {
				language = cust.getLanguage();
				filterOnCustomerLanguage = true;
			}
			boolean isConsolidated = cust.getCustomerBillingInfo() != null && cust.getCustomerBillingInfo().isConsolidatedInvoice();

			try {
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(ih.getID(), 0);
				String sysSettingWeighingUnit = systemSettingsAndModulesMgr.getStringSettingValue(ijbu.getBusinessUnit().getPlant(), "WEIGHTUNIT");
				String pdfInvoiceFileName = null;
				if (isConsolidated) {
					// A header whose parent ID equals its own ID is the consolidated parent
					// invoice.
					if (ih.getParentInvoiceHeaderID() == ih.getID()) {
						pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(ih, reportRunID, language.getCode());
					} else {
						//create report for child as well, store the filepath for reference.
						pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoiceChild(ih, reportRunID, language.getCode());
						applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, ih, language, filterOnCustomerLanguage, 0, sysSettingWeighingUnit);
					}
				} else {
					pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(ih, reportRunID, language.getCode(), false, null);
					applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, ih, language, filterOnCustomerLanguage, 0, sysSettingWeighingUnit);

				}
				// Only invoices whose PDF file name came back and whose customer has send by email
				// set are collected.
				if (pdfInvoiceFileName != null && sendInvoiceByEmail) {
					invoicesForEmail.add(ih.getID());
				}
			} catch (Exception e) {
				throw new ServerArchipelException(e.getMessage(), e);
			}

		}
		// update the email status of the invoices to be sent by email

		if (!invoicesForEmail.isEmpty())
			pdGenericInvoiceHeaderForExport.updateInvoiceHeaderEmailStatus(invoicesForEmail);

	}

	/**
	 * Regroups the schedule's invoices for this unit: those whose debtor has consolidated
	 * invoicing are collected per debtor and handed to InvoiceConsolidatedGenerator, and all
	 * resulting headers are returned together. With the AXAPTADK module each debtor's result is
	 * also posted to Axapta, and the invoice number range is set on invoiceFinalization when that
	 * is present.
	 */
	public ArrayList finalizeInvoice(InvoiceJobSchedule invoiceJobSched, InvoiceJobBusinessUnit ijbu) throws ServerArchipelException {


		ArrayList allFinalizedInvoices = new ArrayList();
		boolean hasAxaptaDK = systemSettingsAndModulesMgr.hasModule(ABSModules.AXAPTADK);

		//Invoices per customer created for this BU

		try {
			try {
				ArrayList finalInvoices = null;
				//Load all invoices of the schedule for this business unit
				ArrayList invoiceHeaders = pdInvoiceHeader.getInvoiceHeadersForSchedule(invoiceJobSched.getID(), ijbu.getBusinessUnit().getID(), false);
				//for actual finalization
				ArrayList invoiceHeadersID = new ArrayList();
				Hashtable consolidateInvoices = new Hashtable();
				ArrayList invoiceFinalizeConsolidate = new ArrayList();
				//split original invoice lines for consolidate and not consolidate customer.
				for (int k = 0; k < invoiceHeaders.size(); k++) {
					InvoiceHeader ih = (InvoiceHeader) invoiceHeaders.get(k);
					Customer customer = ih.getCustomer();
					pdCustomer.loadCustomerInfoForInvoice(customer);
					//if invoice for debtor is consolidated then take out the debtor original invoices for consolidation process
					if (customer.getDebtor().getCustomerBillingInfo() != null && customer.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()) {
						ArrayList invoiceChild = null;
						if (consolidateInvoices.containsKey(customer.getDebtor()))
							invoiceChild = (ArrayList) consolidateInvoices.get(customer.getDebtor());
						else
							invoiceChild = new ArrayList();

						pdInvoiceHeader.load(ih);
						ih.setCustomer(customer);
						invoiceChild.add(ih);
						consolidateInvoices.put(customer.getDebtor(), invoiceChild);
					} else {
						if (ih.getInvoiceBusinessUnit().getID() == ijbu.getBusinessUnit().getID())
							invoiceHeadersID.add(((InvoiceHeader) invoiceHeaders.get(k)).getID());
					}
				}

				//consolidated customers and contains invoices
				Enumeration debtors = consolidateInvoices.keys();
				// Adds the number of distinct debtors in the table.
				noOfChildInvoices += consolidateInvoices.size();
				//for each debtor, get  all contract, successive, customer & customerBillingInfo loaded.
				int index = 1;
				while (debtors.hasMoreElements()) {
					Customer debtor = (Customer) debtors.nextElement();
					pdCustomer.loadInfo(debtor);
					pdCustomer.loadCustomerInfoForInvoice(debtor);

					ArrayList childInvoices = (ArrayList) consolidateInvoices.get(debtor);
					InvoiceConsolidatedGenerator invoiceFinalizeConsolid = Main.getBean(InvoiceConsolidatedGenerator.class);
					// A bean is fetched for each debtor and its invoice line types are initialised
					// before processCustomer is called.
					invoiceFinalizeConsolid.initializeInvoiceLineTypes();
					//consolidated
					invoiceFinalizeConsolidate = invoiceFinalizeConsolid.processCustomer(null, debtor, invoiceJobSched.getInvoiceDate(), invoiceJobSched.getInvoiceJob().getCluster(),
						invoiceJobSched.getInvoiceJob().getCluster() != null ? invoiceJobSched.getInvoiceJob().getCluster().getInvoiceFrequency() : invoiceJobSched.getInvoiceJob().getInvoiceFrequency(),
						false, childInvoices, invoiceJobSched.getTypeRun() == 2, invoiceJobSched.getID(), invoiceJobSched.isWeekStatistics());
					if (invoiceFinalizeConsolidate != null)
						allFinalizedInvoices.addAll(invoiceFinalizeConsolidate);


					if (invoiceFinalizeConsolidate != null && !invoiceFinalizeConsolidate.isEmpty()) {
						try {
							if (hasAxaptaDK) {
								Iterator ith = invoiceFinalizeConsolidate.iterator();
								while (ith.hasNext()) {
									InvoiceHeader ih = (InvoiceHeader) ith.next();

									// Each consolidated header is looked up for Axapta posting and
									// the first returned header is exported; an Axapta failure is
									// logged without stopping the debtor loop.
									List<InvoiceHeader> ihList = pdInvoiceHeader.getExportResendPostingToAxapta(ih.getID());
									if (ihList != null && !ihList.isEmpty()) {
										pdInvoiceHeader.export_AxaptaDK(ihList.get(0));
									}
								}
							}
						} catch (Exception e) {
							ExceptionHandlerServer.handleWithLogOnly(e, res.getString("ExportResendPostingToAxapta failed"));
						}
						if (invoiceFinalization != null) {
							// The first number is taken only while it is still 0; the last number
							// is overwritten for each debtor with the first header of that
							// debtor's result.
							if (index == 1 && invoiceFinalization.getFirstInvNo() == 0)
								invoiceFinalization.setFirstInvNo(((InvoiceHeader) invoiceFinalizeConsolidate.get(0)).getInvoiceNumber());
							invoiceFinalization.setLastInvNo(((InvoiceHeader) invoiceFinalizeConsolidate.get(0)).getInvoiceNumber());
						}

					}
				}
				return allFinalizedInvoices;
			} catch (ServerArchipelException ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");
			}
		} catch (Throwable e) {
			// any other failure is logged and returns the invoices finalized so far
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices from InvoiceJOB ");
		}


		return allFinalizedInvoices;
	}

	/**
	 * Writes start and end time, counts, total including VAT and first and last invoice numbers
	 * into the unit's OK log, then ends that log even when writing failed; nothing is written when
	 * ijbu has no OK log. The child count is appended only when above zero, so 12 invoices with 2
	 * child invoices show both numbers and 12 with 0 show only the first.
	 */
	public void writeLogOkInvoiceJob(Timestamp startTimestamp, InvoiceJobBusinessUnit ijbu) {
		IScheduledProcessLogFile logOkForBusinessUnit = null;
		try {
			logOkForBusinessUnit = ijbu.getFileLogOk();
			if (logOkForBusinessUnit != null) {
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Start_date") + " " + startTimestamp);
				// The end time is taken when this method runs, after finalization and export for
				// the unit.
				Timestamp endTimestamp = Timestamp.valueOf(LocalDateTime.now());
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("End_date") + endTimestamp);
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("Number_of_invoices")+ ": "+ijbu.getNoOfInvoiceCreated()
					+ (ijbu.getNoOfChildInvoices() > 0 ?  " "+res.getString("Number_of_child_invoices") +": "+ ijbu.getNoOfChildInvoices() : ""));
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("total_amount_generated") + df.format( ijbu.getTotalAmountInclVATforBU()));

				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("first_inv_no") + ijbu.getFirstInvNo());
				addToLogForInvoiceJob(logOkForBusinessUnit, res.getString("last_inv_no") + ijbu.getLastInvNo());
			}

		} catch (Exception ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, "Finalize Invoices from InvoiceJOB ");

		} finally {
			try {
				if (logOkForBusinessUnit != null)
					logOkForBusinessUnit.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
			}
		}
	}

    /**
     * Writes one summary log per invoice job listing, for each schedule and each unit of its job,
     * counts and amounts excluding and including VAT, then mails it to the job's summary address
     * through the message agent or sendSummary. With no jobs at all, one summary under the code
     * None_ states that no invoice job was defined. A missing summary address is only logged.
     */
    public void writeSummary(Timestamp startTimestamp, Hashtable allInvoiceJobSchedForInvJob, String invoiceJobLogDir, long absLogProcessJobID) {
        // The start time prints as day-month-year followed by hours, a literal h and minutes, such
        // as 14h05 for the time part.
        SimpleDateFormat sdfLog = new SimpleDateFormat("dd-MM-yyyy HH'h'mm");
        Hashtable summaryForInvJob = new Hashtable();
        Enumeration allInvJob = allInvoiceJobSchedForInvJob.keys();
        File fileLogSummary = null;

        ScheduledProcessLogFile logSummary = null;

        String logMask = sdfLog.format(startTimestamp);
        if (allInvoiceJobSchedForInvJob.isEmpty()) {
            logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir, "None_", SUMMARY_FILE_NAME, "", startTimestamp, absLogProcessJobID);
            addToLogForInvoiceJob(logSummary, res.getString("Start_date") + " " + logMask + "\n");
            addToLogForInvoiceJob(logSummary, res.getString("No_invoice_job_defined"));

        } else {
            while (allInvJob.hasMoreElements()) {
                InvoiceJob invoiceJob = (InvoiceJob) allInvJob.nextElement();
                // fileLogSummary is the File whose absolute path is attached later, while
                // logSummary receives the lines.
                fileLogSummary = createLogFileForInvoiceJob(invoiceJobLogDir, invoiceJob.getCode(), SUMMARY_FILE_NAME, "", startTimestamp);
                logSummary = createNewLogFileForInvoiceJob(invoiceJobLogDir, invoiceJob.getCode(), SUMMARY_FILE_NAME, "", startTimestamp, absLogProcessJobID);
                addToLogForInvoiceJob(logSummary, res.getString("Invoice_job") + ": " + invoiceJob.getCode() + " " + invoiceJob.getDescription());
                addToLogForInvoiceJob(logSummary, res.getString("Start_date") + " " + logMask + "\n");
                ArrayList allInvoiceJobSched = (ArrayList) allInvoiceJobSchedForInvJob.get(invoiceJob);
                Iterator it = allInvoiceJobSched.iterator();
                while (it.hasNext()) {
                    InvoiceJobSchedule invoiceJobSched = (InvoiceJobSchedule) it.next();
                    // Each schedule reports the units of its job with the figures generateInvoice
                    // stored on those entries.
                    List invoiceJobBusinessUnit = invoiceJobSched.getInvoiceJob().getAllInvoiceJobBusinessUnits();
                    if (invoiceJobBusinessUnit != null) {
                        for (Iterator itIjBu = invoiceJobBusinessUnit.iterator(); itIjBu.hasNext(); ) {
                            addToLogForInvoiceJob(logSummary, "\n");
                            InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) itIjBu.next();
                            addToLogForInvoiceJob(logSummary, res.getString("Business_Unit") + ": " + ijbu.getBusinessUnit().getCode() + " " + ijbu.getBusinessUnit().getDescription());
                            addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices") + ": " + ijbu.getNoOfInvoiceCreated());
                            addToLogForInvoiceJob(logSummary, res.getString("Number_of_invoices_failed") + " " + ijbu.getNoOfInvoiceFailed());
                            addToLogForInvoiceJob(logSummary, res.getString("total_amount_generated") + " " + res.getString("excluding_VAT") + df.format(ijbu.getTotalAmountExclVATforBU()) + " " + res.getString("including_VAT") + df.format(ijbu.getTotalAmountInclVATforBU()));

                        }

                    }
                }
                try {

                    // The summary log is ended before its file is handed to mailing.
                    if (logSummary != null)
                        logSummary.end();
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
                }
                String emailAddressSummary = invoiceJob.getEmailAddressSummary();

                // Each job sends only its own summary file, to its own address.
                ArrayList summaryfiles = new ArrayList();
                if (summaryfiles != null)
                    summaryfiles.add(fileLogSummary);
                if (emailAddressSummary != null && summaryfiles != null) {
                    // The table grows across jobs and a repeated address is overwritten with this
                    // job's list; the loop skips every key but this job's address.
                    summaryForInvJob.put(emailAddressSummary, summaryfiles);
                    Enumeration emailAddresses = summaryForInvJob.keys();
                    try {

                        while (emailAddresses.hasMoreElements()) {
                            String emailAddress = (String) emailAddresses.nextElement();
                            if (!emailAddress.equals(emailAddressSummary))
                                continue;
                            // When the message agent is used for message type 6 and the session's
                            // unit, the files' absolute paths are queued as a message and no
                            // direct mail is sent.
                            if(Main.getBean(MessageService.class).useMessageAgent(6,session.getCurrentBusinessUnit().getID())){
                                List<String> filesToBeSent = summaryfiles.stream().map(f-> ((File)f).getAbsolutePath()).toList();
                                Main.getBean(MessageScheduledProcessService.class).fillMessageDetailsForInvoiceJob(emailAddress, filesToBeSent);
                                continue;
                            }
                            sendSummary(session.getCurrentBusinessUnit().getPlant(), emailAddress, (ArrayList) summaryForInvJob.get(emailAddress));
                        }
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB " + ex.getMessage());
                    }
                } else
                    ExceptionHandlerServer.handleWithLogOnly(null, "No  emailAddressSummary from InvoiceJOB defined invoicejobID = " + invoiceJob.getID());


            }
        }
    }

	/**
	 * Closes a batch of schedules in two passes: first every unit's queued logs in filesPerBU are
	 * sent, then, schedule by schedule, a follow-up schedule is created when auto-scheduling is
	 * on, the job is active and a run frequency exists, and the schedule's status is updated. Any
	 * exception stops the remaining work and is only logged.
	 */
	public void closeInvoiceJob(ArrayList invoiceJobSchedules, ScheduledProcessLogFile logProcessInvoiceJob, boolean settingStoreTestInvoiceJob) throws ServerArchipelException {
		try {
			ABSResourceBundle resInvoiceJob = ABSResourceBundle.getBundle("InvoiceJob_Res", session.getLocale());
			for (Iterator it1 = invoiceJobSchedules.iterator(); it1.hasNext(); ) {
				InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it1.next();
				//SEND Logs all files
				for (Iterator it2 = invoiceJobSchedule.getInvoiceJob().getAllInvoiceJobBusinessUnits().iterator(); it2.hasNext(); ) {
					InvoiceJobBusinessUnit ijbu = (InvoiceJobBusinessUnit) it2.next();
					if (filesPerBU.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
						ArrayList<ScheduledProcessLogFile> files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());

						// With the message agent the readable log paths are queued as a message;
						// otherwise sendLogs mails the files.
						if(Main.getBean(MessageService.class).useMessageAgent(6, session.getCurrentBusinessUnit().getID())){
							List<String> listFilesToSend = listOfFilesToBeSent(files);
							Main.getBean(MessageScheduledProcessService.class).fillMessageDetailsForInvoiceJob(ijbu.getEmailAddress(), listFilesToSend);
							continue;
						}
						sendLogs(ijbu.getBusinessUnit().getPlant(), ijbu.getEmailAddress(), files);
					}
				}

			}


			//loop to update first all invoice job schedule status
			//STEP4: Recreate invoicejobschedule
			for (Iterator it = invoiceJobSchedules.iterator(); it.hasNext(); ) {
				InvoiceJobSchedule invoiceJobSchedule = (InvoiceJobSchedule) it.next();
				logProcessInvoiceJob.addMessageLinePlusNewLine(resInvoiceJob.getString("titleInvoiceJob") + " " + invoiceJobSchedule.getInvoiceJob().getCode() + " " +
					resInvoiceJob.getString("msgStep4") + " " + resInvoiceJob.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
				//set the date for the next invoice job.
				InvoiceFrequency invFreq = null;
				int jobDay = 0;
				// The cluster's or job's invoice frequency drives the cut-off and next period
				// dates, while invFreq, the simulation or generation run frequency, drives the
				// processing date, the invoice date and the type 2 period.
				InvoiceFrequency invoiceJobFreq = invoiceJobSchedule.getInvoiceJob().getCluster() != null
					? invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency()
					: invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency();
				pdInvoiceFrequency.load(invoiceJobFreq);
				if (invoiceJobSchedule.getTypeRun() == 0)//SIMULATION RUN
					invFreq = invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency();
				else
					invFreq = invoiceJobSchedule.getInvoiceJob().getGenerationRunFrequency();
				// Without a run frequency for this run type no follow-up schedule is created, but
				// the status is still updated.
				if (invFreq != null) {
					pdInvoiceFrequency.load(invFreq);
					if (invoiceJobSchedule.getTypeRun() == 0)
						jobDay = invoiceJobSchedule.getInvoiceJob().getSimulationRunJobDay();
					else
						jobDay = invoiceJobSchedule.getInvoiceJob().getGenerationRunJobDay();
					if (invoiceJobSchedule.isAutoScheduleNextRun() && invoiceJobSchedule.getInvoiceJob().isActive()) {
						InvoiceJobSchedule invoiceJobSchedule_New = new InvoiceJobSchedule();
						invoiceJobSchedule_New.setInvoiceJob(invoiceJobSchedule.getInvoiceJob());
						invoiceJobSchedule_New.setProcessingDate(getNextProcessingDate(
							ABSDateUtils.getMaxDate(Date.valueOf(LocalDate.now()), invoiceJobSchedule.getProcessingDate()), jobDay, (int) invFreq.getID()));
						invoiceJobSchedule_New.setTypeRun(invoiceJobSchedule.getTypeRun());
						invoiceJobSchedule_New.setPriority(invoiceJobSchedule.getPriority());
						invoiceJobSchedule_New.setStatus((byte) 1);//NEW
						invoiceJobSchedule_New.setAutoScheduleNextRun(invoiceJobSchedule.isAutoScheduleNextRun());

						invoiceJobSchedule_New.setExportRevenue(invoiceJobSchedule.isExportRevenue());
						invoiceJobSchedule_New.setWeekStatistics(invoiceJobSchedule.isWeekStatistics());
						invoiceJobSchedule_New.setClientInvoices(invoiceJobSchedule.isClientInvoices());
						invoiceJobSchedule_New.setResidentialServices(invoiceJobSchedule.getResidentialServices());

						// Dates per invoice type: type 1 carries only a cut-off, type 2 a from and
						// to period, type 3 a next period with weeks in advance; any other type
						// leaves these fields unset.
						switch (invoiceJobSchedule.getInvoiceJob().getInvoiceType()) {
							case 1:
								// The cut-off moves one frequency step; for a monthly frequency it
								// is moved to the last day of the resulting month.
								invoiceJobSchedule_New.setCutOffDate(invoiceJobFreq.isMonthly() ? ABSDateUtils.getDateLastDayOfMonth(invoiceJobFreq.getNextDateForFrequency(invoiceJobSchedule.getCutOffDate(), 1)) : invoiceJobFreq.getNextDateForFrequency(invoiceJobSchedule.getCutOffDate(), 1));
								invoiceJobSchedule_New.setFromDate(null);
								invoiceJobSchedule_New.setToDate(null);
								invoiceJobSchedule_New.setFromDateNextPeriod(null);
								invoiceJobSchedule_New.setToDateNextPeriod(null);
								invoiceJobSchedule_New.setWeeksInAdvance((short) 0);
								invoiceJobSchedule_New.setCorrections(false);
								invoiceJobSchedule_New.setGenerateCreditInvoice(false);
								break;
							case 2:
								invoiceJobSchedule_New.setCutOffDate(null);
								// When test jobs are stored and the simulation run frequency
								// equals the job's or cluster's invoice frequency, the period
								// always advances: it starts the day after the old to date and
								// ends one run frequency step after it.
								if (settingStoreTestInvoiceJob && (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() != null && invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency()
									.equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())
									||
									invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null && invoiceJobSchedule.getInvoiceJob().getCluster() != null && invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() != null && invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency()
									.equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency()))
								) {
									invoiceJobSchedule_New.setFromDate(ABSDateUtils.getDatePlusDays(invoiceJobSchedule.getToDate(), 1));
									invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getToDate(), 1));
								} else {
									// Otherwise the period advances only when the old next period
									// end lies before the new processing date; else the old from
									// and to dates are kept.
									if (ABSDateUtils.compareSQLDates(invoiceJobSchedule.getToDateNextPeriod(), invoiceJobSchedule_New.getProcessingDate()) < 0) {
										//in case next period was processed, set from/to date so it's ok for next processing date.
										invoiceJobSchedule_New.setFromDate(ABSDateUtils.getDatePlusDays(invoiceJobSchedule.getToDate(), 1));
										invoiceJobSchedule_New.setToDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getToDate(), 1));
									} else {
										invoiceJobSchedule_New.setFromDate(invoiceJobSchedule.getFromDate());
										invoiceJobSchedule_New.setToDate(invoiceJobSchedule.getToDate());
									}
								}
								invoiceJobSchedule_New.setFromDateNextPeriod(null);
								invoiceJobSchedule_New.setToDateNextPeriod(null);
								invoiceJobSchedule_New.setWeeksInAdvance((short) 0);
								invoiceJobSchedule_New.setCorrections(false);
								invoiceJobSchedule_New.setGenerateCreditInvoice(false);
								break;
							case 3:
								invoiceJobSchedule_New.setCutOffDate(null);
								invoiceJobSchedule_New.setFromDate(null);
								invoiceJobSchedule_New.setToDate(null);
								if (settingStoreTestInvoiceJob && (invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() != null && invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency()
									.equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency())
									||
									invoiceJobSchedule.getInvoiceJob().getInvoiceFrequency() == null && invoiceJobSchedule.getInvoiceJob().getCluster() != null && invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency() != null && invoiceJobSchedule.getInvoiceJob().getCluster().getInvoiceFrequency()
									.equals(invoiceJobSchedule.getInvoiceJob().getSimulationRunFrequency()))
								) {
									setNextDates(invoiceJobSchedule_New, invoiceJobFreq, invoiceJobSchedule.getToDateNextPeriod());
								} else if (ABSDateUtils.compareSQLDates(invoiceJobSchedule.getToDateNextPeriod(), invoiceJobSchedule_New.getProcessingDate()) < 0) {
									//in case next period was processed, set from/to date so it's ok for next processing date.
									setNextDates(invoiceJobSchedule_New, invoiceJobFreq, invoiceJobSchedule.getToDateNextPeriod());
								} else {
									invoiceJobSchedule_New.setFromDateNextPeriod(invoiceJobSchedule.getFromDateNextPeriod());
									invoiceJobSchedule_New.setToDateNextPeriod(invoiceJobSchedule.getToDateNextPeriod());
								}
								// Weeks in advance is recomputed from the new next period dates
								// set just above.
								invoiceJobSchedule_New.setWeeksInAdvance((short) getNoOfWeeksInBetween(invoiceJobSchedule_New));
								invoiceJobSchedule_New.setCorrections(invoiceJobSchedule.isCorrections());
								invoiceJobSchedule_New.setGenerateCreditInvoice(invoiceJobSchedule.isGenerateCreditInvoice());


								break;
						}

						// The invoice date moves one run frequency step from the old invoice date.
						invoiceJobSchedule_New.setInvoiceDate(invFreq.getNextDateForFrequency(invoiceJobSchedule.getInvoiceDate(), 1));


						// Timestamps, counts and totals start empty so the new schedule reports
						// only its own run.
						invoiceJobSchedule_New.setStartTimestamp(null);
						invoiceJobSchedule_New.setEndTimestamp(null);
						invoiceJobSchedule_New.setInvoiceCreated(0);
						invoiceJobSchedule_New.setInvoiceFailed(0);
						invoiceJobSchedule_New.setTotalValueExclVAT(0.0D);
						invoiceJobSchedule_New.setTotalValueInclVAT(0.0D);

						pdInvoiceJobSchedule.create(invoiceJobSchedule_New);
					}
				}

				// Status is updated for every schedule, whether or not a follow-up was created.
				updateStatus(invoiceJobSchedule);

			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Close InvoiceJob for InvoiceJOB ");
		}

	}

	/**
	 * Passes status value 5 for this schedule to the data layer.
	 */
	public void updateStatus(InvoiceJobSchedule invoiceJobSchedule) throws ServerArchipelException {

		pdInvoiceJobSchedule.updateStatus(5L, invoiceJobSchedule);

	}

	/**
	 * Mails the given logs as attachments with the cached email setting for the plant. Each file
	 * is looked up as folder, separator, log name and .log; the first missing or unreadable one
	 * aborts the whole send with a logged error. With a null or empty list the mail goes out
	 * without attachments.
	 */
	public void sendLogs(Plant plant, String toEmail, ArrayList filesToSend) throws ServerArchipelException {

		try {
			if (emailSetting == null)
				emailSetting = getEmailSetting(plant);

			if (emailSetting == null) {
				ExceptionHandlerServer.handleWithLogOnly(new Exception(), "Failed to get email settings of type DOC_INVOICE_JOB_CHECKLIST for plant_id =  " + plant.getID() + " ! Logs will not be sent!");
				return;
			}


			boolean error = false;

			ArrayList<String> listFilesToSend = new ArrayList<>();
			String fileNameToSend = "";
			for (int j = 0; ((filesToSend != null) && (j < filesToSend.size())); j++) {
				fileNameToSend = ((ScheduledProcessLogFile) filesToSend.get(j)).getLogFileName();
				File file = new File(folder + File.separatorChar + fileNameToSend + ".log");
				if (file.exists() && file.canRead()) {
					listFilesToSend.add(folder + File.separatorChar + fileNameToSend + ".log");
				} else {
					error = true;
					break;
				}
			}

			if (error) {
				throw new Exception(fileNameToSend + " doesn't exist or cannot be read!");
			}

			ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
			String[] to = absEmailUtil.getEmailAddresses(toEmail);
			String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
			String[] fileVector = null;
			if (!listFilesToSend.isEmpty()) {
				fileVector = new String[listFilesToSend.size()];
				for (int i = 0; i < listFilesToSend.size(); i++) {
					fileVector[i] = listFilesToSend.get(i);
				}
			}
			// The configured delay goes to Thread.sleep in milliseconds before sending; an
			// interrupt during it skips the send and restores the thread's interrupt flag.
			if (emailSetting.getDelay() != 0)
				Thread.sleep(emailSetting.getDelay());
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Logs from InvoiceJOB " + ex.getMessage());
		}

	}

	/**
	 * Advances currentDate by the step for the frequency ID, then moves the result onto the job
	 * day. IDs 10 to 80 step in weeks (10 one week, 80 fifty-two), 45 by the week count
	 * getNoOfWeekdayOfMonth returns for the next month and the current weekday, 105 by 15 days,
	 * 110 to 171 in months; an unknown ID keeps the date. Job days 1 to 7, 8 to 12 and from 100
	 * each get their own adjustment below; a null date returns null.
	 */
	private Date getNextProcessingDate(Date currentDate, int jobDay, int invoiceFrequencyID) {
		if (currentDate == null)
			return currentDate;

		Date newProcessingDate = currentDate;
		switch (invoiceFrequencyID) {
			case 10:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 1);
				break;

			case 20:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 2);
				break;

			case 30:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 3);
				break;

			case 40:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 4);
				break;

			case 45:
				Calendar cal = ABSCalendar.getInstance();//always standard calendaer because of the day of week from java.util.calendar
				cal.setTime(currentDate);
				int day = cal.get(Calendar.DAY_OF_WEEK);
				int noOfDays = getNoOfWeekdayOfMonth(ABSDateUtils.getDatePlusMonths(currentDate, 1), day);
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, noOfDays);
				break;

			case 50:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 8);
				break;

			case 60:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 12);
				break;

			case 65:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 16);
				break;

			case 70:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 26);
				break;

			case 80:
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(currentDate, 52);
				break;
			case 105:
				newProcessingDate = ABSDateUtils.getDatePlusDays(currentDate, 15);
				break;
			case 110:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 1);
				break;
			case 111:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 1);
				break;
			case 115:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 1);
				break;
			case 120:
			case 121:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 2);
				break;
			case 130:
			case 131:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 3);
				break;
			case 140:
			case 141:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 4);
				break;
			case 160:
			case 161:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 6);
				break;
			case 170:
			case 171:
				newProcessingDate = ABSDateUtils.getDatePlusMonths(currentDate, 12);
				break;
		}

		if ((jobDay > 0) && (jobDay < 8)) // specific day
		{
			Calendar cal = ABSCalendar.getInstance();//always standard calendaer because of the day of week from java.util.calendar
			cal.setTime(currentDate);
			int day = cal.get(Calendar.DAY_OF_WEEK);
			// Calendar.DAY_OF_WEEK counts Sunday as 1 through Saturday as 7; job day 7 becomes job
			// day 0 and adds a week unless the current day is Sunday.
			if (jobDay == 7)
			{
				if (day > 1)
					newProcessingDate = ABSDateUtils.getDatePlusWeeks(newProcessingDate, 1);
				jobDay = 0;
			}
			//add x weeks to make sure that we can retrieve the next weeknumber for specified day
			int newProcessingYear = ABSDateUtils.getYearNumber(newProcessingDate);
			int newProcessingWeek = ABSDateUtils.getWeekNumber(newProcessingDate);
			int currentDateYear = ABSDateUtils.getYearNumber(currentDate);
			int currentDateWeek = ABSDateUtils.getWeekNumber(currentDate);
			// When the stepped date has a lower week number than the current date in the same
			// year, the year is raised by one before the date is rebuilt from year, week and day.
			if ((newProcessingYear == currentDateYear) && (newProcessingWeek < currentDateWeek))
				newProcessingYear = newProcessingYear + 1;
			//set the next date to the job day in the calculated week
			newProcessingDate = ABSDateUtils.getDateFromYearWeekDay(newProcessingYear, newProcessingWeek, jobDay + 1);
			//if the job day is later in the week than the current day, then set one week earlier.
			if (jobDay + 1 > day)
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(newProcessingDate, -1);
		} else if ((jobDay > 7) && (jobDay < 13)) //last day of week
		{
			// Job days 8 to 12 count from the last day of the week: 10 is that day, 9 and 8 are
			// one and two days before; 11 and 12 add one or two days and then go back a week, so
			// 11 lands six days before it.
			newProcessingDate = ABSDateUtils.getDateABSLastDayOfWeek(newProcessingDate);
			newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, (jobDay - 10));
			if (jobDay > 10)
				newProcessingDate = ABSDateUtils.getDatePlusWeeks(newProcessingDate, -1);
		} else if (jobDay >= 100) // relative to the last day of month
		{
			// Starts from the last date of the stepped date's month, passing its month number
			// minus one. Job day 102 keeps that date, 101 and 100 go back one and two days, 103
			// and 104 add one or two days and then go back a month, and 105 and 106 go back 7 and
			// 14 days.
			newProcessingDate = ABSDateUtils.getLastMonthDate(ABSDateUtils.getYearNumber(newProcessingDate), ABSDateUtils.getMonthNumber(newProcessingDate) - 1);

			if (jobDay < 105) {
				newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, (jobDay - 102));
				if (jobDay > 102)
					newProcessingDate = ABSDateUtils.getDatePlusMonths(newProcessingDate, -1);
			} else if (jobDay == 105) {
				//minus 7 days
				newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, -7);
			} else if (jobDay == 106) {
				//minus 14 days
				newProcessingDate = ABSDateUtils.getDatePlusDays(newProcessingDate, -14);
			}

		}
		return newProcessingDate;
	}

	/**
	 * Counts the weeks from the given weekday in the week holding the month's first day to the
	 * month's last date; getNextProcessingDate adds that many weeks for frequency 45.
	 */
	private static int getNoOfWeekdayOfMonth(Date date, int dayOfWeek) {
		Date firstdate = ABSDateUtils.getDateFirstDayOfMonth(date);
		firstdate = ABSDateUtils.getDateFromYearWeekDay(ABSDateUtils.getYearNumber(firstdate), ABSDateUtils.getWeekNumber(firstdate), dayOfWeek);
		return ABSDateUtils.getNoWeeksInBetween(firstdate, ABSDateUtils.getLastMonthDate(ABSDateUtils.getYearNumber(date), ABSDateUtils.getMonthNumber(date) - 1));
	}

	/**
	 * Counts weeks from the week of the next period's start to the week of the last end of week
	 * before the next period's end, each read with its week-based year.
	 */
	private int getNoOfWeeksInBetween(InvoiceJobSchedule invoiceJobSchedule) {
		int nextPeriodStartYear = ABSDateUtils.getYearNumberOfWeek(invoiceJobSchedule.getFromDateNextPeriod());
		int nextPeriodStartWeek = ABSDateUtils.getWeekNumber(invoiceJobSchedule.getFromDateNextPeriod());
		Date prevWeekend = ABSDateUtils.getPrevEndOfWeekBeforeDate(invoiceJobSchedule.getToDateNextPeriod());
		int nextPeriodEndYear = ABSDateUtils.getYearNumberOfWeek(prevWeekend);
		int nextPeriodEndWeek = ABSDateUtils.getWeekNumber(prevWeekend);
		return ABSDateUtils.getNoWeeksInBetween(nextPeriodStartYear, nextPeriodStartWeek, nextPeriodEndYear, nextPeriodEndWeek);

	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * Mails summary files to the given address, fetching the plant's email setting again on every
	 * call. Files arrive as File objects and are attached by absolute path; no setting, or any
	 * missing or unreadable file, aborts the send with a logged error. Debug output is switched on
	 * for the shared sender before sending.
	 */
	public void sendSummary(Plant plant, String toEmail, ArrayList filesToSend) throws ServerArchipelException {

		try {
			emailSetting = getEmailSetting(plant);

			if (emailSetting == null)
				throw new Exception();

			boolean error = false;

			ArrayList listFilesToSend = new ArrayList();
			for (int j = 0; ((filesToSend != null) && (j < filesToSend.size())); j++) {
				String fileNameToSend = ((File) filesToSend.get(j)).getAbsolutePath();
				File file = new File(fileNameToSend);
				if (file.exists() && file.canRead()) {
					listFilesToSend.add(fileNameToSend);
				} else {
					error = true;
					break;
				}
			}


			if (error) {
				throw new Exception();
			}

			ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
			String[] to = absEmailUtil.getEmailAddresses(toEmail);
			String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
			String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
			String[] fileVector = null;

			if (!listFilesToSend.isEmpty()) {
				fileVector = new String[listFilesToSend.size()];
				for (int i = 0; i < listFilesToSend.size(); i++) {
					fileVector[i] = (String) listFilesToSend.get(i);
				}
			}
			mailSender.setDebug(true);
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
		} catch (Exception ex) {

			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Summary from InvoiceJOB " + ex.getMessage());
		}

	}

	/**
	 * Reads the plant's SMTP server, user name, password, port and secure SMTP flag, then loads
	 * the email setting for the plant with document type 6. A missing server, user or password, or
	 * a port of 0, throws; the exception is logged and the method returns whatever emailSetting
	 * already held. When not exactly one setting matches it returns null and leaves the sender
	 * unconfigured.
	 */
	public EmailSetting getEmailSetting(Plant plant) throws ServerArchipelException {

		try {
			// Replaces the shared res bundle, so messages other methods later read through res
			// come from this bundle.
			res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());


			String smtpServerName = null;
			int mailPort = 0;
			String mailUserName = null;
			String mailUserPass = null;
			boolean emailViaSecureSMTPs = false;

			String systemSetting = "SMTPSERVERNAME";
			String msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			smtpServerName = systemSettingsAndModulesMgr.getStringSettingValue(plant, systemSetting);
			if (smtpServerName == null) {
				throw new Exception(msg);
			}

			systemSetting = "MAILUSERNAME";
			msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			mailUserName = systemSettingsAndModulesMgr.getStringSettingValue(plant, systemSetting);
			if (mailUserName == null) {
				throw new Exception(msg);
			}

			systemSetting = "MAILUSERPASSWORD";
			msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			mailUserPass = systemSettingsAndModulesMgr.getStringSettingValue(plant, systemSetting);
			if (mailUserPass == null) {
				throw new Exception(msg);
			}

			systemSetting = "MAILPORT";
			msg = res.getString("System_Setting") + " " + systemSetting + " " + res.getString("for_plant") + " " + plant.getCode() + " " + res.getString("not_defined_process");
			mailPort = systemSettingsAndModulesMgr.getIntSettingValue(plant, systemSetting);
			if (mailPort == 0) {
				throw new Exception(msg);
			}

			emailViaSecureSMTPs = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("PLANT_ID", 1, Long.valueOf(plant.getID()), 9);
			sc.addCondition("documentType", 1, Long.valueOf(6L), 9);
			List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
			// Zero matches and several matches are both treated as no setting.
			if (alEmailSettings == null || alEmailSettings.size() != 1) {
				return null;
			}
			emailSetting = alEmailSettings.get(0);


			mailSender.setSmtpServer(smtpServerName);
			mailSender.setMailPort(mailPort);
			mailSender.setUserName(mailUserName);
			mailSender.setPassword(mailUserPass);
			// The secure SMTP setting decides whether the shared sender uses STARTTLS.
			mailSender.setUseSTARTTLS(emailViaSecureSMTPs);

		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "getEmailSetting from InvoiceJOB " + ex.getMessage());

		}
		return emailSetting;
	}

	// default cut-off date: the day before the given date (today if none)
	private Date getDefaultCutOffDate(InvoiceFrequency invoiceFrequency, Date date) {
		// A null frequency takes precedence over the date: the result is null even when a date was
		// given. Otherwise a period starting on the 8th gives the 7th as cut-off.
		if (date == null) {
			date = Date.valueOf(LocalDate.now());
		}
		if (invoiceFrequency == null) {
			return null;
		}
		return ABSDateUtils.getDatePlusDays(date, -1);
	}

	public Hashtable<String, ArrayList<ScheduledProcessLogFile>> getFilesPerBU() {
		return filesPerBU;
	}

	/**
	 * Replacing the table swaps the queue that generateInvoice appends to and closeInvoiceJob
	 * sends from.
	 */
	public void setFilesPerBU(Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU) {
		this.filesPerBU = filesPerBU;
	}

	/**
	 * Lets a caller supply the directory that sendLogs and listOfFilesToBeSent join with log
	 * names, in place of the one generateInvoice derives.
	 */
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * The next period starts the day after the previous next period end and ends one invoice
	 * frequency step after it, moved to the last day of that month for monthly frequencies.
	 */
	private void setNextDates(InvoiceJobSchedule invoiceJobSchedule_New, InvoiceFrequency invoiceJobFreq, Date toDateNextPeriod) {
		invoiceJobSchedule_New.setFromDateNextPeriod(ABSDateUtils.getDatePlusDays(toDateNextPeriod, 1));
		invoiceJobSchedule_New.setToDateNextPeriod(invoiceJobFreq.isMonthly() ?
			ABSDateUtils.getDateLastDayOfMonth(invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod, 1)) :
			invoiceJobFreq.getNextDateForFrequency(toDateNextPeriod, 1));
	}

	/**
	 * Builds the path list handed to the message agent, checking each file as sendLogs does. On a
	 * missing or unreadable file the error is logged and the paths gathered so far are returned:
	 * of three logs with the second missing, only the first path comes back.
	 */
	private List<String> listOfFilesToBeSent(ArrayList<ScheduledProcessLogFile> files){
		List<String> listFilesToSend = new ArrayList<>();
		try {
			boolean error = false;
			String fileNameToSend = "";
			for (int j = 0; ((files != null) && (j < files.size())); j++) {
				fileNameToSend = files.get(j).getLogFileName();
				File file = new File(folder + File.separatorChar + fileNameToSend + ".log");
				if (file.exists() && file.canRead()) {
					listFilesToSend.add(folder + File.separatorChar + fileNameToSend + ".log");
				} else {
					error = true;
					break;
				}
			}
			if (error) {
				throw new Exception(fileNameToSend + " doesn't exist or cannot be read!");
			}
			return listFilesToSend;
		}catch (Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Send Logs from InvoiceJOB " + ex.getMessage());
			return listFilesToSend;
		}
	}
}
