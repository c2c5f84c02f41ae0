/*
 * Runs the follow-up work after a credit invoice or a negative manual invoice has been built,
 * driven by flags in a CreditFlowDTO and by the VERTEXTAX and AUSCUSTOM modules.
 * startCreditFlowProcess first writes any install-date changes to a scheduled process log file.
 * Under AUSCUSTOM it may then lock the credit and record its reason. It then attaches the invoice
 * to a route control and stop, creating a house route when needed. Without AUSCUSTOM it can also
 * settle the credit, with Vertex tax log data, and apply it to the original invoice through a
 * zero-value AR payment and two cash application links. startNegativeManualInvoiceFlowProcess runs
 * a shorter version of the same route and settlement steps. Progress, warnings and errors go to
 * the caller's progress listener, and all data access goes through the pd* fields.
 */
package obvatia.bl.invgen.streamline;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.ARTransactionType;
import obvatia.bl.billing.CashApplication;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceHeaderReason;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.InvoiceLineVarious;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.bl.billing.RemitBatch;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.SettlementAndSoilCountProcessing;
import obvatia.bl.billing.SoilTicket;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.billing.VertexBatchControl;
import obvatia.bl.billing.VertexCalculateTaxService;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepotDTO;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCashApplication;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderReason;
import obvatia.dal.billing.PDRemitBatch;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDVertexBatchControl;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.invgen.CreditFlowDTO;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Stateless apart from its injected collaborators, so one instance can serve every call; each
 * method gets its invoices and route control from its arguments.
 */
@Service
public class CreditFlowService implements MethodObject, IABSInjectable
{
	/**
	 * String representation of the date and time pattern used in the filename
	 */
	private static final String DATE_TIME_FORMATTER_PATTERN = "yyyyMMdd'_'HH'h'mm";

	/**
	 * Data-access objects used by the methods below. The shown code never assigns them, so they
	 * have to be set before any public method is called.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	private PDRouteControl pdRouteControl;
	private PDPackingNote pdPackingNote;
	private PDSoilTicket pdSoilTicket;
	private PDARTransaction pdARTransaction;
	private PDRemitBatch pdRemitBatch;
	private PDCashApplication pdCashApplication;
	private PDVertexBatchControl pdVertexBatchControl;
	private PDBusinessUnit pdBusinessUnit;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDInvoiceHeaderReason pdInvoiceHeaderReason;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private AppServerCache appServerCache;
	/**
	 * The order of checks matters: the date log is written before any early return, and the
	 * AUSCUSTOM lock and reason are stored before the route control check. A credit with no route
	 * is therefore still locked and given a reason. Example: with AUSCUSTOM on and a route control
	 * whose ID is -1, no house route is created, and assignToRouteControlProcess gets rc
	 * unchanged.
	 */
	public void startCreditFlowProcess(ProxyCallbackProgressListenerWithLogger proxyPL, CreditFlowDTO creditFloWDTO) throws ServerArchipelException
	{
		boolean hasVERTEXTAX = systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX);
		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		InvoiceHeader creditIH = creditFloWDTO.getCreditInvoiceHeader();
		InvoiceHeader originalIH = creditFloWDTO.getOriginalInvoiceHeader();
		RouteControl rc = creditFloWDTO.getRouteControl();

		// Runs ahead of the cancel check, so date updates made while building the credit are
		// logged even when the user cancels.
		writeLogForUpdateInstallDate(creditFloWDTO);

		if (creditFloWDTO.isCancelAction())
		{
			// The extra sentence about the cancelled credit invoice is only appended when the
			// AUSCUSTOM module is present.
			proxyPL.setWarningMessage("Credit flow process was cancelled by the user." + (hasAUSCUSTOM ? " Credit invoice was cancelled!" : ""));
			return;
		}

		if (creditIH == null)
		{
			proxyPL.setWarningMessage("Credit flow process was not started. Credit invoice failed to be created!");
			return;
		}

		if (hasAUSCUSTOM && creditFloWDTO.isLockAndAutoSettleOnRA())
		{
			setInvoiceHeaderLockAndAutoSettleOnRA(proxyPL, creditIH);
		}

		if (hasAUSCUSTOM && creditFloWDTO.getCreditReasonCode() != null)
		{
			createInvoiceHeaderCreditReason(proxyPL, creditFloWDTO, creditIH);
		}

		if (rc == null)
		{
			// The invoice number is looked up from the stored header by ID, because the in-memory
			// header has not been reloaded at this point.
			proxyPL.setWarningMessage("Credit flow process was not started. Credit invoice was created, number " + pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(creditIH.getID()));

			if (hasAUSCUSTOM && creditFloWDTO.isLockAndAutoSettleOnRA())
			{
				proxyPL.setWarningMessage("Credit invoice is set as Locked and AutoSettled on RA");
			}
			return;
		}

		proxyPL.setMessage("Credit flow process started");

		// A negative ID leads to createHouseRoute, which stores the route control first. Under
		// AUSCUSTOM this step is skipped.
		if (!hasAUSCUSTOM && rc.getID() < 0)
		{
			createHouseRoute(proxyPL, rc);
		}

		assignToRouteControlProcess(proxyPL, creditIH, rc);

		if (!hasAUSCUSTOM && creditFloWDTO.isSettleNow())
		{
			// Exceptions from settlement are rethrown, which ends this method before applyCredit
			// and the success message.
			settleNowProcess(proxyPL, hasVERTEXTAX, creditIH, originalIH, rc);
		}

		// The credit is applied only when apply-or-open is selected and open cash application is
		// not chosen, and never under AUSCUSTOM.
		if (!hasAUSCUSTOM && creditFloWDTO.isApplyOrOpenCashApplicationSelected() && !creditFloWDTO.isOpenCashApplication())
		{
			applyCredit(proxyPL, creditIH, originalIH, rc);
		}

		proxyPL.setMessage("Credit flow process ended successfully");
	}

	/**
	 * A log file is created only when at least one of the three updates happened; a wearer number
	 * of 1 or more counts as a wearer update. Example: only wearer 7 changed gives a file with a
	 * blank first line and one wearer line. Failures while writing are only logged, so the credit
	 * flow goes on.
	 */
	private static void writeLogForUpdateInstallDate(CreditFlowDTO creditFloWDTO) throws ServerArchipelException
	{
		CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO = creditFloWDTO.getCreditIHinstallDateLoggingDTO();
		if (creditIHinstallDateLoggingDTO != null && (creditIHinstallDateLoggingDTO.isUpdatedContractCustomerInstallDate()
				|| (creditIHinstallDateLoggingDTO.getWearerNumber() >= 1) || creditIHinstallDateLoggingDTO.isUpdatedFirstServiceDate()))
		{
			ScheduledProcessLogFile logProcessing = null;
			try
			{
				logProcessing = createAbsLogProcessJob("CreditFlowDateUpdates", null);
				// Writes an empty, untimestamped first line ahead of the update messages.
				logProcessing.addMessageLineWithNoTimestamp("", -1, true);
				if (creditIHinstallDateLoggingDTO.isUpdatedContractCustomerInstallDate())
				{
					String message = "Update Contract Customer Install Date " + creditIHinstallDateLoggingDTO.getContractCustomerInstallDate() + " " +
							"for contract " + creditIHinstallDateLoggingDTO.getContractCode() + ", " +
							"customer " + creditIHinstallDateLoggingDTO.getCustomerNumber() + ", " +
							"invoice number " + creditIHinstallDateLoggingDTO.getInvoiceNumber();
					logProcessing.addMessageLinePlusNewLine(message);
				}

				if (creditIHinstallDateLoggingDTO.getWearerNumber() > 0)
				{
					String message = "Update Wearer Install Date " + creditIHinstallDateLoggingDTO.getWearerInstallDate() + " " +
							"for customer " + creditIHinstallDateLoggingDTO.getCustomerNumber() + ", " +
							"wearer number " + creditIHinstallDateLoggingDTO.getWearerNumber() + ", " +
							"invoice number " + creditIHinstallDateLoggingDTO.getInvoiceNumber();
					logProcessing.addMessageLinePlusNewLine(message);
				}

				if (creditIHinstallDateLoggingDTO.isUpdatedFirstServiceDate())
				{
					String message = "Update First Service Date " + creditIHinstallDateLoggingDTO.getFirstServiceDate() + " " +
							"for customer " + creditIHinstallDateLoggingDTO.getCustomerNumber() + ", " +
							"invoice number " + creditIHinstallDateLoggingDTO.getInvoiceNumber();
					logProcessing.addMessageLinePlusNewLine(message);
				}
			}
			catch (ServerArchipelException ex)
			{
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			finally
			{
				// end() runs even after a failure, but only when the file object was actually
				// created.
				if (logProcessing != null)
				{
					logProcessing.end();
				}
			}
		}
	}

	/**
	 * When no job is passed in, one is created through the LogProcessJob bean. If that gives null,
	 * the file is tied to job ID -1. The file is stamped with the current time in
	 * DATE_TIME_FORMATTER_PATTERN, and its destination comes from the setting for the current
	 * session's plant.
	 */
	private static ScheduledProcessLogFile createAbsLogProcessJob(final String name, AbsLogProcessJob absLogProcessJob) throws ServerArchipelException
	{
		if (absLogProcessJob == null)
		{
			LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
			ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(name);
			absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
		}
		long absLogProcessJobID = -1;
		if (absLogProcessJob != null)
		{
			absLogProcessJobID = absLogProcessJob.getID();
		}
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant());
		return new ScheduledProcessLogFile(name, DateTimeFormatter.ofPattern(DATE_TIME_FORMATTER_PATTERN).format(LocalDateTime.now()), absLogProcessJobID, settingLogDestination);
	}

	/**
	 * Turnover groups are copied before settlement so the credit's tax lines carry them when
	 * settled. Any exception, runtime ones included, shows an error message and is rethrown
	 * wrapped in ServerArchipelException.
	 */
	private void settleNowProcess(ProxyCallbackProgressListenerWithLogger proxyPL, boolean hasVERTEXTAX, InvoiceHeader creditIH, InvoiceHeader originalIH, RouteControl rc) throws ServerArchipelException
	{
		try
		{
			proxyPL.setMessage("Settlement process is starting...");

			fillTurnoverForTaxes(creditIH, originalIH);
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSettlementForOneInvoice(creditIH, proxyPL);
			if (creditIH != null)
			{
				// Marks the credit header's tax status with code 5 and an empty error text once
				// settlement has finished.
				pdInvoiceHeader.updateTaxStatusAndError(creditIH.getID(), 5, "");
			}
			if (hasVERTEXTAX && rc != null)
			{
				// The batch control record is created first because its ID is passed into the
				// Vertex transaction log data, together with the route ID.
				long batchControlID = createVertexBatchControlRecord();
				VertexCalculateTaxService vertexService = getBean(VertexCalculateTaxService.class);
				PlantDepotDTO plantDepotDTO = vertexService.loadPlantAndDepotInfo(creditIH);
				vertexService.createVertexTransactionLogDataForCreditFlow(creditIH, originalIH, batchControlID, rc.getRoute().getID(), plantDepotDTO);
			}
			proxyPL.setMessage("Settlement was successful!");

		}
		catch (Exception e)
		{
			proxyPL.setErrorMessage("Invoice Settlement failed!");
			throw new ServerArchipelException("Invoice Settlement failed \n" + e.getMessage(), e);
		}
	}


	/**
	 * Reuses the credit's existing reason object, or makes one keyed by the credit header ID, then
	 * sets the code from the DTO and stores it with create. The progress message is sent before
	 * the insert.
	 */
	private void createInvoiceHeaderCreditReason(ProxyCallbackProgressListenerWithLogger proxyPL, CreditFlowDTO dto, InvoiceHeader creditIH) throws ServerArchipelException
	{
		try
		{
			if (creditIH.getInvoiceHeaderReason() == null)
			{
				creditIH.setInvoiceHeaderReason(new InvoiceHeaderReason(creditIH.getID()));
			}

			creditIH.getInvoiceHeaderReason().setCreditReasonCode(dto.getCreditReasonCode());
			proxyPL.setMessage("Created Invoice Header Credit Reason");
			pdInvoiceHeaderReason.create(creditIH.getInvoiceHeaderReason());
		}
		catch (ServerArchipelException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Each tax line on the credit takes the turnover group of the first tax line on the original
	 * with the same code and tax type. The group is set in memory and also written straight to the
	 * invoiceline column. Example: a credit line with code A and tax type 2 matches only an
	 * original tax line with code A and tax type 2. Unmatched lines, or matches without a group,
	 * are left as they are.
	 */
	private void fillTurnoverForTaxes(InvoiceHeader creditIH, InvoiceHeader originalIH) throws ServerArchipelException
	{
		if (creditIH == null)
		{
			return;
		}

		//Fill Turn over group for Taxes (invoice line type 18)
		List<InvoiceLineVarious> taxList = (List) creditIH.getInvoiceLines().stream()
				.filter(il -> il.getInvoiceLineType().getID() == 18L)
				.collect(Collectors.toList());

		// The raw List cast above lets these lines be used as InvoiceLineVarious, which provides
		// getCode and getTaxType.
		for (InvoiceLineVarious ilv : taxList)
		{
			String code = ilv.getCode();
			int type = ilv.getTaxType();
			InvoiceLine ilTaxOnOriginal = originalIH.getInvoiceLines().stream()
					.filter(il ->   il.getInvoiceLineType().getID() == 18L
							&& code.equals (il.getCode())
							&& il.getTaxType() == type)
					.findFirst().orElse(null);

			TurnoverGroup turnoverGroup = null;
			if (ilTaxOnOriginal != null && ilTaxOnOriginal.getTurnoverGroup() != null)
			{
				turnoverGroup = ilTaxOnOriginal.getTurnoverGroup();
				ilv.setTurnoverGroup(turnoverGroup);
				pdInvoiceHeader.updateColumn("invoiceline", "turnovergroup_id", ilv.getID(), turnoverGroup.getID());
			}
		}
	}

	/**
	 * Creates a batch with status 1 for the session's current plant and returns the ID that create
	 * gives back.
	 */
	private long createVertexBatchControlRecord() throws ServerArchipelException
	{
		VertexBatchControl vbc = new VertexBatchControl();
		vbc.setBatchStatus(1);
		vbc.setPlantID(ServerSessionMgr.getCurrentSession().getCurrentPlantID());
		return pdVertexBatchControl.create(vbc);
	}

	/**
	 * Moves the credit's pay-this amount off the original invoice's paid amount, then links both
	 * invoices to a new zero-value AR payment. Example: paid 100 and credit 30 leave paid 70, with
	 * a link of 30 for the credit and -30 for the original. The credit's AR transaction is then
	 * closed. The original's is closed only when its amount equals its total applied amount.
	 * Errors are reported and passed to the exception handler.
	 */
	private void applyCredit(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader creditIH, InvoiceHeader originalIH, RouteControl rc) throws ServerArchipelException
	{
		try
		{

			//Create ZeroValue AR Transaction Payment
			long arTransID = createZeroValueARTransPayment(creditIH, rc);

			//Substract credits from original invoices paid amount
			double creditedAmount = creditIH.getPayThisAmount();
			// Reloads the original so the subtraction starts from the stored paid amount; a null
			// paid amount is treated as 0.
			pdInvoiceHeader.load(originalIH);//load paidAmount
			if (originalIH.getPaidAmount() == null)
			{
				originalIH.setPaidAmount(0.0);
			}
			originalIH.setPaidAmount(originalIH.getPaidAmount() - creditedAmount);

			List<InvoiceHeader> invoices = new ArrayList<>();
			invoices.add(originalIH);
			pdInvoiceHeader.updateInvoicesForPaidAmount((ArrayList)invoices);

			// Both links use the same zero-value payment as their credit side; only the debit
			// invoice and the sign of the amount differ.
			createCashApplicationLinkWithARTrans(arTransID, creditIH.getID(), creditedAmount);
			createCashApplicationLinkWithARTrans(arTransID, originalIH.getID(), -creditedAmount);

			//close cr invoice
			ARTransaction arTransCredit = new ARTransaction(pdARTransaction.getARTransactionIDByInvoiceHeaderId(creditIH.getID()));
			pdARTransaction.load(arTransCredit);
			arTransCredit.setIsOpen_YN(false);
			pdARTransaction.store(arTransCredit);

			ARTransaction arTransOriginal = new ARTransaction(pdARTransaction.getARTransactionIDByInvoiceHeaderId(originalIH.getID()));
			pdARTransaction.load(arTransOriginal);			
			//close original iv if fully paid
			if (arTransOriginal.getAmount() == arTransOriginal.getTotalAppliedAmount())
			{
				arTransOriginal.setIsOpen_YN(false);
				pdARTransaction.store(arTransOriginal);
				proxyPL.setMessage("Credit was applied to the invoice");
			}			
			proxyPL.setMessage("Invoice is now closed");
		}
		catch (ServerArchipelException ex)
		{
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Declared to run in its own transaction and commit it. The record's credit side is the given
	 * AR transaction, and its debit side is the AR transaction found for invoiceID. The user ID
	 * falls back to -1 when the session has no user profile. The record is stored as applied, with
	 * today's date and the current timestamp.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void createCashApplicationLinkWithARTrans(long arTransID, long invoiceID, Double creditAmount) throws ServerArchipelException
	{
		CashApplication caRecord = new CashApplication();
		caRecord.setCreditARTransaction(new ARTransaction(arTransID));
		long invoiceARID = pdARTransaction.getARTransactionIDByInvoiceHeaderId(invoiceID);
		caRecord.setDebitARTransaction(new ARTransaction(invoiceARID));
		long systemUserID = ServerSessionMgr.getCurrentSession().getSysUserProfile() != null ? ServerSessionMgr.getCurrentSession().getSysUserProfile().getID() : -1;
		caRecord.setSystemUserID(systemUserID);
		caRecord.setApplySystemUserID(systemUserID);
		caRecord.setApplyDate(Date.valueOf(LocalDate.now()));
		caRecord.setApplyTimestamp(Timestamp.valueOf(LocalDateTime.now()));
		caRecord.setAmount(creditAmount);
		caRecord.setUnapplied_YN(false);
		caRecord.setOrigin((byte) 0);

		pdCashApplication.create(caRecord);
	}

	/**
	 * The route is flagged as spare before the route control is stored. An extra-info row is added
	 * only if none exists for the new ID, so repeated calls do not duplicate it. Storage errors go
	 * to the exception handler.
	 */
	private void createHouseRoute(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc) throws ServerArchipelException
	{
		rc.getRoute().setSpareRoute(true);
		try
		{
			pdRouteControl.create(rc);
			if(!pdRouteControlExtraInfo.existsRouteControlExtraInfo(rc.getID()))
			{
				pdRouteControlExtraInfo.create(new RouteControlExtraInfo(rc.getID()));
				proxyPL.setMessage("Created route control extra info entry for route control ID = " + rc.getID());
			}
			proxyPL.setMessage("Created house route control entry");
		}
		catch (ServerArchipelException ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Returns at once when rc is null. Otherwise the header and its details are reloaded, so the
	 * invoice number in the message comes from storage.
	 */
	public void assignToRouteControlProcess(ProxyCallbackProgressListenerWithLogger proxyPL, InvoiceHeader invoiceHeader, RouteControl rc) throws ServerArchipelException
	{
		Stop stop = null;
		if (rc == null)
		{
			return;
		}

		long packingNoteID = 0;
		boolean isSpecialOrder = false;
		pdInvoiceHeader.load(invoiceHeader);
		pdInvoiceHeader.loadDetails(invoiceHeader);

		proxyPL.setMessage("Credit created, number " + invoiceHeader.getInvoiceNumber());

		//Check if has Packing Note with Special Collection and get its PN ID
		packingNoteID = pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(invoiceHeader.getID(), 5);
		// Any nonzero packing note ID for origin 5 makes the stop a special-order stop, and the
		// same ID is later given the stop.
		isSpecialOrder = packingNoteID != 0;

		try
		{
			stop = getBean(ManualInvoiceService.class).getOrCreateStopForRouteControlAndCustomerTransactionless(invoiceHeader.getCustomer(), rc, null, null, isSpecialOrder, false, true);
		}
		catch (ServerArchipelException ex)
		{
			// A failed stop lookup is only logged. The invoice and soil tickets are then still
			// moved to rc with a null stop, and the packing note update is skipped.
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
		updateInvoiceHeaderAndSoilTicket(proxyPL, invoiceHeader, rc, stop);
		proxyPL.setMessage("Credit assigned to route " + rc.getRoute().getRouteNumber() + ", " + pdRouteControl.getDrivingDate(rc.getID()));
		updatePackingNote(rc, stop, packingNoteID);
	}


	/**
	 * Route and stop are written to both the invoice header and its soil tickets, and failures are
	 * reported to the listener. When the route control's soil count status is 3, the invoice's
	 * tickets whose processed flag is N are loaded and completed against rc.
	 */
	private void updateInvoiceHeaderAndSoilTicket(ProxyCallbackProgressListener proxyPL, InvoiceHeader invoiceHeader, RouteControl rc, Stop stop) throws ServerArchipelException
	{
		try
		{
			pdInvoiceHeader.updateInvoiceHeaderRouteControl(invoiceHeader, rc, stop);
			pdSoilTicket.updateRouteControl(invoiceHeader.getInvoiceNumber(), rc, stop);
		}
		catch (ServerArchipelException ex)
		{
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		}

		if (rc != null && rc.getSoilcountstatus() == 3)
		{
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("invoiceNumber", 1, Long.valueOf(invoiceHeader.getInvoiceNumber()), 9);
			sc.addCondition("processed", 1, "N", 9);
			List<SoilTicket> soilTickets = pdSoilTicket.getCollection(sc);
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
			settlementAndSoilCountProcessing.completeSoilTickets(null, soilTickets, rc);
			proxyPL.setMessage("Soil tickets completed");
		}
	}

	/**
	 * A null header returns with no message. Invoice number 0 gets the generic wording. The
	 * message is sent before the update, so an error message can follow it.
	 */
	private void setInvoiceHeaderLockAndAutoSettleOnRA(ProxyCallbackProgressListener proxyPL, final InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		if (invoiceHeader == null)
		{
			return;
		}

		if (invoiceHeader.getInvoiceNumber() == 0)
		{
			proxyPL.setMessage("Credit is set as Locked and AutoSettled on RA");
		}
		else
		{
			proxyPL.setMessage("Invoice " + invoiceHeader.getInvoiceNumber() + " is set as Locked and AutoSettled on RA");
		}

		try
		{
			pdInvoiceHeader.setInvoiceHeaderLockAndAutoSettleOnRA(invoiceHeader);
		}
		catch (ServerArchipelException ex)
		{
			proxyPL.setErrorMessage(ex.getMessage());
			ExceptionHandlerServer.handle(ex, ex.getMessage());
		}
	}

	/**
	 * Acts only when a packing note was found and a stop exists. The stop's route control gets
	 * rc's route before the packing note is updated. Any exception is only logged.
	 */
	private void updatePackingNote(RouteControl rc, Stop stop, long packingNoteID)
	{
		try
		{
			if (packingNoteID > 0 && stop != null)
			{
				stop.getRouteControl().setRoute(rc.getRoute());
				pdPackingNote.updatePackingNoteWithStop(packingNoteID, stop);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
		}
	}


	/**
	 * Builds a closed credit-side AR transaction with amount 0 and its own remit batch, and
	 * returns the ID that create gives back. Setting FILLARTRANSDATESETTLEMENT equal to 1 dates it
	 * on the route's driving date; any other value uses the invoice date. Currency comes from the
	 * invoice, or from the customer when the invoice has none.
	 */
	private long createZeroValueARTransPayment(InvoiceHeader ih, RouteControl rc) throws ServerArchipelException
	{
		int fillArTransSS = systemSettingsAndModulesMgr.getIntSettingValue("FILLARTRANSDATESETTLEMENT");
		ARTransaction arTrans = new ARTransaction();
		arTrans.setBusinessUnit(new BusinessUnit(ih.getInvoiceBusinessUnit().getID()));
		arTrans.setBillToCustomerLinK(new CustomerLink(ih.getDebtor().getID()));
		arTrans.setDelToCustomerLink(new CustomerLink(ih.getCustomer().getID()));
		arTrans.setArtransactionDate(fillArTransSS == 1 ? rc.getDrivingDate() : ih.getInvoiceDate());
		arTrans.setDebitCredit("C");
		arTrans.setARTransactionType(new ARTransactionType(9L));
		arTrans.setCurrency(ih.getCurrency() != null ? new Currency(ih.getCurrency().getID()) : ih.getCustomer().getCurrency());
		arTrans.setAmount(0.0);
		arTrans.setPaymenttype(9);
		arTrans.setInvoiceNumber(0L);
		arTrans.setOrigin(6);
		arTrans.setTotalAppliedAmount(0.0);
		arTrans.setIsOpen_YN(false);

		RemitBatch remitbatch = createZeroValueRemitBatch(ih.getInvoiceBusinessUnit().getID());
		arTrans.setRemitBatch(remitbatch);
		return pdARTransaction.create (arTrans);
	}

	/**
	 * The batch number comes from the sequence named after the business unit code; for code B1
	 * that is SEQ_REMITBATCH_B1. The status ID is read from the server cache for RB and 2 in the
	 * session locale.
	 */
	private RemitBatch createZeroValueRemitBatch(long businessUnitID) throws ServerArchipelException
	{
		RemitBatch rb = new RemitBatch();
		BusinessUnit businessUnit = pdBusinessUnit.getBusinessUnitCodeAndDesc(businessUnitID);
		rb.setBusinessUnit(businessUnit);
		rb.setBatchNumber(pdRemitBatch.getSequenceNextVal("SEQ_REMITBATCH_" + businessUnit.getCode()));
		rb.setBatchDate(Date.valueOf(LocalDate.now()));
		rb.setStatus(new Status(appServerCache.getStatusID("RB", "2" , ServerSessionMgr.getCurrentSession().getLocale())));
		rb.setTotalAmount(0.0);
		rb.setPaymentType(9);
		pdRemitBatch.create(rb);
		return rb;
	}
	
	/**
	 * Unlike startCreditFlowProcess, this method writes no date log and no credit reason, and
	 * applies no credit. A house route is created for a negative ID whatever the modules are. The
	 * lock step runs before the null check and returns by itself on null.
	 */
	public void startNegativeManualInvoiceFlowProcess (ProxyCallbackProgressListenerWithLogger proxyPL, CreditFlowDTO dto) throws ServerArchipelException{
		InvoiceHeader originalIH = dto.getOriginalInvoiceHeader();	
		RouteControl  rc = dto.getRouteControl();
		boolean hasAUSCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
		if (hasAUSCUSTOM && dto.isLockAndAutoSettleOnRA())
		{
			setInvoiceHeaderLockAndAutoSettleOnRA(proxyPL, originalIH);
		}
		
		if (originalIH == null)
		{
			proxyPL.setWarningMessage("Credit flow process was not started. originalIH is null ");
			return;
		}
		if (rc == null)
		{
			proxyPL.setWarningMessage("Credit flow process was not started. Credit invoice was created, number " + originalIH.getInvoiceNumber());
			return;
		}	
		proxyPL.setMessage("Credit flow process started");
		
		if (rc.getID() < 0)
		{
			createHouseRoute(proxyPL, rc);
		}
		assignToRouteControlProcess(proxyPL, originalIH, rc);
		if (dto.isRouteBasedManualInvoice()) {
			// For route-based manual invoices, rc's route is copied onto the invoice's route
			// control after assignment and before settlement runs.
			originalIH.getRouteControl().setRoute(rc.getRoute());
		}
		// Settlement failures here are reported and rethrown wrapped, as in settleNowProcess, but
		// no turnover groups, tax status or Vertex data are written.
		if (dto.isSettleNow())
		{
			try
			{
				proxyPL.setMessage("Settlement process is starting...");
				SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = getBean(SettlementAndSoilCountProcessing.class);
				settlementAndSoilCountProcessing.completeSettlementForOneInvoice(originalIH, proxyPL);
				proxyPL.setMessage("Settlement was successful!");

			}
			catch (Exception e)
			{
				proxyPL.setErrorMessage("Invoice Settlement failed!");
				throw new ServerArchipelException("Invoice Settlement failed \n" + e.getMessage(), e);
			}
		}
		proxyPL.setMessage("Credit flow process ended successfully");
	}

}
