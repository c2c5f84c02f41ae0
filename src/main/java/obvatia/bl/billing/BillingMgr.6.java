package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.teapps.TeappsExport;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.invgen.InvoiceGeneratorDirectEU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private PDInvoiceHeader pdInvoiceHeader;
	private PDWeekStatistics pdWeekStatistics;
	private PDCurrencyExchangeRate pdCurrencyExchangeRate;

	private final DateTimeFormatter sdfTime = DateTimeFormatter.ofPattern("dd.MM.yyyy HH':'mm':'ss");
	private final DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm");

	private AppServerCache appServerCache;
	private DatabaseSettingsCache databaseSettingsCache;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	@AbsTransactional
	public List<InvoiceHeader> generateDirectEUInvoices(CallbackObject pl, BusinessUnit invoiceBU, List<RouteControl> routeControls, int sortingType, boolean routeList, String dialogCode)
			throws ServerArchipelException {
		try {

			InvoiceGeneratorDirectEU invoiceGeneratorDirectEU = Main.getBean(InvoiceGeneratorDirectEU.class);

			InvoiceParametersForDirectDTO invoiceParametersForGlobalUseDTO = new InvoiceParametersForDirectDTO();
			invoiceParametersForGlobalUseDTO.setCallbackobject(pl);
			invoiceParametersForGlobalUseDTO.setSorttype(sortingType);
			invoiceParametersForGlobalUseDTO.setRoutelist(routeList);
			invoiceParametersForGlobalUseDTO.setInvoiceBU(invoiceBU);
			invoiceParametersForGlobalUseDTO.setDialogcode(dialogCode);
			invoiceParametersForGlobalUseDTO.setProcessingFileName("GenerateTestInvoices");

			return invoiceGeneratorDirectEU.doGenerate(routeControls, invoiceParametersForGlobalUseDTO);

		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.handleWithLogOnly(pce, dialogCode);
		}
		return null;
	}

	@Override
	public boolean existsCurrency(long currencyID, long customerInvoiceCurrencyID, long startdate) throws ServerArchipelException {

		Date d = ABSDateUtils.fromLongToDate(startdate);
		try {
			return !pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(currencyID, customerInvoiceCurrencyID, d).isEmpty();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return false;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void generateRevenueForecastAndWeekStatistics(CallbackObject pl, BusinessUnit invoiceBU, Cluster cluster, InvoiceFrequency invoiceFrequency, long minCustomerNo, long maxCustomerNo,
			boolean allCustomers, long lcutOffDate, long ltoDate, boolean excludeCustomersInCluster, boolean pwbCustomers, int pwbSelection,
			boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients, Boolean isEndOfYearInvoicing, String dialogName,
			boolean weekStatistics, boolean postRevenueToLedger) throws ServerArchipelException {

		Date dcutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		proxyPL.startProcess();

		// A log process job is created only when the setting is 0 or greater and not 1; otherwise
		// the ID stays -1 and the log file is created without a job.
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
		long absLogProcessJobID = -1;
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogName);
			AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			if (absLogProcessJob != null) {
				absLogProcessJobID = absLogProcessJob.getID();
			}
		}
		String name = "GenerateRevenueInvoices";
		// The file name carries a timestamp in the form yyyyMMdd_HHhmm, for example
		// 20240131_14h05.
		ScheduledProcessLogFile logProcessing = new ScheduledProcessLogFile(name, sdf.format(LocalDateTime.now()), absLogProcessJobID, settingLogDestination);

		boolean areRevenueInvoices = true;
		long lgenerationDateOfInvoices = -1;
		List<InvoiceHeader> generatedInvoices = null;
		//Generate revenue test invoices.
		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP1: Generate revenue (test) invoices'. START Time: " + sdfTime.format(LocalDateTime.now()));
			InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
			dto.setCallbackobject(pl);
			dto.setInvoiceBU(invoiceBU);
			dto.setCluster(cluster);
			dto.setInvoiceFrequency(invoiceFrequency);
			dto.setMinCustomerNo(minCustomerNo);
			dto.setMaxCustomerNo(maxCustomerNo);
			dto.setAllCustomers(allCustomers);
			dto.setCutOffDate(dcutOffDate);
			dto.setInvoiceDate(toDate);
			dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
			dto.setPwbCustomers(pwbCustomers);
			dto.setPwbSelection(pwbSelection);
			dto.setPwbClients(pwbClients);
			dto.setMinClientNo(minClientNo);
			dto.setMaxClientNo(maxClientNo);
			dto.setAllClients(allClients);
			dto.setProcessingFileName("GenerateTestInvoicesForRevenue");
			dto.setGenerateRevenueInvoices(true);
			generatedInvoices = generatePeriodicalInvoice(dto);

			// The generation date is taken as today's date and is later used as the from-date
			// filter to find exactly the invoices generated in this run for finalizing and
			// removal.
			lgenerationDateOfInvoices = ABSDateUtils.fromDateToLong(java.sql.Date.valueOf(LocalDate.now()));
			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP1: Generate revenue (test) invoices'. END Time: " + sdfTime.format(LocalDateTime.now()));
		} catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while generating revenue test invoices: " + ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while generating revenue test invoices.");
			// If generating the test invoices fails the whole run stops here, and the listener and
			// log file are not ended.
			return;
		}

		//Finalize the revenue test invoices, normal ones first, then consolidated ones.
		List<InvoiceHeader> finalizedNormalInvoices = null;
		List<InvoiceHeader> finalizedConsolidatedInvoices = null;
		// A missing cluster or invoice frequency is passed on as -1.
		long clusterID = cluster != null ? cluster.getID() : -1;
		long invoiceFrequencyID = invoiceFrequency != null ? invoiceFrequency.getID() : -1;
		try {
			billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP2: Finalize revenue invoices'. Time: " + sdfTime.format(LocalDateTime.now()));
			billingService.showMessage(proxyPL, logProcessing, "FIRST FINALIZE 'NORMAL' INVOICES IF ANY: ");

			// Action type 2 finalizes; -999L as to-date, together with today's generation date as
			// from-date, restricts selection to this run's revenue invoices.
			finalizedNormalInvoices = getInvoicesToPrint(proxyPL, 2, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo,
					-1, -1, lgenerationDateOfInvoices, -999L, false, false, true,
					pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false, false, false, invoiceBU, false, areRevenueInvoices,
					postRevenueToLedger, false);
			if (finalizedNormalInvoices == null || finalizedNormalInvoices.isEmpty()) {
				billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED NORMAL INVOICES!");
			}

			billingService.showMessage(proxyPL, logProcessing, "NEXT FINALIZE CONSOLIDATED INVOICES IF ANY: ");
			finalizedConsolidatedInvoices = getConsolidatedInvoicesToPrint(proxyPL, false, lgenerationDateOfInvoices,
					clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1,
					-999L, -999L, false, -999L, false, false, true, false,
					areRevenueInvoices, postRevenueToLedger, false);
			// Consolidated invoices that are not allowable for revenue finalization are filtered
			// out of the list before it is used for export and statistics.
			InvoiceHeader.filterAllowableFor(finalizedConsolidatedInvoices, InvoiceHeader.ALLOWABLE_FOR.finalizeRevenueInvoices);
			if (finalizedConsolidatedInvoices == null || finalizedConsolidatedInvoices.isEmpty()) {
				billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED CONSOLIDATED INVOICES!");
			}

			billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP2: Finalize revenue (test) invoices'. END Time: " + sdfTime.format(LocalDateTime.now()));
		} catch (Exception ex) {
			billingService.showErrorMessage(proxyPL, logProcessing, "Error while finalizing revenue test invoices." + ex.getMessage() + "  Check error log!");
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error while finalizing revenue test invoices.");
			// A failed finalization also stops the run before posting, statistics and cleanup.
			return;
		}

		// Posting to the ledger and filling the week statistics each catch their own errors, so a
		// failure in one does not prevent the later steps or the cleanup of the test invoices.
		if (postRevenueToLedger) {
			try {
				billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP3: Post the revenue to the ledger'. START Time: " + sdfTime.format(LocalDateTime.now()));
				if ((finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()) || (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty()))  {
					ExportRevenueInvoices exportRevenueInvoices = Main.getBean(ExportRevenueInvoices.class);
					exportRevenueInvoices.exportInvoices(proxyPL, finalizedNormalInvoices, finalizedConsolidatedInvoices);
				} else {
					billingService.showMessage(proxyPL, logProcessing, "NO FINALIZED INVOICES FOUND TO EXPORT !");
				}
				billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP3: Post the revenue to the ledger'. END Time: " + sdfTime.format(LocalDateTime.now()));
			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while Posting the revenue to the ledger." + ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while Posting the revenue to the ledger.");
			}
		}

		if (weekStatistics) {
			try {
				billingService.showMessage(proxyPL, logProcessing, "STARTED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. START Time: " + sdfTime.format(LocalDateTime.now()));

				if (finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()) {

					// Called through the proxy so the REQUIRES_NEW transaction of
					// fillWeekStatistics applies; normal and consolidated invoices are written in
					// two separate commits.
					runThroughProxy(this).fillWeekStatistics(finalizedNormalInvoices, areRevenueInvoices);
				} else {
					billingService.showMessage(proxyPL, logProcessing, "NO finalized normal invoices found to write to WEEKSTATISTICS! ");
				}

				if (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty()) {
					runThroughProxy(this).fillWeekStatistics(finalizedConsolidatedInvoices, areRevenueInvoices);
				} else {
					billingService.showMessage(proxyPL, logProcessing, "NO finalized consolidated invoices found to write to WEEKSTATISTICS! ");
				}
				billingService.showMessage(proxyPL, logProcessing, "ENDED 'STEP4&5: Empty the current period and Fill the WeekStatistics'. END Time: " + sdfTime.format(LocalDateTime.now()));
			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while filling WeekStatistics table" + ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while filling WeekStatistics table");
			}
		}


		//Remove the revenue invoices that were generated as test invoices.
		if (generatedInvoices != null && (generatedInvoices == null || !generatedInvoices.isEmpty())) {

			// Action type 2 is used when any invoice was finalized, and a second pass with action
			// type 1 follows so that both finalized and still-unfinalized revenue test invoices of
			// this run are removed; with nothing finalized only the type 1 pass runs.
			int cleanActionType = ((finalizedNormalInvoices != null && !finalizedNormalInvoices.isEmpty()) || (finalizedConsolidatedInvoices != null && !finalizedConsolidatedInvoices.isEmpty())) ? 2 : 1;
			try {
				billingService.showMessage(proxyPL, logProcessing, "Started 'Step6: Remove the revenue invoices'. START Time: " + sdfTime.format(LocalDateTime.now()));

				cleanupInvoices(proxyPL, cleanActionType, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices,
						-999L, false, false, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);
				if (cleanActionType == 2) {
					cleanActionType = 1;
					cleanupInvoices(proxyPL, cleanActionType, clusterID, invoiceFrequencyID, minCustomerNo, maxCustomerNo, -1, -1, lgenerationDateOfInvoices,
							-999L, false, false, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, areRevenueInvoices);
				}

			} catch (Exception ex) {
				billingService.showErrorMessage(proxyPL, logProcessing, "Error while removing the revenue invoices" + ex.getMessage() + "  Check error log!");
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error while removing the revenue invoices");
			}
		} else {
			billingService.showMessage(proxyPL, logProcessing, " 'Step6: Remove the revenue invoices' : No invoices were generated so nothing to clean up! ");
		}

		if (proxyPL != null)
			proxyPL.endProcess(getSession());

		if (logProcessing != null)
			logProcessing.end();
	}

	/**
	 * Runs in its own transaction and commits, so each batch of week statistics is persisted even
	 * if a later step of the caller fails; callers invoke it via runThroughProxy(this) because a
	 * plain this-call would bypass the proxy and its transactional settings.
	 */
	@Override @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void fillWeekStatistics(List<InvoiceHeader> invoiceHeaders, boolean generateRevenueInvoices) throws ServerArchipelException {
		pdWeekStatistics.fillWeekStatistics(invoiceHeaders, generateRevenueInvoices);
	}

	@Override
	public List<InvoiceHeader> getInvoicesToPrint(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr,
			long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean hasExportSystem,
			boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers,
			boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices,
			boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, boolean fillWeekStatistics,
			boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {

		// A null business unit falls back to the session's current business unit.
		if (startBusinessUnit == null) {
			startBusinessUnit = getSession().getCurrentBusinessUnit();
		}

		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);

		try {
			// The listener may already have been started by a caller that runs several steps, so
			// it is started only when it is not yet running.
			if (proxyPL != null && !proxyPL.isProcessStarted()) {
				proxyPL.startProcess();
			}
			// Action types 1 and 2 select invoices with status code "1" of group "IN"; every other
			// action type selects status code "2".
			long statusID = (actionType == 1 || actionType == 2)
					? appServerCache.getStatusID("IN", "1", getSession().getLocale())
					: appServerCache.getStatusID("IN", "2", getSession().getLocale());

			boolean checkConsolidatedInvoice = (actionType == 2 || actionType == 3);
			boolean consolidatedInvoice = false;
			boolean sortByDelToCustomerNumber = (actionType == 1);
			List<InvoiceHeader> data;
			boolean isUnd = CustomerCode.UND.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
			boolean hasTeapps = systemSettingsAndModulesMgr.hasModule(ABSModules.TEAPPS);

			// For action type 4 with the UND company no invoice list is loaded, so data stays null
			// and the UND export receives null together with fromDate.
			if (isUnd && actionType == 4) {
				data = null;
			} else {
				data = pdInvoiceHeader.getInvoicesToPrint(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr
						, fromDate, toDate, statusID, checkConsolidatedInvoice, consolidatedInvoice, sortByDelToCustomerNumber, actionType == 2, excludeCustInACluster,
						excludeManualInvoices, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo,
						includeExternalInvoices, includePayByInvoices, actionType, startBusinessUnit.getID(), finalizeRevenueInvoices, downPaymentInvoices);
			}
			// Only action types 2 (finalize) and 4 (export) do more than return the selected
			// invoices; every other type returns the query result unchanged.
			if (actionType != 2 && actionType != 4) {
				return data;
			} else {
				if (actionType == 4) {
					if (isUnd) {
						proxyPL.setNoOfUnitsBar(1);
						ExportInvoicesToUnd und = Main.getBean(ExportInvoicesToUnd.class);
						und.exportInvoices(proxyPL, data, fromDate);
					} else {
						//EDI
						proxyPL.setNoOfUnitsBar(1);
						if (!hasTeapps) {
							EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
							// Without the TEAPPS module the EDI export does its own selection from
							// the filter arguments, and its result is returned instead of the
							// loaded invoices.
							return ediFaktSystem.exportInvoicesToEDI(proxyPL, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
						} else {
							TeappsExport teapps = Main.getBean(TeappsExport.class);
							teapps.exportToTeapps(proxyPL, data);
							proxyPL.incrementBar();
						}
					}
				} else {
					// Finalization takes the invoice IDs rather than the headers, so the headers
					// are reduced to their IDs first.
					ArrayList<Object> data2 = new ArrayList<>();
					for (InvoiceHeader obj : data) {
						data2.add(obj.getID());
					}

					// The progress bar gets two units when an export step follows finalization
					// (UND company or an export system), otherwise one.
					if (!hasExportSystem && !isUnd) {
						proxyPL.setNoOfUnitsBar(1);
					} else {
						proxyPL.setNoOfUnitsBar(2);
					}

					InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
					List<InvoiceHeader> result = invoiceFinalization.finalizeInvoices(proxyPL, data2, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
							printInvoices, fromDate, toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, startBusinessUnit,
							finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics);

					if (isUnd) {
						proxyPL.incrementBar();
						ExportInvoicesToUnd und = Main.getBean(ExportInvoicesToUnd.class);
						und.exportInvoices(proxyPL, result, null);
						proxyPL.incrementBar();
					} else {
						if (hasExportSystem) {
							proxyPL.incrementBar();
							if (hasTeapps) {
								TeappsExport teapps = Main.getBean(TeappsExport.class);
								teapps.exportToTeapps(proxyPL, data);

							} else {
								EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
								ediFaktSystem.exportInvoicesToEDI(proxyPL, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, excludeCustInACluster, excludeManualInvoices);
							}
							proxyPL.incrementBar();
						}
					}
					// Week statistics are written here only when both flags are set and
					// finalization returned at least one invoice.
					if (fillWeekStatistics && finalizeRevenueInvoices) {
						if (result != null && !result.isEmpty()) {
							runThroughProxy(this).fillWeekStatistics(result, finalizeRevenueInvoices);
						}
					}
					return result;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			if (proxyPL != null) {
				proxyPL.setErrorMessage("ERROR " + e.getMessage());
			}
		} finally {
			// The process is not ended here when finalizing revenue invoices, because
			// generateRevenueForecastAndWeekStatistics shares the same listener across all its
			// steps and ends it itself at the very end.
			if (proxyPL != null && !finalizeRevenueInvoices) {
				proxyPL.endProcess(getSession());
			}
		}

		return null;
	}

}
