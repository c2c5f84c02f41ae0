package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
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
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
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
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.webservice.process.ProcessStoreRouteChangesForSmartBarcodes;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWebServiceLog;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.database.PDDatabaseScriptExecution;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.garment.ImportDWProcess;
import obvatia.dal.garment.PDPurchaseOrderHeader;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.ProcessCleanUpWearers;
import obvatia.dal.garment.StatusQuoScheduledProcess;
import obvatia.dal.garment.WorkOrderReplenismentProcessing;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.priceupdate.AnniversaryPriceUpdateProcess;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.dal.session.DBToolSQLHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {
	
	private PDPlantProcess pdPlantProcess;
	
	private PDDatabaseScriptExecution pdDatabaseScriptExecution;
	
	private PDBusinessUnit pdBusinessUnit;
	
	private PDUniqueItem pdUniqueItem;
	
	private PDProductListPerCustomer pdProductListPerCustomer;
	
	private PDUniqueItemNonPool pdUniqueItemNonPool;
	
	private PDWearerBudgetTransaction pdWearerBudgetTransaction;
	
	private PDContract pdContract;
	
	private PDDeliveryScan pdDeliveryScan;
	
	private PDPurchaseOrderHeader pdPurchaseOrderHeader;
	
	private PDDatabaseScript pdDatabaseScript;
	
	private PDWearer pdWearer;
	
	private PDLanguage pdLanguage;
	
	private PDWorkOrder pdWorkOrder;
	
	private PDSortBatch pdSortBatch;
	
	private ServerSessionMgr serverSessionMgr; 
	
	private AppServerConfig appServerConfig;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	private PDWebServiceLog pdWebServiceLog;
	
	private UniqueItemProcessor uniqueItemProcessor;
	
	/**
	 * Runs one plant process, chosen by its process ID, in a fixed order: setting checks,
	 * in-progress mark, log job, script flag refresh, pre-script, process body, early-exit check,
	 * post-script, final status save. Returns -1 on every path except case 87, which returns the
	 * ID of the log job attached to the process.
	 */
	public long runProcessWithinTrans(PlantProcess plantProcess, boolean rescheduleProcess, 
		String reference, String comment) throws Exception {
		long absLogProcessJob_id = -1;
		// The process ID picks both the switch case and the special handling for 69 and 74 above
		// the switch. It is narrowed to int so it can be switched on.
		int col = (int) plantProcess.getProcess().getID();
		// Taken once per run, so the pre-, scheduled- and post-script execution records all carry
		// the same timestamp.
		Timestamp lastRun = new Timestamp(ABSCalendar.getInstance().getTime().getTime());
		Timestamp plantprocessLastRun = null;
		// Only the DW import (69) uses the last-run time. It is read here, before the process is
		// marked in progress, and passed to importDW in case 69.
		if (col == 69) {
			pdPlantProcess.load(plantProcess);
			plantprocessLastRun = plantProcess.getLastRun();
		}
		int cleanUpdeliveryScans = -1;
		// The delivery-scan clean-up needs a positive CLEANUPDELIVERYSCANS setting for the plant.
		// The value is read here and passed to case 74.
		if (col == 74) {
			try {
				if (plantProcess != null && plantProcess.getPlant() != null) {
					cleanUpdeliveryScans = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), "CLEANUPDELIVERYSCANS");
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			}
			// A missing plant, a failed lookup, zero or a negative value all end the run with -1.
			// This happens before the process is marked in progress or a log job is created.
			if (cleanUpdeliveryScans <= 0) {
				return absLogProcessJob_id;
			}
		}
		// A ServerArchipelException from the in-progress mark is logged with the current time and
		// ends the run with -1, before any log job or script. Other exceptions propagate to the
		// caller.
		try {
			plantProcessService.putStatusINPROGRESS(plantProcess, rescheduleProcess, appServerConfig.getApplicationServer());
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.addToLog(LocalDateTime.now() + " " + ex.getMessage());
			return absLogProcessJob_id;
		}
		// Reached only after the in-progress mark succeeded, so the earlier returns leave no log
		// job behind.
		createAbsLogProcessJob(plantProcess, reference, comment, col);
		if (plantProcess.getPreScript() != null) {
			// The active flags of all three scripts are re-read through pdDatabaseScript. The
			// checks below then use current values, not the ones loaded with the process.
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
		// An inactive script is only logged at level 2. It is skipped below and the run continues.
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
			// The execution record is written whether the script succeeds or fails. Result 0 marks
			// success and 1 marks failure.
			DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
			databaseScriptExecution.setResult(0);
			try {
				// Stage 1 is the pre-script; the scheduled script uses 2 and the post-script 3.
				Main.getBean(ProcessDatabaseScript.class).run(null, plantProcess, 1);
			} catch (Exception e) {
				databaseScriptExecution.setResult(1);
			}
			databaseScriptExecution.setDatabaseScript(plantProcess.getPreScript());
			databaseScriptExecution.setTimestamp(lastRun);
			pdDatabaseScriptExecution.create(databaseScriptExecution, plantProcess.getSystemUserID());
			// A failed pre-script sets status 4, saves it and returns before the process body
			// runs.
			if (databaseScriptExecution.getResult() == 1) {
				plantProcess.setStatus(4);
				plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
				return absLogProcessJob_id;
			}
		}
		// Both beans are fetched on every run, whichever case is taken. sqProcess serves the
		// status quo cases and case 91; the POS interface serves 58 to 62.
		PosFinancialInterface posFinancialInterface = Main.getBean(PosFinancialInterface.class);
		StatusQuoScheduledProcess sqProcess = Main.getBean(StatusQuoScheduledProcess.class);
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
				// The first business unit of the plant is fetched up front so it can go on both
				// the outer and the dummy session.
				BusinessUnit businessUnit = pdBusinessUnit.
					getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				Session dummySessionImportGarmentDispenser = serverSessionMgr.
					createDummySession(plantProcess.getPlant());
				// This runs before the nested session starts, so it fills a missing business unit
				// or plant on the caller's session.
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
					ServerSessionMgr.startNestedSession(dummySessionImportGarmentDispenser);
					dummySessionImportGarmentDispenser.setBusinessUnit(businessUnit);
					log = sheduledProcessRunner.getLog(plantProcess);
					// Every interface from the factory runs under one shared log. The process ID
					// is passed along with each interface number.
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
					// Runs even when an interface throws, so the log is ended and the nested
					// session popped on every path.
					sheduledProcessRunner.endLog(log);
					ServerSessionMgr.endNestedSession();
				}
				break;					
			case 21: // Send invoices by email
			case 22:
			case 25:
			case 138:
				Main.getBean(EmailInvoicesProcess.class).sendInvoicesByEmail(plantProcess, col);
				// Status 6 set by the email process is saved and the run ends. The post-script and
				// the final status rule are skipped.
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
				pdPlantProcess.load(plantProcess);
				getSession().setBusinessUnit(pdBusinessUnit
					.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
				// The session's business unit gets a new Plant object that carries only the plant
				// ID.
				getSession().getCurrentBusinessUnit().setPlant(new Plant(plantProcess.getPlant().getID()));
				ScanProcedures scanProcedures = Main.getBean(ScanProcedures.class);
				scanProcedures.initialize(plantProcess);
				scanProcedures.ragAfterGracePeriod();
				}
				break;
			case 32: //Sorting Software Interface Preparation
				pdPlantProcess.load(plantProcess);
				// The sort batch preparation runs only when the plant has the SORTINGSYSTEM module
				// and its value is exactly "DVT". Otherwise the case does nothing.
				if (systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess.getPlant().getCode(),
					ABSModules.SORTINGSYSTEM)) {
					if ("DVT".equals(systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess.getPlant().getCode(),
						ABSModules.SORTINGSYSTEM))) {
						pdSortBatch.runSortBatchPreparation(plantProcess.getPlant().getID());
					}
				}
				break;
			case 33: // Clean up scans Day procedures
				Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, true);
				break;
			case 34: // Clean up scans Night procedures
				Main.getBean(ScansCleaning.class).cleanUpScans(plantProcess, false);
				break;
			case 35: // Turnover forecast process
				{
				pdPlantProcess.load(plantProcess);
				
				Session ds = serverSessionMgr.createDummySession(plantProcess.getPlant());
				try {
					ServerSessionMgr.startNestedSession(ds);
					// Start and end week are both the current week, so the forecast covers only
					// this week.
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
				// Today's date is both the start and the end of the export range.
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
				// Nested dummy session for the plant. The finally block ends it even when the
				// export throws; later cases use the same pattern.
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
				// Only export type 1 has its result checked. A false result aborts the run with an
				// exception.
				boolean success = posFinancialInterface.export(1, 
					plantProcess.getPlant());
				if (!success) {
					throw new ServerArchipelException("POS process failed");
				}
				break;	
				}	
			case 59:
				{
				// Unlike type 1, the result of export types 2 to 5 is ignored.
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
				// Without a caller session, the import runs in a nested dummy session with
				// workstation -1 that allows all and added products on delivery notes.
				BusinessUnit bu = pdBusinessUnit.
					getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				// With a caller session, the import runs in that session, after filling a missing
				// business unit, plant and language.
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
					// A workstation with ID 0 or below counts as missing. An existing one is
					// reused and its delivery-note flags are changed in place.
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
				int no = pdWebServiceLog.removeFromDate(retrieveCleanDaysSS());
				// Only a result of 0 or more is written to the clean-up log; -1 is not logged.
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
				pdDeliveryScan.cleanUpDeliveryScans(plantProcess, cleanUpdeliveryScans);
				break;
			case 75: // Invoice Jobs
			{
				// Caching is started before the plant process and business unit are loaded.
				Transaction.startCaching(CacheManager.PROC_INVOICE_JOB);
				pdPlantProcess.load(plantProcess);
				BusinessUnit firstBU = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				pdBusinessUnit.loadInfo(firstBU);
				// The session is filled only when it has no business unit. The language info is
				// loaded before it is set as current.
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
				if (getSession().getCurrentBusinessUnit() == null) {
					getSession().setBusinessUnit(
						pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID()));
					getSession().getCurrentBusinessUnit().setPlant(plantProcess.getPlant());
				}		
				pdWorkOrder.checkMountOrderAvailability(plantProcess);
				break;
			case 77:
			{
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
				// Revenue growth needs a log job on the process. If none exists, one is created
				// for this plant process with workstation -1.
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
				// This is the only case whose return value differs from -1.
				if (plantProcess != null) {
					absLogProcessJob_id = plantProcess.getAbsLogProcessJob().getID();
				}
				break;
			case 90: // Plant Process Scheduled Script
				if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isActive()) {
					// The scheduled script is recorded with its script text, reference and
					// comment, which the pre- and post-script records do not carry.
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
					// A failed scheduled script sets status 5 and throws with the script's error
					// message. The execution record has already been written.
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
				// Import (true) and export (false) share one call; any non-zero return aborts the
				// run with an exception.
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
				loadPlantAndBuInfoIntoCurrentSession(plantProcess);
				// If the credit card settings check fails, the run returns -1 here, with no status
				// update and no post-script.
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
				BusinessUnit firstBUSettleSubcontractorRoutes = 
						pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
				// The business unit is set on the dummy session before the session is started,
				// unlike most other cases.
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
				// Status 3 set by the process is saved and the run ends, skipping the post-script
				// and the final status rule. Cases 157, 160, 170 and 171 do the same.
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
					// The gateway implementation comes from the factory, not a fixed class as in
					// cases 98, 99 and 145.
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
				loadFirstWorkstationCode(plantProcess.getPlant().getID());
				Main.getBean(ScheduledProcessRunnerWithLog.class).runProcess(plantProcess, 
						Main.getBean(ProcessAutomaticSettlement.class));
				// Status 6 set by the settlement is saved and the run ends early. Later cases that
				// check 3 or 6 follow the same rule.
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
				// Both status 3 and status 6 end the run early after being saved.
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
				// The dummy session is configured but never started as a nested session.
				dummySession148.setBusinessUnit(firstBU148);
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
		// Processes flagged by hasToLogAndReturn save their status and end here, without the
		// post-script.
		if (hasToLogAndReturn(plantProcess, col)) {
			plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
			return absLogProcessJob_id;
		}
		// Plant Process Post Script
		if (plantProcess.getPostScript() != null && plantProcess.getPostScript().isActive()) {
			// Stage 3 is the post-script. It runs only after the process body completed without an
			// early return or exception.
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
			// A failed post-script sets status 5 and returns, although the process body has
			// already run.
			if (databaseScriptExecution.getResult() == 1) {
				plantProcess.setStatus(5);
				plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
				return absLogProcessJob_id;
			}
		}
		// Any status below 3 is normalised to 2. Status 3 or higher, as set by the process, is
		// saved unchanged.
		if (plantProcess.getStatus() < 3) {
			plantProcess.setStatus(2);
			plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
		} else {
			plantProcessService.updateStatusForPlantProcessNewTrans(plantProcess, rescheduleProcess);
		}
		return absLogProcessJob_id;
	}
}
