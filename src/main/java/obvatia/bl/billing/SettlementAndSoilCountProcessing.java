/*
 * Settlement runs per route control in a fixed order. First its open soil tickets are marked
 * processed, then its route order transactions are processed through
 * RouteOrderTransactionProcessing. After that the route control is stamped settled, and its
 * invoices are loaded and returned. Other methods create missing soil tickets, store rental
 * quantity adjustments and delivery variations, and fetch or prepare a soil count.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDSoilCount;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Service;

/**
 * The settlement of route controls (their soil tickets and route order transactions are completed and the
 * route control is stamped settled) and the soil counts and soil tickets that it rests on.
 */
@Service
public class SettlementAndSoilCountProcessing implements MethodObject, IABSInjectable {

	/** Settlement status of a settled route control, and the origin of a settlement that its caller did not stamp. */
	public static final int SETTLED = PDRouteControl.SETTLEMENT_COMPLETED;
	public static final int ORIGIN_SETTLEMENT = 1;

	/**
	 * Shared persistence delegates; every call here dereferences them without a null check, so
	 * they must be set before any method runs.
	 */
	private PDRouteControl pdRouteControl;
	private PDSoilTicket pdSoilTicket;
	private PDSoilCount pdSoilCount;
	private PDSoilCountLine pdSoilCountLine;
	private PDInvoiceHeader pdInvoiceHeader;

	/** Settles the route controls; returns the invoices of the route controls. */
	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> routeControlIDs) throws ServerArchipelException {
		List<InvoiceHeader> invoices = new ArrayList<>();
		// IDs are settled one at a time in list order, and each route control's invoices are
		// appended in that order. An exception for one ID ends the loop, so later IDs are not
		// settled by this call.
		for (Long id : routeControlIDs) {
			invoices.addAll(completeSettlement(proxyPL, id.longValue()));
		}
		return invoices;
	}

	/** Settles one route control: completes its soil tickets and route order transactions and stamps it settled, with the origin its caller stamped. */
	public List<InvoiceHeader> completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID) throws ServerArchipelException {
		RouteControl rc = new RouteControl(routeControlID);
		// Loading comes first because the route order step below needs the driving date.
		pdRouteControl.load(rc);
		// fromClient and onlyCheck are both false, so open tickets are really marked processed
		// before the route order transactions run.
		completeSoilTicketsForOneRouteControl(proxyPL, rc, false, false);
		getBean(RouteOrderTransactionProcessing.class).processRouteOrderTransactions(proxyPL, rc, this, rc.getDrivingDate());
		// An origin above 0 is kept and anything else becomes ORIGIN_SETTLEMENT, so 3 stays 3 and
		// 0 becomes 1.
		int origin = (int) DbUtils.queryLong(0, "select SETTLEMENTORIGIN from ROUTECONTROL where ROUTECONTROL_ID = ?", routeControlID);
		// Stamping comes after tickets and transactions, so an exception in those steps leaves the
		// route control unstamped.
		pdRouteControl.stampCompleteSettlement(List.of(routeControlID), SETTLED, origin > 0 ? origin : ORIGIN_SETTLEMENT);
		List<InvoiceHeader> invoices = new ArrayList<>();
		// Invoices are read after stamping, ordered by invoice number, and each one is loaded
		// fully.
		for (Long id : DbUtils.queryLongs("select INVOICEHEADER_ID from INVOICEHEADER where ROUTECONTROL_ID = ? order by INVOICENUMBER", routeControlID)) {
			InvoiceHeader ih = new InvoiceHeader(id);
			pdInvoiceHeader.load(ih);
			invoices.add(ih);
		}
		// The listener may be null, in which case no progress message is sent.
		if (proxyPL != null) {
			proxyPL.setMessage("Route control " + routeControlID + " settled");
		}
		return invoices;
	}

	/** Settles the route control of the invoice, if it has one that is not settled yet. */
	public void completeSettlementForOneInvoice(InvoiceHeader invoiceHeader, ProxyCallbackProgressListenerWithLogger proxyPL) throws ServerArchipelException {
		long routeControlID = DbUtils.queryLong(0, "select ROUTECONTROL_ID from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeader.getID());
		// An invoice with no route control (ID 0), or one whose route control is already settled,
		// is skipped, so repeated calls never settle twice.
		if (routeControlID > 0 && !pdRouteControl.isRouteControlSettled(routeControlID)) {
			completeSettlement(proxyPL, routeControlID);
		}
	}

	/** Creates a soil ticket for each stop of the route controls that has none. */
	public void createSoilTickets(CallbackObject pl, List<RouteControl> routeControls, String dialogCode) throws ServerArchipelException {
		for (RouteControl rc : routeControls) {
			// The not exists filter keeps only stops without a ticket, so running this again
			// creates tickets only for stops that still have none.
			for (Object[] stop : DbUtils.queryRows("select S.STOP_ID, S.CUSTOMER_LINK_ID, S.STOPNUMBER from STOP S where S.ROUTECONTROL_ID = ?"
					+ " and not exists (select 1 from SOILTICKET T where T.STOP_ID = S.STOP_ID) order by S.STOPNUMBER", rc.getID())) {
				SoilTicket ticket = new SoilTicket();
				ticket.setRouteControl(rc);
				ticket.setStop(new Stop(DbUtils.asLong(stop[0])));
				// A stop with no customer link gives a ticket with no customer.
				ticket.setCustomer(stop[1] == null ? null : new Customer(DbUtils.asLong(stop[1])));
				ticket.setRouteStopNumber((int) DbUtils.asLong(stop[2]));
				ticket.setInvoiceDate(rc.getDrivingDate());
				// Each ticket takes the next value of the ticket number sequence, drawn in
				// stop-number order within one call.
				ticket.setSoilTicketNumber((int) getBean(PDSoilTicket.class).getSequenceNextVal("SEQ_SOILTICKETNUMBER"));
				pdSoilTicket.create(ticket);
			}
		}
	}

	/** Completes the soil tickets of the route control that are not processed yet. */
	public void completeSoilTicketsForOneRouteControl(ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl rc, boolean fromClient, boolean onlyCheck)
			throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Loads all of the route control's tickets; the processed ones are dropped in memory
		// below.
		sc.addCondition("ROUTECONTROL_ID", 1, rc.getID(), 9);
		List<SoilTicket> open = new ArrayList<>();
		for (SoilTicket ticket : pdSoilTicket.getCollection(sc)) {
			if (!ticket.isProcessed()) {
				open.add(ticket);
			}
		}
		// With onlyCheck set, the open tickets are gathered but nothing is changed.
		if (!onlyCheck) {
			completeSoilTickets(proxyPL, open, rc);
		}
	}

	public void completeSoilTickets(ProxyCallbackProgressListenerWithLogger proxyPL, List<SoilTicket> soilTickets, RouteControl rc) throws ServerArchipelException {
		for (SoilTicket ticket : soilTickets) {
			processCompleteSoilTicket(rc.getID(), ticket);
		}
	}

	/** Marks the soil ticket processed for the route control. */
	public void processCompleteSoilTicket(long routeControlID, SoilTicket soilTicket) throws ServerArchipelException {
		// Both the object and the row get this route control, so a ticket stored under another
		// route control is moved to this one.
		soilTicket.setRouteControl(new RouteControl(routeControlID));
		soilTicket.setProcessed(true);
		// Only PROCESSED and ROUTECONTROL_ID are written; other changes to the ticket object are
		// not stored here.
		DbUtils.update("update SOILTICKET set PROCESSED = 'Y', ROUTECONTROL_ID = ? where SOILTICKET_ID = ?", routeControlID, soilTicket.getID());
	}

	/** Stores the adjustment; a new one (no ID yet) is created. */
	public void updateRentalQtyAdjustment(RentalQuantityAdjustment adjustment) throws ServerArchipelException {
		save(PersistenceDelegate.getPersistenceDelegateByPO(RentalQuantityAdjustment.class), adjustment);
	}

	/** Records the variation as a new row: a variation stored again (as the reversal of a damaged quantity) is one more row. */
	public void updateDeliveryVariations(DeliveryVariations deliveryVariations) throws ServerArchipelException {
		PersistenceDelegate.getPersistenceDelegateByPO(DeliveryVariations.class).create(deliveryVariations);
	}

	private static <T extends obvatia.bl.PersistentObject> void save(obvatia.dal.IPersistenceDelegate<T> pd, T po) throws ServerArchipelException {
		// An ID above 0 means the row exists and is stored; otherwise it is created. For example,
		// a new adjustment with ID 0 is created.
		if (po.getID() > 0) {
			pd.store(po);
		} else {
			pd.create(po);
		}
	}

	/** The soil count of the distribution point on the date with its lines; a new (unsaved) one when there is none. */
	public SoilCount getSoilCount(long distributionPointID, long customerID, long date, boolean loadCirculatingInventory, boolean isBDE) throws ServerArchipelException {
		java.sql.Date countDate = new java.sql.Date(date);
		long id = DbUtils.queryLong(0, "select SOILCOUNT_ID from SOILCOUNT where DISTRIBUTIONPOINT_LINK_ID = ? and COUNTDATE = ?", distributionPointID, countDate);
		SoilCount soilCount = new SoilCount(id);
		// When no count exists, the one returned is not saved. It carries the date, the
		// distribution point and an empty line list, so callers can fill it.
		if (id > 0) {
			pdSoilCount.load(soilCount);
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("SOILCOUNT_ID", 1, id, 9);
			soilCount.setAllSoilLines(pdSoilCountLine.getCollection(sc));
		} else {
			soilCount.setCountDate(countDate);
			soilCount.setDistributionPoint(new DistributionPoint(distributionPointID));
			soilCount.setAllSoilLines(new ArrayList<>());
		}
		return soilCount;
	}

	public SoilCount getSoilCountForInternalCalc(long distributionPointID, long customerID, long date, boolean loadCirculatingInventory, long productID, long plpcID,
			boolean isBDE) throws ServerArchipelException {
		// Returns the same count and lines as getSoilCount for the arguments the two share.
		return getSoilCount(distributionPointID, customerID, date, loadCirculatingInventory, isBDE);
	}
}
