package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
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

	private PDDeliveryVariations pdDeliveryVariations;
	private PDDeliveryScheme pdDeliveryScheme;
	private PDWeighingTicket pdWeighingTicket;
	private PDWeighingTicketLine pdWeighingTicketLine;
	private PDDistributionPoint pdDistributionPoint;
	private PDUnrelatedLoan pdUnrelatedLoan;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	


	/**
	 * Cancels every weighing ticket that matches the soil flag and the date, customer and
	 * ticket-number bounds. With onlyZeroWeights set, the lookup narrows to zero-weight tickets.
	 * All updates commit together when the method returns.
	 */
	@AbsTransactional(doCommit = true)
	public void cancelWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, 
			long minTicketNr, long maxTicketNr, boolean onlyZeroWeights) throws ServerArchipelException {
		
		// Dates arrive as longs and are converted here; the converted values are used both in the
		// log lines and in the criteria.
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		int cancelled = 0;

		try {
			proxyPL.startProcess();
			proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + 
					" "  + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Cancel"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5") + maxDate);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message46") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")) + 
					(onlyZeroWeights ? getResourceBundle().getString(" proxyPL_Message47") : ""));
			proxyPL.setMessage(" ");
			
			SelectionCriteria sc = new SelectionCriteria();
			// The soil flag is stored as "Y" or "N", so the boolean is mapped to those letters.
			sc.addCondition("soilTicket", 1, (soil ? "Y" : "N"), 9);
			// Each range is given as a pair of conditions on the same field, one per bound, using
			// the same operator codes as the reprint query.
			sc.addCondition("weighingDate", 4, minDate, 9);
			sc.addCondition("weighingDate", 5, maxDate, 9);
			sc.addCondition("ticketNumber", 4, minTicketNr, 9);
			sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
			sc.addCondition("customernumber", 4, minCustomerNr, 9);
			sc.addCondition("customernumber", 5, maxCustomerNr, 9);
			
			long statusId = 0;
			try {
				statusId = HelperService.getIDByCode("STATUS", "STATUS_ID", "STATUSTYPE", "WN", "CODE", "40");
			}
			catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message140"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
			}
			// Stays null if the lookup fails; that path returns before the loop.
			List<WeighingTicket> weighingTickets = null;
			try {
				weighingTickets = pdWeighingTicket.getCollectionForCancel(sc, onlyZeroWeights);
			}
			catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
				return;
			}
			
			// A null and an empty result are treated alike: the run reports that nothing matched
			// and ends without storing anything.
			if (weighingTickets == null || weighingTickets.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
				proxyPL.endProcess(getSession());
				return;
			}
			
			proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
			proxyPL.setMessage("--------------------------------------------------");
			// Each matching ticket gets the same status (type WN, code 40), the current user and
			// its own timestamp, and is stored one by one. The counter therefore tracks how many
			// were stored when a cancel request interrupts the loop.
			for (WeighingTicket wt : weighingTickets) {
				wt.setStatus(new Status(statusId));
				wt.setCancelSystemUserID(getSession().getSysUserProfile().getID());
				// The timestamp is taken per ticket, so tickets in one run can carry slightly
				// different cancel times.
				wt.setCancelTimestamp(Timestamp.valueOf(LocalDateTime.now()));
				pdWeighingTicket.store(wt);
				cancelled ++;
			    proxyPL.setMessage("  " + ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()), 10) + "     " + String.valueOf(wt.getWeighingDate()));
			}
		    proxyPL.setMessage("--------------------------------------------------");
			proxyPL.setMessage(cancelled + " " + getResourceBundle().getString(" proxyPL_Message48"));
				
		} catch (ProcessCancelledException pce) {
			// A user cancel stops the loop without rethrowing, so the tickets stored before it
			// stay in the transaction. The message reports how many were stored.
			proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("proxyPL_Message141"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Runs on every exit, including the early returns above, which have already called
			// endProcess once.
			proxyPL.endProcess(getSession());
		}
	}

	
	/**
	 * Uses the same criteria as the cancel run but only reads. Returns null when the lookup fails
	 * or a cancel request arrives before it finishes, so callers must handle null as well as an
	 * empty list.
	 */
	public List<WeighingTicket> reprintWeighingTickets(CallbackObject progress, boolean soil, long lminDate, long lmaxDate, long minCustomerNr, long maxCustomerNr, 
			long minTicketNr, long maxTicketNr) throws ServerArchipelException {
		
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		List<WeighingTicket> weighingTickets = null;
		
		try {
			proxyPL.startProcess();
			proxyPL.setMessage(LocalDateTime.now() + " " + getResourceBundle().getString(" proxyPL_Message1") + 
					" "  + getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_reprint"));
			proxyPL.setMessage(" ");
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message43") + " " + minDate + " " + getResourceBundle().getString("proxyPL_Message5") + maxDate);
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message44") + " " + String.valueOf(minCustomerNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxCustomerNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message45") + " " + String.valueOf(minTicketNr) + " " + getResourceBundle().getString("proxyPL_Message5") + String.valueOf(maxTicketNr));
			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message49") + " " + (soil ? getResourceBundle().getString(" proxyPL_Message39") : getResourceBundle().getString(" proxyPL_Message40")));
			proxyPL.setMessage(" ");
			
			SelectionCriteria sc = new SelectionCriteria();
			if (soil ) {
				sc.addCondition("soilTicket", 1, "Y", 9);
			}
			else {
				sc.addCondition("soilTicket", 1, "N", 9);
			}
			sc.addCondition("weighingDate", 4, minDate, 9);
			sc.addCondition("weighingDate", 5, maxDate, 9);
			sc.addCondition("ticketNumber", 4, minTicketNr, 9);
			sc.addCondition("ticketNumber", 5, maxTicketNr, 9);
			sc.addCondition("customernumber", 4, minCustomerNr, 9);
			sc.addCondition("customernumber", 5, maxCustomerNr, 9);
			
			try {
				weighingTickets = pdWeighingTicket.getCollectionForReprint(sc);
			}
			catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
				ExceptionHandlerServer.handle(e);
				// The failure is passed to the handler first. The null return is reached only if
				// the handler does not throw.
				return null;
			}
			
		} catch (ProcessCancelledException pce) {
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return weighingTickets;
	}
	 
	@AbsTransactional(doCommit = true)
	public void processWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
		deliveryService.processWeighingTicketWithinTrans(wt);
	}
	
	/**
	 * All tickets are processed inside this one committing transaction, in array order. A null or
	 * empty array does nothing.
	 */
	@AbsTransactional(doCommit = true)
	public void processMultipleWeighingTickets(long[] weighingTicketIds) throws ServerArchipelException {
		if (weighingTicketIds == null || weighingTicketIds.length == 0) {
			return;
		}
		
		WeighingTicket wt = null;
		for (int i = 0; i < weighingTicketIds.length; i++) {
			// Only the ID is set on each ticket. Loading the rest is left to the processing call.
			wt = new WeighingTicket(weighingTicketIds[i]);
			deliveryService.processWeighingTicketWithinTrans(wt);
		}
	}
	
	/**
	 * Creates the line and reloads it; both calls go through the proxy so their own transaction settings apply.
	 * 
	 * @param wtl
	 * @throws ServerArchipelException - Detailed exception message
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public WeighingTicketLine addWeighingTicketLineRetObj(WeighingTicketLine wtl, String exportPath) throws ServerArchipelException {
		// Both calls go through the Spring proxy, because a direct call on this would skip their
		// transaction annotations. The create commits on its own, and the load then reads the
		// stored line into the same object.
		runThroughProxy(this).createWeighingTicketLine(wtl);
		runThroughProxy(this).loadWeighingTicketLine(wtl, exportPath);
		return wtl;
	}
	
	/**
	 * @param wtl
	 * @throws ServerArchipelException - Detailed exception message
	 */
	@AbsTransactional(doCommit = true)
	public void createWeighingTicketLine(WeighingTicketLine wtl) throws ServerArchipelException {
		deliveryService.createWeighingTicketLine(wtl);
	}
	
	/**
	 * Fills the given object in place. When an export path is given, it also records the line in
	 * the CSV export under the "+" marker.
	 */
	public void loadWeighingTicketLine(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
		pdWeighingTicketLine.loadInfo(obj);
		
		// A null or empty path means no export line is written.
		if (exportPath != null && !"".equals(exportPath))
			Main.getBean(ExportWeighingLinesToCSV.class).addLine(exportPath, "+", obj.getID());
	}

	@AbsTransactional(doCommit = true)
	public Timestamp updateWeighingTicketLineRetTimestamp(WeighingTicketLine obj, String exportPath) throws ServerArchipelException {
		// Before storing, the line's distribution point is replaced with the first active one of
		// its department, whatever the caller set. The department must be present.
		long firstActiveDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(obj.getDepartment().getID(), true); 
		obj.setDistributionPoint(new DistributionPoint(firstActiveDistrPointID));
		pdWeighingTicketLine.store(obj);
		// Reloaded after storing so the returned timestamp is the stored one.
		pdWeighingTicketLine.loadInfo(obj);
		
		if (exportPath != null && !"".equals(exportPath))
			Main.getBean(ExportWeighingLinesToCSV.class).addLine(exportPath, "*", obj.getID());
		
		return obj.getTimestamp();
	}

	/**
	 * @param id
	 * @throws ServerArchipelException - Detailed exception message
	 */
	@AbsTransactional(doCommit = true)
	public void deleteWeighingTicketLine(long id, String exportPath) throws ServerArchipelException {
		// The export line is written before the row is removed, while only the ID is needed.
		if (exportPath != null && !"".equals(exportPath))
			Main.getBean(ExportWeighingLinesToCSV.class).addLine(exportPath, "-", id);
		
		pdWeighingTicketLine.remove(id);
	}

	public List<DeliveryVariations> getFutureAdjustments(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, int populateShowOption) throws ServerArchipelException {
		return pdDeliveryVariations.getFutureAdjustments(distributionPointID, productID, sizeDefinitionID, finishingMethodID, populateShowOption);
	}
	
	public List<UnrelatedLoan> getAllUnrelatedLoans(long customerID, boolean outstandingOnly, long lfromDate, String reference) throws ServerArchipelException {
		Date fromDate = ABSDateUtils.fromLongToDate(lfromDate);
		return pdUnrelatedLoan.getCollection(customerID, outstandingOnly, fromDate, reference);
	}
	
	
	@AbsTransactional(doCommit = true)
	public void saveAllUnrelatedLoans(List unrelatedLoans) throws ServerArchipelException {
		if (unrelatedLoans == null) return;
		
		Iterator it = unrelatedLoans.iterator();
		while (it.hasNext()) {
			UnrelatedLoan ul = (UnrelatedLoan) it.next();
			pdUnrelatedLoan.storeInfo(ul);
		}
	}
	
	public List<Route> getAllRoutesFromRouteControls(SelectionCriteria sc) throws ServerArchipelException {
		return pdRoute.getAllRoutesFromRouteControls(sc);
	}
	
	/**
	 * The delivery date is taken from the "drivingDate" condition of the criteria, if present.
	 * 
	 * @param sc
	 * @throws ServerArchipelException
	 */
	public List<Route> getAllRoutesFromRouteControlsAndCheckIsCustomerVisited(SelectionCriteria sc, long customerId) throws ServerArchipelException {
		// delDate stays null when the criteria are null or have no "drivingDate" condition. The
		// service then gets no date.
		Date delDate = null;
		SelectionCriteria.ConditionObject cond = sc != null ? sc.getConditionForField("drivingDate") : null;
		// The condition value must be a java.sql.Date for this cast to succeed.
		if (cond != null) delDate = (Date) cond.getValue();
		return deliveryService.getAllRoutesFromRCAndCheckIsCustomerVisited(sc, customerId, delDate);
	}
	
	public List<Route> getAllRoutesForSchemes(SelectionCriteria sc, List<DeliveryScheme> dSchemes) throws ServerArchipelException {
		return pdRoute.getAllRoutesForSchemes(sc, dSchemes);
	}
	
	public List<Route> getAllRoutesForCustomerForDay(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException {
		return pdRoute.getAllRoutesForCustomerForDay(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, ABSDateUtils.fromLongToDate(pnDrivingDate));
	}
	
	public List<Route> getRoutesForCustomerAndDayAndNotClosedTruckLoad(long customerID, long dayID, long plantID, long deliveryPointID, boolean isOrderByDayNo, long pnDrivingDate) throws ServerArchipelException {
		return pdRoute.getRoutesForCustomerAndDayAndNotClosedTruckLoad(customerID, dayID, plantID, deliveryPointID, isOrderByDayNo, ABSDateUtils.fromLongToDate(pnDrivingDate));
	}
	
	public List<Route> getAllRoutesForDayAndScheme(long dayID, DeliveryScheme dScheme, boolean isCallFromDashBoard, long customerID, long invoicingBuID) throws ServerArchipelException {
		// A null scheme gives a new empty list instead of a query.
		if (dScheme == null) {
			return new ArrayList<Route>();
		}
		return pdDeliveryScheme.getDeliverySchemesAndRoutesForCustomerScreen(dayID, dScheme, isCallFromDashBoard, customerID, invoicingBuID);
	}

	public List<Route> getAllRoutesForDay(long dayID, String activeRoute) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDay(dayID, activeRoute);
	}
	
	public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDateL) throws ServerArchipelException {
		Date onlyDrivenRoutesAtDate = ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDateL);
		return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, onlyDrivenRoutesAtDate);
	}
	
	public List<Route> getAllRoutesForDay(long dayID, long plantID, String activeRoute, boolean isPackingDay, long invoicingBuID) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDay(dayID, plantID, activeRoute, isPackingDay, invoicingBuID);
	}
	
	public List<Route> getAllRoutesForDayAndSystemUser(long dayID, long sysUserID, String activeRoute) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDayAndSystemUser(dayID, sysUserID, activeRoute);
	}
	
	public List<Route> getAllActiveRoutesForTSPWB(long dayID, long customerID, long date) throws ServerArchipelException {
		return deliveryService.getAllActiveRoutesForTSPWB(dayID, customerID, date);
	}

	public List<Route> getAllActiveRoutesForTS(long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
		return deliveryService.getAllActiveRoutesForTS(plantID, dayID, customerID, date);
	}
	
	public List<Route> getAllRoutesForDayDistrictRouteManager(long dayID, long plantID, String activeRoute, long onlyDrivenRoutesAtDate, 
			String minDistrictCode, String maxDistrictCode, long minRouteMgrNo, long maxRouteMgrNo) throws ServerArchipelException {
		return pdRoute.getAllRoutesForDayDistrictRouteManager(dayID, plantID, activeRoute, ABSDateUtils.fromLongToDate(onlyDrivenRoutesAtDate), minDistrictCode, maxDistrictCode, minRouteMgrNo, maxRouteMgrNo);
	}

	public List<Route> getAllRoutesValidForDay(long dayID, long plantID, String activeRoute, long ldrivingDay) throws ServerArchipelException {
		Date drivingDay = ABSDateUtils.fromLongToDate(ldrivingDay);
		return pdRoute.getAllRoutesValidForDay(dayID, plantID, activeRoute, drivingDay);
	}

	public List<Route> getAllRoutesForCombo(long plantID, String activeRoute, boolean distinctRouteNumbers) throws ServerArchipelException {
		// distinctRouteNumbers chooses between every route of the plant and one entry per route
		// number.
		if (!distinctRouteNumbers) {
			return pdRoute.getAllRoutesForCombo(plantID, activeRoute);
		}
		else {
			return pdRoute.getAllUniqueRoutesForCombo(plantID, activeRoute);
		}
	}
	
	public List<Route> getAllActiveRoutesForPlant(long plantID) throws ServerArchipelException {
		return pdRoute.getAllActiveRoutesForPlant(plantID);
	}
	
	/**
	 * plantIDs must not be null. Only routes flagged "Y" are read, and the per-plant results are
	 * joined in the order of the IDs without removing duplicates across plants.
	 */
	public List<Route> getAllDistinctRouteNumbersForCombo(List<Long> plantIDs) throws ServerArchipelException {
		List<Route> result = new ArrayList<Route>();
		for (Long p : plantIDs) {
			result.addAll(pdRoute.getAllUniqueRoutesForCombo(p, "Y"));
		}
		return result;
	}

	public RouteStop getRouteStopForCustomerForDateBU(long customerID, long ldate, long deliveryPointID, long processBuID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, processBuID);
	}

	
	public RouteStop getRouteStopForCustomerForDate(long customerID, long ldate, long deliveryPointID) throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		// -1L is passed as processBuID, the value this overload uses when no business unit is
		// given; the BU variant above takes it from the caller.
		return deliveryService.getRouteStopForCustomerForDate(customerID, date, deliveryPointID, -1L);
	}
	
	/**
	 * if activeStop = -999L no active-on date is passed on.
	 * 
	 * @param customerID
	 * @param routeID
	 * @param activeStop
	 * @return
	 */
	public RouteStop getRouteStopForCustomerForRoute(long customerID, long routeID, long activeStop) throws ServerArchipelException {
		// -999L is the marker for "no active-on date". Any other value is converted and passed on
		// as the date the stop must be active on.
		Date activeStopDate = (activeStop != -999L ? ABSDateUtils.fromLongToDate(activeStop) : null);
		return pdRouteStop.getRouteStopForCustomerForRouteActiveOnDate(customerID, routeID, activeStopDate);
	}
	
}
