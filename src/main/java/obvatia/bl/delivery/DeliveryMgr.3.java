package obvatia.bl.delivery;

import obvatia.bl.GenericManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;

	/**
	 * reprint packing notes
	 *
	 * @param selectionOn             : 1 = on date, 2 = on date and route, 3 on
	 *                                date and customer, 4 on date and delivery
	 *                                notes
	 * @param lmaxDeliveryDate        soms null after conversion
	 * @param minDepotCode            <= depotCode
	 * @param maxDepotCode            >= depotCode
	 * @param minRouteNo              soms -1
	 * @param maxRouteNo              soms -1
	 * @param minCustomerNo           soms -1
	 * @param maxCustomerNo           soms -1
	 * @param minDepartmentCode       <= departmentCode
	 * @param maxDepartmentCode       >= departmentCode
	 * @param minDistributionPointNo  soms -1
	 * @param maxDistributionPointNo  soms -1
	 * @param minNoteNo               soms 0
	 * @param maxNoteNo               soms 0
	 * @param minPackDepCode          <= packDepCode
	 * @param maxPackDepCode          >= packDepCode
	 * @return the checked packing notes, or null when nothing was found or the
	 *         process was cancelled
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> reprintPackingNotes(CallbackObject progress, int selectionOn, long ldeliveryDate,
																							 long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo,
																							 long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
																							 long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
																							 long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode,
																							 boolean alsoReprintInProgress, boolean mentionReprint, long businessunitID)
			throws ServerArchipelException {
		// lmaxDeliveryDate may convert to null. That null is the signal used throughout this
		// method for a single-day selection instead of a date interval.
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);
		List<PackingNote> returnPackingNotes = new ArrayList<>(); // empty when no note passes the check
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> packingNotes = null;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Reprint"));
			proxyPL.setMessage(" ");
			// The messages below only echo the chosen selection to the progress listener. The
			// SelectionCriteria built after them is what filters the notes, so a change to the
			// filtering must be made in both places to keep the log accurate.
			if (selectionOn == 1) { // on date
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (selectionOn == 2) { // on date and route
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message6"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				if (minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if (selectionOn == 3) { // on date and customer
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " "
							+ String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " "
							+ String.valueOf(maxDistributionPointNo));
				}
			}
			if (selectionOn == 4) { // on date and delivery-notes
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// The note number range is reported and applied for every selection mode, not only for
			// selection 4.
			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}
			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			// With no maximum date, the query matches the single delivery date. With a maximum
			// date, the two conditions with codes 4 and 5 bound the interval from deliveryDate up
			// to maxDeliveryDate.
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else { // interval
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			// A note number of 0 means no bound on that side, so either end of the note range can
			// be left open. For example, minNoteNo 100 with maxNoteNo 0 sets only the lower bound.
			if (minNoteNo != 0) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			// Only packing notes with status type "PN" and status code "10" are fetched at first.
			// Status "20" is added further on, and only when alsoReprintInProgress is set.
			sc.addCondition("statustype", 1, "PN", 9);
			sc.addCondition("statuscode", 1, "10", 9);
			// Route bounds are used only for selection 2, and customer and distribution point
			// bounds only for selection 3. Values given for other modes are ignored, and -1 leaves
			// that side of the range open.
			if (selectionOn == 2) { // by route
				if (minRouteNo != -1) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				}
				if (maxRouteNo != -1) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			if (selectionOn == 3) { // by customer
				if (minCustomerNo != -1) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				}
				if (minDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(minDistributionPointNo),
							9);
				}
				if (maxDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// Cancellation is checked before and after each fetch and once per note. Each check
			// throws ProcessCancelledException, so every cancel ends in the same catch, which ends
			// the progress and returns null.
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			try {
				// If this fetch throws, the listener is ended with the session and null is
				// returned at once. Callers cannot tell that outcome apart from an empty
				// selection.
				packingNotes = pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			if (alsoReprintInProgress) {
				List<PackingNote> additPackingNotes = null;
				// The query is reused for the second fetch, so only the status code changes here;
				// every other condition set above stays the same, and notes with status "10" and
				// "20" end up in one list.
				sc.removeCondition("statuscode", 1, "10", 9);
				sc.addCondition("statuscode", 1, "20", 9);
				try {
					additPackingNotes = pdPackingNote.getCollectionForCancel(sc, false);
					if (additPackingNotes != null && !additPackingNotes.isEmpty()) {
						// The extra notes are added after the first batch, so notes with status
						// "10" are checked and returned before notes with status "20".
						packingNotes.addAll(additPackingNotes);
					}
				} catch (Exception e) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message113"));
					proxyPL.endProcess(getSession());
					ExceptionHandlerServer.handle(e);
					return null;
				}
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// An empty fetch returns null, not the empty returnPackingNotes list. An empty list
			// comes back only when notes were found but none passed checkPackingNote.
			if ((packingNotes == null) || (packingNotes.isEmpty())) {
				return null;
			}
			PackingNote pn;
			for (Iterator<PackingNote> it = packingNotes.iterator(); it.hasNext();) {
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				pn = it.next();
				try {
					// The depot, department and pack department ranges are never put into the
					// query. They are applied per note by checkPackingNote, which also receives
					// selectionOn, so it decides which of those ranges count for each mode.
					if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,minDepartmentCode, maxDepartmentCode, minPackDepCode,maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					// A note whose check throws is handled and skipped, and the loop goes on. One
					// bad note does not stop the rest from being returned.
					ExceptionHandlerServer.handle(e);
				}
			}

		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}

		return returnPackingNotes;
	}

	/**
	 * reprint deliveryNotes
	 *
	 * @param selectionOn             : 1 = on date, 2 = on date and route, 3 on
	 *                                date and customer, 4 on date and delivery
	 *                                notes, 5 = on date and route without depot
	 *                                codes
	 * @param lmaxDeliveryDate        soms null after conversion
	 * @param minDepotCode            <= depotCode
	 * @param maxDepotCode            >= depotCode
	 * @param minRouteNo              soms -1
	 * @param maxRouteNo              soms -1
	 * @param minCustomerNo           soms -1
	 * @param maxCustomerNo           soms -1
	 * @param minDepartmentCode       <= departmentCode
	 * @param maxDepartmentCode       >= departmentCode
	 * @param minDistributionPointNo  soms -1
	 * @param maxDistributionPointNo  soms -1
	 * @param minNoteNo               soms 0
	 * @param maxNoteNo               soms 0
	 * @param minPackDepCode          <= packDepCode
	 * @param maxPackDepCode          >= packDepCode
	 * @return the checked packing notes, or null when nothing was found or the
	 *         process was cancelled
	 * @throws ServerArchipelException
	 */
	public List<PackingNote> reprintDeliveryNotes(CallbackObject progress, int selectionOn, long ldeliveryDate,
																								long lmaxDeliveryDate, String minDepotCode, String maxDepotCode, long minRouteNo,
																								long maxRouteNo, long minCustomerNo, long maxCustomerNo, long minDepartmentCode,
																								long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
																								long minNoteNo, long maxNoteNo, String minPackDepCode, String maxPackDepCode,
																								boolean mentionReprint, long businessunitID) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date maxDeliveryDate = ABSDateUtils.fromLongToDate(lmaxDeliveryDate);

		List<PackingNote> returnPackingNotes = new ArrayList<>(); // empty when no note passes the check
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		List<PackingNote> packingNotes = null;
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1")
					+ " " + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Reprint1"));
			proxyPL.setMessage(" ");
			if (selectionOn == 1) { // on date
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message2"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			// Selection 5 filters on route just like selection 2, but depot codes are not reported
			// for it. They are still passed on to checkPackingNote together with selectionOn.
			if ((selectionOn == 2) || (selectionOn == 5)) { // on date and route
				proxyPL.setMessage(selectionOn == 2 ? getResourceBundle().getString("proxyPL_Message6")
						: getResourceBundle().getString("proxyPL_ReprintDeliveryNoteSelectionRoute"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				if (selectionOn == 2) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message7") + " " + minDepotCode);
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message8") + " " + maxDepotCode);
				}
				if (minRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message9") + " " + String.valueOf(minRouteNo));
				}
				if (maxRouteNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message10") + " " + String.valueOf(maxRouteNo));
				}
			}
			if (selectionOn == 3) { // on date and customer
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message11"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message12") + " " + String.valueOf(minCustomerNo));
				proxyPL.setMessage(
						getResourceBundle().getString(" proxyPL_Message13") + " " + String.valueOf(maxCustomerNo));
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message14") + " " + minDepartmentCode);
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message15") + " " + maxDepartmentCode);
				if (minDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message16") + " "
							+ String.valueOf(minDistributionPointNo));
				}
				if (maxDistributionPointNo != -1) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message17") + " "
							+ String.valueOf(maxDistributionPointNo));
				}
			}

			if (selectionOn == 4) { // on date and delivery-notes
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message18"));
				if (maxDeliveryDate == null) {
					proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message3") + " " + deliveryDate);
				} else {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message4") + " " + deliveryDate + " "
							+ getResourceBundle().getString("proxyPL_Message5") + " " + maxDeliveryDate);
				}
			}
			if (minNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message19") + " " + String.valueOf(minNoteNo));
			}
			if (maxNoteNo != 0) {
				proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message20") + " " + String.valueOf(maxNoteNo));
			}
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message21") + " " + minPackDepCode);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message22") + " " + maxPackDepCode);
			proxyPL.setMessage(" ");
			SelectionCriteria sc = new SelectionCriteria();
			if (maxDeliveryDate == null) {
				sc.addCondition("deliverydate", 1, deliveryDate, 9);
			} else { // interval
				sc.addCondition("deliverydate", 4, deliveryDate, 9);
				sc.addCondition("deliverydate", 5, maxDeliveryDate, 9);
			}
			if (minNoteNo != 0) {
				sc.addCondition("notenumber", 4, Long.valueOf(minNoteNo), 9);
			}
			if (maxNoteNo != 0) {
				sc.addCondition("notenumber", 5, Long.valueOf(maxNoteNo), 9);
			}
			sc.addCondition("statustype", 1, "PN", 9);
			// Delivery notes are fetched with status code "30" only. There is no option to also
			// include notes in progress, unlike the packing note reprint.
			sc.addCondition("statuscode", 1, "30", 9);
			if ((selectionOn == 2) || (selectionOn == 5)) { // by route
				if (minRouteNo != -1) {
					sc.addCondition("routenumber", 4, Long.valueOf(minRouteNo), 9);
				}
				if (maxRouteNo != -1) {
					sc.addCondition("routenumber", 5, Long.valueOf(maxRouteNo), 9);
				}
			}
			if (selectionOn == 3) { // by customer
				if (minCustomerNo != -1) {
					sc.addCondition("customernumber", 4, Long.valueOf(minCustomerNo),
							9);
				}
				if (maxCustomerNo != -1) {
					sc.addCondition("customernumber", 5, Long.valueOf(maxCustomerNo),
							9);
				}
				if (minDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 4, Long.valueOf(minDistributionPointNo),
							9);
				}
				if (maxDistributionPointNo != -1) {
					sc.addCondition("distributionpointnumber", 5, Long.valueOf(maxDistributionPointNo),
							9);
				}
			}
			// Unlike the packing note reprint, this query is limited to the given business unit
			// and also filters on origin against 3.
			sc.addCondition("processBU", 1, Long.valueOf(businessunitID), 9);
			sc.addCondition("origin", 2, Long.valueOf(3L), 9);

			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			try {
				packingNotes = pdPackingNote.getCollectionForCancel(sc, false);
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message112"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return null;
			}
			if (progress.isProcessCancelled()) {
				throw new ProcessCancelledException();
			}
			// As in reprintPackingNotes, an empty fetch gives null, and a non-empty fetch where
			// every note fails the check gives an empty list.
			if ((packingNotes == null) || (packingNotes.isEmpty())) {
				return null;
			}
			PackingNote pn;
			for (Iterator<PackingNote> it = packingNotes.iterator(); it.hasNext();) {
				if (progress.isProcessCancelled()) {
					throw new ProcessCancelledException();
				}
				pn = it.next();
				try {
					if (deliveryService.checkPackingNote(pn, selectionOn, minDepotCode, maxDepotCode,minDepartmentCode, maxDepartmentCode, minPackDepCode,maxPackDepCode, businessunitID)) {
						returnPackingNotes.add(pn);
					}
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		} catch (ProcessCancelledException pce) {
			progress.endProcess();
			return null;
		} catch (Exception e) {
			progress.endProcess();
			ExceptionHandlerServer.handle(e);
		}

		return returnPackingNotes;
	}

	/**
	 * Only converts the long date and passes it on. The origin and the three status flags go to
	 * the data layer unchanged.
	 */
	public boolean checkBeforeCleanUpDeliveryNotes(int origin, boolean processed, boolean inProgress, boolean cancelled,
																								 long ldeliveryDate) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdPackingNote.isAnyBulkOrBinForCleanUp(origin, processed, inProgress, cancelled, deliveryDate);
	}


}
