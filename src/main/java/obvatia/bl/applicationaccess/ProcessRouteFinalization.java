/*
 * Finalizes route controls, either as a scheduled plant process over many route controls or for
 * one route control sent by the web service. For each route control it records a finalization
 * start time and fetches the packing notes not yet assigned. When there are such notes, it cancels
 * invoices for their customers, optionally finalizes and assigns the notes, resets the route
 * statuses and regenerates invoices, then sets pending taxation or ready for transfer to PDA. With
 * no such notes, it marks the route ready for transfer directly. Each step that must commit on its
 * own is a public @AbsTransactional method called through runThroughProxy(this). Route controls
 * already in pending taxation are moved to ready for transfer by
 * processPendingTaxationForRouteFinalization.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlFinalizationService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.invgen.InvoiceGeneratorDirectUS;
import obvatia.bl.invgen.InvoiceLogger;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteControlFinalization;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;

import java.io.File;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ProcessRouteFinalization implements IScheduledProcessProcessor, MethodObject, IABSInjectable {
	private PDRouteControl pdRouteControl;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDPackingNote pdPackingNote;
	private PDBusinessUnit pdBusinessUnit;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDRouteControlFinalization pdRouteControlFinalization;
	private PDAbsLogProcessJob pdAbsLogProcessJob;

	private BillingService billingService;
	private DeliveryService deliveryService;
	private HelperService helperService;
	private RouteControlFinalizationService routeControlFinalizationService;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * @see obvatia.bl.scan.IScheduledProcessProcessor#validateSettings(obvatia.bl.applicationaccess.PlantProcess, obvatia.bl.applicationaccess.ScheduledProcessLogFile)
	 */
	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile)
			throws ServerArchipelException {
		// Always returns true, so execute runs without any settings check.
		return true;
	}

	/**
	 * @see obvatia.bl.scan.IScheduledProcessProcessor#execute(obvatia.bl.applicationaccess.PlantProcess, obvatia.bl.applicationaccess.ScheduledProcessLogFile)
	 */
	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile)
			throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
		addMessageLine(res.getString("startProcessRouteFinalization"), logFile);
		// The callback is keyed by this instance's hash code; route controls are left null and set
		// per route in generateInvoices; sort type 1, invoices and soil tickets on, route list
		// off.
		InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(new CallbackObject("" + hashCode()), null, 1, true, true, false);
		invoiceParametersForDirectDTO.setRunFromInvoiceJob(true);
		// One generator and one invoice logger are shared by every route control handled in this
		// run, so invoice log lines from all routes go to the same logger tagged with the route
		// control id.
		final InvoiceGeneratorDirectUS invoiceGeneratorDirectUS = getBean(InvoiceGeneratorDirectUS.class);
		invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
		InvoiceLogger invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
		invoiceLog.setLoggingRouteControlId(true);

		final List<Long> routeControlsWithErrors = new ArrayList<>();
		// The first fetch passes an empty exclusion list; each later fetch excludes every id added
		// so far.
		RouteControl routeControl = getRouteControl(logFile, plantProcess.getPlant().getID(), routeControlsWithErrors);
		// The loop ends only when getRouteControl returns null, so every route control that is
		// processed, skipped or fails must be added to routeControlsWithErrors; otherwise the same
		// route control would be fetched again and the loop would never end.
		while(routeControl != null) {
			// Tags subsequent job-log lines with the route control now being processed.
			logFile.setRouteControlID(routeControl.getID());
			try {
				// Short-circuits, so the business unit is only looked up and put on the session
				// when no finalization is active; either skip reason logs its own error and still
				// reaches the add below.
				if(!isFinalizationInProgress(routeControl, logFile, res) && validateBusinessUnit(routeControl, plantProcess.getPlant(), logFile, res))
					processRouteControl(routeControl, logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, invoiceLog);
				routeControlsWithErrors.add(routeControl.getID());
			} catch (Exception ex) {
				// Logs the failure, writes the end time and adds the id, so the next fetch moves
				// past this route control.
				handleException(logFile, res, invoiceLog, routeControl, ex, routeControlsWithErrors);
			}
			// fetch the next route control, skipping those already handled
			routeControl = getRouteControl(logFile, plantProcess.getPlant().getID(), routeControlsWithErrors);
		}
		// Logged once after the fetch returns null, which also happens when the fetch itself
		// fails.
		addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
	}

	/**
	 * Overloaded method to use when the webservice transmits generated or modified packing notes
	 * @param plant
	 * @param routeControl
	 * @param webServiceLogId
	 * @throws ServerArchipelException
	 */
	public void execute(Plant plant, RouteControl routeControl, long webServiceLogId) throws ServerArchipelException {

		// Kept null until buildLogFile succeeds, so the finally block only ends a log file that
		// exists.
		ScheduledProcessLogFile logFile = null;

		try {

			// Builds a separate log file for this call, already tagged with the route control id.
			logFile = buildLogFile(plant, webServiceLogId, routeControl);

			ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
			addMessageLine(res.getString("startProcessRouteFinalization"), logFile);
			InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(new CallbackObject("" + hashCode()), null, 1, true, true, false);
			// The web-service log id travels in the DTO and is later passed to packing note
			// finalization and to the wearer accountability fill.
			invoiceParametersForDirectDTO.setWebServiceLogID(webServiceLogId);
			final InvoiceGeneratorDirectUS invoiceGeneratorDirectUS = getBean(InvoiceGeneratorDirectUS.class);
			invoiceGeneratorDirectUS.setLogFileForInvoice(invoiceParametersForDirectDTO);
			InvoiceLogger invoiceLog = invoiceGeneratorDirectUS.getLogFileForInvoice();
			invoiceLog.setLoggingRouteControlId(true);

			// Unlike the scheduled run, the business unit is not looked up or set on the session
			// here; an active finalization only logs an error and the route is skipped.
			if(!isFinalizationInProgress(routeControl, logFile, res)) {
				try {
					processRouteControl(routeControl, logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, invoiceLog);
				} catch (Exception ex) {
					// Errors from processRouteControl are logged and not rethrown; errors from
					// setup before this point leave the method after the finally block runs.
					handleException(logFile, res, invoiceLog, routeControl, ex);
				}
			}
			addMessageLine(res.getString("endProcessRouteFinalization"), logFile);

		} finally {
			if(logFile != null) {
				// Ends the log file whether processing succeeded, was skipped or threw.
				logFile.end(true);
			}
		}
	}

	/**
	 * Steps run in a fixed order, and each proxied call commits separately, so steps finished
	 * before a failure stay committed. When a later step throws, the caller's handleException
	 * writes the end time instead of the last line here.
	 */
	private void processRouteControl(RouteControl routeControl, ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceParametersForDirectDTO invoiceParametersForDirectDTO, final InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, InvoiceLogger invoiceLog) throws ServerArchipelException {
		//Log the starting time of route control finalization process
		runThroughProxy(this).writeRouteFinalizationStartTime(routeControl);

		// This list drives all later steps: an empty list goes straight to marking the route ready
		// for transfer.
		final List<PackingNote> packingNotes = pdPackingNote.getNotAssignedDelNotes(routeControl, -1, true);

		if(!ABSCollectionsUtils.isEmpty(packingNotes)) {
			// Logs the route number, driving date and how many packing notes were found.
			addMessageStartRoute(logFile, res, routeControl, packingNotes);

			// Cancellation is committed before invoices are regenerated for the same route control
			// later in this method.
			runThroughProxy(this).cancelInvoicesForCustomersWithHotDeliveries(logFile, res, invoiceLog, routeControl, packingNotes);

			// Called directly, not through the proxy; it does nothing unless
			// AUTOMATICPUTUPDOCFINALISE is 1 and catches its own errors.
			finalizeNotAssignedPackingNotes(packingNotes, invoiceLog, logFile, invoiceParametersForDirectDTO.getWebServiceLogID());

			// creates a new transaction for the not assigned packing notes
			runThroughProxy(this).doAssignPackingNotesToRouteControl(routeControl, packingNotes, invoiceLog, logFile);

			// Committed in its own transaction before generateInvoices runs, so INVOICESGENERATED
			// is back to 1 and SOILTICKETSPRINTED to N when generation starts.
			runThroughProxy(this).resetRouteControlStatuses(routeControl);
			// Generation is not proxied, so it runs outside the REQUIRES_NEW transactions used by
			// the surrounding steps.
			generateInvoices(logFile, res, invoiceParametersForDirectDTO, invoiceGeneratorDirectUS, routeControl);
			// New untaxed invoices take priority; otherwise an invoice generation status of 3
			// marks the route ready for transfer, and any other status only logs an invoicing
			// error and leaves the finalization status as it was.
			if(pdInvoiceHeader.hasNewUntaxedInvoices(routeControl.getID()))
				runThroughProxy(this).updateTaxAndFinalizationStatus(res, routeControl, logFile); // mark with pending taxation status
			else if(routeControl.getInvoicesGenStatus() == 3) {
				// Passes the web-service log id from the DTO, which is unset in the scheduled run,
				// and plant process id -1, so no job row is relinked.
				runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile, invoiceParametersForDirectDTO.getWebServiceLogID());
			}
			else {
				addErrorLine(MessageFormat.format(res.getString("msgErrorInvoicingForRoute"),
					routeControl.getRoute().getRouteNumber(),getFormattedDrivingDate(routeControl)), logFile);
			}
		}
		else {
			//there is no open packing note: set to ready for transfer status and update finalisation status to 2 (ready for transfer to PDA)
			runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile, invoiceParametersForDirectDTO.getWebServiceLogID());
		}

		//Log the ending time of route control finalization process
		runThroughProxy(this).writeRouteFinalizationEndTime(routeControl);
	}

	/**
	 * The service returns null when no finalization is active for the route control; any non-null
	 * value, for example 12, is logged as minutes in progress and makes this method return true.
	 */
	private boolean isFinalizationInProgress(RouteControl routeControl, ScheduledProcessLogFile logFile, ABSResourceBundle res) throws ServerArchipelException {
		// check if the route is currently being finalized
		Long minutes = routeControlFinalizationService.getMinutesInProgressForActiveFinalization(routeControl.getID());
		if(minutes != null)
			addErrorLine(MessageFormat.format(res.getString("msgErrorFinalizationInProgress"),
					routeControl.getRoute().getRouteNumber(),
					getFormattedDrivingDate(routeControl), minutes), logFile);
		return minutes != null;
	}

	/**
	 * Only a business unit with at least one active stop on this route control and plant counts;
	 * an id of 0 or less means none was found.
	 */
	private boolean validateBusinessUnit(RouteControl routeControl, Plant plant, ScheduledProcessLogFile logFile, ABSResourceBundle res) throws ServerArchipelException {
		// get the business unit with at least one active stop
		long businessUnitId = pdBusinessUnit.getBusinessUnitIdForRouteControlAndPlant(routeControl.getID(), 
				plant.getID(), true);
		if(businessUnitId <= 0) {
			addErrorLine(MessageFormat.format(res.getString("msqNoActiveStops"),
				routeControl.getRoute().getRouteNumber(), 
				getFormattedDrivingDate(routeControl)), logFile);
			return false;
		}
		// Puts the business unit on the server session before processing, so work later in the
		// route sees it there.
		setBusinessUnitOnSession(businessUnitId, plant);
		return true;
	}

	/**
	 * Commits immediately in its own transaction, independent of the caller.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void resetRouteControlStatuses(RouteControl routeControl) throws ServerArchipelException {
		HashMap<String, Object> updateFields = new HashMap<>();
		// reset the invoices generated status (to be set later in the process)
		updateFields.put("INVOICESGENERATED", 1);
		// reset soil tickets printed status
		updateFields.put("SOILTICKETSPRINTED", "N");
		// Writes both columns on the ROUTECONTROL row whose ROUTECONTROL_ID is this route
		// control's id.
		helperService.updateColumns("ROUTECONTROL", "ROUTECONTROL_ID", routeControl.getID(), updateFields);
	}

	/**
	 * Used by the scheduled loop; adding the id first keeps it excluded from the next fetch even
	 * if the logging below throws.
	 */
	private void handleException(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceLogger invoiceLog, RouteControl routeControl, Exception ex, final List<Long> routeControlsWithErrors) throws ServerArchipelException {
		// Add the route control id to list of route controls with errors
		routeControlsWithErrors.add(routeControl.getID());
		handleException(logFile, res, invoiceLog, routeControl, ex);
	}

	/**
	 * Formats one message from the route number, driving date and exception text and sends it to
	 * three places: the invoice logger's error message, the job log as an error line and the
	 * server exception log.
	 */
	private void handleException(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceLogger invoiceLog, RouteControl routeControl, Exception ex) throws ServerArchipelException {
		String errorMessage = MessageFormat.format(res.getString("msgErrorProcessingRoute"),
			routeControl.getRoute().getRouteNumber(),
			getFormattedDrivingDate(routeControl), ex.getMessage());
		writeErrorMessageInInvoiceLog(errorMessage, invoiceLog);
		addErrorLine(errorMessage, logFile);
		ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);

		//Log the ending time of route control finalization process
		runThroughProxy(this).writeRouteFinalizationEndTime(routeControl);
	}

	/**
	 * Static and stateless except for the DTO, whose route controls are overwritten with a
	 * single-element list on each call, so the DTO only ever points at the current route.
	 */
	private static void generateInvoices(ScheduledProcessLogFile logFile, ABSResourceBundle res,
			InvoiceParametersForDirectDTO invoiceParametersForDirectDTO, final InvoiceGeneratorDirectUS invoiceGeneratorDirectUS, RouteControl routeControl)
			throws ServerArchipelException {
		addMessageLine(res.getString("msgStartInvoiceGeneration"), logFile);
		List<RouteControl> routeControls = Collections.singletonList(routeControl);
		invoiceParametersForDirectDTO.setRouteControls(routeControls);
		invoiceGeneratorDirectUS.doGenerate(routeControls, invoiceParametersForDirectDTO);
		addMessageLine(res.getString("msgEndInvoiceGeneration"), logFile);
	}

	/**
	 * Changes the ready for transfer status and updates route control finalization status to ready for PDA
	 * 
	 * @param routeControl
	 * @param logFile
	 * @throws ServerArchipelException
	 */
	public void markReadyForTransferAndUpdateFinalizationStatus(RouteControl routeControl, ScheduledProcessLogFile logFile, long webServiceLogID)
			throws ServerArchipelException {
		// Delegates through the proxy so the four-argument overload gets its own transaction;
		// plant process id -1 means the log job created by the wearer accountability fill is not
		// relinked.
		runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile, webServiceLogID, -1);
	}

	/**
	 * Changes the ready for transfer status, fills the wearer accountability history and updates route control finalization status to ready for PDA
	 * 
	 * @param routeControl
	 * @param logFile
	 * @param plantProcessID 
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void markReadyForTransferAndUpdateFinalizationStatus(RouteControl routeControl, ScheduledProcessLogFile logFile, long webServiceLogID, long plantProcessID)
			throws ServerArchipelException {

		// All steps below run in one REQUIRES_NEW transaction: fill history, mark ready for PDA,
		// then set finalization status 2, committing together.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
		addMessageLine(res.getString("msgStartMarkReadyForTransfer"), logFile);
		addMessageLine(MessageFormat.format(res.getString("msgFillWearerAccountabilityHist"),
				routeControl.getRoute().getRouteNumber(),
				getFormattedDrivingDate(routeControl)), logFile);

		// fill wearer accountability history
		fillWearerAccountabilityHist(routeControl, webServiceLogID, plantProcessID);

		addMessageLine(MessageFormat.format(res.getString("msgMarkRouteReadyForTransferToPDA"),
				routeControl.getRoute().getRouteNumber(),
				getFormattedDrivingDate(routeControl)), logFile);
		// Changes the route control's ready-for-transfer state before the finalization status is
		// updated below.
		billingService.markReadyForTransferToPDA(routeControl);

		addMessageLine(MessageFormat.format(res.getString("msgUpdateFinalizationStatusForRoute"),
				routeControl.getRoute().getRouteNumber(),
				getFormattedDrivingDate(routeControl)), logFile);
		// 2 = ready for transfer to PDA
		pdRouteControlExtraInfo.updateFinalizationStatus(routeControl.getID(), 2);
		// Logged after the status update has been issued, though the commit only happens when the
		// method returns.
		addMessageLine(res.getString("msgEndMarkReadyForTransfer"), logFile);
	}

	/**
	 * All three conditions must hold: the ROUTEASSISTANTGARMENT module and the PDAGARMENTORDER and
	 * RASHOWACCOUNTABILITY settings; if any is off, no history is filled.
	 */
	private void fillWearerAccountabilityHist(RouteControl routeControl, long webServiceLogID, long plantProcessID) throws ServerArchipelException {
		boolean showAccountabilityInfo = hasModule(ABSModules.ROUTEASSISTANTGARMENT)
				&& getBooleanSettingValue("PDAGARMENTORDER")
				&& getBooleanSettingValue("RASHOWACCOUNTABILITY");
		if(showAccountabilityInfo) {
			// Fills history for this one route control only; the returned logger carries the id of
			// the log job it created.
			ProxyCallbackProgressListenerWithLogger proxyLogger = deliveryService.fillWearerAccountabilityHist(null, Collections.singletonList(routeControl), null, webServiceLogID);

			// When called for a plant process, the created ABSLOGPROCESSJOB row's PLANTPROCESS_ID
			// is set to that process; -1 leaves it unlinked.
			if (plantProcessID != -1) {
				pdAbsLogProcessJob.updateColumn(
						"ABSLOGPROCESSJOB",
						"PLANTPROCESS_ID",
						proxyLogger.getAbsLogProcessJobID(),
						plantProcessID);
			}

			proxyLogger.getAbsLogProcessJobID();
		}
	}

	/**
	 * Updates the tax status and sets the route control finalization status to pending taxation
	 * 
	 * @param res
	 * @param routeControl
	 * @param logFile
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void updateTaxAndFinalizationStatus(ABSResourceBundle res, RouteControl routeControl,
		ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Commits separately from invoice generation, which has already run when this is called.
		addMessageLine(res.getString("msgUpdateTaxAndFinalizationStatus"), logFile);
		// Only the route control id is passed; the data layer sets the tax and finalization
		// statuses.
		pdRouteControlExtraInfo.updateTaxAndFinalizationStatus(routeControl.getID());
	}

	/**
	 * Process route controls with a pending taxation invoice generation phase
	 * 
	 * @param logFile
	 * @param plantProcessID 
	 * @throws ServerArchipelException
	 */
	public void processPendingTaxationForRouteFinalization(ScheduledProcessLogFile logFile, long plantProcessID) throws ServerArchipelException {
		// Works on the plant of the current session, not on a plant passed in, so the session must
		// already carry the right plant.
		ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
		addMessageLine(res.getString("startProcessRouteFinalization"), logFile);
		List<RouteControl> routeControlsWithPendingTaxation = pdRouteControl.getRouteControlsWithPendingTaxationStatus(getCurrentPlant().getID());

		if(!ABSCollectionsUtils.isEmpty(routeControlsWithPendingTaxation)) {
			for (RouteControl routeControl : routeControlsWithPendingTaxation) {
				try {
					addMessageLine(MessageFormat.format(res.getString("msgProcessRoute"),
						routeControl.getRoute().getRouteNumber(),
						getFormattedDrivingDate(routeControl)), logFile);
					// Each route control gets its own transaction through the proxy;
					// webServiceLogID is -1 because no web service is involved, and plantProcessID
					// links any wearer accountability log job to this process.
					runThroughProxy(this).markReadyForTransferAndUpdateFinalizationStatus(routeControl, logFile, -1, plantProcessID);
				} catch (Exception ex) {
					// Failures are written only to the server exception log, not to the job log,
					// and the loop goes on with the next route control.
					String errorMessage = MessageFormat.format(res.getString("msgErrorProcessingRoute"),
						routeControl.getRoute().getRouteNumber(),
						getFormattedDrivingDate(routeControl),ex.getMessage());
					ExceptionHandlerServer.writeExceptionToLog(ex, errorMessage);
				}
			}

		} else {
			// With no route controls in pending taxation, only this line is logged between the
			// start and end messages.
			addMessageLine(res.getString("noRouteToProcessRouteFinalization"), logFile);
		}
		addMessageLine(res.getString("endProcessRouteFinalization"), logFile);
	}

	/**
	 * Cancellation of invoices linked to customers with hot deliveries in the route control
	 * 
	 * @param logFile
	 * @param res
	 * @param routeControl
	 * @param packingNotes
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void cancelInvoicesForCustomersWithHotDeliveries(ScheduledProcessLogFile logFile, ABSResourceBundle res, InvoiceLogger invoiceLog, RouteControl routeControl,
																							List<PackingNote> packingNotes) throws ServerArchipelException {
		// Runs a lookup per packing note keyed by the note's delivery point customer, its stop,
		// the route control and the route control's original driving date, then cancels each
		// invoice found through the billing service.
		addMessageLine(res.getString("msgStartInvoiceCancellation"), logFile);
		//available packing notes to be processed for hot deliveries
		//invoices that needs to be cancelled for customers with hot deliveries
		for (PackingNote packingNote : packingNotes) {
			List<InvoiceHeader> invoicesToCancel = pdInvoiceHeader.
				getGeneratedInvoicesForCustomer(packingNote.getDeliveryPoint().getCustomer().getID(),
					routeControl.getID(), packingNote.getStop().getID(),
					routeControl.getOriginalDrivingDate());
			// Notes whose lookup returns nothing add no lines to either log.
			if (!invoicesToCancel.isEmpty()) {
				addMessageLine(MessageFormat.format(res.getString("msgNumberOfInvoicesToCancel"),
					invoicesToCancel.size()), logFile);
				writeMessageInInvoiceLog(res.getString("msgStartInvoiceCancellation"), invoiceLog);

				//cancel existing invoices related to head office and stops that are in the list of packing notes
				for (InvoiceHeader invoice : invoicesToCancel) {
					// Each cancellation is logged with the invoice number and customer number
					// before the billing service cancels it.
					writeMessageInInvoiceLog(MessageFormat.format(res.getString("msgLineCancellingInvoicesForCustomer"), invoice.getInvoiceNumber(), invoice.getCustomer().getNumber()), invoiceLog);
					billingService.cancelInvoiceHeader(invoice);
				}
				writeMessageInInvoiceLog(res.getString("msgEndInvoiceCancellation"), invoiceLog);
			}
		}
		addMessageLine(res.getString("msgEndInvoiceCancellation"), logFile);
	}

	/**
	 * Logs the route number, formatted driving date and number of packing notes found.
	 */
	private void addMessageStartRoute(ScheduledProcessLogFile logFile, ABSResourceBundle res, RouteControl routeControl,
			final List<PackingNote> packingNotes) throws ServerArchipelException {
		addMessageLine(MessageFormat.format(res.getString("msgProcessRouteWithAssignedNotLinked"),
			routeControl.getRoute().getRouteNumber(),
			getFormattedDrivingDate(routeControl),
			packingNotes.size()), logFile);
	}

	/**
	 * Uses the session language's locale and the driving date, not the original driving date used
	 * for the invoice lookup.
	 */
	private String getFormattedDrivingDate(RouteControl routeControl) {
		return ABSStringUtils.getABSDateFormatted(getCurrentLanguage().getLocale(), routeControl.getDrivingDate());
	}

	/**
	 * Finalizes the not assigned delivery notes if the system setting AUTOMATICPUTUPDOCFINALISE = 1
	 * 
	 * @throws ServerArchipelException
	 */
	public void finalizeNotAssignedPackingNotes(final List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ScheduledProcessLogFile logFile, long webServiceLogID) throws ServerArchipelException {
		// Runs only when the setting is exactly 1; any other value skips finalization and its log
		// lines.
		if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOMATICPUTUPDOCFINALISE") == 1) {

			ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");
			addMessageLine(res.getString("msgStartFinalizeNotAssignedPackingNotes"), logFile);
			String message = null;
			try {
				// Bean taken from Main here, while execute takes its invoice generator through
				// getBean.
				final PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
				packingNoteGenerator.processDeliveryNotes(null, packingNotes, getCurrentPlant(), false, null, -1, webServiceLogID);
			} catch (Exception e) {
				// The failure text goes to the invoice logger, to the job log as an error line and
				// to ExceptionHandlerServer.handle.
				message = MessageFormat.format(res.getString("msgErrorFinalizingPackingNotes"), e.getMessage());
				writeErrorMessageInInvoiceLog(message, invoiceLog);
				addErrorLine(message, logFile);
				ExceptionHandlerServer.handle(e);
			}

			addMessageLine(res.getString("msgEndFinalizeNotAssignedPackingNotes"), logFile);
		}
	}

	/**
	 * Assigns the not assigned delivery notes to the route control if the system setting AUTOASSIGNLATEPACKINGNOTE = 1
	 * 
	 * @param routeControl
	 * @param packingNotes
	 * @param invoiceLog
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void doAssignPackingNotesToRouteControl(RouteControl routeControl, List<PackingNote> packingNotes, InvoiceLogger invoiceLog, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Runs only when the setting is exactly 1; otherwise nothing is assigned or logged.
		if (systemSettingsAndModulesMgr.getIntSettingValue("AUTOASSIGNLATEPACKINGNOTE") == 1) {

			ABSResourceBundle res = ABSResourceBundle.getBundle("ProcessRouteFinalization_Res");

			// retrieve not assigned packing notes
			List<PackingNote> packingNotesNotAssigned = packingNotes.stream().filter(pn -> pn.getRouteControl() == null).collect(Collectors.toList());
			addMessageLine(MessageFormat.format(res.getString("msgStartAssignedNotLinkedPackingNotes"), packingNotesNotAssigned.size()), logFile);
			deliveryService.assignPackingNotesToRC(routeControl, packingNotesNotAssigned, invoiceLog);
			addMessageLine(res.getString("msgEndAssignedNotLinkedPackingNotes"), logFile);
		}
	}

	/**
	 * Loads the business unit's data into a new object by id, sets it on the current server
	 * session, then sets the plant on the session's current business unit.
	 */
	private void setBusinessUnitOnSession(long businessUnitId, Plant plant) throws ServerArchipelException {
		BusinessUnit businessUnit = new BusinessUnit(businessUnitId);
		pdBusinessUnit.loadInfo(businessUnit);
		ServerSessionMgr.getCurrentSession().setBusinessUnit(businessUnit);
		ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().setPlant(plant);
	}

	/**
	 * Only route controls vary per call; the dialog code and processing file name are fixed, and
	 * soil ticket export follows the SOILCOUNTINTERFACE module.
	 */
	private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(CallbackObject callbackObj,
			List<RouteControl> routeControls, int action, boolean invoices, boolean soilTickets, boolean routeList) {
		InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = new InvoiceParametersForDirectDTO();
		invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
		invoiceParametersForDirectDTO.setSorttype(action);
		invoiceParametersForDirectDTO.setInvoices(invoices);
		invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
		invoiceParametersForDirectDTO.setRoutelist(routeList);
		invoiceParametersForDirectDTO.setRouteControls(routeControls);
		invoiceParametersForDirectDTO.setExportsoilticket(
			systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
		invoiceParametersForDirectDTO.setDialogcode("GenerateInvoicesFromFinaliseRoutesProcess");
		invoiceParametersForDirectDTO.setProcessingFileName("GenerateInvoicesFromFinaliseRoutesProcess");
		return invoiceParametersForDirectDTO;
	}

	/**
	 * A null log file is ignored, and a ServerArchipelException from writing the line is passed to
	 * ExceptionHandlerServer.handle instead of going straight to the caller.
	 */
	private static void addLineInLog(String message, int priority,
			ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(message, priority);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private static void addMessageLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		// priority 1: message
		addLineInLog(message, 1, logProcessing);
	}

	private static void addErrorLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		// priority 3: error
		addLineInLog(message, 3, logProcessing);
	}

	/**
	 * Does nothing when the logger is null, as in calls made without an invoice logger.
	 */
	private static void writeMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
		if (invoiceLogger != null) {
			invoiceLogger.writeMessage(message, false);
		}
	}

	/**
	 * Sets the logger's error message rather than writing an ordinary message line.
	 */
	private static void writeErrorMessageInInvoiceLog(String message, InvoiceLogger invoiceLogger) {
		if (invoiceLogger != null) {
			invoiceLogger.setErrorMessage(message);
		}
	}

	/**
	 * The exclusion list makes each call return a route control not handled earlier in the run; a
	 * data-layer failure is logged and turned into null, which ends the loop in execute.
	 */
	public RouteControl getRouteControl(ScheduledProcessLogFile logProcessing, Long plantID, List<Long> routeControlsWithErrors) throws ServerArchipelException {
		try {
			return pdRouteControl.getRouteControlForRouteFinalizationProcess(plantID, routeControlsWithErrors);
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
			return null;
		}
	}

	private static ScheduledProcessLogFile buildLogFile(Plant plant, long webServiceLogId, RouteControl routeControl)
			throws ServerArchipelException {

		// The destination setting decides whether a log job record is created: only values above
		// -1 other than 1 create one; otherwise the job id stays -1.
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plant);

		long absLogProcessJobID = -1;
		AbsLogProcessJob absLogProcessJob = null;
		if (settingLogDestination > -1 && settingLogDestination != 1) {
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(webServiceLogId);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
			absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
		}

		// build the log file
		String timeStamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm").format(LocalDateTime.now());
		final String logName = "RouteFinalizationFromRestService";
		String folder = logName;
		// With an empty log folder the folder is just the log name, a relative path.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + File.separator + folder;
		}

		// Built from the name, timestamp, log job id (-1 when none was created), destination
		// setting and folder.
		ScheduledProcessLogFile logFile = new ScheduledProcessLogFile(logName, timeStamp, absLogProcessJobID, settingLogDestination, folder);
		logFile.setLoggingRouteControlId(true);
		logFile.setRouteControlID(routeControl.getID());

		return logFile;
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void writeRouteFinalizationStartTime(RouteControl routeControl) throws ServerArchipelException {
		// Commits the start record at once, so it remains even if the rest of the finalization
		// fails.
		pdRouteControlFinalization.createRouteFinalization(routeControl.getID());
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void writeRouteFinalizationEndTime(RouteControl routeControl) throws ServerArchipelException {
		// Updates the record created at the start for this route control; called both at the end
		// of processRouteControl and from handleException.
		pdRouteControlFinalization.updateRouteFinalization(routeControl.getID());
	}
}
