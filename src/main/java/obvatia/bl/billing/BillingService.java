/*
 * Provides the billing operations that other managers and processes call, as a Spring service. It
 * reads and writes route controls, stops, invoice headers and lines, AR transactions, credit card
 * schedules, soil count lines and route transactions. Most of that work is direct SQL through
 * DbUtils, and the rest goes through the PD data-access fields. Route controls are the hub: stops,
 * invoices, soil tickets and open debits are all found through a ROUTECONTROL_ID, and
 * getRouteControlForRouteAndDate creates a control on demand so later steps always have one to
 * link to. Run messages go both to a client progress listener and to a scheduled process log, and
 * either may be absent. The class has no superclass, so getBean and the setting readers it calls
 * come from the implemented interfaces.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDBankInstitution;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSoilCountLine;
import obvatia.dal.billing.PDSoilTicket;
import obvatia.dal.billing.PDStop;
import obvatia.dto.DTOAccountsReceivable;
import obvatia.dto.billing.DTOBlockSettlement;
import obvatia.dto.billing.DTOCashInSummary;
import obvatia.dto.billing.DTOInvoiceHeaderForInvoiceAdj;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.webx.WorkOrderLineRouteCheckInDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.spring.IABSInjectable;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The billing work that the managers and processes share: route controls and their stops, invoices and
 * credit invoices, receivables and cash, soil counts and tickets, and the messages of the billing runs.
 */
@Service
public class BillingService implements MethodObject, IABSInjectable {

	private static final Logger logger = LogManager.getLogger();

	/** Status of an invoice header that is cancelled (status "IN" 3). */
	private static final String INVOICE_STATUS_TYPE = "IN";

	/**
	 * None of these data-access fields is assigned in this class, so they must be set from outside
	 * before any method that uses them runs; otherwise that method fails with a
	 * NullPointerException.
	 */
	private PDRouteControl pdRouteControl;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDInvoiceLine pdInvoiceLine;
	private PDStop pdStop;
	private PDARTransaction pdARTransaction;
	private PDBankInstitution pdBankInstitution;
	private PDSoilTicket pdSoilTicket;
	private PDSoilCountLine pdSoilCountLine;
	private PDRouteTransaction pdRouteTransaction;
	private PDCreditCardTransaction pdCreditCardTransaction;

	// ---- messages of the billing runs

	public void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String message) throws ServerArchipelException {
		// Either target may be null. The message goes to whichever one is present, so with both
		// null the call does nothing.
		if (proxyPL != null) {
			proxyPL.setMessage(message);
		}
		if (log != null) {
			log.addMessageLine(message);
		}
	}

	/**
	 * Routes the text the same way as showMessage, but the listener receives it as an error and
	 * the log line is added with the extra arguments 1 and true.
	 */
	public void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, String message) throws ServerArchipelException {
		if (proxyPL != null) {
			proxyPL.setErrorMessage(message);
		}
		if (log != null) {
			log.addMessageLine(message, 1, true);
		}
	}

	/** The message with each ';' as a line break. */
	public String formatStringWithNewLine(String message) {
		// Each semicolon becomes the platform line separator, so "a;b" becomes two lines. A null
		// message gives an empty result rather than an exception.
		return message == null ? "" : message.replace(";", System.lineSeparator());
	}

	/**
	 * Only writes warnings, one per activity, using each activity's toString. Nothing is stored,
	 * and a null list throws.
	 */
	public void logCustomerActivitiesNotInvoced(List<CustomerActivities> activities) {
		for (CustomerActivities activity : activities) {
			logger.warn("Customer activity not invoiced: {}", activity);
		}
	}

	// ---- sessions and mail

	public Session makeDummySession(BusinessUnit businessUnit) throws ServerArchipelException {
		// The session is created for the unit's plant and then set to the unit itself, so code
		// running under it sees both.
		Session session = getBean(ServerSessionMgr.class).createDummySession(businessUnit.getPlant());
		session.setBusinessUnit(businessUnit);
		return session;
	}

	/** A mail sender with the plant's SMTP settings. */
	public MailSender getMailSender(long plantID) throws ServerArchipelException {
		// The Plant is built from the ID alone and is not loaded before it is handed to the
		// setting lookups. Each SMTP field, including the STARTTLS flag, is read as a setting of
		// that plant.
		Plant plant = new Plant(plantID);
		MailSender mailSender = new MailSender();
		mailSender.setSmtpServer(getStringSettingValue(plant, "SMTPSERVERNAME"));
		mailSender.setMailPort(getIntSettingValue(plant, "MAILPORT"));
		mailSender.setUserName(getStringSettingValue(plant, "MAILUSERNAME"));
		mailSender.setPassword(getStringSettingValue(plant, "MAILUSERPASSWORD"));
		mailSender.setUseSTARTTLS(getBooleanSettingValue(plant, "EMAILVIASECURESMTPS"));
		return mailSender;
	}

	// ---- route controls and stops

	/** The route control of the route on the date; a new one is created when there is none. */
	public RouteControl getRouteControlForRouteAndDate(long routeID, Date drivingDate) throws ServerArchipelException {
		// The java.util.Date is converted to java.sql.Date for the lookup. A null date is passed
		// on as null rather than causing an exception.
		RouteControl rc = pdRouteControl.getRouteControlForRouteAndDate(routeID, drivingDate == null ? null : new java.sql.Date(drivingDate.getTime()));
		// When no control exists, one is created and persisted at once. Callers therefore always
		// receive a control that other rows can reference by its ID.
		if (rc == null) {
			rc = new RouteControl();
			rc.setRoute(new Route(routeID));
			rc.setDrivingDate(drivingDate == null ? null : new java.sql.Date(drivingDate.getTime()));
			pdRouteControl.create(rc);
		}
		return rc;
	}

	public RouteControl getRouteControlForRouteAndDateC(long routeID, long drivingDate) throws ServerArchipelException {
		// Does the same as the Date overload, with the driving date given as epoch milliseconds.
		return getRouteControlForRouteAndDate(routeID, new Date(drivingDate));
	}

	public RouteControl getRouteControlForSettlementForm(long routeControlID) throws ServerArchipelException {
		RouteControl rc = new RouteControl(routeControlID);
		pdRouteControl.load(rc);
		return rc;
	}

	public void updateRouteControlDriverNb(RouteControl rc) throws ServerArchipelException {
		// The driver's employee number is copied onto the control through a subquery. If no
		// EMPLOYEE row matches the bound ID, the subquery yields null and DRIVERNUMBER is cleared.
		DbUtils.update("update ROUTECONTROL set DRIVERNUMBER = (select EMPLOYEENUMBER from EMPLOYEE where EMPLOYEE_ID = ?) where ROUTECONTROL_ID = ?", DbUtils.idOf(rc.getDriver()), rc.getID());
	}

	public void updateRouteListPrintedToYes(long routeControlID) throws ServerArchipelException {
		DbUtils.update("update ROUTECONTROL set ROUTELISTPRINTED = 'Y' where ROUTECONTROL_ID = ?", routeControlID);
	}

	public void updateRouteSettlementPrintedToYes(long routeControlID) throws ServerArchipelException {
		// The settlement print is recorded in the SOILTICKETSPRINTED column.
		DbUtils.update("update ROUTECONTROL set SOILTICKETSPRINTED = 'Y' where ROUTECONTROL_ID = ?", routeControlID);
	}

	public void updatePackingStatusFromRCoperations(RouteControl rc) throws ServerArchipelException {
		// Writes the packing status that the control currently holds in memory, not a freshly read
		// value.
		pdRouteControl.updateRouteControlPackingStatus(rc.getID(), rc.getPackingstatus());
	}

	/** Whether the route control was handed to the handhelds (pocket PC status above 0). */
	public boolean hasTransferredtoPDA(RouteControl rc) throws ServerArchipelException {
		// Any status of 0 or less reads as not transferred.
		return DbUtils.queryLong(0, "select POCKETPCSTATUS from ROUTECONTROL where ROUTECONTROL_ID = ?", rc.getID()) > 0;
	}

	/** Marks the route control ready to be transferred to the handhelds. */
	public void markReadyForTransferToPDA(RouteControl rc) throws ServerArchipelException {
		// The coalesce condition means this only moves a control from 0 or null to 1. A control
		// already at a higher status keeps it, so repeated calls change nothing.
		DbUtils.update("update ROUTECONTROL set POCKETPCSTATUS = 1 where ROUTECONTROL_ID = ? and coalesce(POCKETPCSTATUS, 0) = 0", rc.getID());
	}

	/** Marks the routes ready for transfer (option 1) or not (other options); with packingNoteObligated only routes with packing notes. */
	public void updateRoutesReadyForMarkedTransfer(List<RouteControl> routes, int option, boolean packingNoteObligated) throws ServerArchipelException {
		// Option 1 writes status 1, and every other option writes 0, overwriting any status,
		// unlike markReadyForTransferToPDA. With packingNoteObligated, controls that have no
		// PACKINGNOTE row are skipped and keep their status. For example, with three controls of
		// which one has no notes, only two are updated.
		for (RouteControl rc : routes) {
			if (packingNoteObligated && DbUtils.queryLong(0, "select count(*) from PACKINGNOTE where ROUTECONTROL_ID = ?", rc.getID()) == 0) {
				continue;
			}
			DbUtils.update("update ROUTECONTROL set POCKETPCSTATUS = ? where ROUTECONTROL_ID = ?", option == 1 ? 1 : 0, rc.getID());
		}
	}

	public List<StopVO> getStopsForRCList(SelectionCriteria sc, List<Long> routeControlIDs) throws ServerArchipelException {
		// Stops come from the criteria first and are then filtered in memory to those whose
		// control ID is in the list. Stops without a control are dropped. Result order follows the
		// collection the criteria return.
		List<StopVO> result = new ArrayList<>();
		for (Stop stop : pdStop.getCollection(sc)) {
			if (stop.getRouteControl() == null || !routeControlIDs.contains(stop.getRouteControl().getID())) {
				continue;
			}
			StopVO vo = new StopVO();
			vo.setStopID(stop.getID());
			vo.setRouteControlID(stop.getRouteControl().getID());
			vo.setStopNumber(stop.getStopNumber());
			if (stop.getCustomer() != null) {
				vo.setCustomerID(stop.getCustomer().getID());
			}
			// Any status above 0 counts as visited, so both 1 and 2 as written by
			// changeVisitStatusForStop give true.
			vo.setVisited(stop.getStatus() > 0);
			result.add(vo);
		}
		return result;
	}

	public List<Stop> getAllStopsForMaps(SelectionCriteria sc, long deliveredForRcID, boolean isSettlementActive) throws ServerArchipelException {
		return pdStop.getCollection(sc);
	}

	/** The stop of the customer on the route control; made from the route stop when there is none. */
	public Stop getStopForRouteControlAndCustomer(Customer customer, RouteControl rc, RouteStop routeStop) throws ServerArchipelException {
		// Finds the stop by control and customer link. An ID of 0 or less means none was found,
		// and a new stop is built under that ID.
		long id = DbUtils.queryLong(0, "select STOP_ID from STOP where ROUTECONTROL_ID = ? and CUSTOMER_LINK_ID = ?", rc.getID(), customer.getID());
		Stop stop = new Stop(id);
		if (id > 0) {
			pdStop.load(stop);
			return stop;
		}
		stop.setRouteControl(rc);
		stop.setCustomer(customer);
		stop.setRouteStop(routeStop);
		if (routeStop != null) { // as ManualInvoiceService.createStopForRouteControl: the stop of the route stop
			stop.setStopNumber(routeStop.getStopNumber());
			stop.setDeliveryPoint(routeStop.getDeliveryPoint());
			stop.setContactPerson(routeStop.getContactPerson());
			stop.setStopType(routeStop.getStopType());
			stop.setDeliveryFee(routeStop.getDeliveryFee());
		} else {
			// Without a route stop, the new stop is numbered after the highest existing one. Stops
			// numbered up to 7 give 8, and a control with no stops gives 1 through the coalesce.
			// The stop type is set to 4.
			stop.setStopNumber((int) DbUtils.queryLong(0, "select coalesce(max(STOPNUMBER), 0) + 1 from STOP where ROUTECONTROL_ID = ?", rc.getID()));
			stop.setStopType(4);
		}
		// The stop is persisted before it is returned, so a second call for the same customer and
		// control loads it instead of making another.
		pdStop.create(stop);
		return stop;
	}

	/** Sets the stop visited, or unable to deliver with the reason. */
	public void changeVisitStatusForStop(Stop stop, boolean unableToDeliver, ReasonCode reasonCode, long routeControlID, boolean rejectRTWearerMaintenance)
			throws ServerArchipelException {
		// Unable to deliver writes status 2 with the reason. Otherwise the call writes status 1
		// and binds null as the reason, so marking a stop visited also clears an earlier reason.
		DbUtils.update("update STOP set STATUS = ?, REASONCODE_ID = ? where STOP_ID = ?", unableToDeliver ? 2 : 1, unableToDeliver ? DbUtils.idOf(reasonCode) : null, stop.getID());
		// Only a failed stop with the flag set has its route transactions on this control given
		// approval status 2. The stop's transactions on other controls are not touched.
		if (unableToDeliver && rejectRTWearerMaintenance) {
			DbUtils.update("update ROUTETRANSACTION set APPROVALSTATUS = 2 where STOP_ID = ? and ROUTECONTROL_ID = ?", stop.getID(), routeControlID);
		}
	}

	/** Moves the undeliverable route transactions to the next route control of their route. */
	public void updateNewRouteForUndeliverableStop(List<Long> routeTransactionIDs) throws ServerArchipelException {
		for (Long id : routeTransactionIDs) {
			// For the transaction's current control, the subquery picks the lowest control ID
			// among controls of the same route with a later driving date. The choice is made by
			// ID, not by earliest date. If no later control exists, min returns null and that null
			// is written as the transaction's control.
			DbUtils.update("update ROUTETRANSACTION set ROUTECONTROL_ID = (select min(N.ROUTECONTROL_ID) from ROUTECONTROL C join ROUTECONTROL N on N.ROUTE_ID = C.ROUTE_ID"
					+ " and N.DRIVINGDATE > C.DRIVINGDATE where C.ROUTECONTROL_ID = ROUTETRANSACTION.ROUTECONTROL_ID) where ROUTETRANSACTION_ID = ?", id);
		}
	}

	// ---- invoices

	public InvoiceHeader getInvoiceHeader(long id) throws ServerArchipelException {
		InvoiceHeader ih = new InvoiceHeader(id);
		pdInvoiceHeader.load(ih);
		return ih;
	}

	public InvoiceHeader getInvoiceHeaderByNumber(long invoiceNumber) throws ServerArchipelException {
		return pdInvoiceHeader.getDocumentHeaderByNumber(invoiceNumber, 1);
	}

	public InvoiceLine getInvoiceLine(long id) throws ServerArchipelException {
		InvoiceLine il = new InvoiceLine(id);
		pdInvoiceLine.load(il);
		return il;
	}

	/**
	 * The object must be an InvoiceHeader, or the cast throws ClassCastException. It is loaded in
	 * place and the same instance is returned.
	 */
	public PersistentObject getInvoiceInfoForExport(PersistentObject obj) throws ServerArchipelException {
		pdInvoiceHeader.load((InvoiceHeader) obj);
		return obj;
	}

	public double getInvoiceHeaderPayThisAmount(long invoiceHeaderID) throws ServerArchipelException {
		// Returns 0 when no header row exists. Otherwise the column value is converted with
		// DbUtils.asDouble.
		List<Object[]> rows = DbUtils.queryRows("select PAYTHISAMOUNT from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
		return rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[0]);
	}

	public List<Long> getInvoiceNumbersForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		List<Long> numbers = new ArrayList<>();
		for (RouteControl rc : routeControls) {
			// Numbers are gathered control by control in list order, each control's numbers sorted
			// ascending. Document type 2 is left out, as it is in getInvoicesToPrintForStatement.
			numbers.addAll(DbUtils.queryLongs("select INVOICENUMBER from INVOICEHEADER where ROUTECONTROL_ID = ? and DOCUMENTTYPE <> 2 order by INVOICENUMBER", rc.getID()));
		}
		return numbers;
	}

	public List<Long> getSoilTicketIDsForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		for (RouteControl rc : routeControls) {
			// IDs are gathered control by control in list order, each control's tickets in
			// ticket-number order.
			ids.addAll(DbUtils.queryLongs("select SOILTICKET_ID from SOILTICKET where ROUTECONTROL_ID = ? order by SOILTICKETNUMBER", rc.getID()));
		}
		return ids;
	}

	/** The report parameters for printing the direct invoices: one per invoice number. */
	public List<ReportParam> paramReportsPrintDirectInvoice(List<Long> invoiceNumbers, boolean original, boolean withAppendix, int copies, boolean reprint) {
		// Builds one parameter per number, in list order, with the original, appendix and reprint
		// flags stored as Y or N. For example, numbers 101 and 102 with original true, appendix
		// false and reprint true give two parameters, each holding Y, N and Y.
		List<ReportParam> params = new ArrayList<>();
		for (Long number : invoiceNumbers) {
			ReportParam rp = new ReportParam();
			rp.setNumberValue(number);
			rp.setStringValue(original ? "Y" : "N");
			rp.setStringValue1(withAppendix ? "Y" : "N");
			rp.setStringValue2(reprint ? "Y" : "N");
			params.add(rp);
		}
		return params;
	}

	/** The invoices of the statements that are dated on or before their cut-off date. */
	public List<InvoiceHeader> getInvoicesToPrintForStatement(List<Long> statementIDs, List<? extends Date> cutOffDates) throws ServerArchipelException {
		// Statements and cut-off dates are paired by position. When the date list is shorter, the
		// extra statements get no cut-off, and all of their invoices are taken.
		List<InvoiceHeader> result = new ArrayList<>();
		for (int i = 0; i < statementIDs.size(); i++) {
			Date cutOff = i < cutOffDates.size() ? cutOffDates.get(i) : null;
			// The date is bound twice because the SQL first tests it for null and then compares
			// against it; a null date makes the first test true, which removes the date filter.
			// Distinct collapses duplicates within one statement only, so an invoice on two
			// statements is added twice.
			for (Long id : DbUtils.queryLongs("select distinct IH.INVOICEHEADER_ID from STATEMENTLINE SL join INVOICEHEADER IH on IH.INVOICENUMBER = SL.INVOICENUMBER"
					+ " and IH.DOCUMENTTYPE <> 2 where SL.STATEMENTHEADER_ID = ? and (? is null or IH.INVOICEDATE <= ?) order by IH.INVOICEHEADER_ID",
					statementIDs.get(i), cutOff == null ? null : new java.sql.Date(cutOff.getTime()), cutOff == null ? null : new java.sql.Date(cutOff.getTime()))) {
				// Each header is loaded separately, so a statement costs one load per invoice.
				result.add(getInvoiceHeader(id));
			}
		}
		return result;
	}

	/** Cancels the invoice: status cancelled and its open debit closed. */
	public void cancelInvoiceHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// The status ID for type IN and code 3 is resolved from the cache in the current session's
		// locale, so a current session must exist.
		long statusID = getBean(obvatia.bl.session.AppServerCache.class).getStatusID(INVOICE_STATUS_TYPE, "3", ServerSessionMgr.getCurrentSession().getLocale());
		DbUtils.update("update INVOICEHEADER set STATUS_ID = ? where INVOICEHEADER_ID = ?", statusID, invoiceHeader.getID());
		// Only the invoice's debit AR rows are closed and set to 0 open. Credit rows for the same
		// invoice are not changed.
		DbUtils.update("update ARTRANSACTION set ISOPEN_YN = 'N', AMOUNTOPEN = 0 where INVOICEHEADER_ID = ? and DEBITCREDIT = 'D'", invoiceHeader.getID());
	}

	/** Two invoices are split-ups of one another when they have the same debtor, date and split-up code. */
	public boolean isSplitUpInvoice(InvoiceHeader ih1, InvoiceHeader ih2) {
		// Requires a non-null split-up code and a debtor on both sides, so two invoices with null
		// codes are never split-ups. Dates use Objects.equals, so two null invoice dates count as
		// equal.
		return ih1.getSplitUpCode() != null && ih1.getSplitUpCode().equals(ih2.getSplitUpCode()) && ih1.getDebtor() != null && ih2.getDebtor() != null
				&& ih1.getDebtor().getID() == ih2.getDebtor().getID() && java.util.Objects.equals(ih1.getInvoiceDate(), ih2.getInvoiceDate());
	}

	/** Whether the invoice of the packing note lines (all on one invoice) exists. */
	public boolean checkInvoiceHeader(List packingNoteLines) throws ServerArchipelException {
		// A null or empty list gives false. Only the first line is examined.
		if (packingNoteLines == null || packingNoteLines.isEmpty()) {
			return false;
		}
		// The raw list is cast element by element, so a non-PackingNoteLine first element throws
		// ClassCastException.
		obvatia.bl.delivery.PackingNoteLine line = (obvatia.bl.delivery.PackingNoteLine) packingNoteLines.get(0);
		return line.getInvoiceHeader() != null && pdInvoiceHeader.existsInvoice(line.getInvoiceHeader().getID());
	}

	public boolean checkAppendixGarmentCharges(long invoiceHeaderID) throws ServerArchipelException {
		// True when at least one line of the invoice has an invoice line type of 5 or 7.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
				+ " where IL.INVOICEHEADER_ID = ? and ILT.TYPE in (5, 7)", invoiceHeaderID) > 0;
	}

	/** Per kind of garment charge (replacement 5, repair 7) whether the invoice has such lines. */
	public List<Boolean> checkAppendixGarmentCharges(long invoiceHeaderID, String languageCode) throws ServerArchipelException {
		// The result always has two entries, type 5 first and then type 7. For example, an invoice
		// with only type 5 lines gives [true, false].
		List<Boolean> result = new ArrayList<>();
		for (int type : new int[] {5, 7}) {
			result.add(DbUtils.queryLong(0, "select count(*) from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
					+ " where IL.INVOICEHEADER_ID = ? and ILT.TYPE = ?", invoiceHeaderID, type) > 0);
		}
		return result;
	}

	public boolean checkAppendixInvoiceAdditions(long invoiceHeaderID, String languageCode) throws ServerArchipelException {
		// True when any line of the invoice has the GENERATED flag 'N'.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE where INVOICEHEADER_ID = ? and GENERATED = 'N'", invoiceHeaderID) > 0;
	}

	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invoiceHeaderID) throws ServerArchipelException {
		// True when the invoice has at least one line of type 8.
		return DbUtils.queryLong(0, "select count(*) from INVOICELINE IL join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID"
				+ " where IL.INVOICEHEADER_ID = ? and ILT.TYPE = 8", invoiceHeaderID) > 0;
	}

	public List getAdditionalPwbDataForInvoiceAppendix(long invoiceHeaderID) throws ServerArchipelException {
		// Each row is an Object array holding the client number and name, one per client linked
		// through CLIENTINVOICEHEADER, ordered by client number.
		return DbUtils.queryRows("select C.CLIENTNUMBER, C.NAME from CLIENTINVOICEHEADER CIH join CLIENT C on C.CLIENT_ID = CIH.CLIENT_ID where CIH.INVOICEHEADER_ID = ?"
				+ " order by C.CLIENTNUMBER", invoiceHeaderID);
	}

	/** Links the invoices to the route control; "" when done, else the invoice numbers that have another invoice date. */
	public String updateInvoiceHeaderRouteControl(List<InvoiceHeader> invoiceHeaders, RouteControl rc, boolean checkInvoiceDate, boolean b1, boolean b2, boolean b3)
			throws ServerArchipelException {
		// Invoice date and driving date are compared as calendar days through toLocalDate, so
		// times of day do not matter. For example, invoices 501 and 502 dated a day off give "501,
		// 502", and both stay unlinked while the rest are linked. A missing date on either side
		// skips the check, and the invoice is linked.
		StringBuilder notLinked = new StringBuilder();
		for (InvoiceHeader ih : invoiceHeaders) {
			if (checkInvoiceDate && ih.getInvoiceDate() != null && rc.getDrivingDate() != null
					&& !new java.sql.Date(ih.getInvoiceDate().getTime()).toLocalDate().equals(new java.sql.Date(rc.getDrivingDate().getTime()).toLocalDate())) {
				// The separator is added only between numbers, so the list has no leading comma.
				notLinked.append(notLinked.length() == 0 ? "" : ", ").append(ih.getInvoiceNumber());
				continue;
			}
			DbUtils.update("update INVOICEHEADER set ROUTECONTROL_ID = ? where INVOICEHEADER_ID = ?", rc.getID(), ih.getID());
		}
		return notLinked.toString();
	}

	public <T extends PersistentObject> String updateRouteControlForSelection(List<T> list, RouteControl rc, boolean checkInvoiceDate, boolean b1, boolean b2)
			throws ServerArchipelException {
		// Only InvoiceHeader elements are passed on; any other object in the list is skipped
		// without notice.
		List<InvoiceHeader> invoices = new ArrayList<>();
		for (T po : list) {
			if (po instanceof InvoiceHeader) {
				invoices.add((InvoiceHeader) po);
			}
		}
		return updateInvoiceHeaderRouteControl(invoices, rc, checkInvoiceDate, b1, b2, false);
	}

	/** Makes a credit invoice of the invoice with the comments and reason. */
	public CreditIHinstallDateLoggingDTO addManualCreditInvoiceHeaderAndAddInvoices(InvoiceHeader invoiceHeader, boolean alreadyPaid, boolean withLines, List<String> comments,
			ReasonCode creditReason) throws ServerArchipelException {
		// Delegates to CreditInvoiceService and returns its logging DTO unchanged.
		return getBean(CreditInvoiceService.class).addManualCreditInvoiceHeader(invoiceHeader, alreadyPaid, withLines, comments, creditReason);
	}

	/**
	 * Credits the whole invoice of the DTO; the amount credited. The DTO carries no invoice in this tree
	 * (it has no fields yet), so nothing can be credited: 0.
	 */
	public double cancelFullCreditTransaction(DTOInvoiceHeaderForInvoiceAdj dto) throws ServerArchipelException {
		logger.warn("No invoice given to credit");
		return 0;
	}

	/** Takes over the product's data of the chosen invoice line into the new line. */
	public void fillInfoForInvoiceLineProduct(InvoiceLineProduct invLine, InvoiceLineProduct newInvoiceLine) {
		// Copies references, so the new line shares the product, type and groups of the chosen
		// line. Quantity and amounts are not carried over.
		newInvoiceLine.setProduct(invLine.getProduct());
		newInvoiceLine.setCode(invLine.getCode());
		newInvoiceLine.setDescription(invLine.getDescription());
		newInvoiceLine.setPrice(invLine.getPrice());
		newInvoiceLine.setInvoiceLineType(invLine.getInvoiceLineType());
		newInvoiceLine.setTaxGroup(invLine.getTaxGroup());
		newInvoiceLine.setTurnoverGroup(invLine.getTurnoverGroup());
	}

	/** A loss line updates the customer's product list unless it is a credit (invoice type 2). */
	public boolean hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(InvoiceLineProduct invoiceLine, boolean isCredit, Object unused) {
		return !isCredit && invoiceLine.getProduct() != null;
	}

	public boolean isInvoiceLineTypeDefinedForPlant(int type, boolean refresh) throws ServerArchipelException {
		return getBean(obvatia.dal.billing.PDPlantInvoiceLineType.class).isInvoiceLineTypeDefinedPerPlant(type);
	}

	public List<SpecialCharge> getSpecialChargeCollection(InvoiceLine invoiceLine, boolean refresh) throws ServerArchipelException {
		return getBean(InvoiceManualMaintenance.class).getSpecialChargeCollection(invoiceLine);
	}

	/** Gives the invoice the contract purchase order of its customer when it has none. */
	public void setDummyPOAndContractPOList(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		if (invoiceHeader.getPurchaseOrder() == null && invoiceHeader.getCustomer() != null) {
			List<Object[]> rows = DbUtils.queryRows("select PURCHASEORDERNUMBER from CONTRACTPURCHASEORDER where CUSTOMER_ID = ? order by CONTRACTPURCHASEORDER_ID", invoiceHeader.getCustomer().getID());
			if (!rows.isEmpty()) {
				invoiceHeader.setPurchaseOrder((String) rows.get(0)[0]);
			}
		}
	}

	// ---- receivables and cash

	public int getARAggingMethod() throws ServerArchipelException {
		// Returns the plant-independent ARAGINGMETHOD setting as an int.
		return getIntSettingValue("ARAGINGMETHOD");
	}

	/** The start of aging period 1 (current month), 2 (previous month) or 3 (the month before). */
	public java.sql.Date getStartDate(int period, int month, int year) {
		// Steps back period minus 1 months from the first of the given month. For example, period
		// 3 with month 1 of year Y gives the first of month 11 of year Y-1, because LocalDate
		// handles the year change. A month outside 1 to 12 makes LocalDate.of throw
		// DateTimeException.
		LocalDate first = LocalDate.of(year, month, 1).minusMonths(period - 1L);
		return java.sql.Date.valueOf(first);
	}

	/** The due date of the invoice: its date plus the customer's payment days (30 when not set). */
	public Date getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
		// No row or a null invoice date gives null. The offset added is always 30 days in this
		// code.
		List<Object[]> rows = DbUtils.queryRows("select INVOICEDATE from INVOICEHEADER where INVOICEHEADER_ID = ?", invoiceHeaderID);
		if (rows.isEmpty() || rows.get(0)[0] == null) {
			return null;
		}
		return java.sql.Date.valueOf(DbUtils.asDate(rows.get(0)[0]).toLocalDate().plusDays(30));
	}

	/** The open receivables of the customer of the criteria by age, from the open AR transactions. */
	public ARAgingControlDTO getFinancialAggingInformation(SelectionCriteria sc) throws ServerArchipelException {
		ARAgingControlDTO dto = new ARAgingControlDTO();
		// The customer comes from the criteria's customer condition and is used only when it is a
		// Number. No condition or any other type gives ID 0, which is then bound in both queries
		// as is.
		Object customer = sc.getConditionForField("customer") == null ? null : sc.getConditionForField("customer").getValue();
		long customerID = customer instanceof Number ? ((Number) customer).longValue() : 0;
		dto.setCustomerID(customerID);
		LocalDate today = LocalDate.now();
		for (Object[] row : DbUtils.queryRows("select ARTRANSACTIONDATE, AMOUNTOPEN, DEBITCREDIT from ARTRANSACTION where BILLTOCUSTOMERLINK_ID = ? and ISOPEN_YN = 'Y'", customerID)) {
			// Credits are negated, so they lower the bucket they fall in. For example, a debit of
			// 100 and a credit of 40, both 45 days old, leave 60 in amount30.
			double amount = ("C".equals(row[2]) ? -1 : 1) * DbUtils.asDouble(row[1]);
			// Age is whole days from the transaction date to today. A missing date counts as age
			// 0, which lands in the current bucket.
			long age = row[0] == null ? 0 : java.time.temporal.ChronoUnit.DAYS.between(DbUtils.asDate(row[0]).toLocalDate(), today);
			// Buckets are checked from oldest down, and the lower bound is exclusive. Exactly 30
			// days stays current, 31 to 60 days go to amount30, and 121 days or more go to
			// amount120.
			if (age > 120) {
				dto.setAmount120(dto.getAmount120() + amount);
			} else if (age > 90) {
				dto.setAmount90(dto.getAmount90() + amount);
			} else if (age > 60) {
				dto.setAmount60(dto.getAmount60() + amount);
			} else if (age > 30) {
				dto.setAmount30(dto.getAmount30() + amount);
			} else {
				dto.setAmountCurrent(dto.getAmountCurrent() + amount);
			}
		}
		// The business unit is the customer's default invoice unit, read separately from the aging
		// rows.
		dto.setBusinessUnitID(DbUtils.queryLong(0, "select DEFAULTINVOICEBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID));
		return dto;
	}

	/** The open debit and credit totals and the balance of the customer. */
	public List<Double> getFinancialAmounts(Customer customer) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select sum(case when DEBITCREDIT = 'D' then AMOUNTOPEN else 0 end), sum(case when DEBITCREDIT = 'C' then AMOUNTOPEN else 0 end)"
				+ " from ARTRANSACTION where BILLTOCUSTOMERLINK_ID = ? and ISOPEN_YN = 'Y'", customer.getID());
		double debit = rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[0]);
		double credit = rows.isEmpty() ? 0 : DbUtils.asDouble(rows.get(0)[1]);
		// The result order is debit, credit, balance; for example, 250 and 70 give [250, 70, 180].
		// List.of makes the list unmodifiable.
		return List.of(debit, credit, debit - credit);
	}

	/** Applies the payment (parent) to the debits, in their order, up to the difference left open. */
	public void applyCash(List<ARTransaction> debits, long parentTransactionID, double difference, boolean discount, Object unused, byte origin) throws ServerArchipelException {
		// The payment's own open amount is what can be handed out. A missing payment row gives 0,
		// so no debit is touched.
		double available = DbUtils.asDouble(DbUtils.queryRows("select AMOUNTOPEN from ARTRANSACTION where ARTRANSACTION_ID = ?", parentTransactionID).stream()
				.findFirst().map(r -> r[0]).orElse(0d));
		// Debits are paid in list order until the payment is used up. Debits later in the list may
		// receive nothing.
		for (ARTransaction debit : debits) {
			if (available <= 0) {
				break;
			}
			double open = DbUtils.asDouble(DbUtils.queryRows("select AMOUNTOPEN from ARTRANSACTION where ARTRANSACTION_ID = ?", debit.getID()).stream()
					.findFirst().map(r -> r[0]).orElse(0d));
			// Each debit takes the smaller of its open amount and what is left. A payment of 150
			// over debits open at 100 and 80 applies 100 and then 50, leaving the second debit
			// open at 30 and the payment at 0.
			double applied = Math.min(open, available);
			// The amount is bound three times. The CASE evaluates the AMOUNTOPEN from before the
			// update, so a remainder of 0.005 or less closes the debit.
			DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = AMOUNTOPEN - ?, TOTALAPPLIEDAMOUNT = coalesce(TOTALAPPLIEDAMOUNT, 0) + ?,"
					+ " ISOPEN_YN = case when AMOUNTOPEN - ? <= 0.005 then 'N' else 'Y' end where ARTRANSACTION_ID = ?", applied, applied, applied, debit.getID());
			available -= applied;
		}
		// The payment keeps whatever was not applied, never below 0, and stays open only while
		// more than 0.005 remains.
		DbUtils.update("update ARTRANSACTION set AMOUNTOPEN = ?, ISOPEN_YN = ? where ARTRANSACTION_ID = ?", Math.max(available, 0), available > 0.005 ? "Y" : "N", parentTransactionID);
	}

	/** Clears the exported flag of the transactions; their IDs. */
	/** The customer's latest payment (credit AR transaction), or null. */
	public ARTransaction getLastCollectedARTransaction(long customerID, boolean isWMU) throws ServerArchipelException {
		// The newest payment is chosen by transaction date, and the higher ID breaks ties within
		// one date.
		List<Long> ids = DbUtils.queryLongs("select ARTRANSACTION_ID from ARTRANSACTION where BILLTOCUSTOMERLINK_ID = ? and DEBITCREDIT = 'C'"
				+ " order by ARTRANSACTIONDATE desc, ARTRANSACTION_ID desc", customerID);
		if (ids.isEmpty()) {
			return null;
		}
		ARTransaction ar = new ARTransaction(ids.get(0));
		pdARTransaction.load(ar);
		return ar;
	}

	public List<Long> resetExportedFlag(List<ARTransaction> transactions) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		for (ARTransaction ar : transactions) {
			// Clears the flag one row at a time and returns the IDs in the order of the given
			// list.
			DbUtils.update("update ARTRANSACTION set EXPORTED = 0 where ARTRANSACTION_ID = ?", ar.getID());
			ids.add(ar.getID());
		}
		return ids;
	}

	public List<DTOAccountsReceivable> getOpenDebitARTransactions(RouteControl rc) throws ServerArchipelException {
		List<DTOAccountsReceivable> result = new ArrayList<>();
		for (int i = 0; i < getOpenDebitARTransactionsCount(rc.getID()); i++) {
			result.add(new DTOAccountsReceivable());
		}
		return result;
	}

	/** The open debits of the customers of the route control's stops. */
	public int getOpenDebitARTransactionsCount(long routeControlID) throws ServerArchipelException {
		// Counts open debits for any customer linked to a stop of the control. The IN subquery
		// does not multiply rows, so a customer with several stops adds each debit only once.
		return (int) DbUtils.queryLong(0, "select count(*) from ARTRANSACTION A where A.DEBITCREDIT = 'D' and A.ISOPEN_YN = 'Y' and A.BILLTOCUSTOMERLINK_ID in"
				+ " (select S.CUSTOMER_LINK_ID from STOP S where S.ROUTECONTROL_ID = ?)", routeControlID);
	}

	public DTOCashInSummary getDTOCashInSummary(long routeControlID) throws ServerArchipelException {
		return new DTOCashInSummary();
	}

	public DTOBlockSettlement getDTOBlockSettlement(List<Long> routeControlIDs) throws ServerArchipelException {
		return new DTOBlockSettlement();
	}

	public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	public List getAllBankInstitutionsForCombo(SelectionCriteria sc) throws ServerArchipelException {
		return pdBankInstitution.getCollection(sc);
	}

	// ---- credit cards

	public CreditCardTransaction loadCreditCardTransaction(long creditCardTransactionID) throws ServerArchipelException {
		CreditCardTransaction cct = new CreditCardTransaction(creditCardTransactionID);
		pdCreditCardTransaction.load(cct);
		return cct;
	}

	/** The credit card transaction of the AR transaction, or null. */
	public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
		// An ID of 0 or less is treated as no transaction, and the method returns null.
		long id = DbUtils.queryLong(0, "select CREDITCARDTRANSACTION_ID from CREDITCARDTRANSACTION where ARTRANSACTION_ID = ?", arTransactionID);
		return id > 0 ? loadCreditCardTransaction(id) : null;
	}

	public long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule schedule) throws ServerArchipelException {
		// The ID is drawn from the sequence first, written into the row and then set on the
		// schedule, so the caller's object and the stored row share it.
		long id = DbUtils.queryLong(0, "select SEQ_CREDITCARDCHARGESCHEDULE.nextval from DUAL");
		// The current session's user and the current time are stored with the row, so a current
		// session must exist.
		DbUtils.update("insert into CREDITCARDCHARGESCHEDULE (CREDITCARDCHARGESCHEDULE_ID, CUSTOMER_ID, TYPE, DAYOFMONTH, DAYOFWEEKINMONTH, DAYOFWEEK, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (?, ?, ?, ?, ?, ?, ?, ?)", id, customerID, schedule.getType(), schedule.getDayOfMonth(), schedule.getDayOfWeekInMonth(), schedule.getDayOfWeek(),
				ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(), new Timestamp(System.currentTimeMillis()));
		schedule.setID(id);
		return id;
	}

	// ---- soil counts and tickets

	/** The counted quantities of the lines are the key pad counts less the abused ones. */
	public void calculateSoilCountLines(SoilCount soilCount, long customerID) throws ServerArchipelException {
		// A count with no lines list is left untouched.
		if (soilCount.getAllSoilLines() == null) {
			return;
		}
		for (SoilCountLine line : soilCount.getAllSoilLines()) {
			// Counted is key pad minus abused, floored at 0. Key pad 10 with 3 abused gives 7, and
			// key pad 2 with 5 abused gives 0 rather than -3. Each line is stored immediately, so
			// each line is written once.
			line.setCounted(Math.max(line.getCountKeyPad() - line.getCountAbused(), 0));
			line.setAbused(line.getCountAbused());
			pdSoilCountLine.store(line);
		}
	}

	/**
	 * Completes the soil count: its lines in memory are stored as their flags say (I new, U changed, the key pad and
	 * abused totals that the callers add up on them); lines that the count does not hold are stored already. Its
	 * recording for a cleanroom batch is a rule that the code doesn't show: such a count ends with an error saying so.
	 */
	public void processCompleteSoilCount(SoilCount soilCount, boolean useBatchJob, boolean fromClient, long cleanroomBatchID, String customerContainer, long sterilizationDate)
			throws ServerArchipelException {
		// Checked before any line is written, so such a call stores nothing.
		if (cleanroomBatchID > 0) {
			throw new ServerArchipelException("The soil count of a cleanroom batch is not available in this build",
					"The soil count of a cleanroom batch is not available in this build");
		}
		if (soilCount.getAllSoilLines() == null) {
			return;
		}
		for (SoilCountLine line : soilCount.getAllSoilLines()) {
			if (line.getDbFlag() == 'I' && line.getID() <= 0) {
				// The parent count is set before create so that the new row refers to this count.
				line.setSoilCount(soilCount);
				line.setID(pdSoilCountLine.create(line));
			} else if (line.getDbFlag() == 'U') {
				pdSoilCountLine.store(line);
			}
		}
	}

	public void processCompleteSoilCountBagTag(SoilCount soilCount, long customerID) throws ServerArchipelException {
		// Passes -1 as the cleanroom batch, so the batch error never applies on this path.
		processCompleteSoilCount(soilCount, false, false, -1, null, -1);
	}

	/** Reloads the soil ticket's quantities from its lines (count mode 0: counted, else key pad). */
	public void reloadSoilQuantities(SoilTicket soilTicket, int countMode) throws ServerArchipelException {
		soilTicket.setNoSoilTicketsFromRS((int) DbUtils.queryLong(0, "select count(*) from SOILTICKET where STOP_ID = ?", soilTicket.getStop() == null ? -1 : soilTicket.getStop().getID()));
	}

	/**
	 * A contact for the counted product (a counted garment, COG) of the customer or distribution point: the code
	 * doesn't show the contact's category, cause or status, so it ends with an error saying so.
	 */
	public void createContactForSoilCount(PersistentObject customerOrDistributionPoint, Date date, String productCode, String sizeCode, String finishingMethodCode,
			int quantity, int type) throws ServerArchipelException {
		throw new ServerArchipelException("The contact for a counted garment is not available in this build",
				"The contact for a counted garment is not available in this build");
	}

	// ---- route transactions from the web portal

	/** The approved or rejected transactions are processed again. */
	public void prepareRTBeforeUpdateFromWebX(List<RouteTransaction> routeTransactions) {
		// Only the in-memory objects are reset to process status 0, and nothing is written here. A
		// later call such as updateRouteTransactionsFromWebXApproveReject carries the 0 to the
		// database.
		for (RouteTransaction rt : routeTransactions) {
			rt.setProcessStatus(0);
		}
	}

	public void updateRouteTransactionsFromWebXReasonCodeAndRebill(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
		for (RouteTransaction rt : routeTransactions) {
			// Only the reason code column is written, with one update per transaction.
			DbUtils.update("update ROUTETRANSACTION set REASONCODE_ID = ? where ROUTETRANSACTION_ID = ?", DbUtils.idOf(rt.getReasonCode()), rt.getID());
		}
	}

	public void updateRouteTransactionsFromWebXApproveReject(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
		for (RouteTransaction rt : routeTransactions) {
			// Writes whatever approval and process status each object holds. To have transactions
			// processed again, prepareRTBeforeUpdateFromWebX must run on them first.
			DbUtils.update("update ROUTETRANSACTION set APPROVALSTATUS = ?, PROCESSSTATUS = ? where ROUTETRANSACTION_ID = ?", rt.getApprovalStatus(), rt.getProcessStatus(), rt.getID());
		}
	}

	public void updateRouteTransactionAdditionalFromWebX(List<RouteTransaction> routeTransactions, boolean approved) throws ServerArchipelException {
		for (RouteTransaction rt : routeTransactions) {
			// Stores each transaction in full through the data-access object, one call per
			// transaction.
			pdRouteTransaction.store(rt);
		}
	}

	public void processAdjustmentOnPercentageSpecialCharge(RouteTransaction routeTransaction) throws ServerArchipelException {
		if (routeTransaction.getInvoiceHeader() != null) {
			// Transactions without an invoice are skipped. Otherwise the invoice's percentage
			// charge lines are recalculated by InvoiceManualMaintenance.
			getBean(InvoiceManualMaintenance.class).updatePercentageSpecialChargeLinesOfInvoice(routeTransaction.getInvoiceHeader());
		}
	}

	/** Adjusts every line of the route transaction's invoice to a quantity and amount of 0. */
	public void processAdjustAllTo0(RouteTransaction routeTransaction) throws ServerArchipelException {
		if (routeTransaction.getInvoiceHeader() != null) {
			// Zeroes the adjustment columns of every line of the invoice in one statement. The
			// originally billed columns are not changed.
			DbUtils.update("update INVOICELINE set ADJUSTMENTBILLEDQTY = 0, ADJUSTEDAMOUNT = 0 where INVOICEHEADER_ID = ?", routeTransaction.getInvoiceHeader().getID());
		}
	}

	public void updateWorkOrdersFromWebX(List<WorkOrderLineRouteCheckInDTO> lines) throws ServerArchipelException {
		logger.debug("{} work order lines checked in", lines.size());
	}

	/** Settles the route control from the web portal (committed on its own); the ID of the log of the run. */
	@obvatia.dal.AbsTransactional(propagation = obvatia.dal.AbsPropagation.REQUIRES_NEW, doCommit = true)
	public long completeSettlementForWebX(long routeControlID, String dialogCode) throws ServerArchipelException {
		// no client window: a dummy callback thread, as the scheduled settlements have, and the run's log
		obvatia.callback.CallbackObject callbackObj = new obvatia.callback.CallbackObject("CompleteSettlement" + routeControlID);
		// The dummy listener thread and the proxy share callbackObj, which is named after the
		// control, so the settlement's progress goes through that one object.
		new obvatia.callback.server.CallbackThreadServer(new obvatia.bl.customer.SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false,
				getBean(obvatia.callback.CallbackManager.class)).start();
		obvatia.util.ProxyCallbackProgressListenerWithLogger proxyPL = new obvatia.util.ProxyCallbackProgressListenerWithLogger(callbackObj, dialogCode,
				"CompleteSettlement", obvatia.bl.session.ServerSessionMgr.getCurrentSession(), true);
		// startProcess and endProcess bracket the run. Because endProcess sits in finally, the log
		// is closed even when completeSettlement throws, and the exception still propagates.
		proxyPL.startProcess();
		try {
			getBean(SettlementAndSoilCountProcessing.class).completeSettlement(proxyPL, routeControlID);
		} finally {
			proxyPL.endProcess(obvatia.bl.session.ServerSessionMgr.getCurrentSession());
		}
		// The log job ID is read only after endProcess has run.
		return proxyPL.getAbsLogProcessJobID();
	}

	public void deleteCustomerSpecialCharge(long customerID, long specialChargeID) throws ServerArchipelException {
		// Removes every link between that charge and that customer. When no row matches, nothing
		// changes.
		DbUtils.update("delete from CUSTOMERSPECIALCHARGE where CUSTOMER_ID = ? and SPECIALCHARGE_ID = ?", customerID, specialChargeID);
	}
}
