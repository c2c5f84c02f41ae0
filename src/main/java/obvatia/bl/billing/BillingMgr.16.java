package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransTypeReasonCode;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDDivision;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
	// Persistent Data required
	private PDRouteControl pdRouteControl;
	private PDRouteStop pdRouteStop;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private obvatia.dal.billing.PDARTransaction pdARTransaction;
	private PDCustomer pdCustomer;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDSoilTicket pdSoilTicket;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDCustomerActivities pdCustomerActivities;
	private PDInvoiceAppendix pdInvoiceAppendix;
	private PDStop pdStop;
	private PDRoute pdRoute;
	private PDReasonCode pdReasonCode;
	private PDBusinessUnit pdBusinessUnit;
	private PDDivision pdDivision;
	private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private PDWeekStatistics pdWeekStatistics;
	private PDRouteTransTypeReasonCode pdRouteTransTypeReasonCode;
	private PDRouteTransaction pdRouteTransaction;
	/**
	 * Service which contains all the available module definitions in the current
	 * instance
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public PersistentObject getSoilCountAfterProcessingForInternalCalc(SoilHeader soilCount,
	        boolean loadCirculatingInventory, boolean fromSoilCountEntryPerConsPoint, boolean calledFromCleanroomBatch,
	        long washingProcessID, long cleanroomBatchID, boolean fromInscan) throws ServerArchipelException {
		if (soilCount == null) {
			return null;
		}

		// The incoming lines are taken off the header, and the header gets a new empty list. The
		// header is then refilled with fully loaded lines for every distinct soil count that the
		// original lines point to. If the original lines are null or empty, the header is returned
		// with an empty line list.
		List allLines = soilCount.getAllSoilLines();
		soilCount.setAllSoilLines(new ArrayList<SoilCountLine>());

		List<Object> soilCountIDs = new ArrayList<>();

		// Lines are loaded in the batch-job plus internal-calc mode only when both modules are
		// installed and the call comes from inscan.
		boolean internalCalcAndBatchJobCombination = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB)
		        && systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC) && fromInscan;

		if (allLines != null && !allLines.isEmpty()) {
			long soilCountID = -1;
			SoilCount soilCountTemp = null;
			for (int j = 0; j < allLines.size(); j++) {
				SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
				// The first check skips the common case where consecutive lines share a soil
				// count. The list check catches soil counts that come back later out of order.
				// Together they load each soil count once. For example, lines pointing to counts
				// 5,5,7,5 load count 5 and count 7 once each.
				if (sclTemp.getSoilCount().getID() != soilCountID
				        && !soilCountIDs.contains(sclTemp.getSoilCount().getID())) {
					// IDs are stored boxed as Long, so contains() compares them as Long with a
					// boxed long and matches by value.
					soilCountIDs.add(Long.valueOf(sclTemp.getSoilCount().getID()));
					soilCountID = sclTemp.getSoilCount().getID();
					soilCountTemp = new SoilCount(sclTemp.getSoilCount().getID());
					pdSoilCount.loadInfo(soilCountTemp);
					List<SoilCountLine> soilLinesTemp = pdSoilCountLine.loadAll(soilCountTemp.getID(), true, -1,
					        soilCountTemp.getDistributionPoint().getID(), soilCountTemp.getCountDate(), true,
					        calledFromCleanroomBatch, washingProcessID, cleanroomBatchID,
					        fromSoilCountEntryPerConsPoint, internalCalcAndBatchJobCombination);
					soilCountTemp.setAllSoilLines(soilLinesTemp);

					// Lines are added to the header in the order each soil count is first met, not
					// in the original line order.
					soilCount.getAllSoilLines().addAll(soilLinesTemp);
				}
			}
		}

		return soilCount;
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public <T extends PersistentObject> void resetPassword(T creditcardResObj) throws ServerArchipelException {
		ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().resetPassword(creditcardResObj);
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unused")
	@Override
	public List<SoilCountLine> getSoilCountsLinesForBagTag(long bagTagId) throws ServerArchipelException {
		long soilCountId = 0;

		try {
			// Any failure in the lookup, including when no soil count has this bag tag, gives an
			// empty list rather than an exception.
			soilCountId = HelperService.getIDByCode("SOILCOUNT", "BAGTAG_ID", "SOILCOUNT_ID", Long.valueOf(bagTagId));
		} catch (Exception e) {
			return new ArrayList<>();
		}

		// Only a positive ID loads lines; zero or a negative ID gives an empty list.
		if (soilCountId > 0) {
			return pdSoilCountLine.loadAll(soilCountId);
		} else {
			return new ArrayList<>();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void exportARExchecker(CallbackObject pl, List<ARTransaction> arTransactions, SelectionCriteria sc)
	        throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();

			proxyPL.setNoOfUnitsBar(1);

			// The user ID is -1 when the session has no system user profile.
			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID()
			        : -1;

			BusinessUnit bu = pdBusinessUnit.loadMinimalInfo(getSession().getCurrentBusinessUnit().getID());
			pdDivision.load(bu.getDivision());
			String divisionCode = bu.getDivision().getCode();

			// Division codes "1", "2" and "3" are sent to the export as "L", "C" and "W". Any
			// other code is sent unchanged.
			if ("1".equals(bu.getDivision().getCode())) {
				divisionCode = "L";
			} else if ("2".equals(bu.getDivision().getCode())) {
				divisionCode = "C";
			} else if ("3".equals(bu.getDivision().getCode())) {
				divisionCode = "W";
			}

			// When selection criteria are given, the transactions are reloaded from them and the
			// list passed in is ignored. An empty result ends the export early, but the finally
			// block still closes the progress listener.
			if (sc != null) {
				arTransactions = pdARTransaction.getCollection(sc);
				if (arTransactions == null || arTransactions.isEmpty()) {
					return;
				}
			}

			Iterator<ARTransaction> it = arTransactions.iterator();
			ReportParam rp = null;
			ARTransaction ar = null;
			String msg = null;
			List<ReportParam> parameters = new ArrayList<>();

			while (it.hasNext()) {
				ar = it.next();
				// Each transaction becomes one report parameter row holding its ID. The export
				// procedure reads these rows through the report run ID instead of taking the list
				// directly.
				rp = new ReportParam(ar.getID(), 0);
				rp.setNumber1Value(ar.getID());
				parameters.add(rp);
			}

			long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
			Map<Integer, Object> map = pdGenericInvoiceHeaderForExport.exportARExchecker(reportRunID, divisionCode,
			        systemUserID);
			// In the result map, key 6 holds the result code, key 5 holds the error message and
			// key 7 holds the success message. A non-zero code shows key 5 as it is; otherwise the
			// message at key 7 is formatted with new lines before it is shown.
			int result = ((Integer) map.get(6));
			if (result != 0) {
				proxyPL.setMessage((String) map.get(5));
			} else {
				msg = (String) map.get(7);
				proxyPL.setMessage(billingService.formatStringWithNewLine(msg));
			}
			proxyPL.incrementBar();
		} catch (ProcessCancelledException e) {
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException {
		return pdInvoiceAppendix.hasInvoiceAppendixesForSalesNote(customerCode);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoiceWithSC(long invoiceID, SelectionCriteria sc,
	        boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException {
		return pdInvoiceHeader.getAppendixesToPrintForInvoiceWithSC(invoiceID, sc, reprint, exceptAcceptGiro,
		        onlyDirect);
	}

	@Override
	public List<SoilTicket> getSoilTicketsForRouteControls(List<RouteControl> routeControls)
	        throws ServerArchipelException {
		List<SoilTicket> soilTicketList = null;

		try {
			List<Long> soilTicketIDList = getSoilTicketIDsForRouteControls(routeControls);
			soilTicketList = new ArrayList<SoilTicket>();
			for (int i = 0; i < soilTicketIDList.size(); i++) {
				long soilTicketID = soilTicketIDList.get(i);
				// IDs that are zero or negative are skipped, so the result can have fewer tickets
				// than route controls.
				if (soilTicketID > 0) {
					SoilTicket st = new SoilTicket(soilTicketID);
					try {
						pdSoilTicket.load(st);
					} catch (NoDataFoundException e) {
						ExceptionHandlerServer.addToLogOnly("Soil Ticket " + soilTicketID + " not found");
						// The missing ticket is logged and the exception is rethrown. The outer
						// handler then passes it to ExceptionHandlerServer, and the method returns
						// null instead of a partial list.
						throw e;
					}
					soilTicketList.add(st);
				}
			}

			for (int i = 0; i < soilTicketList.size(); i++) {
				SoilTicket st = soilTicketList.get(i);
				int soilTicketNo = 0;
				boolean hasRouteNumber = false;
				boolean hasCustomer = false;

				if (st.getRouteControl() != null) {
					pdRouteControl.loadInfo(st.getRouteControl());
					pdRoute.loadInfo(st.getRouteControl().getRoute());
					hasRouteNumber = true;
				}

				if (st.getCustomer() != null) {
					pdCustomer.loadInfo(st.getCustomer());
					hasCustomer = true;
				}

				// The soil ticket count from the route stop is looked up only when the ticket has
				// both a route control and a customer. Otherwise NoSoilTicketsFromRS is left
				// unset.
				if (hasRouteNumber && hasCustomer) {
					long routeStopID = 0;
					try {
						// The route stop is found by customer, route and stop number. If no row
						// matches, the lookup falls back to the route stop linked from the
						// ticket's stop.
						routeStopID = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "CUSTOMER_ID",
						        Long.valueOf(st.getCustomer().getID()),
						        "ROUTE_ID", Long.valueOf(st.getRouteControl().getRoute().getID()), "STOPNUMBER",
						        Integer.valueOf(st.getRouteStopNumber()));
						RouteStop rs = new RouteStop(routeStopID);
						pdRouteStop.loadInfo(rs);
						soilTicketNo = rs.getSoilTickets();
						st.setNoSoilTicketsFromRS(soilTicketNo);
					} catch (ExhaustedResultSetException ers) {
						// no route stop for customer, route and stop number: fall back to the stop's route stop
						try {
							Stop s = new Stop(st.getStop().getID());
							pdStop.loadInfo(s);
							if (s.getRouteStop() != null) {
								RouteStop rs = new RouteStop(s.getRouteStop().getID());
								pdRouteStop.loadInfo(rs);
								soilTicketNo = rs.getSoilTickets();
								st.setNoSoilTicketsFromRS(soilTicketNo);
							}
						} catch (ExhaustedResultSetException ers2) {
						}
					}
				}
			}
			return soilTicketList;
		} catch (ServerArchipelException ex) {
			ExceptionHandlerServer.handle(ex);
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public DTOExportData getRecordsForExportWeekStatisticsPerWeek(CallbackObject co, List<BusinessUnit> allBuIDs,
	        long minBillTo, long maxBillTo, int fromWeek, int fromYear, int toWeek, int toYear)
	        throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxy = null;
		DTOExportData data = null;
		try {
			proxy = new ProxyCallbackProgressListenerWithLogger(co, "ExportWeekStatistics", "ExportWeekStatistics",
			        getSession(), true);

			data = pdWeekStatistics.getRecordsForExportWeekStatisticsPerWeek(allBuIDs, minBillTo, maxBillTo, fromWeek,
			        fromYear, toWeek, toYear);
		} catch (Exception ex) {
			// On failure the progress listener is closed here and null is returned. On success the
			// listener is left open by this method.
			if (proxy != null) {
				proxy.endProcess(getSession());
			}
		}
		return data;
	}

	/** {@inheritDoc} */
	@Override
	public List<RouteControl> getRouteControlsForRouteRangeAndDate(long minRouteNo, long maxRouteNo,
	        long ldeliveryDate) throws ServerArchipelException {
		Date ddeliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdRouteControl.getRouteControlsForRouteRangeAndDate(minRouteNo, maxRouteNo, ddeliveryDate);
	}

	/** {@inheritDoc} */
	@Override
	public long getNextAvailableDateToBeCredited(long plantId, long customerId, boolean houseRoute)
	        throws ServerArchipelException {
		// The house-route flag only selects which of the two route-control queries gives the next
		// date that can be credited.
		if (houseRoute) {
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteChecked(plantId, customerId);
		} else {
			return pdRouteControl.getNextAvailableDateToBeCreditedWithHouseRouteUnchecked(plantId, customerId);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean existsSDLForPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.existsSDLForPLPC(plpcID);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateInvoiceHeadersForShowOnWeb(List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(invoiceHeaders);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateEmailStatusToNotApplicable(long customerID) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatusToNotApplicable(customerID);
	}

	/** {@inheritDoc} */
	@Override
	public List<InvoiceHeader> getChildrenForConsolidatedInvoices(long parentInvoiceID)
	        throws ServerArchipelException {
		return pdInvoiceHeader.getChildrenForConsolidatedInvoices(parentInvoiceID);
	}

	/** {@inheritDoc} */
	@Override
	public void exportToFinance(CallbackObject pl, List<ARTransaction> arTransactions, int period,
	        int bookKeepingSystem) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			// The call goes through runThroughProxy so that the @AbsTransactional settings on
			// innerExportToFinance take effect. A direct call on this would skip the proxy, and
			// the new transaction would not be started.
			runThroughProxy(this).innerExportToFinance(arTransactions, period, bookKeepingSystem, proxyPL);
		} catch (TransactionShouldNotBeCommittedException e) {
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Exports the AR transactions to the finance system chosen by the book keeping
	 * system, in a new transaction
	 * 
	 * @param arTransactions
	 *            the {@link ARTransaction} to export
	 * @param period
	 *            the period to export
	 * @param bookKeepingSystem
	 *            the book keeping system
	 * @param proxyPL
	 *            {@link ProxyCallbackProgressListener}
	 * @throws SQLException
	 * @throws ServerArchipelException
	 *             {@link TransactionShouldNotBeCommittedException} when the export
	 *             reports a non-zero result
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerExportToFinance(List<ARTransaction> arTransactions, int period, int bookKeepingSystem,
	        ProxyCallbackProgressListener proxyPL) throws ServerArchipelException, SQLException {
		proxyPL.startProcess();

		proxyPL.setNoOfUnitsBar(1);

		long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID() : -1;

		// The exported flags are reset before the export procedure runs, so the procedure sees the
		// flag state set here. Both steps are inside the same new transaction.
		pdARTransaction.resetExportedFlagOther(arTransactions, 7);
		Map<Integer, Object> map = null;
		// Each book keeping system calls its own export procedure, and any system not listed here
		// falls through to exportToFinanceSun. Only the BGG, STDABSREST and Sun exports take the
		// period argument.
		if (bookKeepingSystem == 11) {
			map = pdGenericInvoiceHeaderForExport.exportToBGG(systemUserID, period);
		} else if (bookKeepingSystem == 15) {
			map = pdGenericInvoiceHeaderForExport.exportToSTDABSREST(systemUserID, period);
		} else if (bookKeepingSystem == 13) {
			map = pdGenericInvoiceHeaderForExport.exportARToMamut(systemUserID);
		} else {
			map = pdGenericInvoiceHeaderForExport.exportToFinanceSun(systemUserID, period);
		}

		// The export result map is keyed by position, and the layout differs by export: for book
		// keeping system 13 the result code is at key 3 and the message at key 4, while every
		// other system uses keys 4 and 5. The key for the message must be changed together with
		// the key for the result.
		int result = ((Integer) map.get(bookKeepingSystem == 13 ? 3 : 4));
		proxyPL.setMessage((String) map.get(bookKeepingSystem == 13 ? 4 : 5));
		proxyPL.incrementBar();
		// A non-zero result throws after the message and progress bar have been updated, so the
		// caller still shows the message. Because this method runs in its own transaction
		// (REQUIRES_NEW), the exception keeps the reset of exported flags and the export from
		// being committed. The caller in exportToFinance catches it.
		if (result != 0) {
			throw new TransactionShouldNotBeCommittedException();
		}
	}

	@Override
	public Timestamp getTimestampFromPLPC(long plpcID) throws ServerArchipelException {
		return pdProductListPerCustomer.getTimestampFromPLPC(plpcID);
	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void updateNotConnectedNotes(long routeControlId) throws ServerArchipelException {
		pdRouteControl.updateNotConnectedNotes(routeControlId);

	}

	/** {@inheritDoc} */
	@Override
	@AbsTransactional(doCommit = true)
	public void exportToPocWin4(CallbackObject pl, List arTransactions, String exportCustomers, String exportInvoices)
	        throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();

			proxyPL.setNoOfUnitsBar(1);

			long systemUserID = getSession().getSysUserProfile() != null ? getSession().getSysUserProfile().getID()
			        : -1;

			// Exported flags are reset before the PocWin4 export runs, and both steps share the
			// transaction that commits when this method ends.
			pdARTransaction.resetExportedFlagOther(arTransactions, 8);
			pdGenericInvoiceHeaderForExport.exportToPocWin4(systemUserID, exportCustomers,
			        exportInvoices);
			proxyPL.incrementBar();

		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/** {@inheritDoc} */
	@Override
	public InvoiceLineProduct getInvoiceLineProductTypeAutoReplacement(long invoiceHeaderID, long productID,
	        long sizeID, long fmID, int lineNumber) throws ServerArchipelException {

		InvoiceLineProduct autoReplacementLine = pdInvoiceLine.getInvoiceLineProductTypeAutoReplacement(invoiceHeaderID,
		        productID, sizeID, fmID, lineNumber);

		// Special charges are loaded only when the line has none yet, so charges already attached
		// are kept.
		if (autoReplacementLine != null && autoReplacementLine.getAllSpecialCharges() == null) {
			autoReplacementLine.setAllSpecialCharges(getSpecialChargeCollection(autoReplacementLine));
		}

		return autoReplacementLine;
	}

	/** {@inheritDoc} */
	@Override
	public BusinessUnit getInvoiceBUForCustomer(long debtorID) throws ServerArchipelException {
		long invoiceBUID = pdCustomerActivities.getInvoiceBUForCustomer(debtorID);

		// -1 means the customer has no invoice business unit, and debtorID itself is then used as
		// the business unit ID.
		if (invoiceBUID != -1) {
			return pdBusinessUnit.loadMinimalInfoWithDescription(invoiceBUID);
		} else {
			return pdBusinessUnit.loadMinimalInfoWithDescription(debtorID);
		}
	}

	@Override
	public List<ReasonCode> getAvailableReasonCodesForRouteTrans(long routeTransactionTypeID)
	        throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getAvailableReasonCodesForRouteTrans(routeTransactionTypeID);
	}

	public List<ReasonCode> getReasonCodesForSpecificRouteTransactionType(long routeTransactionTypeID)
	        throws ServerArchipelException {
		return pdRouteTransTypeReasonCode.getReasonCodesForSpecificRouteTransactionType(routeTransactionTypeID);
	}

	@Override
	public Map<Long, List<ReasonCode>> getReasonCodesForSpecificRouteTransactionTypes(
	        List<Long> routeTransactionTypeIDList) throws ServerArchipelException {
		return pdReasonCode.getReasonCodesForSpecificRouteTransactionTypes(routeTransactionTypeIDList);
	}

	@Override
	public List<RouteControl> getRoutesForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdRouteControl.getRoutesForCheckInScreen(conditions);
	}

	@Override
	public List<Stop> getStopsPerRouteForCheckInScreen(SelectionCriteria conditions) throws ServerArchipelException {
		return pdStop.getStopsPerRouteForCheckInScreen(conditions);
	}

	@Override
	public List<RouteTransaction> getInvoiceAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions)
	        throws ServerArchipelException {
		return pdRouteTransaction.getInvoiceAdjustmentsTransactionsForCheckInScreen(conditions);
	}

	@Override
	public List<RouteTransaction> getContractAdjustmentsTransactionsForCheckInScreen(SelectionCriteria conditions)
	        throws ServerArchipelException {
		return pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(conditions);
	}

	@Override
	public RouteTransaction getContractAdjustmentsTransaction(long routeControlID, long routeTransactionID)
	        throws ServerArchipelException {
		RouteTransaction rt = null;
		SelectionCriteria conditions = new SelectionCriteria();
		// Both conditions narrow the check-in query to a single route control and route
		// transaction. When more rows match, only the first one is returned, and null is returned
		// when none match.
		conditions.addCondition("ROUTECONTROL_ID", 1, Long.valueOf(routeControlID), 9);
		conditions.addCondition("route_transaction_ID", 1, Long.valueOf(routeTransactionID), 9);

		List<RouteTransaction> rtList = pdRouteTransaction.getContractAdjustmentsTransactionsForCheckInScreen(
		        conditions);

		if (rtList != null && !rtList.isEmpty()) {
			rt = rtList.get(0);
		}

		return rt;
	}

	/** {@inheritDoc} */
	@Override
	public List<Employee> getCollectionForRouteDistrictManagerCombo(SelectionCriteria conditions)
	        throws ServerArchipelException {
		return pdRouteControl.getCollectionForRouteDistrictManagerCombo(conditions);
	}
}
