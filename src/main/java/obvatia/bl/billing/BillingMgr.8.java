package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerPurchaseOrder;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARBalance;
import obvatia.dal.billing.PDARTransLedgerAccounts;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceAppendix;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDStates;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerPurchaseOrder;
import obvatia.dal.customer.PDPaymentTerms;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr {
	private PDStates pdStates;
	private PDCityCounty pdCityCounty;
	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDCustomerBillingComment pdCustomerBillingComment;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDARTransaction pdARTransaction;
	private PDCustomer pdCustomer;
	private PDARBalance pdARBalance;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDInvoiceAppendix pdInvoiceAppendix;
	private PDARTransLedgerAccounts pdARTransLedgerAccounts;
	private PDPaymentTerms pdPaymentTerms;
	private PDPackingNote pdPackingNote;
	private PDContract pdContract;
	private PDCustomerPurchaseOrder pdCustomerPurchaseOrder;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	@Override
	public Customer loadCustomerInfoForInvoice(Customer customer, boolean activeInvoiceComments, long dateForComments) throws ServerArchipelException {
		pdCustomer.loadCustomerInfoForInvoice(customer);
		// Payment terms are loaded only when the debtor has billing info. getDebtor() itself is
		// dereferenced without a null check, so the customer load must always supply a debtor.
		if(customer.getDebtor().getCustomerBillingInfo() != null) {
			pdPaymentTerms.loadInfo(customer.getDebtor().getCustomerBillingInfo().getPaymentTerms());
		}
		customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(customer.getID(), false, false, true, true, false, null));
		// Comment type 1 is loaded, filtered by activeInvoiceComments and by the comment date
		// converted from epoch millis.
		customer.setInvoiceComment(pdCustomerBillingComment.loadComment(customer.getID(), 1, activeInvoiceComments, ABSDateUtils.fromLongToDate(dateForComments)));
		if(customer.getStates() != null) {
			pdStates.load(customer.getStates());
		}
		if(customer.getCityTaxAuthority() != null) {
			pdCityCounty.load(customer.getCityTaxAuthority());
		}
		if(customer.getCountyTaxAuthority() != null) {
			pdCityCounty.load(customer.getCountyTaxAuthority());
		}

        // The contract purchase order type is filled only when the CONTRACTPO module is licensed;
        // otherwise it is left as loaded.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPO)) {
            customer.setContractPurchaseOrderType(pdContract.getPurchaseOrderTypeForCustomer(customer.getID()));
        }

        // A setting value of exactly 1 enables a per-customer purchase order, built from the
        // customer ID and then loaded; any other value skips it.
        if (systemSettingsAndModulesMgr.getIntSettingValue("SIMPLEINVOICEPO") == 1) {
            CustomerPurchaseOrder customerPurchaseOrder = new CustomerPurchaseOrder(customer.getID());
            pdCustomerPurchaseOrder.loadInfo(customerPurchaseOrder);
            customer.setCustomerPurchaseOrder(customerPurchaseOrder);
        }

		// The same customer instance passed in is filled in place and returned.
		return customer;
	}

	@Override
	public void processInvoicesAll(CallbackObject pl, SelectionCriteria sc) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			List<ARTransaction> data = pdARTransaction.getCollection(sc);
			proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, data);
		} catch(Exception e) {
			// Any failure, including one while loading the collection, is only logged and shown to
			// the listener; the method never throws it.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			proxyPL.setMessage("Error: " + e.getMessage());
			return;
		} finally {
			// Always runs, on success or error, so the client's progress dialog is closed in both
			// cases.
			proxyPL.endProcess(getSession());
		}
	}

	@Override
	public void processInvoices(CallbackObject pl, List arTransactions) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		processInvoices(proxyPL, arTransactions);
	}

	public void processInvoices(ProxyCallbackProgressListener proxyPL, List arTransactions) {
		try {
			// The process is started only when it has not been started yet, so a listener that a
			// caller already started is reused without a second start call.
			if(proxyPL != null && !proxyPL.isProcessStarted()) proxyPL.startProcess();
			Main.getBean(BookkeepingSystem.class).processTransactions(proxyPL, arTransactions);
		} catch(Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			if(proxyPL != null) proxyPL.setMessage("Error: " + e.getMessage());
			// Errors are logged and reported through the listener message instead of being thrown,
			// so callers cannot tell success from failure by exceptions. The finally block still
			// runs after this return.
			return;
		} finally {
			// Both the session and the listener can be null here; endProcess is skipped in either
			// case.
			if(getSession() != null && proxyPL != null) proxyPL.endProcess(getSession());
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc) throws ServerArchipelException {
		// Object caching is switched on before the collection is loaded, so the objects loaded for
		// the export are held in the transaction cache.
		Transaction.startCaching(CacheManager.OBJECTS);
		List<ARTransaction> arTransactions = pdARTransaction.getCollection(sc);
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsExact(CallbackObject pl, List arTransactions, int period, int exportAccount) throws ServerArchipelException {
		Main.getBean(BookkeepingSystem.class).exportTransactionsExact(pl, arTransactions, period, exportAccount);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu(CallbackObject pl, int period, int exportAccount, SelectionCriteria sc) throws ServerArchipelException {
		Transaction.startCaching(CacheManager.OBJECTS);
		List<ARTransaction> arTransactions = pdARTransaction.getCollection(sc);
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void exportTransactionsFibu(CallbackObject pl, List arTransactions, int period, int exportAccount) throws ServerArchipelException {
		Main.getBean(BookkeepingSystem.class).exportTransactionsFibu(pl, arTransactions, period, exportAccount);
	}

	@Override
	public List getInvoiceAppendixesToPrint(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, List appendixes, boolean excludeCustInACluster,boolean applyAppendixFrequency) throws ServerArchipelException {
		// Epoch-millis bounds are converted to SQL dates before the query; the same conversion is
		// used in the other range-based lookups.
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, appendixes, excludeCustInACluster,applyAppendixFrequency);
	}

	@Override
	public List getInvoicesToPrintWithoutAppendix(long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean excludeCustInACluster) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		return pdInvoiceHeader.getInvoicesToPrintWithoutAppendix(clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr,fromDate, toDate, excludeCustInACluster);
	}

	@Override
	public List getInvoiceAppendixesToPrint(List<InvoiceAppendix> appendixes, List<InvoiceHeader> invoiceHeaders) throws ServerArchipelException {
		return pdInvoiceHeader.getInvoiceAppendixesToPrint(appendixes, invoiceHeaders);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void resetProcessedFlag(List transactions) throws ServerArchipelException {
		pdARTransaction.resetProcessedFlag(transactions);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<Long> resetExportedFlag(SelectionCriteria sc) throws ServerArchipelException {
		// Caching is enabled before the selection is loaded, as for the exports; the list overload
		// below leaves caching off.
		Transaction.startCaching(CacheManager.OBJECTS);
		return billingService.resetExportedFlag(pdARTransaction.getCollection(sc));
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<Long> resetExportedFlag(List transactions) throws ServerArchipelException {
		return billingService.resetExportedFlag(transactions);
	}

	@Override
	public List<ARTransLedgerAccounts> getARTransactionLedgerAcc(long arTransactionID) throws ServerArchipelException {
		return pdARTransLedgerAccounts.loadAll(arTransactionID);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public List<InvoiceHeader> getInvoicesToPrint(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean hasExportSystem, boolean excludeCustInACluster, boolean excludeManualInvoices, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo, boolean printInvoices, boolean includeExternalInvoices, boolean includePayByInvoices, BusinessUnit startBusinessUnit, String dialogCode, boolean fillWeekStatistics, boolean finalizeRevenueInvoices, boolean postRevenueToLedger, boolean downPaymentInvoices) throws ServerArchipelException {
		// The logging listener is built only when the client passed a callback; otherwise null
		// goes down to the worker.
		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		if(pl != null) {
			// The fixed code "PrintEUInvoices" is passed to the logging listener together with the
			// caller's dialog code and the current session.
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "PrintEUInvoices", getSession(), true);
		}
		return getInvoicesToPrint(proxyPL,actionType,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr,maxInvoiceNr,lfromDate,ltoDate,hasExportSystem,excludeCustInACluster,excludeManualInvoices,pwbCustomers,pwbSelection,allCustomers,pwbClients,allClients,minClientNo,maxClientNo,printInvoices,includeExternalInvoices,includePayByInvoices,startBusinessUnit,fillWeekStatistics,finalizeRevenueInvoices,postRevenueToLedger,downPaymentInvoices);
	}

	@Override
	public PersistentObject getCustomerInfoForPrint(long invoiceHeaderId) throws ServerArchipelException {
		return pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeaderId);
	}

	@Override
	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		return billingService.getInvoiceInfoForExport(obj);
	}

	@Override
	public InvoiceHeader getInvoiceInfoAppendixForExport(InvoiceHeader obj) throws ServerArchipelException {
		pdInvoiceHeader.getInvoiceInfoForExport(obj);
		// Delivery note appendixes for a direct invoice are attached to the header after its
		// export info is loaded; the same object is returned.
		List<InvoiceAppendix> alApp = pdInvoiceAppendix.getDNAppendixesForDirectInvoice(obj.getID());
		obj.setAllAppendixes(alApp);
		return obj;
	}

	@Override
	public PersistentObject getStatementInfoForExport(long statementNumber) throws ServerArchipelException {
		return pdInvoiceHeader.getStatementInfoForExport(statementNumber);
	}

	@Override
	public long countInvoicesToDelete(int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		// The final false is passed through as a fixed argument on every count call.
		List invoiceHeaderList = pdInvoiceHeader.getInvoicesToDelete(actionType,clusterID,invoiceFrequencyID,minCustomerNr,maxCustomerNr,minInvoiceNr, maxInvoiceNr,fromDate,toDate, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false);
		// A null result from the query counts as zero invoices.
		if(invoiceHeaderList == null) return 0;
		return invoiceHeaderList.size();
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void cleanupInvoices(CallbackObject pl, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = null;
		if(pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		// Revenue invoices are never cleaned through this entry point: cleanRevenueInvoices is
		// always false here. A null client callback gives a null listener.
		cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, lfromDate, ltoDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, false);
	}

	public void cleanupInvoices(ProxyCallbackProgressListener proxyPL, int actionType, long clusterID, long invoiceFrequencyID, long minCustomerNr, long maxCustomerNr, long minInvoiceNr, long maxInvoiceNr, long lfromDate, long ltoDate, boolean isRestore, boolean excludeCustInACluster, boolean pwbCustomers, int pwbSelection, boolean allCustomers, boolean pwbClients, boolean allClients, long minClientNo, long maxClientNo,boolean cleanRevenueInvoices) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		Main.getBean(CleanupInvoices.class).cleanupInvoices(proxyPL, actionType, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr, minInvoiceNr, maxInvoiceNr, fromDate, toDate, isRestore, excludeCustInACluster, pwbCustomers, pwbSelection, allCustomers, pwbClients, allClients, minClientNo, maxClientNo, cleanRevenueInvoices);
	}

	@Override
	public List<ARBalance> getAllARBalances(SelectionCriteria sc) throws ServerArchipelException {
		// Caching is turned on before the balances are loaded; this method has no commit flag,
		// unlike the exporting methods.
		Transaction.startCaching(CacheManager.OBJECTS);
		return pdARBalance.getCollection(sc);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void closeFinancialPeriod(CallbackObject pl) throws ServerArchipelException {
		MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
		try {
			mairb.closeFinancialPeriod(pl);
		} catch(ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process CloseFinancialPeriod cancelled by user!");
			throw pce;
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void reopenFinancialPeriod(CallbackObject pl, long arBalanceID) throws ServerArchipelException {
		MaintainARBalance mairb = Main.getBean(MaintainARBalance.class);
		try {
			mairb.reopenFinancialPeriod(pl, arBalanceID);
		} catch(ProcessCancelledException pce) {
			ExceptionHandlerServer.addToLog("Process ReopenFinancialPeriod cancelled by user!");
			throw pce;
		}
	}

	@Override
	public PackingNote getPackingNoteForSpecialOrder(long packingNoteID) throws ServerArchipelException {
		PackingNote packingNote = new PackingNote(packingNoteID);
		pdPackingNote.load(packingNote);
		List pnlLines = pdPackingNoteLine.loadAll(packingNote.getID());
		// Returns null unless the packing note has invoice status 2 and
		// billingService.checkInvoiceHeader accepts its lines; callers must handle a null result.
		if(packingNote.getInvoiceStatus() == 2 && billingService.checkInvoiceHeader(pnlLines)) {
			// Only the first packing note line is read for the invoice header, so every line of
			// the note is expected to point to the same header. get(0) needs the list to be
			// non-empty, which the checkInvoiceHeader call above is relied on to ensure.
			PackingNoteLine pnLine = (PackingNoteLine) pnlLines.get(0);
			if(pnLine.getInvoiceHeader() != null) {
				InvoiceHeader invoiceHeader = (InvoiceHeader) billingService.getInvoiceHeader(pnLine.getInvoiceHeader().getID());
				invoiceHeader.setSpecial(true);
				pdInvoiceHeader.getInvoiceExtraInfo(invoiceHeader);
				// If the first line has no invoice header, the note is still returned, but without
				// an invoice header shortcut.
				packingNote.setInvoiceHeaderShortCut(invoiceHeader);
			}
			return packingNote;
		}
		return null;
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PackingNote createSpecialOrder(PackingNote packingNote, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean loadAllspecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		InvoiceManualMaintenance invoiceManualMaintenance = Main.getBean(InvoiceManualMaintenance.class);
		// Runs before the special charges are loaded below, so getSpecialChargeCollection reads
		// refreshed database info rather than stale data.
		invoiceManualMaintenance.refreshDBInfoForManualIH();

		// load the special charges of every invoice line of the packing note
		if(loadAllspecialCharges) {
			// Needs packingNote to carry an invoice header shortcut whenever loadAllspecialCharges
			// is true; the header is dereferenced without a null check.
			Iterator it = packingNote.getInvoiceHeaderShortCut().getInvoiceLines().iterator();
			while(it.hasNext()) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				// Replaces each line's special charges with the full collection, overwriting
				// whatever the client sent for that line.
				invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(invoiceLine));
			}
		}

		return specialOrderMaintenance.createSpecialOrderAndCommitChanges(packingNote, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrder(PackingNote packingNote) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrder(packingNote);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public InvoiceLine createSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		return specialOrderMaintenance.createSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void updateSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrderLine(packingNote, invoiceLine, updateForMinimumInvoiceAmount, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void deleteSpecialOrderLine(PackingNote packingNote, InvoiceLine invoiceLine, boolean updateSpecialCharges) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.deleteSpecialOrderLine(packingNote, invoiceLine, updateSpecialCharges);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public PackingNote updateSpecialOrderStatus(PackingNote packingNote, String statusCode) throws ServerArchipelException {
		SpecialOrderMaintenance specialOrderMaintenance = Main.getBean(SpecialOrderMaintenance.class);
		specialOrderMaintenance.updateSpecialOrderStatus(packingNote, statusCode);
		// Reloads through getPackingNoteForSpecialOrder so the caller gets the state after the
		// status change. This can be null if the new status no longer matches the invoice status
		// that lookup requires.
		return getPackingNoteForSpecialOrder(packingNote.getID());
	}

}
