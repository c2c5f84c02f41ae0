/*
 * Spring service that queues label print jobs, runs scheduled plant processes chosen by their
 * process ID, runs invoice jobs, and manages licences, dialog-use logging, user settings, menu
 * lookups and web-service request logs. Most of the work is handed to the data-access objects held
 * in the fields, named with a PD prefix, or to beans fetched through Main.getBean.
 * runProcessWithinTrans is the central path. It marks the process in progress, may create a log
 * job, runs an active pre-script, switches on the process ID, then runs an active post-script and
 * stores the final status. The only in-memory state shared across calls is the synchronized
 * dialogUse map, which pairs each open-dialog key with a queue of the row IDs that openDialogUse
 * creates and closeDialogUse consumes. Many branches read or set the current session's business
 * unit, workstation and language, so a session must be current when they run.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.contract.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.StockCountingService;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDAppServerClusterContent;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDContact;
import obvatia.dal.applicationaccess.PDContactResolution;
import obvatia.dal.applicationaccess.PDDialogUseLog;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoEvent;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPredefinedReport;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDTeleservicesExport;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceJob;
import obvatia.dal.billing.PDInvoiceJobBusinessUnit;
import obvatia.dal.billing.PDInvoiceJobSchedule;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.database.PDDatabaseScriptExecution;
import obvatia.dal.delivery.PDDeliveryAverage;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDCompressedImage;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDCustomerResidentialSettings;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dal.x.PDDefaultWebGridSettings;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import java.sql.Date;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.UniqueCurtain;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.ors.OrLabelsPerWorkstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.ABSModules;
import obvatia.bl.bag.ProcessLaundryBag;
import obvatia.bl.billing.AccountReceivableOracle;
import obvatia.bl.billing.AxaptaInterface;
import obvatia.bl.billing.EDIFaktSystem;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.ExportInvoicesToStralfors;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.ImportSoilCount;
import obvatia.bl.billing.PosFinancialInterface;
import obvatia.bl.billing.ProcessAutoSettlementPreviousWeek;
import obvatia.bl.billing.ProcessCreateDeliveryDocs;
import obvatia.bl.billing.ProcessCreditCardTransactionOrbital;
import obvatia.bl.billing.ProcessCreditCardTransactionUSAEPay;
import obvatia.bl.billing.ProcessCreditCardTransactionsFactory;
import obvatia.bl.billing.ProcessERPImportUntaxedInvoices;
import obvatia.bl.billing.ProcessExportInvoicesSMG;
import obvatia.bl.billing.ProcessFillRouteStatusControl;
import obvatia.bl.billing.ProcessGenerateRouteControls;
import obvatia.bl.billing.ProcessSmallValueWriteOff;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.container.FlagContainerRetareProcess;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.ExportToCobra;
import obvatia.bl.customer.HTSFinancialStockTransactionProcessing;
import obvatia.bl.customer.InterfaceAutomaticBilling;
import obvatia.bl.customer.ProcessInactivateCustomerDeliverySchemes;
import obvatia.bl.customer.SettleSubcontractorRoutesProcessing;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.bl.delivery.ExportDeliveryNotes;
import obvatia.bl.delivery.ExportToGalaxie;
import obvatia.bl.delivery.ImportOrdersTVNO;
import obvatia.bl.delivery.PDSImportScheduledProcess;
import obvatia.bl.delivery.ProcessCleanUpNegativeDeliveryVariations;
import obvatia.bl.delivery.ProcessCreatePutUpDocs;
import obvatia.bl.delivery.ProcessGenerateGarmentDeliveryNotes;
import obvatia.bl.delivery.ProcessGenerateWeighingTickets;
import obvatia.bl.garment.ExportStockTransactionsInterface;
import obvatia.bl.garment.GarmentDispenserFactory;
import obvatia.bl.garment.InterfaceIndaut;
import obvatia.bl.garment.ProcessImportLctTransactions;
import obvatia.bl.message.MessageScheduledProcessService;
import obvatia.bl.price.band.RevenueBasePricing;
import obvatia.bl.pwb.HL7Interface;
import obvatia.bl.scan.FindItemsLostPerBU;
import obvatia.bl.scan.InterfaceSoilScan;
import obvatia.bl.scan.InternalValueCalculationProcess;
import obvatia.bl.scan.MarkItemsLostPerBU;
import obvatia.bl.scan.RemoveDuplicateFlag;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.ScansCleaning;
import obvatia.bl.scan.ScheduledProcessRunnerWithLog;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessStoreRouteChangesForSmartBarcodes;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.priceupdate.AnniversaryPriceUpdateProcess;
import obvatia.dal.session.DBToolSQLHelper;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.time.LocalDate;
import obvatia.bl.delivery.ProcessAutomaticRenewalFOCA;
import obvatia.bl.delivery.ProcessChippingRate;
import obvatia.bl.invgen.InvoiceGeneratorTurnoverForecast;
import obvatia.bl.invgen.InvoiceParametersForTurnoverDTO;
import obvatia.bl.message.MessageService;
import obvatia.bl.product.Product;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.bl.pwb.PWBMgr;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobBusinessUnit;
import obvatia.bl.billing.InvoiceJobGenerator;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.plant.PlantDepartment;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.SendReportsFromServer;
import java.sql.Time;
import java.text.DateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.dto.DTOCode;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.license.LicInfo;
import obvatia.util.ABSFolders;
import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Optional;
import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.exceptions.ApplicationServerMissingFromLicense;
import obvatia.exceptions.DuplicateLicenseException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.util.ABSEmailUtil;
import obvatia.util.LicenseUtils;
import java.text.SimpleDateFormat;
import obvatia.bl.HelperService;
import obvatia.bl.garment.CompressedImage;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.rest.client.dtos.peripheralagent.PeripheralAgentDTO;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.util.ABSRestUtils;
import jakarta.servlet.http.HttpServletRequest;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Registered as a Spring service bean. Besides the fields below, the class reaches sibling beans
 * on demand through Main.getBean or getBean, so most process classes are resolved only when their
 * case runs.
 */
@Service
@SuppressWarnings("unchecked")
public class ApplicationAccessService extends GenericService {

	private static final int NUMBER_OF_UNCOMPRESSED_IMAGES_TO_CHECK = 10;

	/**
	 * Log4j logger for this class. It is used for debug output in invoiceJob and compressImages,
	 * and for errors while filling peripheral devices or resolving the local host name.
	 */
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Stores plant process status. putStatusINPROGRESS runs before a process, and
	 * updateStatusForPlantProcessNewTrans runs at each exit of runProcessWithinTrans that stores a
	 * status.
	 */
	private PlantProcessService plantProcessService;
	/**
	 * Runs the count imports for processes 14 and 16 in the dispatch switch.
	 */
	private StockCountingService stockCountingService;
	/**
	 * Used only for the average calculation of standard deliveries in process 53.
	 */
	private ContractService contractService;
	/**
	 * Supplies the lookup of automatic flag 21 in createPrinterQueueRecord, whose failure is
	 * ignored there.
	 */
	private GarmentService garmentService;
	/**
	 * Processes each weighing ticket that processCompleteWeighingTickets collects for today and
	 * the plant.
	 */
	private DeliveryService deliveryService;
	/**
	 * Reads the invoice job schedules due on a date, job info and details, and the invoice
	 * frequencies per business unit or cluster for invoiceJob.
	 */
	private PDInvoiceJob pdInvoiceJob;
	/**
	 * Loads plant processes and runs many procedure-style processes straight from the dispatch
	 * switch. It also tells whether a process is already active and started for the current plant,
	 * which gates processes 155, 157, 160, 162, 174 and 178.
	 */
	private PDPlantProcess pdPlantProcess;
	private PDInvoiceJobBusinessUnit pdInvoiceJobBusinessUnit;
	/**
	 * Runs the int-returning procedures behind processes 92, 93, 97 and 104 and reads the invoice
	 * appendixes to print.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
	private PDLabelPrinter pdLabelPrinter;
	/**
	 * Creates print queue rows, reloads them before a print line is built, and updates single
	 * columns such as the default reason code.
	 */
	private PDPrintQueue pdPrintQueue;
	private PDUniqueItemFlag pdUniqueItemFlag;
	/**
	 * Resolves the invoiced business unit from customer and product IDs and lists bundle products.
	 */
	private PDProduct pdProduct;
	private PDUniqueORPack pdUniqueORPack;
	private PDCustomer pdCustomer;
	private PDDepartment pdDepartment;
	private PDDistributionPoint pdDistributionPoint;
	private PDReasonCode pdReasonCode;
	private PDClient pdClient;
	private PDCustomerActivities pdCustomerActivities;
	private PDWeighingTicket pdWeighingTicket;
	private PDWebUserGridSettings pdWebUserGridSettings;
	private PDAppServerClusterContent pdAppServerClusterContent;
	private PDAppServerCluster pdAppServerCluster;
	private PDDatabaseScriptExecution pdDatabaseScriptExecution;
	/**
	 * Gives the first business unit of a plant. Many process cases put that unit on the current or
	 * a dummy session before running.
	 */
	private PDBusinessUnit pdBusinessUnit;
	private PDUniqueItem pdUniqueItem;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	private PDWearerBudgetTransaction pdWearerBudgetTransaction;
	private PDContract pdContract;
	private PDDeliveryScan pdDeliveryScan;
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	private PDDatabaseScript pdDatabaseScript;
	private PDWebUserSearchSettings pdWebUserSearchSettings;
	private PDWearer pdWearer;
	private PDLanguage pdLanguage;
	private PDUserGroup pdUserGroup;
	private PDWorkOrder pdWorkOrder;
	private PDSortBatch pdSortBatch;
	private PDInvoiceJobSchedule pdInvoiceJobSchedule;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDRemitBatch pdRemitBatch;
	private PDPlant pdPlant;
	private PDProductFinishingMethod pdProductFinishingMethod;
	private PDResidentialItemScan pdResidentialItemScan;
	private PDDeliveryAverage pdDeliveryAverage;
	private PDPredefinedReport pdPredefinedReport;
	private PDApplicationServer pdApplicationServer;
	private PDWorkstation pdWorkstation;
	private PDSystemUserPreference pdSystemUserPreference;
	private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
	private PDDefaultWebGridSettings pdDefaultWebGridSettings;
	private PDSysUserProfile pdSysUserProfile;
	/**
	 * Stores uploaded licences and finds the latest licence overall or on other application
	 * servers.
	 */
	private PDLicenseInfo pdLicenseInfo;
	/**
	 * Holds one activation event per licence and application server, with a sequence number that
	 * storeLicenseInfoEventIfNeeded raises by one.
	 */
	private PDLicenseInfoEvent pdLicenseInfoEvent;
	private PDCustomerResidentialSettings pdCustomerResidentialSettings;
	private PDLabelLayout pdLabelLayout;
	private PDDialogs pdDialogs;
	/**
	 * Creates and updates the dialog use rows whose IDs the dialogUse map queues between open and
	 * close.
	 */
	private PDDialogUseLog pdDialogUseLog;
	private PDContact pdContact;
	private PDContactResolution pdContactResolution;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDWashingProcess pdWashingProcess;
	private PDMenu pdMenu;
	private PDMenuItem pdMenuItem;
	/**
	 * Keeps licence data in memory: the latest parsed licence and its key, dialogs per plant, and
	 * the environment and licence checks used on upload and activation.
	 */
	private ServerMgr serverMgr;
	/**
	 * Creates dummy sessions per plant. The static startNestedSession and endNestedSession calls
	 * make such a session current for a nested scope and then restore the previous one.
	 */
	private ServerSessionMgr serverSessionMgr;
	private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
	/**
	 * Host name and port of this server, used to find its registered application server row, plus
	 * the cached dialog list read by storePredefinedReportFixedInfo.
	 */
	private AppServerConfig appServerConfig;
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Reads system settings, globally or per plant, and module availability. Many branches change
	 * course on these values, for example pack-label printing, credit card gateway and log
	 * destination.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDTeleservicesExport pdTeleservicesExport;
	private PDCompressedImage pdCompressedImage;
	private PDWebServiceLog pdWebServiceLog;
	private PDPeripheralAgent pdPeripheralAgent;
	/**
	 * Runs the item processes 12, 13 and 29 of the dispatch switch.
	 */
	private UniqueItemProcessor uniqueItemProcessor;

	/**
	 * Collections.synchronizedMap synchronizes each single get, put or containsKey. The key comes
	 * from DialogUseLog.toDialogUseLogKey. Each list holds the database IDs and open times of
	 * dialog uses that are not yet closed, oldest first.
	 */
	private final Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * Hands an existing queue entry to the LabelPrintersManager bean without storing anything.
	 * createPrinterQueueRecord uses the same manager after it has created the row.
	 */
	public void printPrintQueueOnServer(PrintQueue printQueue, LabelPrinter labelPrinter) {
		Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
	}

	/**
	 * Shortest overload. It passes no issue date, garment sequence number 0 and no invoice
	 * business unit, and through the next overloads it prints ORS-type labels on the server.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity, null,
				0, freeofCharge);
	}

	/**
	 * Adds the issue date and garment sequence number. It passes a null invoice business unit, so
	 * the invoiced unit then comes from customer and product, or from the case-specific value
	 * chosen in the switch.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, boolean freeOfCharge)
			throws ServerArchipelException {
		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity,
				issueDate, garmentSequenceNumber, null, freeOfCharge);
	}

	/**
	 * Sets writeOrsLabelToAsciiFile to true. The full method then prints on the server instead of
	 * returning a print line, for label types 6, 7, 9 and 10 and for printers whose
	 * generate-print-file setting is not 1.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge) throws ServerArchipelException {
		return createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID, quantity,
				issueDate, garmentSequenceNumber, invoiceBU, freeOfCharge, true);
	}

	/**
	 * Builds and stores one PrintQueue row from po, which must match labelTypePrintQueue. Most
	 * cases cast po without checking; only type 2 checks the object kind and throws a localized
	 * ServerArchipelException for other kinds. The switch collects customer, wearer employment,
	 * product and reason code. After that the invoiced business unit is derived, the row is
	 * created, and the label is printed on the server or its print line is attached to the
	 * returned object.
	 */
	public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
			long labelLayoutID, int quantity, Date issueDate, int garmentSequenceNumber, BusinessUnit invoiceBU,
			boolean freeOfCharge, boolean writeOrsLabelToAsciiFile) throws ServerArchipelException {
		// A null object returns null before any printer is loaded or any row is created.
		if (po == null) { return null; }

		WearerEmployment wearerEmployment = null;

		// The printer is loaded first because its generate-print-file setting later decides, for
		// most label types, whether the label is printed now or returned as a line.
		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);

		PrintQueue printQueue = new PrintQueue();
		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
		printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
		printQueue.setLabelType(labelTypePrintQueue);
		printQueue.setQuantity(quantity);
		// Station number and business unit come from the current session, so a session with a
		// workstation code and a current business unit must exist. This unit is separate from the
		// invoiced business unit set after the switch.
		printQueue.setStationNumber(getSession().getWorkstationCode());
		printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
		printQueue.setProcessed(false);
		printQueue.setInvoiceNumber(0L);
		printQueue.setIssueDate(issueDate);
		printQueue.setGarmentSequenceNumber(garmentSequenceNumber);
		// Print queue type starts at 1. The branch for label types 6, 7 and 9 and the branch for
		// type 10 change it to 3.
		printQueue.setPrintQueueType(1);
		
		// Free of charge gives status 1, otherwise 0. These are the only two statuses this method
		// sets.
		if (freeOfCharge) {
			printQueue.setStatus(1);
		} else {
			printQueue.setStatus(0);
		}
		
		// customer stays null for type 10, for unlisted types, and for types 6, 7 and 9 unless
		// pack-label printing loads one. A null customer changes how the invoiced business unit is
		// resolved after the switch.
		Customer customer = null;
		UniqueItemPool ui = null;
		
		// Each case fills the fields its label type needs. Unlisted types, such as 5 or 8, reach
		// default and keep only the common fields set above.
		switch (labelTypePrintQueue) {
			case 1:
				// In case of a pool ITEM, another label is required for each item...
				// => print queue entry is one for one.

				UniqueItem uniqueItem = (UniqueItem) po.makeCopy();
				
				// A non-pool item reaches its customer through wearer employment and wearer, and a
				// pool item through getRelatedCustomer. An item of neither subclass leaves
				// customer null.
				if (uniqueItem instanceof UniqueItemNonPool) {
					wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) uniqueItem).getWearerEmployment().makeCopy();
					customer = wearerEmployment.getWearer().getCustomer();
				}

				if (uniqueItem instanceof UniqueItemPool) { 
					customer = uniqueItem.getRelatedCustomer();
				}
				
				printQueue.setUniqueItem(uniqueItem);
				printQueue.setProduct(uniqueItem.getProduct());
				printQueue.setSizeDefinition(uniqueItem.getSizeDefinition());
				// The reason code is taken from the item's fixed info and is null when the item
				// has none. A null reason code is filled with the default reason after printing.
				printQueue.setReasonCode(uniqueItem.getUniqueItemFixedInfo() != null ? uniqueItem.getUniqueItemFixedInfo().getReasonCode() : null);
				printQueue.setCustomerOwned(uniqueItem.isCustomerOwned());

				// Remove the flag of automatic flag 21 from the item, if that flag exists.
				
				Flag flag = null;
				
				// Looking up automatic flag 21 may throw. Any exception is ignored and only skips
				// the flag removal below, so the label is still queued.
				try {
					flag = garmentService.getFlagForAutomaticFlagID(21L);
				} catch (Exception e) { 
					// ignore any exception
				}
				
				// The flag is removed from this item by item ID and flag ID, and only when the
				// lookup above returned a flag.
				if (flag != null) { pdUniqueItemFlag.removeUniqueItemFlagForFlag(uniqueItem.getID(), flag.getID()); }
				
				break;
				
			// Accepts four object kinds. For non-pool and non-unique items the invoice business
			// unit is fetched here from customer and product. This case sets no product on the
			// queue, so that unit is the value the final else-branch stores after the switch.
			case 2:
				// Pass the wearer employment that concerns the transaction.

				if (po instanceof UniqueItemNonPool){
					wearerEmployment = (WearerEmployment) ((UniqueItemNonPool) po).getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), ((UniqueItemNonPool) po).getProduct().getID());
					printQueue.setCustomerOwned(((UniqueItemNonPool) po).isCustomerOwned());
				} else if (po instanceof NonUniqueItem) {
					wearerEmployment = (WearerEmployment) ((NonUniqueItem) po).getWearerInventory().getWearerEmployment().makeCopy();
					invoiceBU = pdProduct.getInvoiceBusinessUnit(wearerEmployment.getWearer().getCustomer().getID(), ((NonUniqueItem) po).getWearerInventory().getProduct().getID());

					ReasonCode reasonCode = ((NonUniqueItem) po).getReasonCode();					
					printQueue.setReasonCode(reasonCode);
					
					// An inventory trigger of 9 on the reason code marks the label as customer
					// owned. The non-unique item must carry a reason code, because it is read
					// without a null check.
					printQueue.setCustomerOwned(reasonCode.getInventoryTrigger() == 9);
				} else if (po instanceof WorkOrderLine) {
					WorkOrderLine workOrderLine = (WorkOrderLine) po;
					wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
					// Work order lines apply the same trigger-9 rule through the line's reason
					// code. They leave invoiceBU as the caller passed it.
					printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
				} else if (po instanceof WearerEmployment) {
					wearerEmployment = (WearerEmployment) po.makeCopy();
				} else {
					// Any other object kind is rejected with the localized message before a row is
					// written.
					throw new ServerArchipelException(getResourceBundle().getString("msgName_labels_can_be"), "");
				}

				// Every accepted branch has set wearerEmployment, so the customer is read through
				// it for all four kinds.
				customer = wearerEmployment.getWearer().getCustomer();
				break;

			// Work order line label. po is cast without checking, so it must be a WorkOrderLine.
			// Product, size and reason code come from the line, and trigger 9 again marks customer
			// ownership.
			case 3:
				WorkOrderLine workOrderLine = (WorkOrderLine) po;
				wearerEmployment = (WearerEmployment) workOrderLine.getWorkOrder().getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();

				printQueue.setProduct(workOrderLine.getProduct());
				printQueue.setSizeDefinition(workOrderLine.getSizeDefinition());
				printQueue.setReasonCode(workOrderLine.getReasonCode());
				printQueue.setCustomerOwned(workOrderLine.getReasonCode().getInventoryTrigger() == 9);
				break;

			// Non-unique item label. The item's own issue date and sequence number replace the
			// values the caller passed in.
			case 4: 
				NonUniqueItem nonUniqueItem = (NonUniqueItem) po;
				wearerEmployment = (WearerEmployment) nonUniqueItem.getWearerInventory().getWearerEmployment().makeCopy();
				customer = wearerEmployment.getWearer().getCustomer();
				
				printQueue.setProduct(nonUniqueItem.getWearerInventory().getProduct());
				printQueue.setSizeDefinition(nonUniqueItem.getWearerInventory().getSizeDefinition());
				printQueue.setIssueDate(nonUniqueItem.getIssueDate());
				printQueue.setGarmentSequenceNumber(nonUniqueItem.getSequenceNumber());
				// The reason code is loaded before it is stored on the queue and before its
				// inventory trigger is read two statements later.
				pdReasonCode.loadInfo(nonUniqueItem.getReasonCode());
				printQueue.setReasonCode(nonUniqueItem.getReasonCode());
				
				printQueue.setCustomerOwned(nonUniqueItem.getReasonCode().getInventoryTrigger() == 9);
				break;
				
			// Types 6 and 7 have no body of their own and fall through to 9, so all three build
			// the same pool label.
			case 6:

			case 7:
				
			case 9:
				
				// In case of a pool ITEM, another label is required for each item...
				// => print queue entry is one for one.

				ui = (UniqueItemPool) po.makeCopy();
				printQueue.setUniqueItem(ui);
				printQueue.setProduct(ui.getProduct());
				printQueue.setSizeDefinition(ui.getSizeDefinition());
				// Type 3 is used for these labels. After creation, the same set of label types 6,
				// 7, 9 and 10 also selects the ORS print path.
				printQueue.setPrintQueueType(3);
				
				// Pack-label printing defaults to 0, and a failed setting lookup is logged and
				// keeps 0. Customer, department and distribution point are then not loaded, and
				// customer stays null.
				int settingPackLabelPrinting = 0;
				try {
					settingPackLabelPrinting = systemSettingsAndModulesMgr.getIntSettingValue("PACKLABELPRINTING");
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					// don't print pack labels if setting isn't found
					settingPackLabelPrinting = 0;
				}
				
				if (settingPackLabelPrinting > 0) {
				    /*
					   	Load Customer, Department and DistributionPoint of the pack
				     */ 
					ArrayList<PersistentObject> al = pdUniqueORPack.getCustDepDistribPointForUniqueORPack(ui.getID());
					 
					// Formatter for the timing lines written only when scan extra-logging is
					// enabled in the database settings cache.
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy hh:mm:ss");
					if (databaseSettingsCache.isScansExtraloggingEnabled()) {
						ExceptionHandlerServer.addToLog("10. before loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));				
					}
					if (al != null && !al.isEmpty()) {
						customer = (Customer) al.get(0);
						pdCustomer.loadInfo(customer);
						Department dep = (Department) al.get(1);
						pdDepartment.loadInfo(dep);
						DistributionPoint dp = (DistributionPoint) al.get(2);
						pdDistributionPoint.load(dp);
						// The loaded department is attached to the distribution point before the
						// point is set on the item, so the item's distribution point carries its
						// department.
						dp.setDepartment(dep);
						ui.setDistributionPoint(dp);
						if (databaseSettingsCache.isScansExtraloggingEnabled()) {
							ExceptionHandlerServer.addToLog("10. after loading dep/dip  TIME: " + LocalDateTime.now().format(formatter));				
						}
					}
				}
				break;

			// Type 10 has no unique item. The ABC code and legacy code are overwritten on the
			// product object that po itself holds, so the caller's object changes too.
			case 10:
				OrLabelsPerWorkstation or = (OrLabelsPerWorkstation) po;

				// use the finishing method code as the product ABC code
				or.getProduct().setABCCode(or.getFinishingMethod().getCode());
				// use the finishing method description as the product legacy code
				or.getProduct().setLegacyProductCode(or.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
				
				printQueue.setUniqueItem(null);
				printQueue.setProduct(or.getProduct());
				printQueue.setSizeDefinition(or.getSize());
				printQueue.setPrintQueueType(3);
				printQueue.setSterilizationRun(or.getSterilizationRun());
				printQueue.setFinishingMethod(or.getFinishingMethod());
				break;
				
			// Curtain label. The customer comes from the curtain's distribution point and
			// department. Number, description and delivery point are loaded through a separate
			// distribution point with the same ID and then copied onto the curtain's own
			// distribution point.
			case 11:

				UniqueCurtain uniqueCurtain = (UniqueCurtain) po.makeCopy();
				customer = uniqueCurtain.getDistributionPoint().getDepartment().getCustomer();

				DistributionPoint dp = new DistributionPoint(uniqueCurtain.getDistributionPoint().getID());
				
				pdDistributionPoint.loadDepartmentInfo(dp);

				uniqueCurtain.getDistributionPoint().setDistributionPointNumber(dp.getDistributionPointNumber());
				uniqueCurtain.getDistributionPoint().setDescription(dp.getDescription());
				uniqueCurtain.getDistributionPoint().setDeliveryPoint(pdDeliveryPoint.getDeliveryPointForDistribPoint(uniqueCurtain.getDistributionPoint().getID()));
				pdDeliveryPoint.loadInfo(uniqueCurtain.getDistributionPoint().getDeliveryPoint());

				// The washing process is loaded only when the curtain has one.
				if (uniqueCurtain.getWashingProcess() != null) {
					pdWashingProcess.loadInfo(uniqueCurtain.getWashingProcess());
				}
				
				printQueue.setUniqueCurtain(uniqueCurtain);
				// Curtains set no product, so this unit is what the final else-branch stores.
				// Without a value from the caller, the session's current business unit is used.
				if (invoiceBU == null) { invoiceBU = getSession().getCurrentBusinessUnit();	}
				break;

			default:
				break;
		}

		// The invoiced BU for the printqueue is determined on customer and product level
		// when a product is set.
		if (customer != null && printQueue.getProduct() != null) {
			// With a product set, the invoiced unit is looked up by customer and product, and -1
			// is passed as customer ID when there is no customer. Only without a product does
			// invoiceBU apply, whether from the caller or from the switch. Example: a type 2 label
			// for a non-pool item stores the unit computed in case 2.
			printQueue.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(customer.getID(), printQueue.getProduct().getID(), true, false));
		} else if (customer == null && printQueue.getProduct() != null) {
			printQueue.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1L, printQueue.getProduct().getID(), true, false));
		} else {
			printQueue.setInvoicedBusinessUnit(invoiceBU);
		}
		
		// Customer and wearer employment may be null depending on the type. The row is created
		// only here, after all type-specific fields are set, and the returned ID is put back on
		// the object.
		printQueue.setCustomer(customer);
		printQueue.setWearerEmployment(wearerEmployment);
		printQueue.setID(pdPrintQueue.create(printQueue));

		// Types 6, 7, 9 and 10 ignore the printer's generate-print-file setting. They print on the
		// server or return the line depending only on writeOrsLabelToAsciiFile.
		if (printQueue.getLabelType() == 9 || printQueue.getLabelType() == 6
				|| printQueue.getLabelType() == 10 || printQueue.getLabelType() == 7) {
			if (writeOrsLabelToAsciiFile) {
				Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
			} else {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			}
		} else {
			// Other types return the print line whenever the printer's setting is 1. Otherwise
			// writeOrsLabelToAsciiFile chooses between printing on the server and returning the
			// line.
			if (labelPrinter.getGeneratePrintFile() == 1) {
				StringBuilder sb = getLineToPrintLabel(printQueue);
				printQueue.setStringBuilderToPrint(sb);
			} else {
				if (writeOrsLabelToAsciiFile) {
					getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
				} else {
					StringBuilder sb = getLineToPrintLabel(printQueue);
					printQueue.setStringBuilderToPrint(sb);
				}
			}
		}

		// After printing, a missing reason code is filled with the default reason, both on the
		// object and by a direct column update of the stored row. A default ID of 0 or below
		// leaves it empty.
		if (printQueue.getReasonCode() == null) {
			long rcID = pdReasonCode.getDefaultReasonForLabeling();
			
			if (rcID > 0) {
				printQueue.setReasonCode(new ReasonCode(rcID));
				pdPrintQueue.updateColumn("PrintQueue", "ReasonCode_ID", printQueue.getID(), rcID);
			}
		}

		return printQueue;
	}

	 /*
	  * Updates the status of the cluster content of the master application server of the process's cluster
	  */
	public void updateAppServerClusterContentStatus(PlantProcess plantProcess) throws ServerArchipelException {

		// masterAppServerId stays -1 when the process has no cluster or the loaded cluster has no
		// master server, and then nothing is stored.
		long masterAppServerId = -1;
		if (plantProcess.getAppServerCluster() != null) {
			pdAppServerCluster.loadInfo(plantProcess.getAppServerCluster());
			if (plantProcess.getAppServerCluster().getMasterApplicationServer() != null) {
				masterAppServerId = plantProcess.getAppServerCluster().getMasterApplicationServer().getID();
			}
		}
		if (masterAppServerId <= 0) { return; }
		// The content row is keyed by the master server ID and given actual status 4. An exception
		// from store is caught and dropped.
		AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
		appServerClusterContent.setAppServerCluster(plantProcess.getAppServerCluster());
		appServerClusterContent.setActualStatus(4);
		try {
			pdAppServerClusterContent.store(appServerClusterContent);
		} catch (Exception e) {}
	}
	
	/*
	 * Sends the given files by e-mail for the document type
	 */	
	public void sendEmail(Plant plant, List<String> listFilesToSend, int docType) throws ServerArchipelException {
		// Passes plant, file list and document type straight to SendDocumentsByEmail, with no
		// checks here.
		Main.getBean(SendDocumentsByEmail.class).sendEmailForDocType(plant, listFilesToSend, docType);
	}
	
	/**
	 * Runs one scheduled plant process chosen by its process ID. It returns the log job ID only
	 * for process 87; every other exit returns -1. Exceptions from the dispatched work propagate
	 * to the caller. Some of these paths, such as failures in cases 58, 90, 92, 93, 97 and 104,
	 * leave without storing a final status in this method.
	 */
	public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, 
		String reference, String comment) throws Exception {
		long absLogProcessJob_id = -1;
		// The process ID is narrowed to int so it can serve as the switch value.
		int col = (int) plantProcess.getProcess().getID();
		// One timestamp taken at the start marks every script execution record of this run.
		Timestamp lastRun = new Timestamp(ABSCalendar.getInstance().getTime().getTime());
		Timestamp plantprocessLastRun = null;
		// For process 69 the stored last-run time is read before putStatusINPROGRESS and is passed
		// to the import in case 69.
		if (col == 69) {
			pdPlantProcess.load(plantProcess);
			plantprocessLastRun = plantProcess.getLastRun();
		}
		// Process 74 is skipped entirely when the plant's delivery-scan clean-up setting is 0 or
		// below, or cannot be read. It then returns before the status is set to in progress.
		int cleanUpdeliveryScans = -1;
		if (col == 74) {
			try {
				if (plantProcess != null && plantProcess.getPlant() != null) {
					cleanUpdeliveryScans = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "CLEANUPDELIVERYSCANS");
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			}
			if (cleanUpdeliveryScans <= 0) {
				return absLogProcessJob_id;
			}
		}
		try {
			// If marking in progress throws ServerArchipelException, the message is logged with
			// the current time and the run is abandoned before any log job or script exists.
			plantProcessService.putStatusINPROGRESS(plantProcess, rescheduleProcess, appServerConfig.getApplicationServer());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLog(LocalDateTime.now() + " " + ex.getMessage());
			return absLogProcessJob_id;
		}
		// The created log job is stored on plantProcess, where later cases and the log files read
		// it. The return value is not used here.
		createAbsLogProcessJob(plantProcess, reference, comment, col);
		// Each script's active flag is reloaded from the database by script ID, so the checks
		// below see the stored state rather than the state at load time.
		if (plantProcess.getPreScript() != null) {
			plantProcess.getPreScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.getPreScript().getID()));
		}
		if (plantProcess.getScheduledScript() != null) {
			plantProcess.getScheduledScript().setActive(pdDatabaseScript.
				getActiveScript(plantProcess.getScheduledScript().getID()));
		}
		if (plantProcess.getPostScript() != null) {
			plantProcess.getPostScript().setActive(pdDatabaseScript.getActiveScript(plantProcess.
				getPostScript().getID()));
		}
		// An inactive script is only logged at level 2 and does not stop the run.
		if (plantProcess.getPreScript() != null && !plantProcess.getPreScript().isActive()) {
			ExceptionHandlerServer.addToLogOnly("Plant process pre-script " + plantProcess.getPreScript().getCode() + 
				" not active!", 2);
		}
		if (plantProcess.getScheduledScript() != null && !plantProcess.getScheduledScript().isActive()) {
			ExceptionHandlerServer.addToLogOnly("Plant process scheduled-script " + 
				plantProcess.getScheduledScript().getCode() + 
				" not active!", 2);
		}
		if (plantProcess.getPostScript() != null && !plantProcess.getPostScript().isActive()) {
			ExceptionHandlerServer.addToLogOnly("Plant process post-script " + plantProcess.getPostScript().getCode() + 
				" not active!", 2);
		}
		// Plant Process Pre Script
		if (plantProcess.getPreScript() != null && plantProcess.getPreScript().isActive()) {
			DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
			databaseScriptExecution.setResult(0);
			try {
				Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 1);
			} catch (Exception e) {
				databaseScriptExecution.setResult(1);
			}
			databaseScriptExecution.setDatabaseScript(plantProcess.getPreScript());
			databaseScriptExecution.setTimestamp(lastRun);
			pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
			if (databaseScriptExecution.getResult() == 1) {
				plantProcess.setStatus(4);
				plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
				return absLogProcessJob_id;
			}
		}
		// Both beans are fetched once for all cases. The POS bean serves cases 58 to 62, and the
		// SQ bean serves the status quo IDs and cases 30, 51 and 91.
		PosFinancialInterface posFinancialInterface = Main.getBean(PosFinancialInterface.class);
		StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
		// Dispatch on process ID. Several cases return early after storing status when the
		// delegated work set status 3 or 6, and the exact status checked differs per case. An
		// unknown ID does nothing and goes on to the post-script and final status.
		switch (col) {
			// Status quo scheduled processes
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 23:
			case 24:
			case 36:
			case 38:
			case 39:
			case 71:
			case 72:
			case 88:
			case 124:
			case 165:
				// These IDs and cases 30 and 51 share the same runSQ call. The process object
				// passed in is the only thing that tells them apart here.
				sqProcess.runSQ(plantProcess);
				break;
			case 12: // Put items in circulation
				uniqueItemProcessor.putItemsInCirculation(plantProcess);
				break;
			case 13: // Automatic replacement
				uniqueItemProcessor.putAutoReplacementFlag(plantProcess);
				break;
			case 14: // Import counts from HHT
				stockCountingService.importCountsFromHHt(plantProcess);
				break;
			case 15: // Anniversary Price Update Process
				Main.getBean(AnniversaryPriceUpdateProcess.class).run(plantProcess);
				break;
			case 16: // Import stockcounts from EasyMobidik
				stockCountingService.importStockCountsFromEasyMobiDik(plantProcess);
				break;
			case 17: // Export for line cards
				pdWearer.exportForLineCards(plantProcess);
				break;
			case 18: // Import soilcount files
				Main.getBean(ImportSoilCount.class).importSoilCountFiles(plantProcess);
				break;
			case 19: // Import Garment Dispensers SIMPLE
			case 20: // Import Garment Dispensers DETAILED
				// Both garment-dispenser imports take the plant's first business unit. It goes on
				// the caller's session only when that session lacks a unit or plant, and on the
				// nested dummy session in any case. The caller's session must exist, because it is
				// read before the dummy session is started.
				BusinessUnit businessUnit = pdBusinessUnit.
					getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				Session dummySessionImportGarmentDispenser = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				if (getSession().getCurrentBusinessUnit() == null || getSession().
					getCurrentBusinessUnit().getPlant() == null) {
					getSession().setBusinessUnit(businessUnit);					
				}
				GarmentDispenserFactory gd = GarmentDispenserFactory.getInstance();
				List<Integer> interfaces = gd.getAllInterfaces();
				ScheduledProcessRunnerWithLog sheduledProcessRunner = 
					Main.getBean(ScheduledProcessRunnerWithLog.class);
				ScheduledProcessLogFile log = null;	
				try {
					// The log is ended and the nested session closed in finally, so both happen
					// even when one interface throws.
					ServerSessionMgr.startNestedSession(dummySessionImportGarmentDispenser);
					dummySessionImportGarmentDispenser.setBusinessUnit(businessUnit);
					log = sheduledProcessRunner.getLog(plantProcess);
					// Every interface from the factory runs with this process ID, 19 or 20, and
					// shares the same log.
					for (Integer selectedInterface : interfaces) {
						sheduledProcessRunner.runProcess(plantProcess,
							gd.getGDInterface(col, selectedInterface.intValue()), log);
					}
					// The detailed import also runs interface 4
					if (col == 20) {
						sheduledProcessRunner.runProcess(plantProcess,
							gd.getGDInterface(col, 4), log);
					}
				} finally {
					sheduledProcessRunner.endLog(log);
					ServerSessionMgr.endNestedSession();
				}
				break;					
			case 21: // Send invoices by email
			case 22:
			case 25:
			case 138:
				// The e-mail process receives the process ID. Status 6 afterwards stores the
				// status and returns before the post-script.
				Main.getBean(EmailInvoicesProcess.class).sendInvoicesByEmail(plantProcess, col);
				if (plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			case 29: // SEASONAL
				uniqueItemProcessor.putSeasonalFlag(plantProcess);
				break;
			case 30:
				sqProcess.runSQ(plantProcess);
				break;
			case 31: // Rag after grace period
				{
				// The process is reloaded, then the session's business unit is replaced by the
				// plant's first unit, with a plant object carrying only the ID, before
				// ScanProcedures is initialized.
				pdPlantProcess.load(plantProcess);
				getSession().setBusinessUnit(pdBusinessUnit
					.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
				getSession().getCurrentBusinessUnit().setPlant(new Plant(plantProcess.getPlant().getID()));
				ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
				scanProcedures.initialize(plantProcess);
				scanProcedures.ragAfterGracePeriod();
				}
				break;
			case 32: //Sorting Software Interface Preparation
				pdPlantProcess.load(plantProcess);
				// Sort batch preparation runs only when the plant has the sorting-system module
				// and that module's value equals the string literal compared here. Otherwise this
				// process does nothing.
				if (systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess.getPlant().getCode(),
					ABSModules.SORTINGSYSTEM)) {
					if ("DVT".equals(systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess.getPlant().getCode(),
						ABSModules.SORTINGSYSTEM))) {
						pdSortBatch.runSortBatchPreparation(plantProcess.getPlant().getID());
					}
				}
				break;
			case 33: // Clean up scans Day procedures
				// Cases 33 and 34 share one clean-up call. The flag is true for 33 and false for
				// 34.
				Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, true);
				break;
			case 34: // Clean up scans Night procedures
				Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, false);
				break;
			case 35: // Turnover forecast process
				{
				// The forecast covers the current week only. The from-week and to-week are both
				// today's week number, the year comes from getYearNumberOfWeek, and skip is false.
				pdPlantProcess.load(plantProcess);
				
				Session ds = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(ds);
					int year = ABSDateUtils.getYearNumberOfWeek(LocalDate.now());
					int week = ABSDateUtils.getWeekNumber(LocalDate.now());
					generateTurnoverForecast(plantProcess.getPlant(), year, week, week, false);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				}
				break;				
			case 37:  // Internal value calculation
				{
				pdPlantProcess.load(plantProcess);
				// A dummy session is created for the plant but not started as a nested session
				// before the calculation runs.
				serverSessionMgr.createDummySession(plantProcess.getPlant());
				InternalValueCalculationProcess internalValueCalculationProcess = Main.getBean(InternalValueCalculationProcess.class); 
				internalValueCalculationProcess.initialize(plantProcess);
				internalValueCalculationProcess.runProcess();
				}
				break;
			case 40: // Import Oracle AR late charges
				Main.getBean(AccountReceivableOracle.class).importOracleAccountReceivableLateCharge(plantProcess);
				break;
			case 41: // Export Oracle AR customer info
				Main.getBean(AccountReceivableOracle.class).exportOracleAccountReceivableCustomerInfo(plantProcess);
				break;
			case 42: // Export Oracle AR invoice info
				Main.getBean(AccountReceivableOracle.class).exportOracleAccountReceivableInvoiceInfo(plantProcess);
				break;
			case 43: // Temporary wearer inventory rent stop
				pdUniqueItem.temporaryWearerInventoryRentStop(plantProcess);
				break;
			case 44: // Import payment conditions from Axapta
				{
				serverSessionMgr.createDummySession(plantProcess.getPlant());
				Main.getBean(AxaptaInterface.class).importPaymentConditionsFromFromAxapta(plantProcess);
				break;
				}
			case 45: // Import work orders from Axapta
				{
				serverSessionMgr.createDummySession(plantProcess.getPlant());
				Main.getBean(AxaptaInterface.class).importWorkOrdersFromAxapta(plantProcess);
				break;
				}
			case 46: // Export invoices to Axapta
				{
				serverSessionMgr.createDummySession(plantProcess.getPlant());
				Main.getBean(AxaptaInterface.class).exportInvoicesToAxapta(plantProcess);
				break;	
				}
			case 47: // Export stock transactions
				// Exports stock transactions with today as both start date and end date, false for
				// the flag and null for the last argument.
				Main.getBean(ExportStockTransactionsInterface.class).
					exportStockTransactions(plantProcess, false, Date.valueOf(LocalDate.now()), 
						Date.valueOf(LocalDate.now()), null);
				break;
			case 48: // Disable soil count per product
				pdPlantProcess.load(plantProcess);
				pdProductListPerCustomer.disableSoilCountPerProduct(plantProcess);
				break;
			case 49: // Import products from Axapta
				Main.getBean(AxaptaInterface.class).importProductsFromAxapta(plantProcess);
				break;
			case 50: // Move garments to original customer
				pdUniqueItemNonPool.moveGarmentToOriginalCustomer(plantProcess, getResourceBundle());
				break;
			case 51:
				sqProcess.runSQ(plantProcess);
				break;
			case 52: // Export to Docuware
				ExportToDocuware exportToDocuware = Main.getBean(ExportToDocuware.class);
				exportToDocuware.createIndexAndPDFFilesForProcess(plantProcess.getPlant());
				break;
			case 53: // Average calculation of standard deliveries
				contractService.averageCalculationStandardDeliveries(plantProcess);
				break;
			case 54: //Process to call method ExportToCobra
				Main.getBean(ExportToCobra.class).createExportFile(plantProcess.getPlant());
				break;
			case 55: // EXPORT INVOICES TO STRALFORS
				{
				Session dummySession = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession);
					Main.getBean(ExportInvoicesToStralfors.class).exportInvoices(-1L);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;	
				}
			case 56: // Wearer budgets
				pdWearerBudgetTransaction.processWearerBudget(plantProcess);
				break;
			case 57: // Export invoices to EDIFakt
				Main.getBean(EDIFaktSystem.class).exportInvoicesToEDIFaktOIO(null, plantProcess, 
					0, null, null, -1L, -1L, -1L, -1L, -1L, -1L, null, null, -1L);
				break;
			case 58: // POS financial export
				{
				// Only export type 1 checks the result. A false result becomes a
				// ServerArchipelException, which leaves this method without a final status update.
				// Types 2 to 5 in cases 59 to 62 ignore the result.
				boolean success = posFinancialInterface.export(1, 
					plantProcess.getPlant());
				if (!success) {
					throw new ServerArchipelException("POS process failed");
				}
				break;	
				}	
			case 59:
				{
				posFinancialInterface.export(2, plantProcess.getPlant());
				break;
				}
			case 60:
				{
				posFinancialInterface.export(3, plantProcess.getPlant());
				break;
				}
			case 61:
				{
				posFinancialInterface.export(4, plantProcess.getPlant());
				break;
				}
			case 62:
				{
				posFinancialInterface.export(5, plantProcess.getPlant());
				break;
				}
			case 64: // Update contract prices
				pdContract.updateContractPrices(plantProcess);
				break;
			case 65: // Automatic renewal contracts
				pdContract.automaticExtendContracts(plantProcess);
				break;
			case 66: // Import orders TVNO
			{
				// Same pattern as case 55: a dummy session for the plant is made current with
				// startNestedSession and ended in finally, so the caller's session is back even if
				// the import throws.
				Session dummySessionTvno = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySessionTvno);
					ImportOrdersTVNO importOrdersTVNO = Main.getBean(ImportOrdersTVNO.class); 
					importOrdersTVNO.initialize(plantProcess.getPlant());
					importOrdersTVNO.doImport();
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			 // Import PWB data
			case 67: 
			{
				// Runs on the caller's session without creating a dummy session.
				HL7Interface hL7Interface = Main.getBean(HL7Interface.class);
				hL7Interface.initialize(plantProcess.getPlant());
				hL7Interface.doImport();
				break;
			}
			case 68: // Export Delivery Notes
				ExportDeliveryNotes exportDeliveryNotes = Main.getBean(ExportDeliveryNotes.class);
				exportDeliveryNotes.initialize(plantProcess.getPlant());
				exportDeliveryNotes.exportDeliveryNote();
				break;
			case 69: // Import DW data
				// Two paths. Without a session, a nested dummy session gets the first business
				// unit and a workstation with ID -1 that allows all products and adding products
				// on delivery notes. With a session, only a missing unit, with its plant and
				// language, and a missing workstation or one with ID 0 or below are filled in.
				BusinessUnit bu = pdBusinessUnit.
					getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				if (getSession() == null) {
					Session dummySessionDW = 
						serverSessionMgr.createDummySession(plantProcess.getPlant());
					try {
						ServerSessionMgr.startNestedSession(dummySessionDW);
						dummySessionDW.setBusinessUnit(bu);
						Workstation dummyWorkstationDW = new Workstation(-1L);
						dummyWorkstationDW.setDelNoteAllowAllProducts(true);
						dummyWorkstationDW.setDelNoteAllowAddProducts(1);
						dummySessionDW.setWorkstation(dummyWorkstationDW);
						Main.getBean(ImportDWProcess.class).importDW(plantProcess, plantprocessLastRun);
					} finally {
						ServerSessionMgr.endNestedSession();
					}
				} else {
					if (getSession().getCurrentBusinessUnit() == null) {
						getSession().setBusinessUnit(bu);
						getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
						if (plantProcess.getPlant().getLanguage() != null) {
						    getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
						}
					}
					if (getSession().getWorkstation() == null || 
					    getSession().getWorkstation().getID() <= 0L) {
					    Workstation workstationDW;
					    if (getSession().getWorkstation() == null) {
					    	workstationDW = new Workstation(-1L);
					    } else {
					        workstationDW = getSession().getWorkstation();
					    }
					    workstationDW.setDelNoteAllowAllProducts(true);
					    workstationDW.setDelNoteAllowAddProducts(1);
					    getSession().setWorkstation(workstationDW);
					}
					Main.getBean(ImportDWProcess.class).importDW(plantProcess, plantprocessLastRun);
				}
				break;
			case 70: // Clean webservices log table
				// Removes web-service log rows using the plant's clean-day setting, which is 0
				// when it cannot be read. A result of 0 or more is written to the process log, and
				// -1 skips the log.
				int no = pdWebServiceLog.removeFromDate(retrieveCleanDaysSS());
				if (no > -1) {
					writeToLogProcessCleanUpLogs(plantProcess, no);
				}
				break;
			case 73: //Process Stock delivery
				pdPurchaseOrderHeader.processStockDelivery(plantProcess);
				if(plantProcess.getStatus() == 6){
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			case 74: // Clean old delivery scans
				// The setting read before the status change is reused as the clean-up argument,
				// and it is above 0 whenever this case is reached.
				pdDeliveryScan.cleanUpDeliveryScans(plantProcess, cleanUpdeliveryScans);
				break;
			case 75: // Invoice Jobs
			{
				// Caching under the invoice-job key is started before the invoice job runs.
				Transaction.startCaching(CacheManager.PROC_INVOICE_JOB);
				pdPlantProcess.load(plantProcess);
				BusinessUnit firstBU = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				pdBusinessUnit.loadInfo(firstBU);
				// The first unit, its plant and the plant's loaded language go on the session only
				// when it has no current unit. invoiceJob then opens its own nested session for
				// each business unit it generates.
				if (getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(firstBU);
					getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
					if (plantProcess.getPlant().getLanguage() != null) {
						pdLanguage.loadInfo(plantProcess.getPlant().getLanguage());
					    getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
					}
				}
				invoiceJob(plantProcess, firstBU);
				break;
			}
			case 76: // Check mount order availability process
				pdPlantProcess.load(plantProcess);
				// Same rule as case 75, without the language: the first unit and its plant are set
				// only when the session has no current unit.
				if (getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(
						pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
					getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
				}		
				pdWorkOrder.checkMountOrderAvailability(plantProcess);
				break;
			case 77:
			{
				// Cases 77 and 78 follow the two-path session handling of case 69 without the
				// workstation setup. Case 77 exports with the plant's language, and case 78
				// imports.
				BusinessUnit firstBUForExport = 
					pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				if (getSession() == null) {
					Session dummySessionExport = serverSessionMgr.createDummySession(plantProcess.getPlant());
					try {
						ServerSessionMgr.startNestedSession(dummySessionExport);
						dummySessionExport.setBusinessUnit(firstBUForExport);
						InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
						interfaceIndaut.initialize(plantProcess);
						interfaceIndaut.exportIndaut(plantProcess.getPlant().getLanguage());
					} finally {
						ServerSessionMgr.endNestedSession();
					}
				} else {
					if (getSession().getCurrentBusinessUnit() == null) {
						getSession().setBusinessUnit(firstBUForExport);
						getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
						if (plantProcess.getPlant().getLanguage() != null) {
						   getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
						}
					}
					InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
					interfaceIndaut.initialize(plantProcess);
					interfaceIndaut.exportIndaut(plantProcess.getPlant().getLanguage());
				}				
				break;
			}
			case 78:
			{
				BusinessUnit firstBUForImport = 
					pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				if (getSession() == null) {
					Session dummySessionImport = serverSessionMgr.createDummySession(plantProcess.getPlant());
					try {
						ServerSessionMgr.startNestedSession(dummySessionImport);
						dummySessionImport.setBusinessUnit(firstBUForImport);
						InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
						interfaceIndaut.initialize(plantProcess);
						interfaceIndaut.importIndaut();
					} finally {
						ServerSessionMgr.endNestedSession();
					}
				} else {
					if (getSession().getCurrentBusinessUnit() == null) {
						getSession().setBusinessUnit(firstBUForImport);
						getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
						if (plantProcess.getPlant().getLanguage() != null) {
						   getSession().setCurrentLanguage(plantProcess.getPlant().getLanguage());
						}
					}
					InterfaceIndaut interfaceIndaut = Main.getBean(InterfaceIndaut.class);
					interfaceIndaut.initialize(plantProcess);
					interfaceIndaut.importIndaut();
				}				
				break;
			}
			case 79: // Import soil scan files
			{
				InterfaceSoilScan interfaceSoilScan = Main.getBean(InterfaceSoilScan.class);
				interfaceSoilScan.importSoilScan(plantProcess);
				break;
			}		
			case 80: // Process Run Automatic Billing
				InterfaceAutomaticBilling automaticBillingInstance = Main.getBean(InterfaceAutomaticBilling.class);
				automaticBillingInstance.runProcess(plantProcess.getPlant());
				break;			
			case 81: // Import PDS Data
			{
				// Same two-path handling, with the first unit loaded before use. On an existing
				// session only the unit and plant are filled in, not the language.
				pdPlantProcess.load(plantProcess);
				BusinessUnit firstBusinessUnitOfPlant = 
					pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				pdBusinessUnit.loadInfo(firstBusinessUnitOfPlant);
				if (getSession() == null) {
					Session dummySessionImportPDS = serverSessionMgr.createDummySession(plantProcess.getPlant());
					try {
						ServerSessionMgr.startNestedSession(dummySessionImportPDS);
						dummySessionImportPDS.setBusinessUnit(firstBusinessUnitOfPlant);
						PDSImportScheduledProcess PDSImportScheduledProcess1 = Main.getBean(PDSImportScheduledProcess.class);
						PDSImportScheduledProcess1.initialize(plantProcess);
						PDSImportScheduledProcess1.importPDS();
					} finally {
						ServerSessionMgr.endNestedSession();
					}
				} else {
					if (getSession().getCurrentBusinessUnit() == null) {
						getSession().setBusinessUnit(firstBusinessUnitOfPlant);
						getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
					}				
					PDSImportScheduledProcess PDSImportScheduledProcess1 = Main.getBean(PDSImportScheduledProcess.class);
					PDSImportScheduledProcess1.initialize(plantProcess);
					PDSImportScheduledProcess1.importPDS();
				}
				break;
			}
			case 82:
				ProcessCleanUpLogs processCleanUpLogs = Main.getBean(ProcessCleanUpLogs.class);
				processCleanUpLogs.run(plantProcess);
				break;
			case 83: 
				Main.getBean(HTSFinancialStockTransactionProcessing.class).runCollectProcess(plantProcess);
				break;
			case 84: 
				Main.getBean(HTSFinancialStockTransactionProcessing.class).runExportProcess(plantProcess);
				break;
			case 85: //Settle WebCatalog Routes
				// Unlike cases 77 and 78, a nested dummy session is always used here, and the
				// plant is set on its first business unit.
				BusinessUnit firstBUSettle = 
					pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				pdBusinessUnit.loadInfo(firstBUSettle);
				Session dummySessionSettle = 
					serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySessionSettle);
					dummySessionSettle.setBusinessUnit(firstBUSettle);
					dummySessionSettle.getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
					SettleWebCatalogRoutesProcessing settleWebCatalogRoutesProcessing = 
						Main.getBean(SettleWebCatalogRoutesProcessing.class);
					settleWebCatalogRoutesProcessing.runProcess(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;			
			case 86: // Process clean-up wearers			
				ProcessCleanUpWearers processCleanUpWearers = Main.getBean(ProcessCleanUpWearers.class);
				processCleanUpWearers.initialize(plantProcess);
				processCleanUpWearers.run();
				break;
			case 87: // Revenue growth process
				// When no log job exists yet, one is created with workstation -1 and stored on the
				// process. This makes a log job ID available as the only return value other than
				// -1.
				if (plantProcess.getAbsLogProcessJob() == null) {
					LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
					ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
					contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
					contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
					contextAbsLogprocess.setWorkstationID(-1L);
					AbsLogProcessJob absLogProcessJob = 
						logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
					plantProcess.setAbsLogProcessJob(absLogProcessJob);
				}
				Main.getBean(BusinessIntelligenceProcessing.class).runRevenueGrowthProcess(plantProcess);
				if (plantProcess != null) {
					absLogProcessJob_id = plantProcess.getAbsLogProcessJob().getID();
				}
				break;
			case 90: // Plant Process Scheduled Script
				// Scheduled script. Unlike the pre-script and post-script, the record also keeps
				// the script text, reference and comment. A failure sets status 5 and throws with
				// the script's message, so this method stores no final status.
				if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isActive()) {
					DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
					databaseScriptExecution.setResult(0);
					String errMsg = "";
					try {
						Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 2);
					} catch (Exception e) {
						databaseScriptExecution.setResult(1);
						errMsg = e.getMessage();
					}
					databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
					databaseScriptExecution.setTimestamp(lastRun);
					databaseScriptExecution.setScript(plantProcess.getScheduledScript().getScript());
					databaseScriptExecution.setReference(reference);
					databaseScriptExecution.setComment(comment);
					pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
					if (databaseScriptExecution.getResult() == 1) {
						plantProcess.setStatus(5);
						throw new ServerArchipelException(errMsg);
					}
				}
				break;
			case 91: // Export invoices to Etra
				sqProcess.runExportInvoicesToEtra(plantProcess);
				break;
			case 92: { // WMU web sales import
				// The data-access call returns an int, and any non-zero value becomes an exception
				// carrying it. Cases 93, 97 and 104 apply the same rule.
				int imResult = processWmuWebSales(true, plantProcess.getID());
				if (imResult != 0) {
					throw new ServerArchipelException("Returned value " + imResult);
				}
				break;
			}
			case 93: { // WMU web sales export
				int exResult = processWmuWebSales(false, plantProcess.getID());
				if (exResult != 0) {
					throw new ServerArchipelException("Returned value " + exResult);
				}
				break;
			}
			case 94: //Export to Itella
				ProcessExportToItella processExportToItella = Main.getBean(ProcessExportToItella.class); 
				processExportToItella.run(plantProcess);
				break;
			case 95:
				ProcessCleanUpHistInvData processCleanUpHistInvData = Main.getBean(ProcessCleanUpHistInvData.class);
				processCleanUpHistInvData.run(plantProcess);
				break;
			case 96: // Import LCT transactions
				Main.getBean(ProcessImportLctTransactions.class).run(plantProcess);
				break;
			case 97: {
				// Generic purge process
				int purgeResult = genericPurge(plantProcess.getPlant().getID(), plantProcess.getID());
				if (purgeResult != 0) {
					throw new ServerArchipelException("Error running generic purge! Check logfile...");
				}
				break;
			}
			case 98: // Export credit card transactions to Orbital
				// The session gets the plant and first unit before the gateway check. A mismatch
				// sets status 3 inside checkCreditCardSettings and returns without storing status
				// here.
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				if (!checkCreditCardSettings(plantProcess)) {
					return absLogProcessJob_id;
				}
				Main.getBean(ProcessCreditCardTransactionOrbital.class).exportTransactions(plantProcess);
				break;
			case 99: // Import credit card transactions from Orbital
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				if (!checkCreditCardSettings(plantProcess)) {
					return absLogProcessJob_id;
				}
				Main.getBean(ProcessCreditCardTransactionOrbital.class).importTransactions(plantProcess);
				break;
			case 100:
				sendDNByEmail(plantProcess);
				break;
			case 101:
				sendCNByEmail(plantProcess);
				break;
			case 102:
				// Inactivate customer delivery schemes
				Main.getBean(ProcessInactivateCustomerDeliverySchemes.class).run(plantProcess);
				break;
			case 103:
				//Print Pick Orders
				Session dummySession103 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession103);					
					ProcessPrintPickOrders processPrintPickOrders =  Main.getBean(ProcessPrintPickOrders.class);
					processPrintPickOrders.run(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			case 104: {// Change the status of lost pool items
				int lossResult = processLossForPoolItems(plantProcess.getID());
				if (lossResult != 0) {
					throw new ServerArchipelException("Returned value " + lossResult);
				}
				break;
			}
			case 105: {
				// Generate finance charges
				Session dummySession105 = serverSessionMgr.createDummySession
					(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession105);
					StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
					statementGeneratorProcess.generateFinanceCharges(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}	
			case 106: {
				Session dummySession106 = serverSessionMgr.createDummySession
					(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession106);
					// Print and export statements
					StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
					// The process ID 106 is passed as the first argument. Case 114 passes 114 to
					// the same method after generating finance charges in the same nested session.
					statementGeneratorProcess.generatePrintAndExportStatements(106, plantProcess);
					} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 107: { // Export invoices to GP
				Session dummySession107 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession107);	
					pdPlantProcess.processExportInvoicesToGP(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 108: // Export invoices to PDF
				Session dummySession114 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());	
				try {
					ServerSessionMgr.startNestedSession(dummySession114);
					ProcessExportInvoicesToPDF processExportInvoicesToPDF = Main.getBean(ProcessExportInvoicesToPDF.class);
					processExportInvoicesToPDF.run(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;			
			case 109: {// Import customers on hold from GP
				Session dummySession109 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession109);	
					pdPlantProcess.processImportCustomersOnHoldFromGP(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 110: // Import sales item cost from GP
				Session dummySession110 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession110);	
					pdPlantProcess.processImportSalesItemCostFromGP(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			case 111: // Import direct sales items from GP
				Session dummySession111 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				try {
				ServerSessionMgr.startNestedSession(dummySession111);	
				pdPlantProcess.processImportDirectSalesItemFromGP(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			case 112:
				Session dummySession112 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession112);	
					pdPlantProcess.processExportDispatchedSalesItemToGP(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			case 113:
			{
				Session dummySession113 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession113);
					ProcessExportInvoicesSMG processExportInvoicesSMG = Main.getBean(ProcessExportInvoicesSMG.class);
					processExportInvoicesSMG.exportInvoices(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 114: {
				//Step 1 - Generate finance charges
				Session dummySession114b = serverSessionMgr.createDummySession(plantProcess.
					getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession114b);
					StatementGeneratorProcess proc = Main.getBean(StatementGeneratorProcess.class);
					proc.generateFinanceCharges(plantProcess);
					//Step 2 - Print and export the statements
					proc.generatePrintAndExportStatements(114, plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 115:
			// Email POD
				Session dummySession115 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession115);
					ProcessEmailPOD processEmailPOD = Main.getBean(ProcessEmailPOD.class);
					processEmailPOD.runScheduledProcess(plantProcess);					
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			case 116:
				processFillSizeRatio(plantProcess.getPlant().getID(), plantProcess.getID());
				break;
			case 117:
			{
				// Export documents to Saperion in PDF format.
				Session dummySession116 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession116);
					Main.getBean(ProcessSaperionPDFArchiving.class).doExport(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 118:
				processUpdateDeliveryVariationsLLG(plantProcess.getID());
				break;
			case 119:
				processScrutiny(plantProcess.getPlant().getID(), plantProcess.getID());
				break;
			case 120:
				processDetermineSlowFastMovers(plantProcess.getID());
				break;
			case 121: {
				// Complete weighing tickets
				Session dummySession119 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession119);
					processCompleteWeighingTickets(plantProcess.getPlant());
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}	
			case 122:
				processAddORDVToExistingPN(plantProcess.getPlant().getID());
				break;
			case 123:
				processAutoCompleteCleanroomCharges(plantProcess);
				break;
			case 125:
				processImportContractPurchaseOrder();
				break;
			case 126:
				processDeliveredQuantitiesPlannedData(plantProcess.getPlant().getID(), plantProcess.getID(), plantProcess.getSystemUserID());
				break;
			case 127:
				processRecalculateNormStockLevels(plantProcess);
				break;
			case 128:
				processRecalculateStandardDeliveries(plantProcess);
				break;
			case 129:
				processFillWeightBasedDeliveryHistory(plantProcess.getPlant().getID(), plantProcess.getSystemUserID(), plantProcess.getID());
				break;
			case 130:
				processSendContainerUsageReportByEmail(plantProcess);
				break;
			case 131: 
				processImportPERLStockCounts(plantProcess.getPlant().getID());
				break;
			case 132:
				processDeliveryEfficiencyCheck(plantProcess.getPlant().getID());
				break;
			case 133:
				processChargeToProductWeekly(plantProcess);
				break;
			case 134:
				processChargeToProductDaily(plantProcess);
				break;
			case 135:
				processCloseRemitBatchPortal();
				break;
			 case 136: {
				pdPlantProcess.processFillProdProcBufferSnapshot(plantProcess);
				break;
			}
			case 137: {
				//Settle Sub-Contractor Routes Process
				Session dummySessionSettleSubcontractorRoutes = 
						serverSessionMgr.createDummySession(plantProcess.getPlant());
				// Here the business unit is set on the dummy session before the session is started
				// as nested, the reverse of the order in case 85.
				BusinessUnit firstBUSettleSubcontractorRoutes = 
						pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				dummySessionSettleSubcontractorRoutes.setBusinessUnit(firstBUSettleSubcontractorRoutes);
				try {
					ServerSessionMgr.startNestedSession(dummySessionSettleSubcontractorRoutes);
					SettleSubcontractorRoutesProcessing settleSubcontractorRoutesProcessing = 
							Main.getBean(SettleSubcontractorRoutesProcessing.class);
					settleSubcontractorRoutesProcessing.runProcess(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 139: {
				processFillDeliveryAverage(plantProcess);
				break;
			}
			case 140: {
				processCreateResidentialInscan(plantProcess);
				break;
			}
			case 141: { 
				procesCalculateChippingRateStandardFormula(plantProcess);
				break;
			}
			case 142: { 
				procesCalculateChippingRateDeviatingFormula(plantProcess);
				break;
			}
			case 143: {
				processAutomaticRenewalFOCA(plantProcess);
				break;
			}
			case 144: {
				Main.getBean(SendDocumentsByEmail.class).sendEmail(plantProcess);
				break;
			}	
			case 145: {
				// Integrate USAePay gateway 
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				if (!checkCreditCardSettings(plantProcess)) {
					return absLogProcessJob_id;
				}
				Main.getBean(ProcessCreditCardTransactionUSAEPay.class).processCreditCardTransactions(plantProcess);
				break;
			}
			case 147: { // Finance charges and statements
				Session dummySession138 = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(dummySession138);
					StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
					statementGeneratorProcess.generateFinanceCharges(plantProcess);
					statementGeneratorProcess.generateStatements(plantProcess);
				} finally {
					ServerSessionMgr.endNestedSession();
				}
				break;
			}
			case 148: // Generate delivery lot
				pdPlantProcess.processGenerateDeliveryLot(plantProcess);
				break;
			case 149: // Route Status Control
				Main.getBean(ProcessFillRouteStatusControl.class).callFillRouteStatusControl(plantProcess);
				break;
			case 151: // Mark items lost per BU
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(MarkItemsLostPerBU.class));
				break;
			case 152: // Find items lost per BU
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(FindItemsLostPerBU.class));
				break;
			case 153: // Mark contacts as closed 
				markContactsAsClosed(plantProcess);
				break;
			case 154: // Export to Galaxie
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ExportToGalaxie.class));
				break;
			case 155: { // Create credit card transactions
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// Skipped while this process is already active for the current plant
				if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(155)) {
					Main.getBean(ProcessCreateCreditCardTransactions.class).doProcess(plantProcess);
				}
				if (plantProcess.getStatus() == 3) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			case 156: // Clean Up Lost Items Flags
				Main.getBean(ScheduledProcessRunnerWithLog.class).
					runProcess(plantProcess, Main.getBean(ProcessCleanUpLostItemsFlags.class));
				break;
			case 157: { // Process credit card transactions through the payment gateway
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// Skipped while this process is already active for the current plant
				if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(157)) {
					// The factory supplies the gateway implementation, which runs only while no
					// other run of process 157 is active for the plant.
					ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().
						processCreditCardTransactions(plantProcess);
				}
				if (plantProcess.getStatus() == 3) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			case 158: // Refresh credit card tokens
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				Main.getBean(ProcessRefreshCreditCardTokens.class).execute(plantProcess);
				break;
			case 159: // Generate work order replenishment
				Main.getBean(WorkOrderReplenismentProcessing.class).generateWorkOrderReplenishment(plantProcess);
				break;
			case 160: { // Import Vertex BCI tax response
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// Skipped while this process is already active for the current plant
				if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(160)) {
					Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess,
							Main.getBean(ProcessImportVertexBCITaxResponse.class));
				}
				if (plantProcess.getStatus() == 3) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			 // Automatic settlement
			case 161: {
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// As in the later cases from 161 onward, the session gets the plant's first unit
				// and, when it has no workstation or one with ID 0, the plant's first workstation
				// before the logged runner starts.
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, 
						Main.getBean(ProcessAutomaticSettlement.class));
				if (plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);  
					return absLogProcessJob_id;
				}
				break;
			}	
			case 162: { // Vertex address cleaning
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// Skipped while this process is already active for the current plant
				if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(162)) {
					Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess,
							Main.getBean(ProcessVertexAddressCleaning.class));
				}
				break;
			}
			case 163: { // Billing method 6 recalculation
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				Main.getBean(ScheduledProcessRunnerWithLog.class).
					runProcess(plantProcess, Main.getBean(ProcessBillingMethod6Recalculation.class));
				break;
			}
			case 164: // Automatic soil recalculation
				Main.getBean(ProcessAutoSoilRecalculation.class).doProcess(plantProcess);
				break;
			case 168: {// Generate garment delivery notes
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateGarmentDeliveryNotes.class));
				if (plantProcess.getStatus() == 3 || plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);  
					return absLogProcessJob_id;
				}
				break;
			}
			case 169: // Garment inventory movements 
				Main.getBean(ProcessWearerInventoryMovement.class).doProcess(plantProcess);
				break;
			case 170: {
				// Clean up negative delivery variations
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessCleanUpNegativeDeliveryVariations.class));	
				if (plantProcess.getStatus() == 3) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			case 171: { // Generate Route Control Items 
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessGenerateRouteControls.class));
				if (plantProcess.getStatus() == 3) { 
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			case 172:
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessTeleserviceImportContact.class));
				if (plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);  
					return absLogProcessJob_id;
				}
				break;
			case 173: // Process to export Teleservice Results
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessTeleserviceExport.class));
				if(plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);  
					return absLogProcessJob_id;
				}
				break;
			case 174: { // Store route changes for RFID items
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// Skipped while this process is already active for the current plant
				if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(174)) {
					Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess,
							Main.getBean(ProcessStoreRouteChangesForSmartBarcodes.class));
				}
				break;
			}
			case 175: //PROCESS create Put Up Docs
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, 
					Main.getBean(ProcessCreatePutUpDocs.class));
				if (plantProcess.getStatus() == 3 ||
					plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);  
					return absLogProcessJob_id;
				}
				break;
			case 176: //PROCESS create Delivery Docs
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, 
					Main.getBean(ProcessCreateDeliveryDocs.class));
				if (plantProcess.getStatus() == 3 ||
					plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);    
					return absLogProcessJob_id;
				}
				break;
			case 177: { // Automatic settlement previous week 
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).
					runProcess(plantProcess, Main.getBean(ProcessAutoSettlementPreviousWeek.class));
				if (plantProcess.getStatus() == 3 ||
					plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);  
					return absLogProcessJob_id;
				}
				break;
			}
			case 178: { // Small value write-off
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// Skipped while this process is already active for the current plant
				if (!pdPlantProcess.isProcessActiveAndStartedForCurrentPlant(178)) {
					Main.getBean(ProcessSmallValueWriteOff.class).execute(plantProcess);
				}
				break;
			}
			case 179:
				// ERP untaxed invoice import
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, 
					Main.getBean(ProcessERPImportUntaxedInvoices.class));
				if (plantProcess.getStatus() == 3 ||
					plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);    
					return absLogProcessJob_id;
				}
				break;
			case 180: // Remove duplicate flags 
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess,
						Main.getBean(RemoveDuplicateFlag.class));
				break;
			case 181:
				// Route finalization
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess,
					Main.getBean(ProcessRouteFinalization.class));
				break;
			case 182:
				// Clean up audit trail tables
				Main.getBean(DBToolSQLHelper.class).cleanupAuditTrailTables();
				break;
			case 183: 
				// Generate weighing tickets
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, 
					Main.getBean(ProcessGenerateWeighingTickets.class));
				if (plantProcess.getStatus() == 3 ||
					plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);    
					return absLogProcessJob_id;
				}
				break;
			case 184: { // Wearer Inventory Control - Enforce
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessWearerInventoryControlEnforce.class));	
				if (plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			case 185: { // Wearer Inventory Control - RAG
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessWearerInventoryControlRag.class));
				if (plantProcess.getStatus() == 6) {
					plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
					return absLogProcessJob_id;
				}
				break;
			}
			// Delegates without any session setup, like the few cases after it up to 188.
			case 186: // Revenue base pricing automatic price update
				Main.getBean(RevenueBasePricing.class).revenueBasePricingProcess(plantProcess);
				break;
			case 187: 
				// Generate delinquency report
				Main.getBean(MessageScheduledProcessService.class).generateReportAndFillMessageDetailsForDelinquencyLetter(plantProcess);
				break;
			case 188:
				// Flag container retare
				Main.getBean(FlagContainerRetareProcess.class).flagContainerRetareProcess(plantProcess);
				break;
			case 189: // Laundry bag charges
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, Main.getBean(ProcessLaundryBag.class));
				break;
			case 998: //Process: Import USPS Contract PO
				{
				Session dummySession148 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				BusinessUnit firstBU148 = 
					pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				dummySession148.setBusinessUnit(firstBU148);
				// The dummy session gets the first unit but is not started as nested. The system
				// user ID passed on is read from getSession().
				Main.getBean(ProcessUSPSImportExport.class).
					callImportContractPOProcedure(plantProcess, getSession().getSysUserProfile().getID());
				break;
			}
			case 999: // Process: Import USPS FedStripFile
				{
				Session dummySession149 = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				BusinessUnit firstBU149 = 
					pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				dummySession149.setBusinessUnit(firstBU149);
				Main.getBean(ProcessUSPSImportExport.class).
					callImportFedStripPOProcedure(plantProcess, getSession().getSysUserProfile().getID());
				break;
			}
			default:
				break;
		}
		// For the twelve IDs listed in isProcessForToLogAndReturn, status 3 or 6 after the switch
		// stores the status and skips the post-script.
		if (hasToLogAndReturn(plantProcess, col)) {
			plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
			return absLogProcessJob_id;
		}
		// Plant Process Post Script
		if (plantProcess.getPostScript() != null && plantProcess.getPostScript().isActive()) {
			// The post-script is recorded the same way as the pre-script, but a failure stores
			// status 5 instead of 4 before returning.
			DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
			databaseScriptExecution.setResult(0);
			try {
				Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 3);
			} catch (Exception e) {
				databaseScriptExecution.setResult(1);
			}
			databaseScriptExecution.setDatabaseScript(plantProcess.getPostScript());
			databaseScriptExecution.setTimestamp(lastRun);
			pdDatabaseScriptExecution.create(databaseScriptExecution, 
				plantProcess.getSystemUserID());
			if (databaseScriptExecution.getResult() == 1) {
				plantProcess.setStatus(5);
				plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
				return absLogProcessJob_id;
			}
		}
		// A status below 3 is replaced by 2, and 3 and above are stored unchanged. Either way the
		// final store uses the caller's rescheduling flag.
		if (plantProcess.getStatus() < 3) {
			plantProcess.setStatus(2);
			plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
		} else {
			plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
		}
		return absLogProcessJob_id;
	}

	/**
	 * Retrieve clean days ss.
	 *
	 * @return the int
	 */
	private int retrieveCleanDaysSS() {
        // Returns 0 when the lookup throws ServerArchipelException. The session's current business
        // unit must be set, because the plant is read from it.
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
        // The session is loaded from the process's plant only when it has no current business
        // unit. sendDNByEmail is static and never touches the session.
        if (getSession().getCurrentBusinessUnit() == null) {
            loadPlantAndBuInfoIntoCurrentSession(plantProcess);
        }

        // useMessageAgent(9, -1L) chooses between the message agent and direct e-mail. With the
        // agent the message details are filled and nothing is mailed here. Delivery notes use the
        // same check with the same arguments.
        if (Main.getBean(MessageService.class).useMessageAgent(9, -1L)) { // message agent
            // get the message details for all the cns and send them by message agent
            Main.getBean(MessageScheduledProcessService.class).fillMessageDetailsForCNList(plantProcess);;
            return;
        }
        // The process's log job is passed on. The last argument is false here and true for
        // delivery notes.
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
		// Both parts must hold: the process ID is in the fixed list and the status is 3 or 6.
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
		// Fixed set of twelve process IDs: 19, 20, 78, 86, 100, 101, 113, 127, 128, 130, 162 and
		// 163.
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
		// A log destination of -1 or below creates no log job at all, even when a reference is
		// given, and the method then stores null on the process.
		int settingVal = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());
		AbsLogProcessJob absLogProcessJob = null;

		// Eight process IDs get no automatic log job: 83, 90, 91, 92, 93, 104, 120 and 126.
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
				// Destination 2 sets writeAlsoInFile to true, and every other non-negative value
				// sets it to false.
				absLogProcessJob.setWriteAlsoInFile(settingVal == 2); // yes, log ALL in FILE, including the successful
																		// ops
			} else {
				ExceptionHandlerServer.addToLogOnly("absLogProcessJob is null - could not be created, please check!!!");
			}
		}

		// without a job so far, still create one when a reference is given, so that
		// the reference and comment are stored
		if (absLogProcessJob == null && settingVal > -1 && reference != null) {
			// This path also runs for the eight excluded IDs and when the first attempt returned
			// null, but only when a reference is given. The context additionally gets workstation
			// ID -1.
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(null);
			contextAbsLogprocess.setPlantID(plantProcess.getPlant().getID());
			contextAbsLogprocess.setPlantProcessID(plantProcess.getID());
			contextAbsLogprocess.setWorkstationID(-1L);

			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			absLogProcessJob.setWriteAlsoInFile(false); // log only in table here, not also in the file
		}

		// Reference and comment are written only when a reference is given, so a comment without a
		// reference is dropped.
		if (absLogProcessJob != null && reference != null) {
			writeReferenceAndCommentToDB(absLogProcessJob, reference, comment);
		}
		// The process always receives the result, which may be null, replacing any log job it held
		// before.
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
	    
		// Only a missing workstation or one with ID exactly 0 is replaced. A workstation with a
		// negative ID, such as the -1 dummy from case 69, is kept.
		if (getSession().getWorkstation() == null || getSession().getWorkstation().getID() == 0) {
			// The plant's first workstation code is looked up, and the workstation is then loaded
			// by that code.
			String workstationCode = pdWorkstation.getFirstWorkstationCode(plantID);

			Workstation dummyWorkstationDW = pdWorkstation.getWorkstation(workstationCode);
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
		// Reloads the process, then always replaces the session's business unit with the plant's
		// first unit, loaded, and sets the process's plant on it. Unlike the checks in cases 75
		// and 76, an existing unit is overwritten.
		pdPlantProcess.load(plantProcess);

		BusinessUnit bu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
		pdBusinessUnit.loadInfo(bu);
		getSession().setBusinessUnit(bu);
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
		// Reads the gateway setting for the process's plant. A session must exist, because its
		// locale selects the message bundle.
		int creditCardGateway = systemSettingsAndModulesMgr.getIntSettingValue(plantprocess.getPlant(), "CREDITCARDGATEWAY");

		long processId = plantprocess.getProcess().getID();

		ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardTransaction_Res", getSession().getLocale());

		// Two combinations are rejected: process 98 or 99 with gateway 1, and process 145 with
		// gateway 0. Every other pairing passes. Example: process 145 with gateway 2 returns true,
		// and process 98 with gateway 1 returns false.
		if (((processId == 99 || processId == 98) && creditCardGateway == 1)
				|| (processId == 145 && creditCardGateway == 0)) {
			ScheduledProcessLogFile logProcessing = null;
			long absLogProcessJobID = -1;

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
			// Status 3 is left on the process. runProcessWithinTrans then returns without storing
			// it.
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
		// All four conditions must hold: one of the two modules is present, the per-date setting
		// is true, FREEOFCHARGECPL equals 2, and the renewal setting is not 0. That renewal value
		// is then passed to renewContract.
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
		// Generates the forecast once per business unit of the plant, with the same parameter
		// object updated for each unit.
		InvoiceGeneratorTurnoverForecast invoiceGeneratorTurnoverForecast = Main.getBean(InvoiceGeneratorTurnoverForecast.class);
		InvoiceParametersForTurnoverDTO invoiceParamForTurnoverDTO = new InvoiceParametersForTurnoverDTO();
		invoiceParamForTurnoverDTO.setYear(year);
		invoiceParamForTurnoverDTO.setFromWeekNo(fromWeekNo);
		invoiceParamForTurnoverDTO.setToWeekNo(toWeekNo);
		invoiceParamForTurnoverDTO.setSkip(skip);
		// The session's current unit is set first but replaced for each unit in the loop below.
		invoiceParamForTurnoverDTO.setBusinessUnit(getSession().getCurrentBusinessUnit());
		invoiceParamForTurnoverDTO.setForecastDate(Date.valueOf(LocalDate.now()));
		invoiceParamForTurnoverDTO.setProcessingFileName("GenerateTurnoverForecast");

		SelectionCriteria sc = new SelectionCriteria();
		// Selects the business units whose plantID equals the plant's ID. The numeric arguments
		// follow the SelectionCriteria conventions used elsewhere in this class.
		sc.addCondition("plantID", 1, Long.valueOf(plant.getID()), 9);
		List<BusinessUnit> businessUnits = pdBusinessUnit.getCollection(sc);
		if (businessUnits != null && !businessUnits.isEmpty()) {
			Iterator<BusinessUnit> it = businessUnits.iterator();
			while (it.hasNext()) {
				BusinessUnit bu = it.next();
				// Each unit gets the plant object and becomes the session's current unit, so after
				// the loop the session is left on the last unit. A plant without units changes
				// nothing.
				bu.setPlant(plant);
				getSession().setBusinessUnit(bu);
				invoiceParamForTurnoverDTO.setBusinessUnit(bu);
				new ProxyCallbackProgressListener(null);
				// The customers to invoice for this unit are read with -1 as first argument and
				// the number range 0 to 999999999999, then passed to the generator with the
				// parameters.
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
		// Passes 2 as the formula argument; the standard variant below passes 1 to the same
		// method.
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
        // Returns the int from the data-access call unchanged. Case 104 treats anything other than
        // 0 as failure.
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
        // The flag is true for process 92 and false for 93. A non-zero result makes the dispatch
        // switch throw.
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
        // Case 97 throws a fixed message for any non-zero result.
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
		// Links the residential print queue item for this item ID to the client delivery note,
		// with no checks here.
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
		// Uses the session's workstation code as station number. The other choices pass through
		// unchanged.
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
		// Sets charge-patching to false and takes the station number from the session.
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
		// Keeps the station number given and sets charge-patching to false.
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
		// Sets fromWebApp to false, so the charging rules of the setting apply.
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
		// The setting defaults to 1, and a failed lookup is logged and also gives 1. With module
		// FAKT, labels are then charged only when no free labels remain.
		try {
			chargeResidentialLabels = systemSettingsAndModulesMgr.getIntSettingValue("CHARGERESIDENTIALLABELS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting EXPORTCHARSET");
			chargeResidentialLabels = 1;
		}

		// The setting is read before the null check, and a null object returns without touching
		// the client.
		if (po == null) {
			return null; // shouldn't happen
		}

		// po is cast without checking, so it must be a UniqueResidentialItem.
		UniqueResidentialItem uri = (UniqueResidentialItem) po;

		// The client is reread by ID, its details and customer are loaded, and
		// lockAndGetUpdateInfo is called before the free-label count may be changed and stored
		// below.
		Client client = pdClient.getClientByID(uri.getClient().getID());
		pdClient.loadDetails(client);
		pdCustomer.loadInfo(client.getCustomer());
		pdClient.lockAndGetUpdateInfo(client);

		// The customer's residential settings are loaded by customer ID and attached before the
		// print business unit is calculated from customer and product.
		CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
		pdCustomerResidentialSettings.load(crs);

		client.getCustomer().setCustomerResidentialSettings(crs);

		Product product = null;

		// Only product items supply a product. For other items null is passed to the business-unit
		// calculation.
		if (uri instanceof UniqueResidentialItemProduct) {
			product = ((UniqueResidentialItemProduct) uri).getProduct();
		}

		BusinessUnit businessUnitForPrintCalculated = Main.getBean(PWBMgr.class).calculateBusinessUnitForPrintingLabels(client.getCustomer(), product);

		BusinessUnit invoicedBU = null;

		long invoicedBU_ID = -1;

		// A unit ID above -1 from customer activities becomes the invoiced unit. -1 makes the
		// session's current unit the invoiced unit.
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

		// Without module FAKT the free-label count is never touched, and chargeable ends up false
		// whatever the setting is.
		if (hasModuleFakt) {
			// only with module FAKT the number of free of charge labels is altered

			if (client != null && client.getBillingInfo() != null) {
				// Free labels exist when the count is above 0. A client without billing info
				// counts as having none.
				existsFreeOfChargeLabels = client.getBillingInfo().getLabelsFreeOfCharge() > 0;
			}

			// Example with setting 3, a reprint and two free labels: no decrement, and the label
			// is charged. Example with setting 5, a new label, no free labels and
			// userSaysToInvoice false: no decrement and no charge.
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
				// Any other setting value keeps the initial values: charge true and no decrement.
				default:
					// keep charging
					break;
			}

			// if the label is free of charge and because free labels exists
			if (decrFreeOfCharge) { 
				// we decrement by one (this is transparent to the user - no message)
				client.getBillingInfo().setLabelsFreeOfCharge((client.getBillingInfo().getLabelsFreeOfCharge() - 1));
				pdClient.store(client);
			}
		}

		// Web-app requests are never charged. The free count may already have been lowered above.
		if (fromWebApp) {
			chargeLabel = false;
		}

		PrintQueueResidentialItem printQueue = new PrintQueueResidentialItem();

		LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
		pdLabelPrinter.load(labelPrinter);

		printQueue.setLabelPrinter(labelPrinter);
		printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));

		// The layout is loaded before it is put on the queue entry, unlike the general print queue
		// path, which only sets a layout with an ID.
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
		printQueue.setAmount(0.0);
		printQueue.setClientDeliveryNoteID(clientDeliveryNoteID);
		// do not charge, unless the logic says otherwise
		printQueue.setChargeable(hasModuleFakt && chargeLabel);
		// preprinted when the item is a product item
		printQueue.setPreprinted(uri instanceof UniqueResidentialItemProduct);
		// The patching flag is stored as 1 or 0.
		printQueue.setPatching(userSaysToChargePatching ? 1 : 0);
		// The ID returned by create is set on the object before the print line is built or the
		// label is printed.
		printQueue.setID(pdPrintQueueResidentialItem.create(printQueue));

		// Printer setting 1 or 2 returns the line to the caller, and any other value prints on the
		// server. The general print queue path treats only 1 that way.
		if (labelPrinter.getGeneratePrintFile() == 1 || labelPrinter.getGeneratePrintFile() == 2) {
			StringBuilder sb = getLineToPrintLabel(printQueue);
			printQueue.setStringBuilderToPrint(sb);
		} else {
			// trying to print
			Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter);
		}

		return printQueue;
	}

    /**
     * Returns a two-element list: index 0 holds the total page count as an Integer, and index 1
     * the exported file names. A failing lookup or export is logged and skipped, so the result
     * holds only successful exports. Example: appendixes of 3 and 2 pages give 5 and two file
     * names.
     */
    public ArrayList<?> exportInvoiceAppendixes(SendReportsFromServer sendReportsFromServer, InvoiceHeader ih, Language language, boolean filterOnCustomerLanguage, int copyNumber, String sysSettingWeighingUnit) {
        ArrayList<Object> returnedData = new ArrayList<>(2); // pageCount, pdfList
        int totalPages = 0;
        ArrayList<String> allPdfFiles = new ArrayList<>();

        List<InvoiceAppendix> appendixes = null;
        InvoiceAppendix invoiceAppendix = null;
        try {
            appendixes = retrieveInvoiceAppendixes(ih.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            appendixes = null;
        }
        if (appendixes != null && !appendixes.isEmpty()) {
            Iterator<InvoiceAppendix> itIa = appendixes.iterator();
            while (itIa.hasNext()) {
                invoiceAppendix = itIa.next();
                // appendix type 18 is only exported with the original, not with copies
                if ((invoiceAppendix.getInvoiceAppendixType() == 18) && copyNumber > 0) {
                    continue;
                }
                try {
                    String aFileName = sendReportsFromServer.exportInvoiceAppendix(ih, invoiceAppendix, language, filterOnCustomerLanguage, ih.getDebtor().getNumber(), sysSettingWeighingUnit, null);
                    // Only a non-blank file name counts. Its pages are read from the exporter
                    // right after that export and added to the total.
                    if (aFileName != null && !"".equalsIgnoreCase(aFileName.trim())) {
                        int aPages = sendReportsFromServer.getPageCount();
                        totalPages = totalPages + aPages;
                        allPdfFiles.add(aFileName);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                }
            }

        }
        returnedData.add(0, totalPages);
        returnedData.add(1, allPdfFiles);
        return returnedData;
    }

    private List<InvoiceAppendix> retrieveInvoiceAppendixes(long invoiceId) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts appendixes to report type 2, using the same SelectionCriteria argument pattern
        // as the other lookups in this class.
        sc.addCondition("reporttype", 2, 2, 9);
        return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceId, sc, true, false, false);
    }

    /**
     * Runs all invoice job schedules due today in a loop that removes each handled schedule, then
     * closes the handled schedules together, writes a summary and closes the job. A schedule whose
     * job has an SQ process gets status 6 and waits. When a pass reaches the end of the list, the
     * thread sleeps 300 seconds and starts again from the first entry. Errors are handled through
     * ExceptionHandlerServer, and the log file is ended in finally.
     */
    private void invoiceJob(PlantProcess plantprocess, BusinessUnit firstBU) throws ServerArchipelException {
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        ABSResourceBundle res = ABSResourceBundle.getBundle("InvoiceJob_Res", getSession().getLocale());
        Date startDate = Date.valueOf(LocalDate.now());
        boolean isCreateInvoice = false;
        // Get log directory from settings
        String invoiceJobLogDir = systemSettingsAndModulesMgr.getStringSettingValue(plantprocess.getPlant(), "INVOICEJOBLOGDIR");
        logger.debug("invoiceJobLogDir = " + invoiceJobLogDir);
        boolean settingStoreTestInvoiceJob = systemSettingsAndModulesMgr.getBooleanSettingValue(plantprocess.getPlant(), "STORETESTINVINVOICEJOB");

        int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
        long absLogProcessJobID = -1;
        // Same log-destination rule as elsewhere: the log job ID is used only for destination 0 or
        // 2 and above.
        if (settingLogDestination > -1 && settingLogDestination != 1) {
            AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
        }

        ScheduledProcessLogFile logProcessInvoiceJob = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 3, absLogProcessJobID, settingLogDestination);

        try {
            ArrayList<InvoiceJobSchedule> invoicejobSchedules = pdInvoiceJob.getInvoiceJobScheduleForProcess(startDate);

            ArrayList<InvoiceJobSchedule> invoicejobSchedules_copy = new ArrayList<>(); // in here we store the processed jobs to create the general log
            Hashtable<String, ArrayList<ScheduledProcessLogFile>> filesPerBU = new Hashtable<>(); // generated log files, keyed by e-mail address and invoice-job business unit id
            String folder = "";
            boolean existSQProcess = false;
            boolean useOldSQ = false;
            // i indexes the schedule handled next. It moves forward only past waiting schedules
            // and is reset to 0 after any schedule is handled.
            int i = 0;

            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgInvJob_processing"));
            logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("msgStartDateTime") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));

            // The loop ends normally only when every schedule has been removed, so a schedule that
            // keeps waiting on an SQ process keeps this thread in the sleep cycle.
            while (!invoicejobSchedules.isEmpty()) {
                InvoiceJobSchedule invoiceJobSchedule = invoicejobSchedules.get(i);
                InvoiceJob ij = new InvoiceJob(invoiceJobSchedule.getInvoiceJob().getID());
                pdInvoiceJobSchedule.load(invoiceJobSchedule);
                pdInvoiceJob.loadInfo(ij);
                // Invoice-related info is loaded only for schedules whose status is not 1 and
                // whose run type is 1.
                if (invoiceJobSchedule.getStatus() != 1 && invoiceJobSchedule.getTypeRun() == 1) {
                    pdInvoiceJobSchedule.loadInvoiceRelatedInfo(invoiceJobSchedule);
                }

                // Status 3 schedules are not generated again here. They go straight to the handled
                // list for the closing step.
                if (invoiceJobSchedule.getStatus() == 3) {
                    pdInvoiceJob.loadDetails(ij);
                    invoiceJobSchedule.setInvoiceJob(ij);
                    invoicejobSchedules_copy.add(invoiceJobSchedule);
                    // Removing the schedule at index i moves the next one into position i, so i is
                    // left unchanged here, unless it was the last one: then only skipped schedules
                    // remain and the pass starts again from the first element.
                    invoicejobSchedules.remove(invoiceJobSchedule);
                    if (invoicejobSchedules.size() == i) {
                        i = 0;
                    }
                } else {
                    //check if there is an SQ process

                    useOldSQ = ij.getInvoiceType() == 3 && invoiceJobSchedule.getTypeRun() == 0;

                    // The old SQ variant applies to invoice type 3 with run type 0. In that
                    // variant an existing SQ process does not hold the schedule back.
                    existSQProcess = pdPlantProcess.checkExistSQProcessForInvoiceJob(invoiceJobSchedule.getInvoiceJob(), useOldSQ);
                    if (existSQProcess && !useOldSQ) {
                        // update the status such that the schedule will pick up this one later.
                        Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(6L, invoiceJobSchedule);
                        // Example: three schedules all waiting take i to 1, 2, then 3. At 3 it
                        // equals the size, so the thread sleeps 300000 ms and i restarts at 0.
                        i++;
                        if (invoicejobSchedules.size() == i) {// wait 300 sec and go back to first element
                            Thread.sleep(300000);
                            i = 0;
                        }
                        continue;
                    }
                    // Status 2 is stored before generation. Status 3 follows only when
                    // isCreateInvoice ends up true.
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(2L, invoiceJobSchedule);
                    // Each processed unit overwrites isCreateInvoice, so its final value is the
                    // result of the last unit that was processed.
                    isCreateInvoice = false;
                    SelectionCriteria sc = new SelectionCriteria();
                    sc.addCondition("invoiceJob", 1, invoiceJobSchedule.getInvoiceJob().getID(), 9);
                    List<InvoiceJobBusinessUnit> invoiceJobBusinessUnits = pdInvoiceJobBusinessUnit.getCollection(sc);

                    if (invoiceJobBusinessUnits != null && !invoiceJobBusinessUnits.isEmpty()) {
                        pdInvoiceJob.loadDetails(ij);
                        logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + ij.getCode() + " " + (invoiceJobSchedule.getTypeRun() != 0 ? res.getString("msgStep1") : res.getString("msgGenerate")) + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
                        invoiceJobSchedule.setInvoiceJob(ij);
                        Iterator<InvoiceJobBusinessUnit> it = invoiceJobBusinessUnits.iterator();
                        while (it.hasNext()) {
                            InvoiceJobBusinessUnit ijbu = it.next();
                            // When no frequency exists for the unit but the job has a cluster, a
                            // cluster frequency other than 0 still lets the unit run.
                            boolean processForBU = pdInvoiceJob.getInvoiceFrequencyID(ijbu.getBusinessUnit().getID()) != -999L; // -999 means no invoice frequency found for this bu
                            if (!processForBU && invoiceJobSchedule.getInvoiceJob().getCluster() != null) { // check for cluster
                                processForBU = pdInvoiceJob.getInvoiceFrequencyFromCluster(invoiceJobSchedule.getInvoiceJob().getCluster().getID()) != 0L;
                            }
                            if (processForBU) {
                                Session ds = serverSessionMgr.createDummySession(ijbu.getBusinessUnit().getPlant());
                                try {
                                    ServerSessionMgr.startNestedSession(ds);
                                    ds.setBusinessUnit(ijbu.getBusinessUnit());
                                    InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                                    invoiceJobGenerator.setStartTimestamp(startTimestamp);
                                    isCreateInvoice = invoiceJobGenerator.generateInvoice(invoiceJobSchedule, ijbu, invoiceJobLogDir, absLogProcessJobID, settingStoreTestInvoiceJob);
                                    // combine the file lists of this business unit with the ones collected so far
                                    Hashtable<String, ArrayList<ScheduledProcessLogFile>> fbu = invoiceJobGenerator.getFilesPerBU();

                                    // Log files are merged under a key made of the e-mail address,
                                    // two pipe characters and the job unit ID, appending this
                                    // unit's files to those already collected.
                                    ArrayList<ScheduledProcessLogFile> files = null;
                                    if (filesPerBU.containsKey(ijbu.getEmailAddress() + "||" + ijbu.getID())) {
                                        files = filesPerBU.get(ijbu.getEmailAddress() + "||" + ijbu.getID());
                                    } else {
                                        files = new ArrayList<>();
                                    }
                                    if (fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()) != null) {
                                        files.addAll(fbu.get(ijbu.getEmailAddress() + "||" + ijbu.getID()));
                                    }
                                    filesPerBU.put(ijbu.getEmailAddress() + "||" + ijbu.getID(), files);
                                    // folder keeps the value from the last generator run and is
                                    // handed to the closing generator below.
                                    folder = invoiceJobGenerator.getFolder();
                                } finally {
                                    ServerSessionMgr.endNestedSession();
                                }

                            }
                        }
                    }

                    if (isCreateInvoice) {
                        Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(3L, invoiceJobSchedule); // done
                    }
                    // Every schedule reaching this point moves to the handled list whether or not
                    // invoices were created, and i restarts at 0.
                    invoicejobSchedules_copy.add(invoiceJobSchedule);
                    invoicejobSchedules.remove(invoiceJobSchedule);
                    i = 0;// take first element
                }

            }

            // Groups the handled schedules per invoice job for the summary.
            Hashtable<InvoiceJob, List<InvoiceJobSchedule>> allInvoiceJobSchedForInvJob = new Hashtable<>();
            // close the invoice-job (step 3)
            Iterator<InvoiceJobSchedule> iterInvoiceJobSched = invoicejobSchedules_copy.iterator();
            while (iterInvoiceJobSched.hasNext()) {
                InvoiceJobSchedule invoiceJobSched = iterInvoiceJobSched.next();
                // Schedules with a run type other than 0 and 2 get status 4, both in the database
                // and on the object, before closing.
                if (invoiceJobSched.getTypeRun() != 0 && invoiceJobSched.getTypeRun() != 2) {
                    Main.getBean(ApplicationAccessServiceProcessor.class).updateStatusInvoiceJobSchedule(4L, invoiceJobSched);
                    invoiceJobSched.setStatus((byte) 4);
                }

                List<InvoiceJobSchedule> invJobSchedForInvJob = new ArrayList<>();
                logProcessInvoiceJob.addMessageLinePlusNewLine(res.getString("titleInvoiceJob") + " " + invoiceJobSched.getInvoiceJob().getCode() + " " + res.getString("msgStep3") + " " + res.getString("msgStartAt") + " " + DateFormat.getDateTimeInstance().format(new Time(System.currentTimeMillis())));
                long invjobID = invoiceJobSched.getInvoiceJob().getID();
                // When a key with the same job ID exists, its list is fetched with the schedule's
                // own job object as key and the schedule is appended. Otherwise a new list is
                // started.
                Enumeration<InvoiceJob> allInvJob = allInvoiceJobSchedForInvJob.keys();
                while (allInvJob.hasMoreElements()) {
                    InvoiceJob invoiceJob = allInvJob.nextElement();
                    if (invjobID == invoiceJob.getID()) {
                        invJobSchedForInvJob = allInvoiceJobSchedForInvJob.get(invoiceJobSched.getInvoiceJob());
                    }
                }

                invJobSchedForInvJob.add(invoiceJobSched);
                allInvoiceJobSchedForInvJob.put(invoiceJobSched.getInvoiceJob(), invJobSchedForInvJob);
                pdInvoiceJobSchedule.updateAfterGeneratingProcess(invoiceJobSched);
            }
            // Summary and closing run in one more nested session on the process's plant, with the
            // first business unit passed in from case 75.
            Session ds = serverSessionMgr.createDummySession(plantprocess.getPlant());
            try {
                ServerSessionMgr.startNestedSession(ds);
                ds.setBusinessUnit(firstBU);
                InvoiceJobGenerator invoiceJobGenerator = Main.getBean(InvoiceJobGenerator.class);
                invoiceJobGenerator.writeSummary(startTimestamp, allInvoiceJobSchedForInvJob, invoiceJobLogDir, absLogProcessJobID);
                if (filesPerBU != null) {
                    invoiceJobGenerator.setFilesPerBU(filesPerBU);
                }
                invoiceJobGenerator.setFolder(folder);
                invoiceJobGenerator.closeInvoiceJob(invoicejobSchedules_copy, logProcessInvoiceJob, settingStoreTestInvoiceJob);
            } finally {
                ServerSessionMgr.endNestedSession();
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            // The log file is ended in every case, and a failure while ending it is reported
            // separately.
            try {
                if (logProcessInvoiceJob != null) {
                    logProcessInvoiceJob.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, " ");
            }
        }

    }

    private void processImportContractPurchaseOrder() throws SQLException {
        pdPurchaseOrderHeader.processImportContractPurchaseOrder();
    }

    private void processCloseRemitBatchPortal() throws ServerArchipelException {
        pdRemitBatch.closeAllRemitBatchPortal();
    }

    private void processDeliveredQuantitiesPlannedData(long plantId, long plantProcessId, long systemUserId) throws SQLException {
        pdDeliveryHistory.processDeliveredQuantitiesPlannedData(plantId, plantProcessId, systemUserId);
    }

    private void processRecalculateNormStockLevels(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateNormStockLevels(plantprocess);
    }

    private void processRecalculateStandardDeliveries(PlantProcess plantprocess) throws SQLException, ServerArchipelException {
        pdDeliveryHistory.processRecalculateStandardDeliveries(plantprocess);
    }

    private void processFillSizeRatio(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillSizeRatio(plantId, plantProcessId);
    }

    private void processUpdateDeliveryVariationsLLG(long plantProcessId) throws SQLException {
        // Passes only the process ID to processUpdateDeliveryDate.
        pdPlantProcess.processUpdateDeliveryDate(plantProcessId);
    }

    private void processScrutiny(long plantId, long plantProcessId) throws SQLException {
        pdPlantProcess.processScrutiny(plantId, plantProcessId);
    }

    private void processAddORDVToExistingPN(long plantId) throws SQLException {
        pdPlantProcess.processAddORDVToExistingPN(plantId);
    }

    private void processAutoCompleteCleanroomCharges(PlantProcess plantProcess) throws SQLException, ServerArchipelException {
        pdPlantProcess.processAutoCompleteCleanroomCharges(plantProcess);
    }

    public PrintQueueResidentialItem createResidentialPrinterQueueRecordFromWeb(PersistentObject po, long labelPrinterID, long labelLayoutID, long clientDeliveryNoteID, int quantity, String stationNumber) throws ServerArchipelException {
        // Creates a residential record from the web: not a reprint, no invoicing or patching
        // request, and fromWebApp true, so it is never charged.
        return createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID, quantity, false, false, false, stationNumber, true);
    }

    private void processDetermineSlowFastMovers(long plantProcessId) throws SQLException {
        pdPlantProcess.processDetermineSlowFastMovers(plantProcessId);
    }

    /**
     * Loads all plant departments onto the plant only when none are present, then processes each
     * ticket returned for today and the plant through deliveryService. An exception stops the loop
     * at that ticket and goes to ExceptionHandlerServer.handle.
     */
    public void processCompleteWeighingTickets(Plant plant) throws ServerArchipelException {
        try {
            if (ABSCollectionsUtils.isEmpty(plant.getAllPlantDepartments())) {
                plant.setAllPlantDepartments(genericLoadAll(plant.getID(), PlantDepartment.class));
            }

            List<WeighingTicket> weighingTicketsNotProcessed = pdWeighingTicket.getCollectionForCleanUpAndBlockForUpdate(Date.valueOf(LocalDate.now()), plant.getID());
            for (WeighingTicket weighingTicket: weighingTicketsNotProcessed) {
                deliveryService.processWeighingTicketWithinTrans(weighingTicket);
            }
        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Upsert per web user and page: an existing row gets the new value and is stored, otherwise a
     * new row is created. Errors go to ExceptionHandlerServer.handle.
     */
    public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
        try {
            WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
            if (wugs != null){
                wugs.setValue(value);
                pdWebUserGridSettings.store(wugs);
            } else {
                wugs = new WebUserGridSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setValue(value);
                pdWebUserGridSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Same upsert as the grid settings, keyed by web user, page and property.
     */
    public void saveWebUserSearchSettings(long webUserID, String page, String property, String value) throws ServerArchipelException {
        try {
            WebUserSearchSettings wugs = pdWebUserSearchSettings.getByWebUserIDPageAndProperty(webUserID, page, property);
            if (wugs != null){
                wugs.setValue(value);
                pdWebUserSearchSettings.store(wugs);
            } else {
                wugs = new WebUserSearchSettings();
                wugs.setWebUser(new WEBUser(webUserID));
                wugs.setPage(page);
                wugs.setProperty(property);
                wugs.setValue(value);
                pdWebUserSearchSettings.create(wugs);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void processFillWeightBasedDeliveryHistory(long plantId, long systemUserID, long plantProcessId) throws SQLException {
        pdPlantProcess.processFillWeightBasedDeliveryHistory(plantId, systemUserID, plantProcessId);

    }

  /**
   * General queue entries of types 6, 7, 9 and 10 get the ORS line from the entry as it is, and
   * other types are first reloaded from the database. Any other IPrintQueue is cast to the
   * residential type, so only these two kinds are accepted.
   */
  public StringBuilder getLineToPrintLabel(IPrintQueue printQueue) throws ServerArchipelException {

    if (printQueue instanceof PrintQueue) {
      pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());
      // label types 6, 7, 9 and 10 are printed with the ORS line
      if (((PrintQueue) printQueue).getLabelType() == 6
              || ((PrintQueue) printQueue).getLabelType() == 7
              || ((PrintQueue) printQueue).getLabelType() == 10
              || ((PrintQueue) printQueue).getLabelType() == 9) {
        return Main.getBean(LabelPrintersManager.class).getLineToPrintLabelORS((PrintQueue) printQueue,
                printQueue.getLabelPrinter());
      } else {
        // Reloading replaces the in-memory fields with the stored ones before the line is built.
        pdPrintQueue.load((PrintQueue) printQueue);
        return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueue) printQueue,
                printQueue.getLabelPrinter());
      }

    } else {
      // Residential items load their extra print information first, then the printer.
      pdPrintQueueResidentialItem.loadAdditionalPrintInformation((PrintQueueResidentialItem) printQueue);
      pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());
      return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueueResidentialItem) printQueue,
              printQueue.getLabelPrinter());

    }
  }

  /**
   * Write Reference and Comment to DB.
   */
  public void writeReferenceAndCommentToDB(AbsLogProcessJob absLogProcessJob,  String reference, String comment) throws ServerArchipelException {
    // Needs a log job with a positive ID and a non-null reference, otherwise nothing is written.
    LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
    long absLogProcessJobId = absLogProcessJob.getID();

    if (absLogProcessJobId > 0L && reference != null) {
      try {
        // One new part is created under the job. It receives the reference line first, then the
        // comment lines, all with level argument 1.
        AbsLogProcessJobPart p = new AbsLogProcessJobPart();
        p.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobId));
        p = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(p);

        // write reference
        logProcessJob.writeAbsProcessLogLineToDB(p.getID(), reference, 1);

        // write comment
        String msg = comment;
        // A comment without line breaks becomes one line, otherwise it is split at each newline.
        // Example: a, newline, b, newline gives lines a, b and a final empty line, because the
        // remainder after the last newline is written too. A null comment writes nothing.
        if (msg != null && !msg.contains("\n")) {
          logProcessJob.writeAbsProcessLogLineToDB(p.getID(), comment, 1);
        } else {
          while (msg != null && msg.contains("\n")) {
            int pos = msg.indexOf('\n');
            String str = msg.substring(0, pos);
            logProcessJob.writeAbsProcessLogLineToDB(p.getID(), str, 1);
            msg = msg.substring(pos + 1);
          }
          if (msg != null) {
            logProcessJob.writeAbsProcessLogLineToDB(p.getID(), msg, 1);
          }
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Write End timestamp when the method to execute the Plantprocess is ready.
   *
   * @param absLogProcessJobId
   */
  public void onProcessExecFinally(long absLogProcessJobId) {
    // Only positive IDs are updated, so the -1 that runProcessWithinTrans usually returns does
    // nothing here.
    if (absLogProcessJobId > 0L) {
      Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobId);
    }
  }

  private static void processSendContainerUsageReportByEmail(PlantProcess plantprocess) throws Exception {

    // Uses message type 20 for the agent check. With the agent the report is generated and the
    // message details are filled; otherwise the reports are e-mailed with the process's log job.
    if (Main.getBean(MessageService.class).useMessageAgent(20, -1L)) {
      Main.getBean(MessageScheduledProcessService.class).generateReportAndFillMessageDetailsForContainerUsage(plantprocess);
    } else {
      Main.getBean(SendContainerUsageReportsByEmail.class).sendReportsByEmail(plantprocess,
              plantprocess.getAbsLogProcessJob(), false);
    }
  }

  private void processImportPERLStockCounts(long plantId) throws Exception {
    pdPlantProcess.processImportPERLStockCounts(plantId);
  }

  private void processDeliveryEfficiencyCheck(long plantId) throws Exception {
    pdPlantProcess.processDeliveryEfficiencyCheck(plantId);
  }

  private void processChargeToProductWeekly(PlantProcess plantprocess) throws Exception {
    pdPlantProcess.processChargeToProductWeekly(plantprocess);
  }

  private void processChargeToProductDaily(PlantProcess plantprocess) throws Exception {
    pdPlantProcess.processChargeToProductDaily(plantprocess);
  }

  /**
   * Checks if a Dialog is licensed for a plant.
   *
   * @param dialogCode the code of the Dialog to check for
   * @param plantID    the plant ID
   */
  public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID) {
    boolean licensed = false;
    // A null or empty code is never licensed.
    if (dialogCode != null && !dialogCode.isEmpty()) {
      List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(plantID);
      // The first licensed dialog with an equal code decides. A non-demo dialog is licensed, and a
      // demo is licensed until one day after its end date.
      for (Dialogs licensedDialog : licensedDialogs) {
        if (licensedDialog.getCode().equals(dialogCode)) {
          if (licensedDialog.isDemo()) {
            java.util.Date demoEndDate = licensedDialog.getDemoEndDate();
            Calendar cal = ABSCalendar.getInstance();
            // The full end timestamp is kept and one day is added, and the result must not be
            // before now. Example: an end date at midnight of the 10th stays licensed until
            // midnight of the 11th.
            cal.clear();
            cal.setTime(demoEndDate);
            // the demo is still valid on its end date
            cal.add(Calendar.DAY_OF_YEAR, 1);
            Calendar currentDate = ABSCalendar.getInstance();
            if (cal.before(currentDate)) {
              // An expired demo breaks without setting licensed, so later entries with the same
              // code are not checked.
              break;
            }
          }
          licensed = true;
          break;
        }
      }
    }
    return licensed;
  }

  /**
   * Checks if there are plants assigned to a workflow that should be licensed to run a Dialog
   * but are not.
   *
   * @param dialogCode        the Dialog code
   * @param plantIDs         the list containing the IDs of plants assigned to a Workflow
   * @return a list containing plants not licensed for the given Workflow
   * @throws ServerArchipelException
   */
  private List<DTOCode> getPlantsNotLicensedForWorkflowDialog(String dialogCode, List<Long> plantIDs) throws ServerArchipelException{
    // Each unlicensed plant ID becomes a code-and-name entry. A null or empty ID list gives an
    // empty result.
    List<DTOCode> plantsNotLicensed = new ArrayList<>();
    if (plantIDs != null && !plantIDs.isEmpty()) {
      for (Long plantID : plantIDs) {
        if ( !isWorkflowDialogLicensedForPlant(dialogCode, plantID) ) {
          plantsNotLicensed.add(pdPlant.getPlantCodeAndNameByID(plantID));
        }
      }
    }
    return plantsNotLicensed;
  }

  /**
   * Checks if there are plants assigned to the provided workflows that should be licensed to run the corresponding
   * Dialogs but are not
   *
   * @param dialogCodes       the list of Dialog codes associated with the provided Workflows
   * @param plantIDs         the list containing the IDs of the plants assigned to those Workflows
   * @return a map containing pairs of the code of the Dialog associated with a Workflow and
   * the plants assigned to that workflow not being licensed for it
   * @throws ServerArchipelException
   */
  public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException{
    // Only dialogs with at least one unlicensed plant get an entry. Null or empty inputs give an
    // empty map.
    Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<>();
    if (dialogCodes != null && !dialogCodes.isEmpty() && plantIDs != null && !plantIDs.isEmpty()) {
      for (String dialogCode : dialogCodes) {
        List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog(dialogCode, plantIDs);
        if (notLicensedPlantIDs != null && !notLicensedPlantIDs.isEmpty()) {
          notLicensedDialogs.put(dialogCode, notLicensedPlantIDs);
        }
      }
    }
    return notLicensedDialogs;
  }

  public ArrayList dynamicGetAllBundleProducts(SelectionCriteria sc, long productID, String shortDesc) throws ServerArchipelException {
    ArrayList bundleProductsList = new ArrayList();
    ArrayList productsAndSizeList = pdProduct.dynamicGetBundleProductsCollection(sc, productID, shortDesc);
    // With begin row 0 the data-access list is returned as it is. For other pages each product row
    // is expanded into one bundle product per finishing method.
    if (sc.getBeginRow() == 0) {
      return productsAndSizeList;
    }

    long previousProductID = -1;
    List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<>();
    for (BundleProduct product : (ArrayList<BundleProduct>)productsAndSizeList) {
      // Finishing methods are fetched again only when the product ID differs from the previous
      // row. Example: rows for products 5, 5 and 7 fetch twice, and the second row of 5 reuses the
      // first list.
      if (previousProductID != product.getID()) {
        // get list of finishing methods
        productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods(product.getID());
      }
      previousProductID = product.getID();
      for (ProductFinishingMethod productFinishingMethod : productFinishingMethodList) {
        // A product with no finishing methods adds nothing to the result.
        BundleProduct bundleProduct = createNewBundleProduct(product, productFinishingMethod);
        bundleProductsList.add(bundleProduct);
      }
    }
    return bundleProductsList;
  }

  public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID) throws ServerArchipelException {
    return pdProduct.dynamicGetBundleProductsCollectionForCustomer(sc, customerID);
  }

  /**
   * Copies ID, pack flag, code, description in the session language, short description and only
   * the first product size, so the product must carry at least one size.
   */
  private BundleProduct createNewBundleProduct(BundleProduct product, ProductFinishingMethod productFinishingMethod){
    BundleProduct bundleProduct = new BundleProduct(product.getID());
    bundleProduct.setPack(product.isPack());
    bundleProduct.setCode(product.getCode());
    bundleProduct.addDescription(product.getDescription(getSession().getCurrentLanguage()));
    bundleProduct.setShortDescription(product.getShortDescription());
    bundleProduct.addProductSize(product.getAllProductSizes().get(0));
    bundleProduct.addProductFinishingMethod(productFinishingMethod);
    return bundleProduct;
  }

  private void processCreateResidentialInscan(PlantProcess plantprocess)
      throws SQLException, ServerArchipelException {
    pdResidentialItemScan.processCreateResidentialInscan(plantprocess);
  }

  private void processFillDeliveryAverage(PlantProcess plantprocess)
      throws SQLException, ServerArchipelException {
    pdDeliveryAverage.processFillDeliveryAverage(plantprocess);
  }

  /**
   * fixedInfo is read in groups of five: dialog code, report file name and three descriptions. A
   * trailing partial group is ignored; for example, 12 entries give two groups. Each group whose
   * code matches a cached dialog, ignoring case, is written.
   */
  public void storePredefinedReportFixedInfo(String[] fixedInfo, long systemUserID, Timestamp currentTime)
      throws ServerArchipelException {
    List<PredefinedReport> dbPredefinedReports = genericGetAll(null, PredefinedReport.class);
    List<Dialogs> dbDialogs = appServerConfig.getDbCachedDialogs();
    for (Dialogs dialog: dbDialogs) {
      for (int i = 0; i<fixedInfo.length/5; i++) {
        if (dialog.getCode().equalsIgnoreCase(fixedInfo[i*5 + 0])) {
          PredefinedReport fixedPredefinedReport = new PredefinedReport();

          fixedPredefinedReport.setID(-1L);
          fixedPredefinedReport.setRptFileName(fixedInfo[i*5 + 1]);
          fixedPredefinedReport.setNlDescription(fixedInfo[i*5 + 2]);
          fixedPredefinedReport.setEnDescription(fixedInfo[i*5 + 3]);
          fixedPredefinedReport.setGeDescription(fixedInfo[i*5 + 4]);
          fixedPredefinedReport.setSystemUserID(systemUserID);
          fixedPredefinedReport.setTimestamp(currentTime);
          fixedPredefinedReport.setDialogs(new Dialogs(dialog.getID()));

          // Existing reports come from the list read once at the start. A match on dialog ID and
          // file name, ignoring case, supplies its ID, so the row is stored instead of created.
          Optional<PredefinedReport> optionalPrefReport = dbPredefinedReports.stream().filter(dbPredifReport -> dbPredifReport.getDialogs().getID() == dialog.getID() &&
              dbPredifReport.getRptFileName().equalsIgnoreCase(fixedPredefinedReport.getRptFileName())).findFirst();
          if(optionalPrefReport.isPresent()) {
            fixedPredefinedReport.setID(optionalPrefReport.get().getID());
          }
          if(fixedPredefinedReport.getID() > 0) {
            pdPredefinedReport.storeInfo(fixedPredefinedReport);
          } else {
            pdPredefinedReport.createInfo(fixedPredefinedReport);
          }
        }
      }
    }
  }

  public void setInactiveDialogs(LicInfo licInfo) throws ServerArchipelException, SQLException {
    ArrayList<Dialogs> dlgs = new ArrayList<Dialogs>();
    // Collects the dialogs of every module of every plant in the licence. If none are found,
    // nothing is changed.
    for (int i = 0; i < licInfo.getPlants().size(); i++) {
      PlantInfo plantInfo = licInfo.getPlants().get(i);
      for (int j = 0; j < plantInfo.getModuleList().size(); j++) {
        obvatia.bl.Module module = plantInfo.getModule(j);
        dlgs.addAll(module.getDialogList());
      }
    }

    if (dlgs.isEmpty()) {
      return;
    }

    boolean isDeliveryNote = false;
    // build up csv of allowed dialog codes list
    StringBuilder strCodes = new StringBuilder();
    // Builds a quoted, comma-separated list of distinct codes in order of first appearance, for
    // example 'A','B','C'. Each code is compared with all earlier entries to drop duplicates.
    ABSStringUtils.concatenateStringsToStringBuilder(strCodes, new String[]{"'" + dlgs.get(0).getCode() + "'"});
    for (int i = 1; i < dlgs.size(); i++) {
      String dlgCode = dlgs.get(i).getCode();
      boolean found = false;
      for (int j = 0; j < i; j++) {
        if (dlgCode.equals(dlgs.get(j).getCode())) {
          found = true;
          break;
        }
      }
      if (!found) {
        ABSStringUtils.concatenateStringsToStringBuilder(strCodes, new String[]{",'" + dlgCode + "'"});
      } else {
        continue;
      }
      // isDeliveryNote becomes true once a later distinct code is exactly DeliveryNote. It is
      // passed along with the code list.
      if (!isDeliveryNote) {
        isDeliveryNote = "DeliveryNote".equals(dlgCode);
      }
    }

    // Updates using the licensed code list and the delivery-note flag, then calls
    // deleteFromFlagOptions.
    pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense(isDeliveryNote, strCodes);
    pdApplicationServer.deleteFromFlagOptions();
  }

  /**
   * This method will load the workstation and its plant based on its code
   *
   * @param workstationCode
   */
  public Workstation getWorkstationForLoginWebMobileUser(String workstationCode) {
    // Any exception, including one caused by a missing workstation, is logged with the code and
    // rethrown as InvalidWebServiceWorkstationException.
    Workstation ws = null;
    try {
      ws = pdWorkstation.getWorkstation(workstationCode, false);
      // The plant of the workstation's business unit is loaded before the workstation is returned.
      pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
      return ws;
    } catch (Exception e) {
      ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + workstationCode);
      throw new InvalidWebServiceWorkstationException(e);
    }
  }

  /**
   * Method used to perform DB consistency checks
   */
  public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
    // Returns null on ServerArchipelException, which is only logged.
    try {
      return pdApplicationServer.getDBConsistencyCheck();
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return null;
    }
  }

  public List<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException {
    List<PlantProcess> al = null;
    try {
      SelectionCriteria sc = new SelectionCriteria();
      // Selects processes of the given cluster that are active. al stays null when the lookup
      // throws.
      sc.addCondition("APPSERVERCLUSTER_ID", 1, Long.valueOf(appServerClusterId), 9);
      sc.addCondition("active", 1, Boolean.valueOf(true), 9);

      al = pdPlantProcess.getCollection(sc);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load"));
    }
    return al;
  }

  /**
   * Returns the ID of the registered application server for the given host and port, or -1 on failure.
   *
   * @param hostName
   * @param serverPort
   */
  public long getApplicationServerID(String hostName, int serverPort) {
    ApplicationServer myAppServer = null;
    try {
      // The host name is upper-cased before the lookup. A lookup that throws
      // ServerArchipelException, or finds no server, gives -1.
      myAppServer = pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return -1L;
    }
    return myAppServer == null ? -1L : myAppServer.getID();
  }

  /**
   * This method will return the folder containing SQL files
   *
   * @param forCreateDatabase
   * @throws ServerArchipelException
   */
  public File getDirectoryName(boolean forCreateDatabase) throws ServerArchipelException {
    // Starts from an empty-path File, which is returned if the folder lookup throws before
    // reassignment. The create-database folder replaces the scripts folder when requested.
    File dir = new File("");
    try {
      String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
      if (forCreateDatabase) {
        dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
      }
      dir = new File(dirName);
      // A path that is not a directory throws inside the try, and the exception is handed to
      // ExceptionHandlerServer.handle below.
      if (!dir.isDirectory()) {
        throw new ServerArchipelException("Directory " + dirName + " not found.", "");
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }
    return dir;
  }

  /**
   * This method will return the path to the last SQL file in the given folder whose name starts with the template
   *
   * @param dir
   * @param templateFileName the name of the template file
   * @throws ServerArchipelException
   */
  public String getFileName(File dir, String templateFileName) throws ServerArchipelException {
    String fileName = null;
    final String template = templateFileName;
    try {
      FilenameFilter ff = (dir1, name) -> name.toLowerCase().startsWith(template.toLowerCase())
          && name.toLowerCase().endsWith(".sql");
      // Example: template abc with files ABC_01.sql and abc_02.sql in the folder returns the
      // folder path, the separator and abc_02.sql. No match throws inside the try and leaves
      // fileName null.
      String[] files = dir.list(ff);
      if (files == null || files.length <= 0) {
        throw new ServerArchipelException("No file starting with " + templateFileName + " found.", "");
      }
      // File.list gives no order, so the names are sorted (ignoring case, as the filter) and the
      // last one is used, joined to dir with the platform separator.
      Arrays.sort(files, String.CASE_INSENSITIVE_ORDER);
      fileName = dir + String.valueOf(File.separatorChar) + files[files.length - 1];
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }
    return fileName;
  }

  /**
   * Writes one log record of type 8 and priority 2 with four lines: server host and port with
   * client IP, port and unit code; workstation, user and session UUID; the item ID; and the stack
   * element.
   */
  public void logNoPackdeterminedelivery(Session session, String logSource, StackTraceElement threadElement,
      UniqueItem uniqueItem) {
    String result = null;

    // prepare the PDAppServer info for logging
    String serverName = appServerConfig.getHostName();
    int serverPort = appServerConfig.getPortNumber();

    // prepare the session info for logging
    List<Object> sessionList = new ArrayList<>(Arrays
        .asList(new Serializable[] { "", Integer.valueOf(0), "" }));

    // Without a session the placeholders are an empty string, 0 and an empty string. With a
    // session its current business unit must be set, because its code is read.
    if (session != null) {
      sessionList = new ArrayList<>(Arrays.asList(new Serializable[] { session.getIPAddress(),
          Integer.valueOf(session.getPortClient()), session.getCurrentBusinessUnit().getCode() }));
    }

    // prepare the log info
    result = String.format("[ APPCONTEXT= %s : %d ] / %s", serverName, Integer.valueOf(serverPort),
        String.format("[ %s : %d ] / [ %s ]", sessionList.toArray())) + "\n";

    // prepare the user sessions info for logging
    String userSessionIdentifFmt = "%1$d / %2$d / %3$s";
    // Without a session the user line reads 0 / 0 / null. A session without workstation or user
    // shows -1 for that part.
    String userSessionIdentif = String.format(userSessionIdentifFmt, Long.valueOf(0L), Long.valueOf(0L), null);
    if (session != null) {
      long workstationID = session.getWorkstation() != null ? session.getWorkstation().getID() : -1L;
      long systemUserID = session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1L;
      userSessionIdentif = String.format(userSessionIdentifFmt, Long.valueOf(workstationID),
          Long.valueOf(systemUserID), session.getSessionUUID());
    }
    result += String.format("[ USERCONTEXT= %s ]", userSessionIdentif) + "\n";
    result += String.format("[ PARAMLST= %s ]",
        String.format("%d", Long.valueOf(uniqueItem != null ? uniqueItem.getID() : -1L))) + "\n";
    result += String.format("[ STACKTRACE= %s ]", threadElement.toString()) + "\n";

    // log the result of the service into ABSLOG
    AbsLog absLog = new AbsLog();
    absLog.setLogType(8);
    absLog.setLogSource(logSource);
    absLog.setPriority(2);
    // The plant is attached only when the session's unit has a plant with a positive ID.
    if (session != null && session.getCurrentBusinessUnit() != null
        && session.getCurrentBusinessUnit().getPlant() != null
        && session.getCurrentBusinessUnit().getPlant().getID() > 0L) {
      absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
    }
    absLog.setMessage(result);
    try {
      // A failed insert is only logged and does not reach the caller.
      genericCreate(absLog);
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "Unable to LOG record into ABSLOG for logNoPackdeterminedelivery()");
    }
  }

  /**
   * This helper method will save a screen settings object containing a map of preferences for
   * the current logged in user. Preferences with a value are stored when they already exist in the database
   * and created otherwise; the language preference is saved as well when it is set
   * @param susDTO
   * @throws ServerArchipelException
   */
  public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
    // Preferences with a null value are skipped. The others are tied to the session user, then
    // stored when their ID is positive or created otherwise.
    for ( SystemUserPreference sup : susDTO.getSystemUserPreferences().values() ){
      if ( sup.getValue()!=null ) {
        sup.setSystemUserID(getSession().getSysUserProfile().getID());
        if (sup.getID() > 0L) {
          pdSystemUserPreference.storeInfo(sup);
        } else {
          pdSystemUserPreference.create(sup);
        }
      }
    }
    // The language is updated only when the DTO carries a language code.
    if (susDTO.getLanguageCode()!=null){
      pdSysUserProfile.updateLanguageFromSystemUser(susDTO.getLanguageCode());
    }
  }

  /**
   * This helper method will load the screen settings object containing the map of preferences and the
   * language code of the current logged in user
   * @throws ServerArchipelException
   */
  public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
    SystemUserSettingsDTO susDTO = new SystemUserSettingsDTO();
    // Preferences come from a static lookup by user ID, and the language from a lookup by user
    // name.
    susDTO.setSystemUserPreferences(PDSystemUserPreference.getSystemUserPreferences(getSession().getSysUserProfile().getID()));
    susDTO.setLanguageCode(pdSysUserProfile.getLanguageFromSystemUser( getSession().getSysUserProfile().getName() ).getCode());
    return susDTO;
  }

	public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
		try {
			// Looks up by session user and component. An existing row only receives the new value;
			// otherwise the argument itself gets the user ID and is created.
			long systemUserID = this.getSession().getSysUserProfile().getID();
			SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings.findGridSettingsBySystemUserAndPage
				(systemUserID, systemUserGridSettings.getComponent());
			if (existingSystemUserGridSettings != null) {
				existingSystemUserGridSettings.setValue(systemUserGridSettings.getValue());
				pdSystemUserWebGridSettings.store(existingSystemUserGridSettings);
			}
			else {
				systemUserGridSettings.setSystemUserID(systemUserID);
				pdSystemUserWebGridSettings.create(systemUserGridSettings);
			}
		}
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
		try {

			// see if a default record exists and update it, or else create it
			long defaultWebGridSettingId;

			// The default row for the component is updated or created, then the value is written
			// to all users' rows for that component.
			defaultWebGridSettingId = pdDefaultWebGridSettings.findGridSettingsByPage(systemUserGridSettings.getComponent());
			DefaultWebGridSettings defaultWebGridSettings = new DefaultWebGridSettings();
			defaultWebGridSettings.setComponent(systemUserGridSettings.getComponent());
			defaultWebGridSettings.setValue(systemUserGridSettings.getValue());
			// An ID of 0 or below means no default row exists yet.
			if (defaultWebGridSettingId > 0) {
				defaultWebGridSettings.setID(defaultWebGridSettingId);
				pdDefaultWebGridSettings.store(defaultWebGridSettings);
			}
			else {
				pdDefaultWebGridSettings.create(defaultWebGridSettings);
			}

			// update for ALL users
			pdSystemUserWebGridSettings.updateGridSettingsForAllUsers(systemUserGridSettings.getComponent(),
					systemUserGridSettings.getValue());
		}
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}


	public long storeFileLicenseIntoDatabase(String compressedLicense, String licenseFilename, String remark, boolean storeLicenseInfoEventIfNeeded)
			throws ServerArchipelException {
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());

		LicenseInfo licenseInfo = new LicenseInfo();

		// For file name format 0, a yyyyMMddHHmm stamp is inserted before the last dot, so the
		// name must contain a dot. Example: License.ini becomes License followed by twelve digits
		// and .ini.
		if (LicenseUtils.getLicenseFileNameFormat(licenseFilename) == 0) {
			// insert a timestamp before the file extension
			String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(now);
			int position = licenseFilename.lastIndexOf('.');
			licenseFilename = licenseFilename.substring(0, position) + timestamp + licenseFilename.substring(position);
		}

		licenseInfo.setLicenseFilename(licenseFilename);
		licenseInfo.setCreationTimestamp(now);
		licenseInfo.setRemark(remark);
		licenseInfo.setCompressedLicense(compressedLicense);

		// The licence row is created first, so its ID exists before any event refers to it.
		pdLicenseInfo.create(licenseInfo);

		// The event is written only when asked. uploadNewLicense passes false and leaves the event
		// to activateLicense.
		if (storeLicenseInfoEventIfNeeded)
			storeLicenseInfoEventIfNeeded(licenseInfo);

		return licenseInfo.getID();
	}

	public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo)
			throws ServerArchipelException {
		// The server is looked up by configured host and port, and -1 is used when it is not
		// registered.
		ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
				appServerConfig.getPortNumber());
		long applicationServerID = (applicationServer != null ? applicationServer.getID() : -1);
		long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer
			(licenseInfo.getID(), applicationServerID);
		// A new event is added only when the server's latest licence is a different one, with the
		// stored sequence number plus one. Example: a stored number of 4 and a different latest
		// licence create event 5 and return 4.
		if (pdLicenseInfoEvent.getLatestLicenseInfoID(applicationServerID) != licenseInfo.getID()) {
				ExceptionHandlerServer.addToLog("adding license " + licenseInfo.getLicenseFilename() +
						" to database with sequence number " + (sequenceNumber + 1) +
						" for application server " + applicationServerID, true);
				Timestamp now = Timestamp.valueOf(LocalDateTime.now());
				LicenseInfoEvent licenseInfoEvent = new LicenseInfoEvent();
				licenseInfoEvent.setLicenseInfo(licenseInfo);
				licenseInfoEvent.setApplicationServer(applicationServer);
				licenseInfoEvent.setSequenceNumber(sequenceNumber + 1);
				licenseInfoEvent.setActivationTimestamp(now);
				pdLicenseInfoEvent.create(licenseInfoEvent);
		}
		return sequenceNumber;
	}

	public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
		// Uses the latest key held in memory by serverMgr. The current server must be registered,
		// because its ID is read directly.
		DTOLicenseInfoEvent latestLicInfoKey = serverMgr.getLatestLicInfoKey();
		ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
				appServerConfig.getPortNumber());
		return pdLicenseInfo.getLatestLicenseOnOtherApplicationServers(latestLicInfoKey.getLicenseInfoID(),
				latestLicInfoKey.getSequenceNumber(), applicationServer.getID());
	}

	public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
		try {
			// Order of checks: file name format, decoding, parsing against the known dialogs, an
			// optional environment check, the licence environment check, a duplicate check against
			// the latest licence ignoring version, and the hardware-key check. Only then is
			// anything stored.
			checkLicenseFileName(licenseInfo);
			String dialogs = serverMgr.getDialogs();
			String compressedLicense = licenseInfo.getCompressedLicense();
			String license = LicenseUtils.decodeLicense(licenseInfo.getLicenseFilename(), compressedLicense, null, ExceptionHandlerBase.getErrorLog());
			StringBuilder licenseToRemake = new StringBuilder();
			LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs,
                    serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
			if (serverMgr.isEnvironmentCheck())
				serverMgr.checkEnvironment(licInfo);
			serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);

			LicInfo latestLicInfo = serverMgr.getLatestLicInfo();
			if (licInfo != null) {
				// A licence equal to the latest one apart from its version is rejected as a
				// duplicate.
				if (licInfo.equalsIgnoreVersion(latestLicInfo)) {
					throw new DuplicateLicenseException(licenseInfo.getLicenseFilename());
				}
				checkIfAppServerIsMissing(licInfo);
			}

			// store license to database
			String licenseFileName = licenseInfo.getLicenseFilename();
			ExceptionHandlerServer.addToLog("storing license " + licenseFileName + " from file to database", true);
			// Stored with false, so no activation event is written at upload; activateLicense
			// writes it later.
			long licenseInfoID = storeFileLicenseIntoDatabase(licenseInfo.getCompressedLicense(), licenseFileName, licenseInfo.getRemark(), false);
			licenseInfo.setID(licenseInfoID);

            // compare the latest license with the uploaded one
			Main.getBean(LicenseComparator.class).compareLicenses(getLatestLicense(), licenseInfo);

		} catch (Exception e) {
			// All failures, including duplicate and missing-server checks, go to
			// ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		}
	}

	private static void checkLicenseFileName(LicenseInfo licenseInfo) throws InvalidLicenseException {
		if (!LicenseUtils.isCompressedLicenseFormat(licenseInfo.getLicenseFilename())) {
			throw new InvalidLicenseException("License filename should have format License_<EnvironmentStage>_<EnvironmentName>_<CustomerCode>_<YYYYMMDDhhmm>.ini !");
		}
	}

	private void checkIfAppServerIsMissing(LicInfo licInfo) throws ServerArchipelException {
		// Removes the licence's hardware keys from the active servers' keys. Any key left means an
		// active server is missing from the licence. Example: active A, B, C and licence A, C give
		// B in the exception, with remaining keys joined by a comma and space.
		List<String> activeHardwareKeys = pdApplicationServer.getActiveApplicationServers();
		activeHardwareKeys.removeAll(licInfo.getHardwareKeys());

		if (!activeHardwareKeys.isEmpty()) {
			throw new ApplicationServerMissingFromLicense(String.join(", ", activeHardwareKeys));
		}
	}


	/**
	 * Unlike upload, there is no duplicate check, and the parse call has no rebuild buffer. The
	 * sequence number passed to addLicense is the stored number plus one, the same number
	 * storeLicenseInfoEventIfNeeded writes when it adds an event.
	 */
	public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
		try {
			checkLicenseFileName(licenseInfo);
			String dialogs = serverMgr.getDialogs();
			String license = LicenseUtils.decodeLicense(licenseInfo.getLicenseFilename(), licenseInfo.getCompressedLicense(), null, ExceptionHandlerBase.getErrorLog());
			LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs, serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting());
			if (licInfo != null) {
				checkIfAppServerIsMissing(licInfo);
			}
			serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);

			// save to database
			ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
					appServerConfig.getPortNumber());
			long applicationServerID = (applicationServer != null ? applicationServer.getID() : -1);
			long licenseInfoID = licenseInfo.getID();
			long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer
				(licenseInfo.getID(), applicationServerID) + 1;

			serverMgr.addLicense(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), licInfo);
			storeLicenseInfoEventIfNeeded(licenseInfo);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}


	public boolean validateLicense(String compressedLicense, String licenseFilename) throws ServerArchipelException {
		// A file name failing LicenseUtils.validate returns false before decoding. Decoding or
		// parsing errors are logged; ServerArchipelException is rethrown and any other exception
		// gives false.
		if (!LicenseUtils.validate(licenseFilename, true)) {
			return false;
		}
		try {
			String license = LicenseUtils.decodeLicense(licenseFilename, compressedLicense, null, ExceptionHandlerBase.getErrorLog());
			String dialogs = serverMgr.getDialogs();
			StringBuilder licenseToRemake = new StringBuilder();
			LicenseUtils.parseLicenseData(licenseFilename, license, dialogs, serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "The license does not have the correct format!");
			if (e instanceof ServerArchipelException)
				throw (ServerArchipelException) e;
			return false;
		}
	}

	public HashMap<String, String> getModulesPerPlant(Plant plant) {
		HashMap<String, String> modulesPerPlant = new HashMap<>();
		// Reads the licence held in memory. The plant code must match exactly, and an unknown
		// plant gives an empty map. Modules sharing a code keep the last value put.
		LicInfo licInfo = serverMgr.getLatestLicInfo();
		Optional<PlantInfo> result = licInfo.getPlants().stream().filter(plantInfo -> plantInfo.getCode().equals(plant.getCode())).findFirst();
		if (result.isPresent()) {
			result.get().getModuleList().forEach(module -> modulesPerPlant.put(module.getCode(), module.getValue()));
		}
		return modulesPerPlant;
	}

	public LicenseInfo getLatestLicense() throws ServerArchipelException {
		return pdLicenseInfo.getLatestLicense();
	}

	public List<LicenseInfoAdjustment> synchronizeLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) {
		return Main.getBean(LicenseComparator.class).compareLicenses(currentLicenseInfo,newLicenseInfo);
	}

	public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
		// The server must be registered, because its ID is read without a null check.
		ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
				appServerConfig.getPortNumber());
		pdApplicationServer.updateApplicationServerHardwareKey(applicationServer.getID(), hardwareKey);
	}


	/**
	 * Get an instance of DialogUseLog for the form and add it to queue if it is opened and remove it from queue if it is closed
	 *
	 * @param currentSysUserID - user id
	 * @param register         - register in queue or remove from queue
	 * @param formName         - form name
	 * @param plantID          - plant id
	 * @param workstationID    - workstation id
	 * @return true if ok
	 */
	public boolean logDialogUse(long currentSysUserID, boolean register, String formName,
								long plantID, long workstationID) throws ServerArchipelException {
		try {
			// get instance of dialog
			Dialogs currentDialog = pdDialogs.getDialogForCode(formName);
			// An unknown dialog code logs and returns false.
			if (currentDialog == null) {
				ExceptionHandlerServer.addToLogOnly("Cannot find dialog with name " + formName);
				return false;
			}
			// construct key and check queue
			DialogUseLog dialogUseLog = new DialogUseLog(new Plant(plantID), new Workstation(workstationID), currentDialog);
			dialogUseLog.setSystemUserID(currentSysUserID);
			if (register) {
				// add to queue
				openDialogUse(dialogUseLog);
			} else { // remove from queue
				// Closing without an earlier registration only logs, and the method still returns
				// true.
				if (dialogUse.containsKey(dialogUseLog.toDialogUseLogKey())) {
					closeDialogUse(dialogUseLog);
				} else {
					ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " +
							dialogUseLog + " without it previously being registered");
				}
			}
			return true;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
			return false;
		}
	}


	/**
	 * Add the dialog use record to database and save it's id to queue
	 *
	 * @param dialogUseLog - dialog use log
	 */
	public void openDialogUse(DialogUseLog dialogUseLog) {
		try {
			// Each open creates a database row and appends its ID and open time to the key's list.
			// Opening the same dialog twice with the same key gives two queued IDs.
			DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
			LinkedList<DialogUseLogValue> dialogUseLogValueList = null;
			if (dialogUse.containsKey(dialogUseLogKey)) {
				dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
			}
			if (dialogUseLogValueList == null) {
				dialogUseLogValueList = new LinkedList<>();
			}

			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			dialogUseLog.setOpenTimestamp(currentTimestamp);
			dialogUseLog.setLoggedDate(new Date(currentTimestamp.getTime()));

			// If create throws, nothing is added to the map and the failure is only logged.
			long dialogUseLogID = pdDialogUseLog.create(dialogUseLog);
			DialogUseLogValue dialogUseLogValue = new DialogUseLogValue(dialogUseLogID, currentTimestamp);
			dialogUseLogValueList.add(dialogUseLogValue);
			dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to register the dialog use: " + ex);
		}
	}

	/**
	 * Remove the use record from queue and set the close date
	 *
	 * @param dialogUseLog - dialog use log
	 */
	public void closeDialogUse(DialogUseLog dialogUseLog) {
		try {
			DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
			LinkedList<DialogUseLogValue> dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
			if (dialogUseLogValueList == null || dialogUseLogValueList.isEmpty()) {
				ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " +
						dialogUseLog + " without it previously being registered");
				return;
			}
			Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
			DialogUseLogValue dialogUseLogValue = null;
			// Prefers the first queued entry opened on the same calendar day as now, otherwise the
			// oldest entry is closed. Example: with entries opened yesterday and today, a close
			// today closes today's entry.
			for (DialogUseLogValue currentDialogUseLogValue : dialogUseLogValueList) {
				if (ABSDateUtils.compareSQLDates(new Date(currentDialogUseLogValue.getOpenTimestamp().getTime()),
						new Date(currentTimestamp.getTime())) == 0) {
					dialogUseLogValue = currentDialogUseLogValue;
					break;
				}
			}
			if (dialogUseLogValue == null) {
				dialogUseLogValue = dialogUseLogValueList.get(0);
			}
			dialogUseLog.setID(dialogUseLogValue.getID());
			// The row is reloaded by ID before its close time is stored.
			pdDialogUseLog.loadInfo(dialogUseLog);
			dialogUseLog.setCloseTimestamp(currentTimestamp);
			pdDialogUseLog.store(dialogUseLog);
			// The closed entry leaves the list. An empty list stays in the map under its key and
			// is treated as not registered on the next close.
			dialogUseLogValueList.remove(dialogUseLogValue);
			dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to unregister the dialog use: " + ex);
		}
	}


	public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException {
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
		return absEmailUtil.getEmailSettingsForPlantAndDocType(plantID, docType);
	}

	/**
	 * Marks the plant's pending contacts as closed and writes the result to the process log.
	 *
	 * @param plantProcess - represents the job that is currently beeing executed
	 * @throws ServerArchipelException - errors are logged
	 */

	public void markContactsAsClosed(PlantProcess plantProcess) throws ServerArchipelException {
		// Closes the plant's pending contacts one by one and writes a table of results plus totals
		// to the process log.
		long absLogProcessJobID = -1;
		int settingLogDestination = -1;
		int numberOfContactsNotUpdated = 0;
		ScheduledProcessLogFile log = null;

		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant());

		// Same log-destination rule as the other processes: the log job ID is used only for
		// destination 0 or 2 and above.
		if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
			if (plantProcess.getAbsLogProcessJob() != null) {
				absLogProcessJobID = plantProcess.getAbsLogProcessJob().getID();
			}
		}
		// 106 is the sum of the header column widths 16, 30, 30, 10 and 20, and sets the length of
		// the dashed separator lines.
		int insertLength = 106;
		try {
			log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			log.addMessageLinePlusNewLine("");

			// A system user ID of 0 is replaced by 1 before the user name is looked up and stored
			// on each contact.
			if (plantProcess.getSystemUserID() == 0)
				plantProcess.setSystemUserID(1);

			List<ContactDetailsForUpdate> contactsThatWillBeMarkedAsClosed = pdContact.getContactsThatWillBeMarkedAsClosed(plantProcess.getPlant().getID());

			ContactResolution contactResolution = pdContactResolution.getDefaultContactResolution();
			String systemUserName = pdSysUserProfile.getUserNameByID(plantProcess.getSystemUserID());
			log.addMessageLinePlusNewLine(getResourceBundle().getString("msgClosedContacts"));
			log.addMessageLinePlusNewLine(getMessageHeaderForContactCloseProcess());
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", insertLength, '-'));

			for (ContactDetailsForUpdate contact : contactsThatWillBeMarkedAsClosed) {
				// Contacts without a resolution get the default one, when a default exists.
				if (contact.getContactResolutionID() == 0 && contactResolution != null) {
					contact.setContactResolutionID(contactResolution.getID());
					contact.setContactResolutionDescription(contactResolution.getDescription());
				}
				contact.setSystemUserName(systemUserName);
				contact.setSystemUserID(plantProcess.getSystemUserID());
				//Write into log record for each record, is contact closed (processed) or not (error)
				try {
					// A failure on one contact is counted and logged with its database error code,
					// and the loop continues with the next contact.
					pdContact.processAutoCloseContact(contact);
					log.addLineContactUpdate(contact, getResourceBundle().getString("msgCloseContactsClosedStatus"));
				} catch (ServerArchipelException e) {
					numberOfContactsNotUpdated++;
					contact.setContactResolutionDescription(getResourceBundle().getString("msgCloseContactsError"));
					log.addLineContactUpdate(contact, getDatabaseErrorCode(e.getOriginalMessage()));
				}
			}
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad("", insertLength, '-'));
			// Closed count is the total minus the errors, with labels padded to 15 characters.
			// Example: 10 contacts with 2 errors log 8 closed and 2 errors.
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsTotalClosed"), 15, ' ') + (contactsThatWillBeMarkedAsClosed.size() - numberOfContactsNotUpdated));
			log.addMessageLinePlusNewLine(ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsTotalErrors"), 15, ' ') + numberOfContactsNotUpdated);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				if (log != null)
					log.end();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

    
    private static String getDatabaseErrorCode(String message) {
        // Returns the text before the first colon, or the whole message when it has none. Example:
        // CODE1: detail gives CODE1. The message must be non-null.
        return message.indexOf(':') < 0 ? message : message.substring(0, message.indexOf(':'));
    }

	private String getMessageHeaderForContactCloseProcess(){
		// Column widths match the 106-character separator used in markContactsAsClosed.
		return 
			ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCallNumber"), 16, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsCustomer"), 30, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsDepartment"), 30, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsStatus"), 10, ' ')
				+ ABSStringUtils.rightPad(getResourceBundle().getString("msgCloseContactsResolution"), 20, ' ');
	}
    
    /**
     * This method selects menu items that are accessible for the given user
     * group and plant. It uses the menu language of the current session user,
     * falling back to the user's language and then the laundry's language, and
     * prefers, for each dialog code, the item whose menu matches one of the
     * last used menu items.
     *
     * @param userGroupID ID of the user group
     * @param plantID ID of the plant
     * @param lastUsedDialogCodes Codes of dialogs opened before
     * @param lastUsedMenuItems IDs of the menu items used before
     * @return List of menu items based on the selected dialogs
     * @throws ServerArchipelException
     */
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException {
        List<MenuItem> menuItems = new ArrayList<>();
        // An empty list of dialog codes returns an empty list before any lookup.
        if (lastUsedDialogCodes.isEmpty()) {
            return menuItems;
        }
        Language lang = getDescriptionLanguage();
        // The menu descriptions of the last used menu items, in the chosen language, decide which
        // item is preferred for a code.
        List<String> lastMenuItemsDesc = pdMenu.getMenuDescriptionForMenuItem(lastUsedMenuItems,lang.getID());
        ArrayList<Menu> items = pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);
        Map<String, MenuItem> menuItemsForDialogCodes = new HashMap<>();
        Map<String,MenuItem> menuItemsForDialogCodesDifferentMenu = new HashMap<>();
        for (Menu m : items) {
            for (MenuGroup mg : m.getMenuGroups()) {
                // Every item in every group of every menu in the user group's tree is checked, and
                // only items for requested codes are kept.
                for (MenuItem mi : mg.getMenuItems()) {
                String dialogCode = mi.getDialogs().getCode();
                    if (lastUsedDialogCodes.contains(dialogCode)) {
                        setMenuItemsForDialogCodes(m, mi, lastMenuItemsDesc, lang, menuItemsForDialogCodes, dialogCode, menuItemsForDialogCodesDifferentMenu);
                    }
                }
            }
        }
        // The output follows the order of lastUsedDialogCodes. A code with no item is left out,
        // and a code listed twice adds its item twice.
        lastUsedDialogCodes.forEach((code) -> {
            if(menuItemsForDialogCodes.containsKey(code)) menuItems.add(menuItemsForDialogCodes.get(code));
            else if (menuItemsForDialogCodesDifferentMenu.containsKey(code)) menuItems.add(menuItemsForDialogCodesDifferentMenu.get(code));
        });
        return menuItems;
    }
    
    private static void setMenuItemsForDialogCodes(Menu m, MenuItem mi, List<String> lastMenuItemsDesc, Language lang, Map<String, 
            MenuItem> menuItemsForDialogCodes, String dialogCode, Map<String, MenuItem> menuItemsForDialogCodesDifferentMenu) {
        // An item under a menu with a matching description is stored and replaces any earlier
        // match, so the last matching menu wins. For other menus only the first item seen is kept.
        if (lastMenuItemsDesc.contains(m.getDescription(lang).getDescription())) {
            menuItemsForDialogCodes.put(dialogCode, mi);
        } else if (!menuItemsForDialogCodesDifferentMenu.containsKey(dialogCode)) {
            menuItemsForDialogCodesDifferentMenu.put(dialogCode, mi);
        }
    }
    
    private Language getDescriptionLanguage() {
        // Order of preference: the session's menu language, then the session language, then the
        // server session's language, which is read even when it is not needed.
        Language userLanguage = getSession().getCurrentLanguageForMenu();
        Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();
        if (userLanguage == null) {
            userLanguage = getSession().getCurrentLanguage();
        }
        if (userLanguage == null) {
            userLanguage = laundryLanguage;
        }
        return userLanguage;
    }
    
    public boolean isSwitchBoardConsPointDlgReadOnly(long customerID,boolean filteredByBusinessUnit) throws ServerArchipelException {
        // With filtering by business unit the dialog is never read-only. Otherwise it is read-only
        // when existsCustomersForBUPerUserGroup returns false for the customer.
        boolean existCustomerBUDefPerBUUserGroup = false;
        if (!filteredByBusinessUnit) {
            existCustomerBUDefPerBUUserGroup = pdCustomer.existsCustomersForBUPerUserGroup(customerID);
        } else {
            existCustomerBUDefPerBUUserGroup = true;
        }
        return !existCustomerBUDefPerBUUserGroup;
    }
    
    /*
     * The dialog is accessible only if it is defined in at least one menu item
     * of the user group and none of those menu items is read-only.
     */
    public boolean isDialogAccessibleForUserGroup(String dialogCode, long customerID) throws ServerArchipelException {
        // The processing plant decides which menu items count for the user group.
        long processingPlantID = getProcessingPlantForCustomer(customerID);
        List<Long> menuItemsIDs = pdMenu.getMenuItemsIDsIfDialogDefinedForUserGroup(getSession().getSysUserProfile().getUserGroup().getID(), dialogCode, processingPlantID);
        if (menuItemsIDs != null && !menuItemsIDs.isEmpty()) {
			// A single read-only menu item makes the dialog inaccessible.
			for (long menuItemID : menuItemsIDs) {
				boolean isROnly = pdMenuItem.isMenuItemReadOnly(getSession().getSysUserProfile().getUserGroup().getID(), menuItemID);
				if (isROnly) {
					return false;
				}
			}
            return true;
        }
        return false;
    }

    private long getProcessingPlantForCustomer(long customerID) throws ServerArchipelException {
        // Customer ID -1 means the session's current plant. Otherwise the plant of the customer's
        // processing unit is used, or -1 when there is no such unit.
        long processingPlantID = -1;
        if (customerID != -1) {
            BusinessUnit procBu = pdCustomerActivities.getProcessingBUForCustomer(customerID, false);
            if (procBu != null) {
                processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(procBu.getID());
            }
        } else {
            processingPlantID = getSession().getCurrentPlantID();
        }
        return processingPlantID;
    }
    
    public List<AbsLogProcessJobLine> getLinesOfFirstLogPart(long id) throws ServerArchipelException {
        // Returns only the lines of the first part. A job without parts gives an empty list.
        ArrayList<AbsLogProcessJobPart> absLogProcessJobPartList = pdAbsLogProcessJobPart.loadAbsLogProcessJobParts(id);
        AbsLogProcessJobPart absLogProcessJobPart = absLogProcessJobPartList.isEmpty() ? null : absLogProcessJobPartList.get(0);
        return absLogProcessJobPart != null ? absLogProcessJobPart.getAllAbsLogProcessJobLines() : Collections.emptyList();
    }
    
    //simple checks for email setup
	public void validateEmailsForTelesevicesExport() throws ServerArchipelException {
		// The current session's language picks the bundle locale, so a session with a language
		// must exist.
		ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res", ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));
		// The receiving address setting must be present and valid, then the sender address. Each
		// failure throws a localized message naming the setting or the address.
		String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("ORACLETSEMAILADDRESS");
		if(toEmailAddress == null || "".equals(toEmailAddress.trim())){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgMissingEmail"), "ORACLETSEMAILADDRESS"));
		}
		boolean isValid = ABSStringUtils.isValidEmail(toEmailAddress);
		if(!isValid){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgInvalidEmail"), toEmailAddress));
		}
		String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("CUSTOMERSERVICEEMAIL");
		if(fromEmailAddress == null || "".equals(fromEmailAddress.trim())){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgMissingEmailFrom"), "CUSTOMERSERVICEEMAIL"));
		}
		boolean isValid1 = ABSStringUtils.isValidEmail(fromEmailAddress);
		if(!isValid1){
			throw new ServerArchipelException(MessageFormat.format(resP.getString("msgInvalidEmailFrom"), fromEmailAddress));
		}
		//check the email system settings
		ABSEmailUtil absEmailUtil = getBean(ABSEmailUtil.class);
		// Finally the e-mail system settings are validated into a new DTO. Any failure is wrapped
		// with the localized setup error and the cause's message.
		try {
			DTOEmail dtoEmail = new DTOEmail();
			absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
		} catch(Exception e){
			throw new ServerArchipelException(resP.getString("msgErrorEmailSetup") + " " + e.getMessage(), e);
		}
	}
	
	public MailSender buildMailSender() throws ServerArchipelException {
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        DTOEmail dtoEmail = new DTOEmail();
        // Validation fills the DTO, which also supplies the mail sender. Server, port, user,
        // password and the STARTTLS choice are then copied onto that sender.
        absEmailUtil.validateEmailSystemSettings(ServerSessionMgr.getCurrentSession(), dtoEmail);
        MailSender mailSender = dtoEmail.getMailSender();
        mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
        mailSender.setMailPort(dtoEmail.getMailPort());
        mailSender.setUserName(dtoEmail.getMailUserName());
        mailSender.setPassword(dtoEmail.getMailUserPass());
        mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
		return mailSender;
	}
	
	public void sendEmailForTelesevicesExport(MailSender mailSender, TeleservicesExport tsExport, String toEmailAddress, String fromEmailAddress) throws ServerArchipelException, SendEmailException {
		ABSResourceBundle resP = ABSResourceBundle.getBundle("ProcessTeleservicesExport_Res", ABSStringUtils.getLocale(ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode()));
        if(mailSender == null) {
			throw new ServerArchipelException(resP.getString("msgNullEmailSender"));
		}
		// A fixed subject is used when the contact has no teleservices data.
		String subject = "Email Subject missing from ContactTeleservices";
		if(tsExport.getContact().getContactTeleservices() != null) {
			subject = tsExport.getContact().getContactTeleservices().getSubjectEmail();
		}
		String body = tsExport.buildEmailBody();
		mailSender.sendEmail(toEmailAddress, fromEmailAddress, subject, body);
	}

	public void updateTeleservicesRecord(TeleservicesExport tsExport, int newStatusID) throws ServerArchipelException {
		// Reloads the record before setting status and sent time, so the other fields come from
		// the database.
		pdTeleservicesExport.loadInfo(tsExport);
		tsExport.setStatus(newStatusID);
		tsExport.setEmailSentTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		pdTeleservicesExport.storeInfo(tsExport);
	}

    public void compressImages() throws ServerArchipelException {
        // First deletes old empty compressed images, then asks for images with argument 10,
        // creates empty compressed rows for them and compresses them. No images only logs at debug
        // level and returns.
        ImageProcessor imageProcessor = getBean(ImageProcessor.class);
        imageProcessor.deleteOldEmptyCompressedImages();

        List<CompressedImage> imagesToCompress = pdCompressedImage.getImagesToCompress(10);
        if (imagesToCompress == null || imagesToCompress.isEmpty()) {
            logger.debug("No images found to compress!");
            return;
        }
        imageProcessor.createEmptyCompressedImages(imagesToCompress);
        imageProcessor.compressImages(imagesToCompress);
    }

    public long logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody) {
        // Returns the created log ID, or -1 when creation throws ServerArchipelException.
        try {
            RestWebServiceLog wsl = buildWebServiceLogObject(httpStatus, resultBody, customerNumber, errorCode, username, requestBody);
            return pdWebServiceLog.create(wsl);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Could not log Web Service request");
            return -1;
        }
    }

    public void updateRequest(long webServiceLogId, int httpStatus, Object resultBody, String errorCode, String messageID) {
        try {
            pdWebServiceLog.updateRequest(webServiceLogId, httpStatus, resultBody, errorCode, messageID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Could not update Web Service request");
        }
    }


    private static RestWebServiceLog buildWebServiceLogObject(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username, Object requestBody) {
        // Must run on a thread bound to an HTTP request, because
        // RequestContextHolder.currentRequestAttributes throws IllegalStateException otherwise.
        HttpServletRequest servletRequest = ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
        String transactionType = servletRequest.getMethod();
        String function = servletRequest.getRequestURI();
        // The full URL gets a question mark and the query string appended only when a query string
        // is present.
        String fullUrl = servletRequest.getRequestURL().toString() + ((servletRequest.getQueryString() != null) ? ("?" + servletRequest.getQueryString()) : "");

        RestWebServiceLog wsl = new RestWebServiceLog();
        wsl.setRequestTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        // Fields are cut to fixed lengths: method 15, URI 40, user 20, error code 20, URL 1000.
        wsl.setTransactionType(ABSStringUtils.truncate(transactionType, 15));
        wsl.setFunction(ABSStringUtils.truncate(function, 40));
        // Without a username, the current session user's name is used.
        wsl.setWebUser(ABSStringUtils.truncate(username != null ? username : ServerSessionMgr.getCurrentSession().getSysUserProfile().getName(), 20));
        if (resultBody != null) {
            wsl.setData(new StringBuilder(ABSRestUtils.getValue(resultBody)));
        }
        wsl.setReturnCode(String.valueOf(httpStatus));
        wsl.setCode(ABSStringUtils.truncate(errorCode, 20));
        wsl.setApplication(ABSRestUtils.getApplicationFromURI(ABSStringUtils.truncate(function, 40)));
        if (customerNumber != null) {
            wsl.setCustomer(customerNumber);
        }
        wsl.setMessage(ABSStringUtils.truncate(fullUrl, 1000));

        // A process ID derived from the URI is linked only when one is found.
        Long webServiceProcessID = ABSRestUtils.getWebServiceProcessId(function);
        if (webServiceProcessID != null) {
            wsl.setWebServiceProcess(new WebServiceProcess(webServiceProcessID));
        }
        if (requestBody != null) {
            wsl.setRequestBody(new StringBuilder(ABSRestUtils.getValue(requestBody)));
        }
        return wsl;
    }
	
    public void fillPeripheralAgentsForWorkstation(WorkstationResource workstation) throws ServerArchipelException {
        // Each agent then gets serial, TCP and UHF devices by its workstation ID. A failure in one
        // lookup is logged and does not stop the others.
        workstation.setPeripheralAgents(pdPeripheralAgent.getPeripheralAgentsForWorkstation(workstation.getId()));
        workstation.getPeripheralAgents().stream().forEach(this::fillPeripheralDevicesForPeripheralAgent);
    }

    private void fillPeripheralDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        setSerialDevicesForPeripheralAgent(peripheralAgent);
        setTCPDevicesForPeripheralAgent(peripheralAgent);
        setUHFDevicesForPeripheralAgent(peripheralAgent);
    }

    private void setUHFDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setUhfDevices(pdPeripheralAgent.getUhfDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setTCPDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setTcpDevice(pdPeripheralAgent.getTcpDeviceForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    private void setSerialDevicesForPeripheralAgent(PeripheralAgentDTO peripheralAgent) {
        try {
            peripheralAgent.setSerialDevices(pdPeripheralAgent.getSerialDevicesForWorkstation(peripheralAgent.getWorkstation().getWorkstationID()));
        } catch (ServerArchipelException sae) {
            logger.error("", sae);
        }
    }

    public String getApplicationServerHostname() {
        try {
            // Local host name from the JDK. An unknown host is logged and gives an empty string.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("", e);
        }
        return "";
    }

    /**
     * Writes the number of removed records to the process log.
     *
     * @param plantProcess the process whose log is written
     * @param no number of removed records
     */
    private void writeToLogProcessCleanUpLogs(PlantProcess plantProcess, int no) {
        try {
            // Writes one line with the removed-record count to a log file with the _Ok suffix and
            // level argument 3, using the process's log job ID or -1.
            ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessCleanUpLogs_Res", getSession().getLocale());
            ScheduledProcessLogFile logOk = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(plantProcess.getLastRun()), "_Ok" , 3,
                    plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
                    ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
            logOk.addMessageLine(res.getString("msgNoOfRecords") + " " + no);
            logOk.end();
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "Error when removing records from web service log");
        }
    }

	public UserGroup loadAndUpdateUserGroupWithMissingDialogs(long userGroupID) throws ServerArchipelException {
		// Loads the group and, if it lacks access to the Customer dialog, creates that access row
		// with the dialog ID found by code and adds it to the in-memory list.
		UserGroup userGroup = new UserGroup(userGroupID);
		pdUserGroup.load(userGroup);

		// add access to the Customer dialog when the user group does not have it
		UserGroupDialogAccess ugda = userGroup.getUserGroupDialogAccessForDialogCode("Customer");
		if(ugda == null) {
			long dialogId = HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", "Customer");
			ugda = new UserGroupDialogAccess();
			ugda.setUserGroup(new UserGroup(userGroupID));
			ugda.setDialog(new Dialogs(dialogId));
			ugda.getDialog().setCode("Customer");
			ugda.setDbFlag('I');
			genericCreate(ugda);
			ugda.setDbFlag('X');
			userGroup.getAllUserGroupDialogAccess().add(ugda);
		}
		return userGroup;
	}

}
