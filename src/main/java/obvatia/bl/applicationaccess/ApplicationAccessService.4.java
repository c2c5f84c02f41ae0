package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.ProcessAutomaticRenewalFOCA;
import obvatia.bl.delivery.ProcessChippingRate;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.message.MessageScheduledProcessService;
import obvatia.bl.message.MessageService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

	/** The pd plant process. */
	private PDPlantProcess pdPlantProcess;

	/** The pd invoice header. */
	private PDInvoiceHeader pdInvoiceHeader;

	/** The pd print queue residential item. */
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;

	/** The pd label printer. */
	private PDLabelPrinter pdLabelPrinter;

	/** The pd customer. */
	private PDCustomer pdCustomer;

	/** The pd client. */
	private PDClient pdClient;

	/** The pd customer activities. */
	private PDCustomerActivities pdCustomerActivities;

	/** The pd business unit. */
	private PDBusinessUnit pdBusinessUnit;

	/** The pd workstation. */
	private PDWorkstation pdWorkstation;

	/** The pd customer residential settings. */
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;

	/** The pd label layout. */
	private PDLabelLayout pdLabelLayout;

	/** The system settings and modules mgr. */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Retrieve clean days ss.
	 *
	 * @return the int
	 */
	private int retrieveCleanDaysSS() {
        // If the lookup fails, the error is only logged and 0 is returned.
        int cleanDays = 0;
        try {
            cleanDays = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "REMOVEWEBSERVICELOG");
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
        }
        return cleanDays;
	}

	/**
	 * Send E-Mail for consignment notes.
	 *
	 * @param plantProcess the plantprocess
	 * @throws Exception the exception
	 */
	private void sendCNByEmail(PlantProcess plantProcess) throws Exception {
        // With no business unit in the session, the plant's first business unit is loaded first,
        // so sending runs under that plant.
        if (getSession().getCurrentBusinessUnit() == null) {
            loadPlantAndBuInfoIntoCurrentSession(plantProcess);
        }

        // The message-agent path and the direct email path are exclusive; the return skips the
        // direct send.
        if (Main.getBean(MessageService.class).useMessageAgent(9, -1L)) { // message agent
            // get the message details for all the cns and send them by message agent
            Main.getBean(MessageScheduledProcessService.class).fillMessageDetailsForCNList(plantProcess);;
            return;
        }
        Main.getBean(SendConsignmentNotesByEmail.class).sendReportsByEmail(plantProcess, plantProcess.getAbsLogProcessJob(), false);
	}

	/**
	 * Send E-Mail for delivery notes.
	 * 
	 * @param plantProcess
	 *            the plantprocess
	 * @throws Exception
	 *             the exception
	 */
	private static void sendDNByEmail(PlantProcess plantProcess) throws Exception {
		// message agent
        if (Main.getBean(MessageService.class).useMessageAgent(9, -1L)) { 
            // Unlike sendCNByEmail, this method is static and loads no business unit into the
            // session.
            Main.getBean(MessageScheduledProcessService.class).fillMessageDetailsForDNList(plantProcess);;
            return;
        }
        Main.getBean(SendDeliveryNotesByEmail.class).sendReportsByEmail(plantProcess, plantProcess.getAbsLogProcessJob(), true);
	}

	/**
	 * To log and return.
	 * 
	 * @param plantProcess
	 *            the plant process
	 * @param process
	 *            the process
	 * @return true, if successful
	 */
	private boolean hasToLogAndReturn(PlantProcess plantProcess, int process) {
		// Both parts must hold. The status is read only when the process ID is in the fixed list,
		// thanks to short-circuit evaluation.
		return isProcessForToLogAndReturn(process) && hasStatusForToLogAndReturn(plantProcess);
	}

	/**
	 * Checks if is process for to log and return.
	 * 
	 * @param process
	 *            the process
	 * @return true, if is process for to log and return
	 */
	private static boolean isProcessForToLogAndReturn(int process) {
		// Adding an ID here puts that process under the status check in hasToLogAndReturn.
		return process == 127
				|| process == 128
				|| process == 86
				|| process == 163	|| process == 162
				|| process == 130 || process == 113
				|| process == 78 || process == 19
				|| process == 20 || process == 100
				|| process == 101;
	}

	/**
	 * Checks for status for to log and return.
	 * 
	 * @param plantProcess
	 *            the plant process
	 * @return true, if successful
	 */
	private static boolean hasStatusForToLogAndReturn(PlantProcess plantProcess) {
		// Only statuses 6 and 3 qualify; any other status makes hasToLogAndReturn false.
		return plantProcess.getStatus() == 6 || plantProcess.getStatus() == 3;
	}

	/**
	 * Creates an AbsLogProcessJob object to be associated with this PlantProcess, if the SS requires this.
	 * 
	 * @param plantProcess
	 *            the PlantProcess
	 * @param reference
	 *            the reference
	 * @param comment
	 *            the comment
	 * @param col
	 *            the col
	 * @return the abs log process job
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private AbsLogProcessJob createAbsLogProcessJob(PlantProcess plantProcess, String reference, String comment, int col) throws ServerArchipelException {
		int settingVal = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
		AbsLogProcessJob absLogProcessJob = null;

		// The listed col values never get a job through this branch. They get one only through the
		// reference branch below.
		if (settingVal > -1 && col != 90 && col != 83
				&& col != 92 && col != 93
				&& col != 104 && col != 91
				&& col != 120 && col != 126) {
		        
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
			contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
			contextAbsLogprocess.setPlantProcessID(plantProcess.getID());

			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);

			if (absLogProcessJob != null) {
				// Only setting value 2 also writes to the file; every other accepted value logs to
				// the table only.
				absLogProcessJob.setWriteAlsoInFile(settingVal == 2); // yes, log ALL in FILE, including the successful
																		// ops
			} else {
				// A failed creation is only logged. With a non-null reference, the branch below
				// tries once more.
				ExceptionHandlerServer.addToLogOnly("absLogProcessJob is null - could not be created, please check!!!");
			}
		}

		// without a job so far, still create one when a reference is given, so that
		// the reference and comment are stored
		if (absLogProcessJob == null && settingVal > -1 && reference != null) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
			contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
			contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
			// Only this second path sets the workstation ID to -1; the first path leaves it at its
			// default.
			contextAbsLogprocess.setWorkstationID(-1L);

			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			absLogProcessJob.setWriteAlsoInFile(false); // log only in table here, not also in the file
		}

		// Reference and comment are stored only when a job exists and reference is non-null;
		// comment may be null.
		if (absLogProcessJob != null && reference != null) {
			writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
		}
		// This is always assigned, even when null, so any job already on the process is replaced.
		// With a log destination of -1 the process ends up with no job.
		plantProcess.setAbsLogProcessJob(absLogProcessJob);

		return absLogProcessJob;
	}

	/**
	 * Load first workstation code.
	 * 
	 * @param plantID
	 *            the plant id
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private void loadFirstWorkstationCode(long plantID) throws ServerArchipelException {
	    
		// An existing workstation with a non-zero ID is kept; otherwise the plant's first
		// workstation is put into the session.
		if (getSession().getWorkstation() == null || getSession().getWorkstation().getID() == 0) {
			String workstationCode = pdWorkstation.getFirstWorkstationCode(plantID);

			Workstation dummyWorkstationDW = (Workstation) pdWorkstation.getWorkstation(workstationCode);
			getSession().setWorkstation(dummyWorkstationDW);
		}
	}

	/**
	 * Load Plant and BU data.
	 * 
	 * @param plantProcess
	 *            the plant process
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private void loadPlantAndBuInfoIntoCurrentSession(PlantProcess plantProcess) throws ServerArchipelException {
		// The process is reloaded first, so getPlant() below gives the stored plant.
		pdPlantProcess.load(plantProcess);

		BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
		pdBusinessUnit.loadInfo(bu);
		getSession().setBusinessUnit(bu);
		// The plant is attached to the session BU, so getCurrentBusinessUnit().getPlant() works in
		// retrieveCleanDaysSS.
		getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
	}

	/**
	 * Checks whether the credit card process fits the chosen credit card gateway setting; if it does not, logs an
	 * invalid setting message and marks the process as failed.
	 * 
	 * @param plantprocess
	 *            the plantprocess
	 * @return true, if successful
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public boolean checkCreditCardSettings(PlantProcess plantprocess) throws ServerArchipelException {
		int creditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CREDITCARDGATEWAY");

		long processId = plantprocess.getProcess().getID();

		ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", getSession().getLocale());

		// Only these pairs are rejected: processes 98 or 99 with gateway 1, and 145 with gateway
		// 0. Every other pair passes, so process 145 with gateway 2 returns true.
		if (((processId == 99 || processId == 98) && creditCardGateway == 1)
				|| (processId == 145 && creditCardGateway == 0)) {
			ScheduledProcessLogFile logProcessing = null;
			long absLogProcessJobID = -1;

			// The existing job ID is reused only for a destination above -1 and not equal to 1.
			// Otherwise -1 is passed even when the process has a job.
			int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
			// if we agreed to write in ABSLOGPROCESSJOB table
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID(); // use the
																	// already
																	// created
																	// object
				}
			}

			logProcessing = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 0,
					absLogProcessJobID, settingLogDestination);
			logProcessing.addMessageLinePlusNewLine(res.getString("msgInvalidCreditCardSetting"), 3);
			// The process is marked with status 3 and the caller gets false.
			// hasStatusForToLogAndReturn accepts status 3.
			plantprocess.setStatus(3);

			return false;
		}
		return true;
	}

	/**
	 * Renews the free of charge contracts automatically, if the modules and settings allow it.
	 * 
	 * @param plantprocess
	 *            the plantprocess
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private void processAutomaticRenewalFOCA(PlantProcess plantprocess) throws ServerArchipelException {
		// Renewal runs only when all four hold: module WISBASIS or BKLBASIS, the per-date setting
		// true, FREEOFCHARGECPL exactly 2, and OVERUSECONTRACTRENEWAL non-zero. That value is also
		// passed on to renewContract.
		boolean hasModule = systemSettingsAndModulesMgr.hasModule(ABSModules.WISBASIS)
				|| systemSettingsAndModulesMgr.hasModule(ABSModules.BKLBASIS);
		boolean freeOfChargeInCplPerDate = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "FREEOFCHARGEINCPLPERDATE");
		int freeOfChargeCpl = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "FREEOFCHARGECPL");
		int overuseContractRenewal = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "OVERUSECONTRACTRENEWAL");
		boolean isProcessAvailable = hasModule && freeOfChargeInCplPerDate && freeOfChargeCpl == 2
				&& overuseContractRenewal != 0;
		if (!isProcessAvailable) {
			return;
		}
		ProcessAutomaticRenewalFOCA process = Main.getBean(ProcessAutomaticRenewalFOCA.class);
		process.renewContract(plantprocess, overuseContractRenewal);
	}

	/**
	 * Generates the turnover forecast for every business unit of the plant.
	 * 
	 * @param plant
	 *            the plant
	 * @param year
	 *            the year
	 * @param fromWeekNo
	 *            the first week
	 * @param toWeekNo
	 *            the last week
	 * @param skip
	 *            the skip flag
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public void generateTurnoverForecast(Plant plant, int year, int fromWeekNo, int toWeekNo, boolean skip) throws ServerArchipelException {
		// One DTO is reused for every business unit; only the business unit changes per pass, and
		// the forecast date is today's date.
		InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
		InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
		invoiceParamForTurnoverDTO.setYear(year);
		invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
		invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
		invoiceParamForTurnoverDTO.setSkip(skip);
		invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
		invoiceParamForTurnoverDTO.setForecastDate(Date.valueOf(LocalDate.now()));
		invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");

		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
		List<BusinessUnit> businessUnits = pdBusinessUnit.getCollection(sc);
		// With no business units, nothing is generated and the session is left unchanged.
		if (businessUnits != null && !businessUnits.isEmpty()) {
			Iterator<BusinessUnit> it = businessUnits.iterator();
			while (it.hasNext()) {
				BusinessUnit bu = it.next();
				bu.setPlant(plant);
				// The session BU is switched per pass and stays on the plant's last business unit
				// after the loop.
				getSession().setBusinessUnit(bu);
				invoiceParamForTurnoverDTO.setBusinessUnit(bu);
				new ProxyCallbackProgressListener(null);
				List<Customer> customers = pdCustomer.getCustomersToInvoice(-1L, 0L, 999999999999L, false, false, null, bu, false);
				invoiceGeneratorTurnoverForecast.doGenerate(customers, invoiceParamForTurnoverDTO);
			}
			return;
		}
	}

	/**
	 * Calculates the chipping rate with the deviating formula.
	 * 
	 * @param plantprocess
	 *            the plantprocess
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private void procesCalculateChippingRateDeviatingFormula(PlantProcess plantprocess) throws ServerArchipelException {
		ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
		// The two chipping wrappers differ only in the formula code: 2 here and 1 in the standard
		// one.
		processChippingRate.calculateChippingPercentage(plantprocess, 2);
	}

	/**
	 * Calculates the chipping rate with the standard formula.
	 * 
	 * @param plantprocess
	 *            the plantprocess
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	private void procesCalculateChippingRateStandardFormula(PlantProcess plantprocess) throws ServerArchipelException {
		ProcessChippingRate processChippingRate = Main.getBean(ProcessChippingRate.class);
		processChippingRate.calculateChippingPercentage(plantprocess, 1);
	}

	 /**
     * Processes the loss for pool items.
     */
    private int processLossForPoolItems(long plantProcessId) throws SQLException {
        return pdInvoiceHeader.processLossForPoolItems(plantProcessId);
    }

    /**
     * Process wmu web sales.
     *
     * @param isImportProcess the is import process
     * @param plantProcessId the plant process id
     * @return the int
     * @throws SQLException the SQL exception
     */
    private int processWmuWebSales(boolean isImportProcess, long plantProcessId) throws SQLException {
        return pdInvoiceHeader.processWmuWebSales(isImportProcess, plantProcessId);
    }

    /**
     * Generic Purge.
     *
     * @param plantId the plant's id
     * @param plantProcessId the plant process id
     * @return the int
     * @throws ServerArchipelException the server archipel exception
     */    
    private int genericPurge(long plantId, long plantProcessId) throws ServerArchipelException {        
        return pdInvoiceHeader.genericPurge(plantId, plantProcessId);
    }

	/**
	 * Update CDN residential printer queue record.
	 * 
	 * @param uiID
	 *            the ui id
	 * @param clientDeliveryNoteID
	 *            the client delivery note id
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public void updateCDNResidentialPrinterQueueRecord(long uiID, long clientDeliveryNoteID) throws ServerArchipelException {
		pdPrintQueueResidentialItem.updateClientDeliveryNote(uiID, clientDeliveryNoteID);
	}

	/**
	 * Creates a Printer Queue Record for the current workstation.
	 * 
	 * @param po
	 *            must be a UniqueResidentialItem
	 * @param labelPrinterID
	 *            the label printer id
	 * @param labelLayoutID
	 *            the label layout id
	 * @param clientDeliveryNoteID
	 *            the client delivery note id
	 * @param quantity
	 *            the quantity
	 * @param isReprint
	 *            the is reprint
	 * @param userSaysToInvoice
	 *            the user says to invoice
	 * @param userSaysToChargePatching
	 *            the user says to charge patching
	 * @return the printed label
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity,
			boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching) throws ServerArchipelException {
		return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, userSaysToChargePatching,
				getSession().getWorkstationCode());
	}

	/**
	 * Creates a Printer Queue Record. If and only if the associated printer is set to generate a print file, the returned record carries the lines to print.
	 * 
	 * @param po
	 *            must be a UniqueResidentialItem
	 * @param labelPrinterID
	 *            the label printer id
	 * @param labelLayoutID
	 *            the label layout id
	 * @param clientDeliveryNoteID
	 *            the client delivery note id
	 * @param quantity
	 *            the quantity
	 * @param isReprint
	 *            the is reprint
	 * @param userSaysToInvoice
	 *            the user says to invoice
	 * @return the printed label
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity,
			boolean isReprint, boolean userSaysToInvoice) throws ServerArchipelException {
		// All overloads end in the ten-argument version. This one passes the session workstation
		// code and leaves userSaysToChargePatching and fromWebApp false.
		return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, getSession().getWorkstationCode());
	}

	/**
	 * Creates a Printer Queue Record. If and only if the associated printer is set to generate a print file, the returned record carries the lines to print.
	 * 
	 * @param po
	 *            must be a UniqueResidentialItem
	 * @param labelPrinterID
	 *            the label printer id
	 * @param labelLayoutID
	 *            the label layout id
	 * @param clientDeliveryNoteID
	 *            the client delivery note id
	 * @param quantity
	 *            the quantity
	 * @param isReprint
	 *            the is reprint
	 * @param userSaysToInvoice
	 *            the user says to invoice
	 * @param stationNumber
	 *            the station number
	 * @return the printed label
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity,
			boolean isReprint, boolean userSaysToInvoice, String stationNumber) throws ServerArchipelException {
		return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, false, stationNumber);
	}

	/**
	 * Creates a Printer Queue Record. If and only if the associated printer is set to generate a print file, the returned record carries the lines to print.
	 * 
	 * @param po
	 *            must be a UniqueResidentialItem
	 * @param labelPrinterID
	 *            the label printer id
	 * @param labelLayoutID
	 *            the label layout id
	 * @param clientDeliveryNoteID
	 *            the client delivery note id
	 * @param quantity
	 *            the quantity
	 * @param isReprint
	 *            the is reprint
	 * @param userSaysToInvoice
	 *            the user says to invoice
	 * @param userSaysToChargePatching
	 *            the user says to charge patching
	 * @param stationNumber
	 *            the station number
	 * @return the printed label
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity,
			boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching, String stationNumber) throws ServerArchipelException {
		return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, isReprint, userSaysToInvoice, userSaysToChargePatching, stationNumber, false);
	}

	/**
	 * Creates a Printer Queue Record. If and only if the associated printer is set to generate a print file, the returned record carries the lines to print.
	 * 
	 * @param po
	 *            must be a UniqueResidentialItem
	 * @param labelPrinterID
	 *            the label printer id
	 * @param labelLayoutID
	 *            the label layout id
	 * @param clientDeliveryNoteID
	 *            the client delivery note id
	 * @param quantity
	 *            the quantity
	 * @param isReprint
	 *            the is reprint
	 * @param userSaysToInvoice
	 *            the user says to invoice
	 * @param userSaysToChargePatching
	 *            the user says to charge patching
	 * @param stationNumber
	 *            the station number
	 * @param fromWebApp
	 *            if true, the labels are not charged
	 * @return the printed label
	 * @throws ServerArchipelException
	 *             the server archipel exception
	 */
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity,
			boolean isReprint, boolean userSaysToInvoice, boolean userSaysToChargePatching, String stationNumber, boolean fromWebApp) throws ServerArchipelException {

		// values of the setting
		// 0 - charge never
		// 1 - charge only when there are no more free requests
		// 2 - if its a reprint -> charge
		// 3 - charge only when there are no more free request and if its a
		// reprint - charge
		// 4 - charge if it's new and if there are no more free requests
		// 5 - charge if it's not a reprint and if there are no more free
		// requests and user wants to invoice
		// other - always charge
		int chargeResidentialLabels = 1;
		// If the lookup fails, the error is only logged and setting 1 applies.
		try {
			chargeResidentialLabels = systemSettingsAndModulesMgr.getIntSettingValue("CHARGERESIDENTIALLABELS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chargeResidentialLabels = 1;
		}

		// A null po returns null before any record is created. Any other value must be a
		// UniqueResidentialItem, or the cast below throws ClassCastException.
		if (po == null) {
			return null; // shouldn't happen
		}

		UniqueResidentialItem uri = (UniqueResidentialItem) po;

		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdClient.loadDetails(client);
		pdCustomer.loadInfo(client.getCustomer());
		// The client is locked here, before the free-label count is read and decremented below.
		pdClient.lockAndGetUpdateInfo(client);

		// The settings are attached to the customer before calculateBusinessUnitForPrintingLabels
		// receives that customer.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.load(crs);

		client.getCustomer().setCustomerResidentialSettings(crs);

		Product product = null;

		// Only product items pass a product; for other items the BU calculation gets null.
		if (uri instanceof UniqueResidentialItemProduct) {
			product = ((UniqueResidentialItemProduct) uri).getProduct();
		}

		BusinessUnit businessUnitForPrintCalculated = Main.getBean(PWBMgr.class).calculateBusinessUnitForPrintingLabels(client.getCustomer(), product);

		BusinessUnit invoicedBU = null;

		long invoicedBU_ID = -1;

		// A found ID gives a BusinessUnit carrying only that ID, which is not loaded. Otherwise
		// the session's current BU is charged.
		invoicedBU_ID = pdCustomerActivities.getInvoicedBUForPrintQueueResidentialLabels(client.getCustomer().getID(), getSession().getCurrentBusinessUnit().getID());

		if (invoicedBU_ID > -1) {// charge the labels on the invoiced BU
			invoicedBU = new BusinessUnit(invoicedBU_ID);
		} else {
			invoicedBU = getSession().getCurrentBusinessUnit();
		}

		boolean chargeLabel = true;
		boolean decrFreeOfCharge = false;
		boolean existsFreeOfChargeLabels = false;

		boolean hasModuleFakt = systemSettingsAndModulesMgr.hasModule(ABSModules.FAKT);

		// Without module FAKT, chargeLabel stays true, but the record is still never chargeable
		// because of the hasModuleFakt check at setChargeable. The free count is also left alone.
		if (hasModuleFakt) {
			// only with module FAKT the number of free of charge labels is altered

			if (client != null && client.getBillingInfo() != null) {
				existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
			}

			// Worked cases for setting 3: a reprint is always charged and keeps the free count; a
			// new label while free labels remain uses one up and is not charged; a new label with
			// none left is charged only if userSaysToInvoice. Under setting 1 a reprint also uses
			// up a free label. Any value outside 0 to 5 charges every label and never touches the
			// count.
			switch (chargeResidentialLabels) {
				case 0:
					chargeLabel = false;
					decrFreeOfCharge = false;
					break;
				case 1: // charge only when there are no more free requests
					decrFreeOfCharge = existsFreeOfChargeLabels;
					chargeLabel = !existsFreeOfChargeLabels;
					break;
				case 2:
					decrFreeOfCharge = false;
					chargeLabel = isReprint;
					break;
				case 3:
					decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
					chargeLabel = isReprint || (!existsFreeOfChargeLabels && userSaysToInvoice);
					break;
				case 4:
					decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
					chargeLabel = !isReprint && !existsFreeOfChargeLabels;
					break;
				case 5:
					decrFreeOfCharge = !isReprint && existsFreeOfChargeLabels;
					chargeLabel = !isReprint && !existsFreeOfChargeLabels && userSaysToInvoice;
					break;
				default:
					// keep charging
					break;
			}

			// if the label is free of charge and because free labels exists
			if (decrFreeOfCharge) { 
				// we decrement by one (this is transparent to the user - no message)
				client.getBillingInfo().setLabelsFreeOfCharge((client.getBillingInfo().getLabelsFreeOfCharge() - 1));
				// This runs only when decrFreeOfCharge is true, which needs
				// existsFreeOfChargeLabels and so a non-null billing info. The count drops by one
				// per record whatever the quantity: quantity 5 with 3 free labels leaves 2 and the
				// record is not charged.
				pdClient.store(client);
			}
		}

		// This override comes after the decrement, so a web-app request still uses up a free label
		// but is never chargeable.
		if (fromWebApp) {
			chargeLabel = false;
		}

		PrintQueueResidentialItem printQueue = new PrintQueueResidentialItem();

		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);

		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));

		LabelLayout ll = new LabelLayout(labelLayoutID);
		pdLabelLayout.loadInfo(ll);

		printQueue.setLabelLayout(ll);

		printQueue.setProcessed(false);
		printQueue.setUniqueResidentialItem(uri);
		printQueue.setClient(client);
		printQueue.setStationNumber(stationNumber);
		printQueue.setQuantity(quantity);
		printQueue.setBusinessUnit(businessUnitForPrintCalculated);
		printQueue.setInvoicedBusinessUnit(invoicedBU);
		printQueue.setInvoiceLine(null);
		printQueue.setPrice(null);
		// The record carries no price or invoice line and an amount of 0; only the chargeable flag
		// marks it for charging.
		printQueue.setAmount(0.0);
		printQueue.setClientDeliveryNoteID(clientDeliveryNoteID);
		// do not charge, unless the logic says otherwise
		printQueue.setChargeable(hasModuleFakt && chargeLabel);
		// preprinted when the item is a product item
		printQueue.setPreprinted(uri instanceof UniqueResidentialItemProduct);
		printQueue.setPatching(userSaysToChargePatching ? 1 : 0);
		// The record is stored first, so its ID is set before a print file is built or the label
		// is printed.
		printQueue.setID(pdPrintQueueResidentialItem.create(printQueue));

		// With values 1 or 2 the lines are returned to the caller and nothing is printed on the
		// server. Any other value prints on the server and leaves the lines unset.
		if (labelPrinter.getGeneratePrintFile() == 1 || labelPrinter.getGeneratePrintFile() == 2) {
			StringBuilder sb = getLineToPrintLabel(printQueue);
			printQueue.setStringBuilderToPrint(sb);
		} else {
			// trying to print
			Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
		}

		return printQueue;
	}
}
