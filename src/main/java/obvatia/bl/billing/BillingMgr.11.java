package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.customer.CustomerProductTaxTurnoverDef;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerSpecialCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDSafetyCheckPerTruck;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerProductTaxDef;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

	private PDCustomerSpecialCharge pdCustomerSpecialCharge;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDCustomer pdCustomer;
	private PDStop pdStop;
	private PDPlant pdPlant;
	private PDRoute pdRoute;
	private PDPackingNote pdPackingNote;
	private PDSafetyCheckPerTruck pdSafetyCheckPerTruck;
	private PDCustomerProductTaxDef pdCustomerProductTaxDef;
	private PDBusinessUnit pdBusinessUnit;
	private PDWorkOrder pdWorkOrder;
	private PDClientDeliveryNote pdClientDeliveryNote;
	
	//Sets the stopNumber for a given list of Stops
	@AbsTransactional(doCommit = true)
	public void autoOrderStops(List col) throws ServerArchipelException {
		// Sorting comes before the null check, so a null list fails here rather than returning
		// quietly. Stops with number 0 sort to the front, which the loop below relies on.
		Collections.sort(col, new StopComparator());

		if ((col == null) || (col.isEmpty())) return;

		for (int i = 0; i < col.size(); i++) {
			Stop stop = (Stop) col.get(i);

			if (stop.getStopNumber() == 0) { //No valid number
				int found = 0;
				long dp1 = 0;
				long dp2 = 0;
				if (stop.getDeliveryPoint() != null)
					dp1 = stop.getDeliveryPoint().getID();
				
				// Scanning runs from the end toward i, so the last assignment wins. A
				// same-customer, same-delivery-point match is taken whenever one exists. Otherwise
				// found falls back to the customer's last stop, because that one is seen first.
				for (int j = col.size() - 1; j > i; j--) {
					Stop movableStop = (Stop) col.get(j);
					// dp2 is not reset for each candidate, so a stop without a delivery point
					// keeps the previous candidate's ID.
					if (movableStop.getDeliveryPoint() != null)
						dp2 = movableStop.getDeliveryPoint().getID();
						
					if ((stop.getCustomer().getID() == movableStop.getCustomer().getID()) && (dp1 == dp2)) {
						found = j + 1;
					} else if ((stop.getCustomer().getID() == movableStop.getCustomer().getID()) && (found == 0)) { //If there is no stop for the same delivery point, use the customer's last stop
						found = j + 1;
					}
				}
				// found is one past the index of the target stop, so inserting at found puts this
				// stop directly after it. Removing at i afterwards still hits the right element
				// because found is always greater than i. The i-- then revisits the element that
				// slid into position i.
				if (found > 0) {
					// Setting -1 marks the stop as handled, so it is not picked up again after
					// being moved further down the list.
					stop.setStopNumber(-1);
					col.add(found,stop);
					col.remove(i);
					i--;
				}
			}
		}
		
		Iterator it = col.iterator();
		int j = 0;
		while (it.hasNext()) {
			Stop stop = (Stop) it.next();

			// Numbers go up in steps of 5 to leave gaps for later inserts, but the first two both
			// get 1: j=0 gives max(1,0)=1 and j=1 gives 5. The sequence is 1, 5, 10, 15.
			stop.setStopNumber(Math.max(1, j * 5));
			pdStop.store(stop);
			// The stop number is copied onto the packing notes, client delivery notes and work
			// orders of this stop. Every place that changes a stop number repeats these three
			// updates.
			pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), stop.getStopNumber());
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), stop.getStopNumber());
			pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), stop.getStopNumber());
			j++;
		}
	}

	/**
	 * Orders stops by ascending stop number. Equal numbers compare as 0, so their relative order
	 * comes from the stable Collections.sort.
	 */
	private static class StopComparator implements Comparator, Serializable {

		public int compare(Object o1, Object o2) {
			Stop stop1 = (Stop) o1;
			Stop stop2 = (Stop) o2;
			
			if (stop1.getStopNumber() > stop2.getStopNumber())
				return 1;
			else if (stop1.getStopNumber() < stop2.getStopNumber())
				return -1;
			else
				return 0;
		}
	}

	//Swaps two stops
	@AbsTransactional(doCommit = true)
	public void swapStops(Stop stop1, Stop stop2) throws ServerArchipelException {
		try {
			int stopnr1 = stop1.getStopNumber();
			int stopnr2 = stop2.getStopNumber();

			// Both stops are stored and their dependent documents updated within one committed
			// transaction. A RecordChangedException on either stop is rethrown with the
			// locked-stop message.
			stop1.setStopNumber(stopnr2);
			pdStop.store(stop1);
			pdPackingNote.updatePackingNotesForStopNumber(stop1.getID(), stopnr2);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop1.getID(), stopnr2);
			pdWorkOrder.updateWorkOrderForStopNumber(stop1.getID(), stopnr2);

			stop2.setStopNumber(stopnr1);
			pdStop.store(stop2);
			pdPackingNote.updatePackingNotesForStopNumber(stop2.getID(), stopnr1);
			pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop2.getID(), stopnr1);
			pdWorkOrder.updateWorkOrderForStopNumber(stop2.getID(), stopnr1);

		} catch (RecordChangedException rce) {
			throw new RecordChangedException(rce.getPOUpdateInfo(), getResourceBundle().getString("Stop_is_locked"), rce);
		}
	}

	/**
	 * Returns null when the customer has no route stop for the date, or when it has no unassigned
	 * stops. Returns new RouteStop(0) when one of the customer's stops on that route stop has
	 * status 1 or 2. Returns new RouteStop(-1) when stops exist but none is in that state and
	 * stops with route stop -1 exist. Returns the route stop itself when it has no stops yet.
	 */
	public RouteStop getFirstRouteStopWithoutStop(long routeControlID, long visitDate, long customerID, long deliveryPointID,
		long routeID) throws ServerArchipelException {
		DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		//Check if there is a RouteStop today for this customer and this deliverypoint
		RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(ABSDateUtils.fromLongToDate(visitDate), customerID,
			deliveryPointID, routeID);

		if (routeStop == null) {
			return (null);
		} else {
			RouteStop emptyRs = null;
			//Read all Stops for this truckRouteControl with the routestop and customer of the selected order
			List stops = this.pdStop.getStopsPerRouteStop(routeStop.getID(), routeControlID, customerID); //Check if there are RouteStops with stop
			if ((stops == null) || stops.isEmpty()) //No Stops on the corresponding routestop
				emptyRs = routeStop;
			else {
				for (Object o : stops) {
					Stop stop = (Stop) o;
					if (stop.getStatus() == 1 || stop.getStatus() == 2)
						return (new RouteStop(0)); //A stop of customer is in delivery
				}
			}
			if (emptyRs == null) {
				// A route stop ID of -1 looks up this customer's stops on the route control that
				// are not tied to a route stop.
				stops = this.pdStop.getStopsPerRouteStop(-1, routeControlID, customerID);
				if ((stops != null) && !stops.isEmpty())
					return (new RouteStop(-1));
				else return null;
			} else {
			return (emptyRs); // There is no stop of the customer that has been delivered
			}
		}
	}

	//Set the order for all stops of a truckroutecontrol
	@AbsTransactional(doCommit = true)
	public void renumberStops(long routeControlID) throws ServerArchipelException {
		// Stops with a number greater than 0 keep it. Each stop numbered 0 gets the next free
		// number above the previous one assigned, skipping numbers already in use. For example,
		// with used numbers {1,2,5} and three unnumbered stops, those stops get 3, 4 and 6.
		List<Stop> stops = this.pdStop.getCollectionToAutoOrder(routeControlID, false);
		if ((stops == null) || stops.isEmpty())
			return;

		Iterator<Stop> it = stops.iterator();
		// Holds boxed Integers, so contains(prevStopNr) compares by value against the autoboxed
		// int.
		List<Object> stopsNr = new ArrayList<Object>();

		while (it.hasNext()) {
			Stop stop = it.next();
			if (stop.getStopNumber() > 0)
				stopsNr.add(stop.getStopNumber());
		}

		it = stops.iterator();
		int prevStopNr = 0;

		while (it.hasNext()) {
			Stop stop = it.next();
			if (stop.getStopNumber() == 0) {
				prevStopNr++;
				while (stopsNr.contains(prevStopNr))
					prevStopNr++;
				stop.setStopNumber(prevStopNr);
				// Recording the new number keeps later unnumbered stops from reusing it.
				stopsNr.add(prevStopNr);
				this.pdStop.store(stop);
				pdPackingNote.updatePackingNotesForStopNumber(stop.getID(), prevStopNr);
				pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(stop.getID(), prevStopNr);
				pdWorkOrder.updateWorkOrderForStopNumber(stop.getID(), prevStopNr);
			}
		}
	}

	public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
		return billingService.checkAppendixGarmentCharges(invHeaderID);
	}

	public List<Boolean> checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
		return billingService.checkAppendixGarmentCharges(invHeaderID, languageCode);
	}

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
		return billingService.checkAppendixToBeReturnedGarments(customerNumber, languageCode, invHeaderId);
	}

	public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
		return billingService.checkAppendixInvoiceAdditions(invHeaderID, languageCode);
	}

	public void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException {
		Date toDate = ABSDateUtils.fromLongToDate(ltoDate);
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		
		// The progress listener is always ended, even after cancellation or failure. Cancellation
		// is swallowed so that it ends the export without an error.
		try {
			proxyPL.startProcess();
			EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
			ediFaktSystem.exportInvoicesToEDIFakt(proxyPL, masterAccountID, ABSDateUtils.fromLongToDate(lfromDate), toDate);
		} catch (ProcessCancelledException e) {
			// nothing to do
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public void exportInvoicesToEDIFaktOIO(CallbackObject pl, boolean exportedFromScheduledProcess, int ediMethod, long newFromDate,
		long newToDate, long minDebtorNr, long maxDebtorNR, long minPayByNR, long maxPayByNR, long minInvoiceFrequency, long maxInvoiceFrequency,
		String minCluster, String maxCluster) throws ServerArchipelException {

		Date fromDate = ABSDateUtils.fromLongToDate(newFromDate);
		Date toDate = ABSDateUtils.fromLongToDate(newToDate);

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			EDIFaktSystem ediFaktSystem = Main.getBean(EDIFaktSystem.class);
			ediFaktSystem.exportInvoicesToEDIFaktOIO(proxyPL, null, ediMethod, fromDate, toDate, minDebtorNr, maxDebtorNR, minPayByNR,
					maxPayByNR, minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, -1);
		} catch (ProcessCancelledException e) {
			// nothing to do
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public void exportInvoicesToAvenance(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate)
			throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
			ExportInvoicesToAvenance exportInvoicesToAvenance = Main.getBean(ExportInvoicesToAvenance.class);
			exportInvoicesToAvenance.exportInvoicesToAvenance(proxyPL, masterAccountID, ABSDateUtils.fromLongToDate(lfromDate),
					ABSDateUtils.fromLongToDate(ltoDate));
		} catch (ProcessCancelledException e) {
			// nothing to do
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	public InvoiceHeader getMinSplitupInvoice(long invoiceHeaderID) throws ServerArchipelException {
		InvoiceHeader minInvoice = new InvoiceHeader(invoiceHeaderID);
		this.pdInvoiceHeader.loadInfo(minInvoice);
		// Only invoices with a split-up code belong to a split-up group. Otherwise there is
		// nothing to resolve.
		if (minInvoice.getSplitUpCode() == null)
			return (null);
		
		List<InvoiceHeader> invoicesSplitUp = this.pdInvoiceHeader.getAddSplitUpInvoices(minInvoice.getID(),
			minInvoice.getCustomer().getID(), minInvoice.getInvoiceDate(), minInvoice.getInvoiceFrequency().getID(), minInvoice
				.getInvoiceBusinessUnit().getID());

		// Picks the group member with the lowest invoice number, starting from the requested
		// invoice itself.
		Iterator<InvoiceHeader> it = invoicesSplitUp.iterator();
		while (it.hasNext()) {
			InvoiceHeader ih = it.next();
			if (ih.getInvoiceNumber() < minInvoice.getInvoiceNumber())
				minInvoice = ih;
		}
		
		minInvoice = (InvoiceHeader) this.pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
		
		return (minInvoice);
	}

	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException {
		return this.pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro);
	}
	
	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException {
		return this.pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, appendixType, reprint, exceptAcceptGiro);
	}
	
	@AbsTransactional(doCommit = true)
	public List<InvoiceAppendix> getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException {
		return this.pdInvoiceHeader.getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro, onlyDirect);
	}
	
	@AbsTransactional(doCommit = true)
	public void deleteSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException {
		this.pdSafetyCheckPerTruck.removeSafetyCheckPerTruck(parentID, safetyCheckID);
	}

	public int settleCreditCardTransactions(CallbackObject pl, Map<RemitBatch, List<Long>> cctsPerRB, long buID)
			throws ServerArchipelException {
		try {

			// Returns the processor's result code. A cancelled run is reported as 3.
			int result = ProcessCreditCardTransactionsFactory.getProcessCreditCardTransaction().settleTransactions(pl, cctsPerRB, buID, null, null);
			return (result);
		} catch (ProcessCancelledException e) {
			return 3;
		}
	}

	@AbsTransactional(doCommit = true)
	public List<InvoiceHeader> finalizeInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		try {
			ArrayList<Object> oneInvoice = new ArrayList<Object>();
			oneInvoice.add(invoiceHeader.getID());
			InvoiceFinalization invoiceFinalization = Main.getBean(InvoiceFinalization.class);
			BusinessUnit invoiceBU = getSession().getCurrentBusinessUnit();
			// When the invoice belongs to another business unit, its unit and plant are loaded so
			// that finalization runs with the invoice's unit rather than the session's.
			if (invoiceHeader.getInvoiceBusinessUnit().getID() != getSession().getCurrentBusinessUnit().getID()) {
				pdBusinessUnit.loadInfo(invoiceHeader.getInvoiceBusinessUnit());
				pdPlant.loadInfo(invoiceHeader.getInvoiceBusinessUnit().getPlant());
				invoiceBU = invoiceHeader.getInvoiceBusinessUnit();
			}
			return invoiceFinalization.finalizeInvoices(null, oneInvoice, -1, -1, -1, -1, null, true, true, true, null, true, false, -1, -1, false, false, false, -1, invoiceBU, false, false, false);
		} catch (IOException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
			return new ArrayList<>();
		}
	}

	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
		try {
			return billingService.findCreditCardTransaction(arTransactionID);
		} catch (ExhaustedResultSetException e) {
			return null;
		}
	}
	
	public boolean isLastGeneratedInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		return this.pdInvoiceHeader.isLastGeneratedInvoice(invoiceHeader);
	}

	public boolean isOpenCashApplication(long creditInvoiceID, InvoiceHeader originalInvoiceHeader) throws ServerArchipelException {
		return this.pdInvoiceHeader.isOpenCashApplication(creditInvoiceID, originalInvoiceHeader);
	}
	
	public boolean hasHouseRouteOnCurrentPlant() throws ServerArchipelException {
		return this.pdRoute.hasHouseRouteOnCurrentPlant();
	}
	
	public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException {
		return this.pdCustomerSpecialCharge.hasSpecialInvoiceLineType(customerID, specialChargeID);
	}

	public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException {
		return this.pdInvoiceLine.hasUnSettledInvoiceLine(specialChargeCode);
	}
	
	public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException {
		return billingService.getInvoiceHeaderByNumber(nr);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateColumn(String tableName, String columnName, long id, Object value, int sqlType) throws ServerArchipelException {
		this.pdCustomer.updateColumn(tableName, columnName, id, value, sqlType);
	}
	
	public void updateEmailStatusReadyToBeSent(long id) throws ServerArchipelException {
		SendDeliveryNotesByEmail sendReportsByEmail = Main.getBean(SendDeliveryNotesByEmail.class);
		sendReportsByEmail.updateEmailStatusForPackingNote(new PackingNote(id));
	}

	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType)
	throws ServerArchipelException {
		return this.writeSendInvoicesLog(pl, logName, msg, documentType, false);
	}
	
	public String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType, boolean addCallbackMessage)
		throws ServerArchipelException {

		return EmailInvoicesProcess.writeSendInvoicesLog(pl, logName, msg, documentType, addCallbackMessage);
	}

	public List<MailMessage> sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType)
		throws ServerArchipelException {
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		ArrayList<MailMessage> mailMessageLog = new ArrayList<MailMessage>();
		// run with transaction
		int status = runThroughProxy(this).sendInvoice(pl, logName, invoiceHeaderID, documentType, emailInvoicesProcess, mailMessageLog);
		// update email status
		if (status > 0) {
			// A status of 0 or less leaves the email status unchanged.
			emailInvoicesProcess.updateEmailStatus(invoiceHeaderID, status);
		}
		return mailMessageLog;
	}

	@AbsTransactional(doCommit = true)
	public int sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType,
		EmailInvoicesProcess emailInvoicesProcess, List<MailMessage> mailMessageLog) throws ServerArchipelException {
		return emailInvoicesProcess.sendInvoice(pl, logName, invoiceHeaderID, documentType, mailMessageLog);
	}

	@AbsTransactional(doCommit = true)
	public List<MailMessage> sendAllInvoices(CallbackObject pl, String logName, List<InvoiceHeader> invoices, int documentType,
		String dlgName) throws ServerArchipelException {
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);
		return emailInvoicesProcess.sendAllInvoices(pl, logName, invoices, documentType, getSession(), pdInvoiceHeader,
				pdBusinessUnit, dlgName, null, null, null, pdCustomer);
	}

	public List<InvoiceHeader> getAddSplitUpInvoices(long invoiceHeaderID, long delToCustomerID, long linvoiceDate, long invoiceFrequencyID,
		long invoiceBusinessUnitID, int actionType, String statusCode, boolean checkInvoiceDate, boolean ignoreInvoiceNumberZero) throws ServerArchipelException {

		Date invoiceDate = ABSDateUtils.fromLongToDate(linvoiceDate);
		return this.pdInvoiceHeader.getAddSplitUpInvoices(invoiceHeaderID, delToCustomerID, invoiceDate, invoiceFrequencyID,
			invoiceBusinessUnitID, actionType, statusCode, checkInvoiceDate, ignoreInvoiceNumberZero);
	}

	public List<CustomerProductTaxTurnoverDef> getAllCustomerProductTaxTurnoverDefs(long customerID, long productID) throws ServerArchipelException {
		return pdCustomerProductTaxDef.getAllCustomerProductTaxTurnoverDefs(customerID, productID);
	}
}
