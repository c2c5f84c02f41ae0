package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDVertexTransactionLog;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {

	private PDInvoiceHeader pdInvoiceHeader;

	private PDARTransaction pdARTransaction;

	private PDARTransactionType pdARTransactionType;

	private PDCurrency pdCurrency;

	private PDCreditCardTransaction pdCreditCardTransaction;

	private PDRouteControlExtraInfo pdRouteControlExtraInfo;

	private PDVertexTransactionLog pdVertexTransactionLog;

	private AppServerCache appServerCache;

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	@AbsTransactional(doCommit = true)
	public InvoiceLineVarious addManualInvoiceLineVarious(InvoiceLineVarious invoiceLineVarious,
			boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines)
			throws ServerArchipelException {
		InvoiceLineVarious ilv = null;
		try {
			// An invoice with a client header is a PWB client invoice. Special charge lines are
			// not recalculated for it.
			boolean isPWBClientInvoice = invoiceLineVarious.getInvoiceHeader().getInvoiceHeaderClient() != null;

			// The timestamp is checked first, so a concurrently changed invoice fails before
			// anything is written. The RecordChangedException is rethrown below with the
			// invoice-changed message.
			pdInvoiceHeader.checkTimestamp(invoiceLineVarious.getInvoiceHeader());

			InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);

			invoiceManualMaintenance.refreshDBInfoForManualIH(invoiceLineVarious.getInvoiceHeader().getCustomer().getID());

			ArrayList<Currency> currencies = null;
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				// set the rule for rounding the invoices depending on the
				// customer's country currency
				invoiceManualMaintenance.setRoundTotalAmntInvoice(invoiceLineVarious.getInvoiceHeader().getCustomer());
				// load the plant country currency and the invoice currency of
				// the customer with which the plant must generate the invoice
				if (invoiceManualMaintenance.getPlantCountryCurrency() == null) {
					Currency plantCountryCurrency = pdCurrency
							.getPlantCurrencyByBU(invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID());
					invoiceManualMaintenance
							.setCustomerInvoiceCurrency(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					invoiceManualMaintenance.setPlantCountryCurrency(plantCountryCurrency);
					// The list order is invoice currency, customer invoice currency, then plant
					// country currency.
					currencies = new ArrayList<Currency>();
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCurrency());
					currencies.add(invoiceLineVarious.getInvoiceHeader().getCustomer().getInvoiceCurrency());
					currencies.add(plantCountryCurrency);
				}
			}

			if (invoiceLineVarious.getInvoiceHeader().getCustomer().getStates() != null) {
				invoiceManualMaintenance.loadStatesTaxGroup(invoiceLineVarious.getInvoiceHeader().getCustomer().getStates());
			}
			ilv = invoiceManualMaintenance.addManualInvoiceLineVarious(invoiceLineVarious, updateTaxLines,
					systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY));

			if (!isPWBClientInvoice && updateSpecialCharges) {

				// The value 10 selects the price list kind passed to getAllActivePriceLists. Price
				// lists are taken as active at the invoice end date.
				List<PriceListPerCustomer> specialChargePriceLists = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(
						invoiceLineVarious.getInvoiceHeader().getCustomer(), 10,
						invoiceLineVarious.getInvoiceHeader().getEndDate(), PriceListPerCustomer.class);

				invoiceManualMaintenance
						.updatePercentageSpecialChargeLines(ilv, true, updateTaxLines, specialChargePriceLists,
								currencies, false);
				// Falls back to the invoice's business unit when the line has no processing
				// business unit.
				long processBUid = invoiceLineVarious.getProcessingBusinessUnit() == null
						? invoiceLineVarious.getInvoiceHeader().getInvoiceBusinessUnit().getID()
						: invoiceLineVarious.getProcessingBusinessUnit().getID();
				invoiceManualMaintenance
						.updateSpChargeAppliedToSpecialChargeInvLine(invoiceLineVarious.getInvoiceHeader(), true,
								updateTaxLines, specialChargePriceLists, processBUid, false);
				invoiceManualMaintenance
						.updateSpecialChargeInvoiceLineInvAmtDependent(invoiceLineVarious.getInvoiceHeader(), true,
								updateTaxLines, specialChargePriceLists);
			}

			if (updateForMinimumInvoiceAmount) {
				invoiceManualMaintenance.updateMinimumInvoiceAmountLines(invoiceLineVarious.getInvoiceHeader(), true,
						updateTaxLines, false, false, currencies);
			}
			if (updateTaxLines) {
				invoiceManualMaintenance.createOrUpdateTaxGroupLines(invoiceLineVarious, true, updateTaxLines, null, currencies);
			}

			// Vertex actions run before the header amounts are recomputed.
			actionsForVertexWhenChangingAnInvoice(invoiceLineVarious);

			pdInvoiceHeader.updateInvoiceHeaderAmounts(invoiceLineVarious.getInvoiceHeader(), true, true, true,
					updateTaxLines);
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY)) {
				InvoiceHeader invoiceHeader = invoiceLineVarious.getInvoiceHeader();
				// The header is reloaded after its amounts are updated, so the currency lines are
				// built from the stored totals.
				pdInvoiceHeader.load(invoiceHeader);
				invoiceManualMaintenance.createOrUpdateInvoiceHeaderCurrencyWithLines(invoiceHeader, false);
			}
		} catch (RecordChangedException ex) {
			throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"), ex);
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		}
		return ilv;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		// The order here matters. The cancel must run first, because updateVertexBatchStatus
		// checks the invoice statuses for cancellation. Route control totals are recomputed last,
		// from the updated invoice headers.
		billingService.cancelInvoiceHeader(invoiceHeaderToCancel);
		updateVertexBatchStatus(invoiceHeaderToCancel);
		List<RouteControl> routeControls = new ArrayList<>();
		if (invoiceHeaderToCancel.getRouteControl() != null)
			routeControls.add(invoiceHeaderToCancel.getRouteControl());
		// Called even with an empty list when the invoice has no route control.
		pdInvoiceHeader.updateRouteControlTotalAmountsFromInvoiceHeader(routeControls);
	}

	@Override
	public void updateVertexBatchStatus(InvoiceHeader invoiceHeaderToCancel) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.hasModule(ABSModules.VERTEXTAX)) {
			// The status lookup uses "IN"/"3", which this method treats as the cancelled invoice
			// status.
			long invoiceStatusIdCancelled = appServerCache.getStatusID("IN", "3", getSession().getLocale());
			List<InvoiceHeader> listOfInvoicesFromVertexTransactionLog = pdVertexTransactionLog
					.getListOfInvoicesFromVertexTransactionLog(invoiceHeaderToCancel);
			List<InvoiceHeader> filteredInvoicesList = listOfInvoicesFromVertexTransactionLog.stream()
					.filter(invoice -> invoice.getStatus().getID() == invoiceStatusIdCancelled).collect(Collectors.toList());
			// The batch status is only reset when every invoice in the Vertex transaction log is
			// cancelled. An empty log also leaves it untouched, because of the isEmpty check.
			if (!filteredInvoicesList.isEmpty()
					&& filteredInvoicesList.size() == listOfInvoicesFromVertexTransactionLog.size()) {
				pdInvoiceHeader.updateVertexBatchStatus(List.of(invoiceHeaderToCancel.getInvoiceNumber()));
				if (invoiceHeaderToCancel.getRouteControl() != null) {
					// Clears the route control's Vertex quote batch id as well, so the batch is no
					// longer linked once all of its invoices are cancelled.
					pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID",
							invoiceHeaderToCancel.getRouteControl().getID(), "VERTEXQUOTEBATCHID", null,
							Types.CHAR);
				}
			}
		}
	}

	@Override
	public List<String> getInvoiceLineCodeAndDescription(int type, long itemID, long plpcID, long customerID)
			throws ServerArchipelException {
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// Reloads the manual-invoice database info before each lookup, since the bean from
		// Main.getBean may hold earlier state.
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		return invoiceManualMaintenance.getInvoiceLineCodeAndDescription(type, itemID, plpcID, customerID);
	}

	// gets all the Special Charges that can be applied to the invoice line, refreshing them first
	@Override
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine) throws ServerArchipelException {
		return getSpecialChargeCollection(invoiceLine, true);
	}

	@Override
	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh)
			throws ServerArchipelException {
		return billingService.getSpecialChargeCollection(invoiceLine, refresh);
	}

	@Override
	public InvoiceLine fillVirtualInvoiceLineManual(InvoiceLine invLine) throws ServerArchipelException {
		InvoiceLine ret = null;
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		invoiceManualMaintenance.refreshDBInfoForManualIH();
		ret = invoiceManualMaintenance.fillVirtualInvoiceLineManual(invLine);
		return ret;
	}

	@Override
	public List getARTransactionsForCustomerFinancialDetails(SelectionCriteria sc, Language language,
			boolean allBusinessUnits) throws ServerArchipelException {
		return pdARTransaction.getARTransactionsForCustomerFinancialDetails(sc, allBusinessUnits, language);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj, List<ARTransaction> payments, double difference, boolean discount)
			throws ServerArchipelException {
		// The parent transaction is created first, so its new id can be passed to applyCash.
		long parentID = addARTransaction(obj);
		billingService.applyCash(payments, obj.getID(), difference, discount, null, (byte) 1);
		return parentID;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addARTransaction(ARTransaction obj) throws ServerArchipelException {
		long id = pdARTransaction.create(obj);
		// The id is set on the object before the card transaction is created, so that the AR
		// transaction's id is available when creating it.
		obj.setID(id);
		if (obj.getCreditCardTransaction() != null)
			pdCreditCardTransaction.create(obj.getCreditCardTransaction());
		return id;

	}

	@Override
	@AbsTransactional(doCommit = true)
	public long addCreditCardOnDemandTransaction(BusinessUnit businessUnit, String profileNumber, double amount)
			throws ServerArchipelException {
		CreditCardTransaction cct = new CreditCardTransaction();
		cct.setBusinessUnit(businessUnit);
		cct.setCreationDate(Date.valueOf(LocalDate.now()));
		// A new on-demand card transaction is created with origin 6 and status 0 and dated today.
		// It returns the id of the card transaction.
		cct.setOrigin(6);
		cct.setStatus(0);
		cct.setProfileNumber(profileNumber);
		cct.setMerchantID(businessUnit.getMerchantId());
		cct.setAmount(amount);
		return pdCreditCardTransaction.create(cct);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateARTransaction(PersistentObject obj) throws ServerArchipelException {
		ARTransaction at = (ARTransaction) obj;
		pdARTransaction.store(at);
		if (at.getCreditCardTransaction() != null) {
			// A 'D' flag removes the card transaction. An id of 0 or less means it is new and gets
			// created. Otherwise the existing one is stored.
			if (at.getCreditCardTransaction().getDBFlag() == 'D')
				pdCreditCardTransaction.remove(at.getCreditCardTransaction().getID());
			else if (at.getCreditCardTransaction().getID() <= 0)
				pdCreditCardTransaction.create(at.getCreditCardTransaction());
			else
				pdCreditCardTransaction.store(at.getCreditCardTransaction());
		}
	}

	@Override
	public List<ARTransaction> getDebitARTransactions(boolean filterOpen, long customerID, long lFromDate, long lToDate,
			boolean allBusinessUnits) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			if (filterOpen)
				return pdARTransaction.getOpenDebitARTransactions(customerID, allBusinessUnits, true, false, true, -1);
			else
				return pdARTransaction.getDebitARTransactions(customerID, fromDate, toDate, allBusinessUnits, true, false, true, -1);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<ARTransaction> getCreditARTransactions(long customerID, long lFromDate, long lToDate,
			boolean allBusinessUnits) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
		Date toDate = ABSDateUtils.fromLongToDate(lToDate);
		try {
			return pdARTransaction.getCreditARTransactions(customerID, fromDate, toDate, allBusinessUnits, true);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<ARTransaction> getFromDateCreditARTransactionsForWeb(long customerLinkID, long lFromDate)
			throws ServerArchipelException {
		List<ARTransaction> transactions = pdARTransaction.getCreditARTransactions(customerLinkID,
				Date.valueOf(ABSDateUtils.fromLongToLocalDate(lFromDate)), null, true, false);

		if (transactions != null && !transactions.isEmpty()) {
			Iterator<ARTransaction> it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();
				String savRemitt = at.getRemitIdentification();
				List<CashApplication> data = pdARTransaction.getDebitsForCredit(at.getID(), at.getBillToCustomerLinK().getID(),
						savRemitt, at.getArtransactionDate(), -1);

				if (data != null && !data.isEmpty()) {
					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						CashApplication detCA = (CashApplication) itt.next();
						ARTransaction det = detCA.getDebitARTransaction();
						InvoiceHeader ih = (InvoiceHeader) det.getInvoiceHeader();
						// Skips unapplied applications, and debits whose invoice is a child of
						// another invoice (it has a parent id that differs from its own id), so
						// each payment lists only top-level invoices.
						if (detCA.isUnapplied_YN() || (ih != null && ih.getParentInvoiceHeaderID() > 0
								&& ih.getID() != ih.getParentInvoiceHeaderID())) {
							itt.remove();
							continue;
						}
						if (det.getARTransactionType() != null)
							pdARTransactionType.loadInfo(det.getARTransactionType());
					}
					at.setPayments(data);
					// The continue avoids falling through to the setPayments(null) below, which is
					// reached only when no debits were found.
					continue;
				}

				at.setPayments(null);
			}
			return transactions;
		}
		// Returns null, not an empty list, when there are no credits since the from date.
		return null;
	}

	@Override
	public List<ARTransaction> getOpenCreditARTransactions(long customerLinkID, boolean allBusinessUnits)
			throws ServerArchipelException {
		try {
			return pdARTransaction.getOpenCreditARTransactions(customerLinkID, allBusinessUnits);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<CashApplication> getDebitsForCredit(long paymentID, long custID, String remitID, long ldate,
			long businessUnitID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		try {
			return pdARTransaction.getDebitsForCredit(paymentID, custID, remitID, date, businessUnitID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public List<ARTransaction> getDebitARTransactionsForWEB(long custID, long lFromDate, int type, long languageID,
			long webUserID) throws ServerArchipelException {
		LocalDate fromDate = ABSDateUtils.fromLongToLocalDate(lFromDate);
		List<ARTransaction> transactions = null;
		// Type -1 lists all debits from the from date onward. Any other type starts from the open
		// debits only and then filters them by age.
		if (type == -1)
			transactions = pdARTransaction.getDebitARTransactions(custID, fromDate != null ? Date.valueOf(fromDate)
					: null, null, true, false, true, false, webUserID);
		else
			transactions = pdARTransaction.getOpenDebitARTransactions(custID, true, false, true, false, webUserID);

		if (transactions != null && !transactions.isEmpty()) {
			int arAgingMethod = billingService.getARAggingMethod();
			int age = 0;
			// The three period start dates are only computed for aging method 2. With any other
			// method they stay null, and the date comparisons below are only reached when the
			// method is not 1.
			Date startDate = null, startDate30 = null, startDate60 = null;
			int currentMonth = LocalDate.now().getMonthValue();
			int currentYear = LocalDate.now().getYear();

			if (arAgingMethod == 2) {
				startDate = billingService.getStartDate(1, currentMonth, currentYear);
				startDate30 = billingService.getStartDate(2, currentMonth, currentYear);
				startDate60 = billingService.getStartDate(3, currentMonth, currentYear);
			}
			Iterator<ARTransaction> it = transactions.iterator();
			while (it.hasNext()) {
				ARTransaction at = (ARTransaction) it.next();
				boolean ok = true;
				// Age filtering only applies when a from date was given. Without one every
				// transaction is kept regardless of type, even one with no open amount. A type
				// other than 0, 30, 60 or 90 also keeps everything.
				if (fromDate != null) {
					if (arAgingMethod == 1) {
						// Types are cumulative, not disjoint: for example an age of 95 passes type
						// 30, 60 and 90. Type 0 keeps ages up to 30. Every type also drops
						// transactions whose open amount is exactly zero.
						if (type == 0)
							ok = at.getAge() <= 30 && at.getAmountOpen() != 0;
						if (type == 30)
							ok = at.getAge() > 30 && at.getAmountOpen() != 0;
						if (type == 60)
							ok = at.getAge() > 60 && at.getAmountOpen() != 0;
						if (type == 90)
							ok = at.getAge() > 90 && at.getAmountOpen() != 0;
					} else {
						// With aging method 2 the age is a bucket rather than a day count: after
						// startDate gives 1, after startDate30 up to startDate gives 31, after
						// startDate60 up to startDate30 gives 61, otherwise 91. The type filters
						// below then treat these like day ages.
						if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) > 0)
							age = 1;
						else {
							if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) > 0
									&& ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate) <= 0)
								age = 31;
							else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) > 0
									&& ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate30) <= 0)
								age = 61;
							else if (ABSDateUtils.compareSQLDates(at.getArtransactionDate(), startDate60) <= 0)
								age = 91;
						}
						if (type == 0)
							ok = age <= 30 && at.getAmountOpen() != 0;
						if (type == 30)
							ok = age > 30 && at.getAmountOpen() != 0;
						if (type == 60)
							ok = age > 60 && at.getAmountOpen() != 0;
						if (type == 90)
							ok = age > 90 && at.getAmountOpen() != 0;
					}
				}

				if (!ok) {
					it.remove();
					continue;
				}

				List<CashApplication> data = pdARTransaction.getCreditsForDebit(at.getID(), languageID);
				if (data != null && !data.isEmpty()) {

					Iterator<CashApplication> itt = data.iterator();
					while (itt.hasNext()) {
						CashApplication detCA = (CashApplication) itt.next();
						// Unapplied cash applications are dropped, so payments holds only applied
						// credits. It is set to null rather than an empty list when the lookup
						// returns nothing.
						if (detCA.isUnapplied_YN())
							itt.remove();
					}
					at.setPayments(data);
				} else
					at.setPayments(null);
			}
		}
		return transactions;
	}

	@Override
	public List<CashApplication> getCreditsForDebit(long arTransactionID) throws ServerArchipelException {
		try {
			return pdARTransaction.getCreditsForDebit(arTransactionID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return null;
		}
	}

	@Override
	public boolean generateRCInvoices(InvoiceParametersForDirectDTO invoiceParametersForDirectDTO)
			throws ServerArchipelException {

		RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
		return rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
	}

}
