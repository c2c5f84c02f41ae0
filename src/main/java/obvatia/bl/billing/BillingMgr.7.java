package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJobLine;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDLedgerAcctsPerTurnovergroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStatementHeader;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExceptionTypeEnum;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private PDRouteControl pdRouteControl;

	private PDInvoiceHeader pdInvoiceHeader;

	private PDInvoiceLine pdInvoiceLine;

	private PDARTransaction pdARTransaction;

	private PDARTransactionType pdARTransactionType;

	private PDStatementLine pdStatementLine;

	private PDStatementHeader pdStatementHeader;

	private PDSoilTicket pdSoilTicket;

	private PDFinanceCharge pdFinanceCharge;

	private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;

	private PDLedgerAcctsPerTurnovergroup pdLedgerAcctsPerTurnovergroup;

	private DatabaseSettingsCache databaseSettingsCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * Generates periodical or correction invoices for the given selection.
	 *
	 * @param lDownPaymentsDate when != null => call generateDownPaymentInvoice() instead
	 */
	@Override
    public List<InvoiceHeader> generateInvoices(CallbackObject pl, BusinessUnit invoiceBU,
                                		        Cluster cluster, InvoiceFrequency invoiceFrequency,
												long minCustomerNo, long maxCustomerNo, boolean allCustomers,
												long lcutOffDate, long lfromDate, long ltoDate, long linvoiceDate,
												boolean excludeCustomersInCluster,
												long lfromDateInAdvance, long ltoDateInAdvance, boolean onlySales,
												boolean pwbCustomers, int pwbSelection, boolean pwbClients, long minClientNo, long maxClientNo, boolean allClients,
												boolean onlyGenerateCorectionInv, boolean generateCreditInvoice, Boolean isEndOfYearInvoicing, boolean corectionsOnly,
												String dialogCode, boolean generateRevenueInvoices, boolean closeActivitiesForPeriod, boolean directInvoiceAllServices,
												RouteControl rc, RouteStop routeStop, Stop stop, long lDownPaymentsDate) throws ServerArchipelException {

		Date cutOffDate = ABSDateUtils.fromLongToDate(lcutOffDate);
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		Date fromDateInAdvance = ABSDateUtils.fromLongToDate(lfromDateInAdvance);
		Date toDateInAdvance = ABSDateUtils.fromLongToDate(ltoDateInAdvance);
		Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);

		// generate down payment
		if(downPaymentsDate != null)
			return generateDownPaymentInvoice(pl, dialogCode, invoiceFrequency, minCustomerNo, maxCustomerNo,
								  			  allCustomers, linvoiceDate, lDownPaymentsDate, invoiceBU);

		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
 		dto.setCallbackobject(pl);
		dto.setInvoiceDate(invoiceDate);
 		dto.setInvoiceBU(invoiceBU);
 		dto.setCluster(cluster);
		dto.setInvoiceFrequency(invoiceFrequency);
		dto.setMinCustomerNo(minCustomerNo);
		dto.setMaxCustomerNo(maxCustomerNo);
		dto.setAllCustomers(allCustomers);
		dto.setCutOffDate(cutOffDate);
		dto.setFromDate(fromDate);
		dto.setToDate(toDate);
 		dto.setExcludeCustomersInCluster(excludeCustomersInCluster);
 		dto.setFromDateInAdvance(fromDateInAdvance);
 		dto.setToDateInAdvance(toDateInAdvance);
 		dto.setOnlySales(onlySales);
 		dto.setPwbCustomers(pwbCustomers);
 		dto.setPwbSelection(pwbSelection);
 		dto.setPwbClients(pwbClients);
 		dto.setMinClientNo(minClientNo);
 		dto.setMaxClientNo(maxClientNo);
 		dto.setAllClients(allClients);
 		dto.setOnlyGenerateCorectionInv(onlyGenerateCorectionInv);
 		dto.setCorectionsOnly(corectionsOnly);
 		dto.setGenerateCreditInvoice(generateCreditInvoice);
 		dto.setCloseActivitiesForPeriod(closeActivitiesForPeriod);
 		dto.setProcessingFileName("GenerateTestInvoices");
 		dto.setDialogcode(dialogCode);
		dto.setDirectInvoiceAllServices(directInvoiceAllServices);
		dto.setRouteControl(rc);
		dto.setRouteStop(routeStop);
		dto.setStop(stop);

 		// Either correction flag routes to correction invoicing; otherwise the same parameters
 		// drive periodical invoicing.
 		if (onlyGenerateCorectionInv || corectionsOnly) {
			return generateCorrectionInvoice(dto);
		} else {
			return generatePeriodicalInvoice(dto);
		}

	}

	@Override
    public void exportSoilTickets(CallbackObject progress, List<Long> routeControlIDs, String dialogCode) throws ServerArchipelException {
    	Main.getBean(ExportSoilTicket.class).exportSoilTicketsFromRouteControlList(progress, routeControlIDs, dialogCode);
	}

	@Override
    public PersistentObject getARTransactionType(String debitCredit, int typeNumber) throws ServerArchipelException {
		// Lookup errors are logged and turned into a null result instead of being thrown, so
		// callers must check for null.
		try {
			return pdARTransactionType.getARTransactionType(debitCredit, typeNumber);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	/**
	 * Returns the transaction type for the given usage.
	 *
	 * @param excludingArTransactionTypeId type ID that must not be returned
	 * @return the transaction type, or null when the lookup fails
	 * @throws ServerArchipelException
	 */
	@Override
    public ARTransactionType getARTransactionTypeForUsage(int usage, String debitCredit, long excludingArTransactionTypeId) throws ServerArchipelException {
		// Stays null when the lookup throws; the exception is only logged.
		ARTransactionType tt = null;
		try {
			tt = pdARTransactionType.getARTransactionTypeForUsage(usage, debitCredit, excludingArTransactionTypeId);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		return tt;
	}

	@Override
    public int getDefaultTypeNumber() throws ServerArchipelException {
		return pdARTransactionType.getDefaultTypeNumber();
	}

	@AbsTransactional(doCommit = true)
    @Override
	public void applyCash(List debits, long parentTransactionID, double difference, boolean discount) throws ServerArchipelException {
		billingService.applyCash(debits, parentTransactionID, difference, discount, null, (byte) 1);
	}

	@Override
    public List<ARTransaction> getAppliedDebits(long artransactionID, long remitbatchID) throws ServerArchipelException {
		// A failed lookup returns null, not an empty list.
		try {
			return pdARTransaction.getAppliedDebits(artransactionID, remitbatchID);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

    @Override
	public void generateStatement(CallbackObject pl, boolean genFinanceCharge, long lcutOffDateFinance,
			long layoutID, String dialogCode, DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {

		Date cutOffDateFinance = ABSDateUtils.fromLongToDate(lcutOffDateFinance);
		StatementGenerator sg = Main.getBean(StatementGenerator.class);

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GenerateStatement", getSession(), true);

		try {
			proxyPL.startProcess();
			if (genFinanceCharge) {
				sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance);
			}
			// A sort value of -1 means only finance charges are wanted and no statements are
			// generated.
			if (generateStatementsDlgFilterDTO.getSortOn() != -1) {
				// Statement generation is called through the proxy so it commits in its own new
				// transaction, separate from the finance charge step above; a failure in it does
				// not undo finance charges already generated.
				runThroughProxy(this).generateStatement(layoutID, sg, proxyPL, generateStatementsDlgFilterDTO);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void generateStatement(long layoutID, StatementGenerator sg, ProxyCallbackProgressListenerWithLogger proxyPL, DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO) throws ServerArchipelException {
		sg.generateStatementsOnTrans(proxyPL, generateStatementsDlgFilterDTO, layoutID, 0);
	}

	@Override
    public PersistentObject getStatementHeader(long id) throws ServerArchipelException {
		InvoiceHeader invoiceHeader = new InvoiceHeader(id);
		pdInvoiceHeader.loadInfo(invoiceHeader);
		pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
		SelectionCriteria sc1 = new SelectionCriteria();
		// Lines are loaded by the header ID after loadInfo, so an ID that matches no header still
		// returns an object, with an empty line list.
		sc1.addCondition("statementHeader", 1, Long.valueOf(invoiceHeader.getID()), 9);
		invoiceHeader.setInvoiceLines(pdStatementLine.getCollection(sc1));
		return invoiceHeader;
	}

	@Override
    public List<InvoiceHeader> getStatementsForOpenCharges(List<Long> openCharges, long billToCustomerLink_ID) throws ServerArchipelException {
		return pdStatementHeader.getStatementsForOpenCharges(openCharges, billToCustomerLink_ID);
	}

	/**
	 * A list of all statements that qualify with the selection criteria
	 */
	@Override
    public List<Long> getStatementsForReprint(long ldate, long minCustNo, long maxCustNo, int sortOn, long frequencyID, String minChainCode, String maxChainCode, long layoutID, long defaultBUId)throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdStatementHeader.getStatementsForReprint(date, minCustNo, maxCustNo, sortOn, frequencyID, minChainCode, maxChainCode, layoutID, defaultBUId);
	}

	@AbsTransactional(doCommit = true)
    @Override
	public List<InvoiceHeader> getInvoicesToPrintForStatement(List<Long> statements, List<Long> printStatementCutOffDateList) throws ServerArchipelException {
		return billingService.getInvoicesToPrintForStatement(statements, ABSDateUtils.fromLongListToDateList(printStatementCutOffDateList));
	}

	@Override
    public PersistentObject getInvoiceInfoForPrinting(long invoiceId) throws ServerArchipelException {
    	return pdInvoiceHeader.getInvoiceInfoForPrinting(invoiceId, 1);
	}

	/**
	 * Completes the soil tickets of each given route control; errors on one route control are logged
	 * and the next one is processed, a cancel stops the whole run.
	 */
	@Override
    public void completeSoilTicket(CallbackObject pl, List routeControls, String dialogCode) throws ServerArchipelException {

		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {

			proxyPL  = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSoilTicket", getSession(), true);
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(routeControls.size());
			for (Iterator it = routeControls.iterator(); it.hasNext();) {
				RouteControl rc = (RouteControl)it.next();
	    		try {
	    			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
	    			settlementAndSoilCountProcessing.completeSoilTicketsForOneRouteControl(proxyPL, rc, false, false);
		    	} catch (ProcessCancelledException pce) {
		    		return;
		    	} catch (ServerArchipelException sae) {
		    		proxyPL.setErrorMessage("An exception has occurred: route control: " + rc.getID() + " message: " + sae.getMessage());
					ExceptionHandlerServer.handleWithLogOnly(sae, sae.getMessage());
		    	}
	    		// The bar is advanced for failed route controls as well, so it reaches the total
	    		// set from the list size.
	    		proxyPL.incrementBar();
	    	}
		} finally {
			// The listener is null only when its constructor failed, so endProcess is skipped in
			// that case.
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}

    }

	@Override
    public List<AbsLogProcessJobLine> completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {

		if (pdRouteControl.isRouteControlSettledForWebX(routeControlID)) {
			throw new ServerArchipelException(ExceptionTypeEnum.ROUTE_CONTROL_SETTLED.getType());
		} else {
			try {
				// Before settling, the route control is locked and stamped with status 2 and
				// origin 2 in a separate committed transaction through the proxy, so the stamp
				// survives even if the settlement work below rolls back.
				runThroughProxy(this).stampCompleteSettlement(List.of(routeControlID), 2, 2, true);
				return applicationAccessService.getLinesOfFirstLogPart(billingService.completeSettlementForWebX(routeControlID, dialogCode));
			} catch (ResourceBusyException rbe) {
				throw rbe;
			} catch (ServerArchipelException e) {
				// reset the settlement stamp so the route control can be settled again
				runThroughProxy(this).stampCompleteSettlement(List.of(routeControlID), 1, 0, false);
				throw e;
			}
		}

	}

	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void stampCompleteSettlement(List<Long> routeControlIDs, int settlementStatus, int settlementOrigin, boolean lockRouteControls) throws ServerArchipelException {
		if (lockRouteControls) {
			pdRouteControl.lockRouteControls(routeControlIDs);
		}
		pdRouteControl.stampCompleteSettlement(routeControlIDs, settlementStatus, settlementOrigin);
	}

	/**
	 * The message is only set when a listener exists; the exception is then always handed to the
	 * server handler.
	 */
	public void setMessageAndHandleException(ProxyCallbackProgressListenerWithLogger proxyPL, Exception e) throws ServerArchipelException {
		if (proxyPL != null) {
			proxyPL.setMessage("Error: " + e.getMessage());
		}
		ExceptionHandlerServer.handle(e);
	}

	@AbsTransactional(doCommit = true)
	@Override
    public List<InvoiceHeader> completeSettlement(CallbackObject pl, List<RouteControl> routeControlList, String dialogCode) throws ServerArchipelException {

		List<InvoiceHeader> result = new ArrayList<InvoiceHeader>();
		// Get the id of the route controls so we can run the complete process in a new scope
		List<Long> routeControlIDs = routeControlList.stream().map(PersistentObject::getID).collect(Collectors.toList());
		ProxyCallbackProgressListenerWithLogger proxyPL = null;

		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CompleteSettlement", getSession(), true);
			proxyPL.startProcess();
			// Stamping goes through runThroughProxy so the REQUIRES_NEW transaction on
			// stampCompleteSettlement applies; a plain this-call would bypass the proxy and join
			// the outer transaction instead. Status 2 with origin 1 marks a settlement started
			// from this method.
			runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 2, 1, true);
			SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
			result = settlementAndSoilCountProcessing.completeSettlement(proxyPL, routeControlIDs);
		} catch (ResourceBusyException e) {
			setMessageAndHandleException(proxyPL, e);
			/*finally ONLY DOES CALL ENDPROCESS SO THIS IS OK!*/ return result;
		} catch (Exception e) {
			// The reset to status 1, origin 0 runs in its own transaction so it is committed even
			// though the outer one may roll back.
			runThroughProxy(this).stampCompleteSettlement(routeControlIDs, 1, 0, false);
			setMessageAndHandleException(proxyPL, e);
			/*finally ONLY DOES CALL ENDPROCESS SO THIS IS OK!*/ return result;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}
		}

		return result;

	}

	@Override
    public List<InvoiceHeader> getAllStatementsForWeb(SelectionCriteria sc) throws ServerArchipelException {
		List<InvoiceHeader> statements = null;
		statements = pdStatementHeader.getCollection(sc);
		if (statements != null && !statements.isEmpty()) {
			InvoiceHeader s;
			for (Iterator<InvoiceHeader> it = statements.iterator(); it.hasNext();) {
				s = it.next();
				SelectionCriteria sc1 = new SelectionCriteria();
				// Each statement gets its lines through a separate query, one per header found.
				sc1.addCondition("statementHeader", 1, Long.valueOf(s.getID()), 9);
				s.setInvoiceLines(pdStatementLine.getCollection(sc1));
			}
		}
		return statements;
	}

	@AbsTransactional(doCommit = true)
    @Override
	public void unapplyPayment(long artransactionID, Map debitTransWithNeutralizingWriteOffs) throws ServerArchipelException {
		pdARTransaction.unapplyPayment(artransactionID, debitTransWithNeutralizingWriteOffs);
	}

	@AbsTransactional(doCommit = true)
    @Override
	public void reversePayment(long artransactionID, long transactionTypeID, boolean recordNsfFee, String remark) throws ServerArchipelException {
		pdARTransaction.reversePayment(artransactionID, transactionTypeID, recordNsfFee, remark);
	}

	@Override
    public boolean isPaymentReversed(long arTransactionID) throws ServerArchipelException {
		return pdARTransaction.isPaymentReversed(arTransactionID);
	}



    @Override
    public long getMaxCutOffDate() throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdFinanceCharge.getMaxCutOffDate());
    }


	/**
	 * Saves the soil ticket and updates its soil reasonability
	 *
	 *@param soilTicket
	 *@throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
    @Override
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {

	    int countMode = 0;

		// retry logic to reload while getting a Record changed exception
		try {
			pdSoilTicket.store(soilTicket);
		} catch (RecordChangedException rce) {
			billingService.reloadSoilQuantities(soilTicket, countMode);
			pdSoilTicket.store(soilTicket);
		}

		pdSoilTicket.updateSoilReasonability(soilTicket);


		// A route control in soil count status 1 is moved to status 2 once one of its tickets is
		// stored; the NOWAIT lock makes a concurrent holder fail fast instead of blocking.
		if (soilTicket.getRouteControl() != null && soilTicket.getRouteControl().getSoilcountstatus() == 1) {
			pdRouteControl.lockRouteControl(routeControlID,"NOWAIT");
			pdRouteControl.updateColumn("ROUTECONTROL","SOILCOUNTSTATUS",routeControlID,Integer.valueOf(2));
		}

		// Settlement work for the ticket runs only when the ticket is already marked processed.
		if (soilTicket.isProcessed()) {
	    	SettlementAndSoilCountProcessing settlementAndSoilCountProcessing = Main.getBean(SettlementAndSoilCountProcessing.class);
	    	settlementAndSoilCountProcessing.processCompleteSoilTicket(routeControlID, soilTicket);
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate) throws ServerArchipelException {
	    billingService.processCompleteSoilCount(soilCount, useBatchJob, fromClient, cleanroomBatchID, customerContainer, sterilizationDate);
	}

	@Override
    public List<InvoiceAppendixDefinition> getAllInvoiceAppendixDefinitions(SelectionCriteria sc) throws ServerArchipelException {

		List<InvoiceAppendixDefinition> all = null;
		// Caching is switched on before the lookup so repeated object loads within this
		// transaction can be served from the object cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		all = pdInvoiceAppendixDefinition.getCollection(sc);
		if (all != null && !all.isEmpty()) {

			String companyShortName = databaseSettingsCache.getCompanyShortName();
			// A missing company short name becomes an empty string so the comparison below never
			// hits null; any definition with a customer code then gets removed unless that code is
			// empty too.
			if (companyShortName == null) {
				companyShortName = "";
			}

			// drop definitions meant for another company or for a module that is not installed
			InvoiceAppendixDefinition iadef = null;
			for (Iterator<InvoiceAppendixDefinition> it = all.iterator(); it.hasNext();) {
				iadef = it.next();
				// A definition with no customer code and no module is kept for every company.
				if (iadef.getCustomerCode() != null &&
					!companyShortName.equalsIgnoreCase(iadef.getCustomerCode())) {
					it.remove();
				} else if (iadef.getModule() != null &&
					!systemSettingsAndModulesMgr.hasModule(ABSModules.valueOf(iadef.getModule()))) {
					it.remove();
				}
			}
			return all;
		}
		return all;
	}

	/**
	 * @param sc selectioncriteria used for retrieval
	 * @return collection of records
	 * @exception ServerArchipelException
	 */
	@Override
    public List<LedgerAcctsPerTurnovergroup> getAllLedgerAccountsPerTournoverGroups(SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdLedgerAcctsPerTurnovergroup.getCollection(sc);
	}

	@Override
    public List getCostCenterReports(long invoiceLineID) throws ServerArchipelException {
    	return pdInvoiceLine.getCostCenterReports(invoiceLineID);
	}

	@Override
    public List<CostCenterReport> getCostCenterReportLines(long invoiceLineID) throws ServerArchipelException {
    	return pdInvoiceLine.getCostCenterReportLines(invoiceLineID);
	}


	@Override
    public Customer loadCustomerInfoForInvoice(Customer customer) throws ServerArchipelException {
		// Passes false and -999 as the defaults for the overload's extra arguments.
		return loadCustomerInfoForInvoice(customer, false, -999L);
	}

}
