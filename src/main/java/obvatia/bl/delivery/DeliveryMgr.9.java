package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.Plant;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * DeliveryMgr is a business logic class responsible for all procedures related
 * to the delivery module
 */

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;

	private PDDeliveryVariations pdDeliveryVariations;

	private PDStandardDeliveryLine pdStandardDeliveryLine;

	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

	private PDWeighingHistory pdWeighingHistory;

	private PDCustomer pdCustomer;

	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;

	private PDUnrelatedLoan pdUnrelatedLoan;

	private PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

	private PDRouteStop pdRouteStop;
	
	private PDStop pdStop;

	private PDStraightEvenReturn pdStraightEvenReturn;

	private PDProductListPerCustomer pdProductListPerCustomer;

	private PDInvoiceHeader pdInvoiceHeader;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	// DELIVERY SCHEME CAN BE DELETED IF THERE IS ANOTHER ONE SAME TYPE  
	
	public int canDeleteDeliveryScheme(long customerID, 
									   long deliverySchemeID) throws ServerArchipelException {
		
		boolean deliveryDaysUS = systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US");
		
		List<ProductListPerCustomer> activePLPC =  
			pdProductListPerCustomer.getActivePLPCForCustomer(customerID);

		// The three "only scheme" checks throw only when the customer has at least one active
		// product list per customer. A customer with a null or empty list may delete its last
		// scheme of each type. Type 2 is checked only when the DELIVERYDAYS_US setting is on.
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 1)
				&& activePLPC != null && !activePLPC.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only"));
		}
		
		if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 5)
				&& activePLPC != null && !activePLPC.isEmpty()) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only5"));
		}
		
		if (deliveryDaysUS){
			if (!pdCustomerDeliveryScheme.existsOtherSchemeWithDelivery(customerID, deliverySchemeID, 2)
					&& activePLPC != null && !activePLPC.isEmpty() ) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only1"));
			}
			
			ArrayList al = pdProductListPerCustomer.getPLPCWithoutOtherBillingDays(customerID, deliverySchemeID);
			if (al != null && !al.isEmpty()){
				// Only the first product list without other billing days is named in the message,
				// even if there are several.
				ProductListPerCustomer plpc = (ProductListPerCustomer)al.get(0);
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other1") + " " +
						plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage()));
			}
			
		}
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		// A result of 1 (not an exception) signals that standard delivery lines still exist for
		// this scheme. This applies only when the customer's standard quantity definition is 1.
		// The -1L argument is passed through unchanged.
		if(customer.getStandardQtyDefinition() == 1) {
			// check if there are no default deliveries for one of the days of the delivery scheme
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliveryScheme(customerID, 
																				deliverySchemeID,
																				-1L)){
				return 1;  
			}
		}
		
	
	    return 0;
	}	
	
	public int canDeleteRouteStop(long customerID, long routeStopID, long dayID) throws ServerArchipelException {
		int result = 0;
		RouteStop rs = new RouteStop(routeStopID);
		pdRouteStop.loadInfo(rs);
		List<DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(routeStopID);
		for(DeliverySchemesPerStop dsps : deliverySchemesPerStop){
		    // This count does not depend on the loop variable, so it gives the same answer on
		    // every iteration. Days are checked only when no other route stop exists for the
		    // customer and day. Any positive sum from canDeleteDeliveryDay (1, 100 or 101)
		    // collapses to 1, so the specific code is lost here.
		    if (pdRouteStop.getNoOfRouteStopsForCustomerAndDay(customerID, dayID, routeStopID) == 0) {
		    	result += canDeleteDeliveryDay(customerID, dsps.getDeliveryscheme().getID(), dayID);
		   }
		}
		if (result > 0) {
			return 1;
		}
		return 0;
	}
	
	
	public int canDeleteDeliveryDay(
			long customerID, 
			long deliverySchemeID, 
			long dayID) throws ServerArchipelException {
	
		if (!pdCustomer.getAllDeliveryDays(customerID, 2).isEmpty() &&
				!contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 1), deliverySchemeID)){
			// Return codes 100 and 101 are distinct from the 0/1 results below, so callers can
			// tell which delivery-day type (2 or 5) blocked the deletion. The deletion is blocked
			// only when the customer has days of that type and the scheme is not among the schemes
			// for this day.
			return 100;
		}
		
		if (!pdCustomer.getAllDeliveryDays(customerID, 5).isEmpty() &&
				!contains(pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 5), deliverySchemeID)){
			return 101;
		}
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);
		
		if(systemSettingsAndModulesMgr.getBooleanSettingValue("DELIVERYDAYS_US")){
			// check if there will be no billing day defined which is part of any PLPC - active PLPC 
			List<Long> deliverySchemes = pdCustomerDeliveryScheme.getDeliverySchemes(customerID, dayID, 2);
			// This check applies only to active customers. Inactive customers may lose their last
			// type-2 scheme for the day without an error.
			if (!contains(deliverySchemes, deliverySchemeID) && customer.isActive()) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThis_is_the_only3"));
			}
			// The ID is boxed so List.remove(Object) is called; passing the raw long would pick
			// remove(int index). If the scheme is the only remaining one for the day, the check
			// below looks for a product list left without another billing day.
			deliverySchemes.remove(new Long(deliverySchemeID));
			if (deliverySchemes.isEmpty()) {
				ProductListPerCustomer plpc =  pdProductListPerCustomer.getPLPCWithoutOtherBillingDay(customerID, dayID);
				if (plpc != null) {
					throw new ServerArchipelException(getResourceBundle().getString("msgThere_is_no_other")+ " " + plpc.getProduct().getCode() + " " + plpc.getProduct().getDescription(getSession().getCurrentLanguage())) ;
				}
			}
		}
		
		if(customer.getStandardQtyDefinition() == 1) {
			// check if there will be no default deliveries for the given day
			if (pdStandardDeliveryLine.existsStandardDeliveryForDeliverySchemeAndDay(customerID, 
																					 deliverySchemeID, 
																					 dayID, 
																					 -1L)){
				return 1;
			}
		}
	    return 0;
	}
	

	/**
	 * Membership test for delivery scheme IDs with an inverted empty case: an empty list counts as
	 * containing every ID and returns true. The callers rely on this, so a customer without any
	 * scheme for a day never triggers the "only scheme" checks.
	 */
	public boolean contains(List<Long> deliverySchemes, long deliverySchemeID){
		if(!deliverySchemes.isEmpty()){
			return deliverySchemes.contains(deliverySchemeID);
		}else{
			return true;
		}
	}
	
	/**
	 * This method will delete delivery scheme of customer. For every
	 * deliveryscheme, only one routestop can exist.
	 * @param customerID
	 * @param deliverySchemeID
	 * @param deliveryPointID
	 * @throws ServerArchipelException
	 */

	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long deliveryPointID) throws ServerArchipelException {
		try {
			// Related data is deleted first; only then are outstanding variations, pick-ups and
			// loans checked. The WarningException thrown below is itself a
			// ServerArchipelException. It is caught by the handler below, logged and rethrown with
			// "for this Customer" appended a second time.
			getBean(DeliverySchemeProcessing.class).deleteDeliverySchemeRelatedData(customerID, deliverySchemeID, deliveryPointID);		
			boolean bdv = pdDeliveryVariations.existsOutstandingDeliveryVariations(customerID);	
			boolean bStraight = pdStraightEvenReturn.existsOutstandingStraightEvenReturns(customerID);
			boolean bUnrelated = pdUnrelatedLoan.existsOutstandingUnrelatedLoans(customerID);
			if (bdv || bStraight || bUnrelated) {
				String msg = getResourceBundle().getString("msgThere_are_outstanding") + " ";
				boolean first = true;
				if (bdv) {
					msg += getResourceBundle().getString("msgdelivery_variations1");
					first = false;
				}
				if (bStraight) {
					// Each category is joined with a comma and two spaces, but only after the
					// first one present. For example, all three flags give "variations,  pick up,
					// loans".
					String strDelim = "";
					if(!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgpick_up_quantities");
					first = false;
				}
				if (bUnrelated) {
					String strDelim = "";
					if(!first) {
						strDelim = ",  ";
					}
					msg += strDelim + getResourceBundle().getString("msgunrelated_loans");
					first = false;
				}
				msg += " " + getResourceBundle().getString("msgfor_this_Customer"); 
				throw new WarningException(msg, msg);
			}
			
		} catch(ServerArchipelException ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage());
			throw new WarningException(ex.getMessage(), ex.getMessage() + " " + getResourceBundle().getString("msgfor_this_Customer"), ex);
		}
	}

	/**
	 * This method will delete delivery scheme of customer. For every
	 * delivery scheme, more then one routestop, for different days, can exist.
	 * @param customerID
	 * @param deliverySchemeID
	 * @param dayID
	 * @param deliveryPointID
 	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)	
	public void deleteDeliveryScheme(long customerID, long deliverySchemeID, long dayID, long deliveryPointID) throws ServerArchipelException {
		// The transaction commits when this call returns, unlike the one without dayID, which runs
		// in the class-level transaction.
		deliveryService.deleteDeliveryScheme(customerID, deliverySchemeID, dayID, deliveryPointID);
	}

	public void moveRouteStopProcedure(CallbackObject pl, 
									long startDateL, 
									long oldStartDateL, 
									long customerNumber, 
									String deliveryPointCode, 
									int drivingDay, 
									long routeNumber, 
									String depotCode, 
									int stopNumber, 
									String delScheme, 
									int newDrivingDay, 
									long newRouteNumber, 
									int newStopNumber, 
									String newDelScheme, 
									int sortSequence) throws ServerArchipelException {
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
		
		java.sql.Date oldStartDate = ABSDateUtils.fromLongToDate(oldStartDateL);
		java.sql.Date startDate = ABSDateUtils.fromLongToDate(startDateL);

		ProxyCallbackProgressListener proxyPL = null;
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		
		try {
			// The progress bar has one unit and is incremented once, after the online route
			// change, whatever the result.
			if (proxyPL != null) {
	   			proxyPL.startProcess();
	 		}
			if (proxyPL != null) {
	 			proxyPL.setNoOfUnitsBar(1);
	 		}
						
			int deliveryDetermination = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERYDETERMINATION");			

			//Verify stops which where Moved In or Out
			//If they are found then display Route and Driving Day descs			
			if (deliveryDetermination == 1) {

				// Both directions are logged as "from<--->to". For stops of type 3 at the new
				// start date, the original moved-out stop comes first. For type 2 at the old start
				// date, the stop itself comes first, then its final moved-in stop.
				ArrayList logMessagesForMIStopsFound = new ArrayList();
				ArrayList stopsForLogging1 = pdStop.getStopsForMoveStopLogging(startDate, customerNumber, deliveryPointCode, 3, false);
				for (int i=0; i < stopsForLogging1.size(); i++) {
					long mostopid = pdStop.getOriginalMovedOutStop( (Long) stopsForLogging1.get(i));
					String logMessage =  pdStop.getRouteDescAndRCDrivingDateForStop(mostopid) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop((Long)stopsForLogging1.get(i));
					logMessagesForMIStopsFound.add(logMessage);					
				}
				ArrayList stopsForLogging2 = pdStop.getStopsForMoveStopLogging(oldStartDate, customerNumber, deliveryPointCode, 2, true);
				for (int i=0; i < stopsForLogging2.size(); i++) {					
					long mostopid = pdStop.getFinalMovedInStop((Long) stopsForLogging2.get(i));
					String logMessage =  pdStop.getRouteDescAndRCDrivingDateForStop((Long)stopsForLogging2.get(i)) + "<--->" + pdStop.getRouteDescAndRCDrivingDateForStop(mostopid);
					logMessagesForMIStopsFound.add(logMessage);				
				}
				if (proxyPL != null) {
					proxyPL.setMessage(res.getString("msgOldDelivDate") + " " + oldStartDate + " / " + res.getString("lblRoute_Text") + " " + routeNumber + " / "  + res.getString("lblStop_Text") + " " + stopNumber + " / " + res.getString("lblCustomer") + " & " + res.getString("lblDeliveryPoint_Text") + " " + customerNumber+ " & " + deliveryPointCode);
					Iterator it = logMessagesForMIStopsFound.iterator();
					if (it.hasNext()){
						proxyPL.setMessage(res.getString("msgMovedOutIn"));
					}
					for (int i=0; i < logMessagesForMIStopsFound.size();i++) {
						proxyPL.setMessage((String)logMessagesForMIStopsFound.get(i));
					}
				}
			}
			Map map = pdRouteStop.callOnlineRouteChange(startDate, oldStartDate, customerNumber, deliveryPointCode, drivingDay, routeNumber,
					depotCode, stopNumber, delScheme, newDrivingDay, newRouteNumber, newStopNumber, newDelScheme, sortSequence);
			// The online route change reports its outcome in map key 17 (1 means success) and its
			// message in key 16. A missing key 17 throws NullPointerException.
			int result = ((Integer)map.get(17)).intValue();
			if (result == 1 ) {					
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("proxyPL_MessageMoveStop"));
					// An empty RouteStop is registered as the processed object, only so the
					// listener records one success.
					RouteStop rs   = new RouteStop();
					proxyPL.addProcessedObject(rs);
				}
			}	else {
				if (proxyPL != null) {
					proxyPL.setMessage((String)map.get(16));
				}
			}					
			if (proxyPL != null) {
				proxyPL.incrementBar();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try{
				if (proxyPL != null) {
					proxyPL.endProcess(getSession());
				}
			} catch (Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}	
	}

	/**
	 * This method will return a list of unsettled invoices for a customer within the same routestop.
	 * Returned list will contain the unprinted, printed and proFormas invoices.
	 * @param routeStopID
	 * @param firstVisitedDate
	 * @precondition: Delivery determination is route stop
	 * @return a list with all the unpaid invoices numbers
	 */
	public List<String> getUnsettledInvoices(long routeStopID, long firstVisitedDate) throws ServerArchipelException {
		return pdInvoiceHeader.getUnsettledInvoices(routeStopID, ABSDateUtils.fromLongToDate(firstVisitedDate));
	}

	/**
	 * This method will update the employee when the packing notes are required.
	 * @param packingNotes
	 * @param employeeID
	 */	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmpWhenRequiredAtProcessDn(List<?> packingNotes, long employeeID) throws ServerArchipelException {
		// Runs in a new transaction that commits on its own, independent of any surrounding
		// transaction.
		deliveryService.updateEmpWhenRequiredAtProcessDn(packingNotes, employeeID);
	}

	/**
	 * The packing notes are processed. All consignment notes are returned (see PackingNoteGenerator.processDeliveryNotes for explanation).
	 * 
	 * @param pl a CallbackObject
	 * @param packingNotes a list with all packing notes that should be processed
	 * @param plant the current plant
	 * @param correctOnSiteInventory when <code>true</code> an {@link OnSiteInventoryAdjustment} record is added for each packing note line
	 * @param dialogCode code of the current dialog, used here for item info
	 * @param employeeID the ID of the logged in driver of this plant
	 * @return a list with all the consignment notes created during this process
	 * @throws ServerArchipelException
	 */
	public List<ConsignmentNote> processDeliveryNotes(CallbackObject pl, 
													  List<?> packingNotes, 
													  Plant plant, 
													  boolean correctOnSiteInventory, 
													  String dialogCode, 
													  long employeeID) throws ServerArchipelException {	
		return Main.getBean(PackingNoteGenerator.class).processDeliveryNotes(pl, 
																		packingNotes, 
																		plant, 
																		correctOnSiteInventory, 
																		dialogCode, 
																		employeeID,
																		-1L);
	}
	
	/**
	 * This method will check if the products in the packing note contain at least a product 
	 * for soil count(where the ProductListPerCustomerDeliveryPoint has for OnSiteInvQty "YES" and 
	 * Product for Invoice "NO") So return the result true.
	 * 
	 * @param packingNoteID
	 * @param customerID
	 * @param ldeliveryDate
	 * @throws ServerArchipelException 
	 */
	public boolean hasPackingnoteSoilCountProducts(long packingNoteID, long customerID, long ldeliveryDate) throws ServerArchipelException {
		java.sql.Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return deliveryService.hasPackingnoteSoilCountProducts(packingNoteID, customerID, deliveryDate );
	}
	
	/**
	 * This method will check if the products in all packing notes contain at least one 
	 * product for soil count(where the ProductListPerCustomerDeliveryPoint has for OnSiteInvQty "YES" and 
	 * Product for Invoice "NO") So return the result true.
	 * 
	 * @param packingnotes
	 * @throws ServerArchipelException 
	 */	
	public boolean havePackingnotesSoilCountProducts(List<PackingNote> packingnotes) throws ServerArchipelException {
		boolean ret = false;
		Iterator it = packingnotes.iterator();
		while(it.hasNext()){
			Object pn = it.next();
			long id, custID;
			java.sql.Date pnDate;
			// The list may hold DTOPackingNote objects despite its declared type, so each element
			// is read through whichever class it actually is. The loop stops at the first note
			// with soil count products. An empty list returns false.
			if( pn instanceof DTOPackingNote){
				id = ((DTOPackingNote)pn).getID();
				custID = ((DTOPackingNote)pn).getCustomerID();
				pnDate = ((DTOPackingNote)pn).getDeliveryDate();
			} else{
				id = ((PackingNote)pn).getID();
				custID = ((PackingNote)pn).getCustomer().getID();
				pnDate = ((PackingNote)pn).getDeliveryDate();				
			}
			ret = deliveryService.hasPackingnoteSoilCountProducts(id, custID, pnDate);
			if(ret)
				return ret;
		}
		return ret;
	}

	
	public int getOnSiteInvQuantityPerPLPDP(long plpdpID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);		
		try{
			return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPDP(plpdpID, date);
		}catch (ArithmeticException ex){
			// An ArithmeticException in the quantity calculation is turned into the fixed value
			// 99999 instead of an error. The same applies to the per-PLPC variant below.
			return 99999;
		}
	}
	
	public int getOnSiteInvQuantityPerPLPC(long plpcID, long ldate) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);		
		try{
			return pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(plpcID, date);
		}catch (ArithmeticException ex){
			return 99999;
		}
	}

	/**
	 * Check whether the delivery day can be deleted for the given customer and product.
	 * 
	 * A delivery day can only be deleted, if the onsiteinventoryadjustments for the given customer and product are already zero.
	 * In case the PLPDP is used in standarddelivery lines (for other distribution points than the given one)
	 * the onsite inventory is no check is needed! 
	 * @param plpdpID
	 * @return true when there are no onsiteinventoryadjustments found with a quantity <> zero
	 */
	public boolean canDeletePLPDPcheckOnSiteInv(long plpdpID) throws ServerArchipelException {
		
		// When more than one standard delivery line uses the PLPDP, deletion is allowed without
		// looking at on-site inventory. Otherwise it is allowed only when no on-site inventory
		// adjustment lines exist.
		if(pdStandardDeliveryLine.getLineCountPerPLPDP(plpdpID)>1){
			return true;
		}
		return (pdOnSiteInventoryAdjustment.getLineCountPerPLPDP(plpdpID) <= 0);
	}

	/**
	 * Cancel the packingnotes with the given id's.
	 * 
	 * @param pl
	 * @param selectedPackingNotes
	 * @param restoreDV true: also set back related delivery variations
	 * @precondition: all packing notes are not close-linked to other modules (delivery variations is the only thing allowed) 
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void cancelPackingNotes(CallbackObject pl, List<DTOPackingNote> selectedPackingNotes, boolean restoreDV, String dialogCode) throws ServerArchipelException {
		deliveryService.cancelPackingNotes(pl, selectedPackingNotes, restoreDV, dialogCode);
	}
	
	public List<OnSiteInventoryAdjustment> getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException {
		java.sql.Date date = ABSDateUtils.fromLongToDate(ldate);		
		return pdOnSiteInventoryAdjustment.getAllOnSiteInventoryAdjustmentsPerDP(date, distribPointID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateOnSiteInventories(List<OnSiteInventoryAdjustment> lines) throws ServerArchipelException {
		try{
			pdOnSiteInventoryAdjustment.updateOnSiteInventories(lines);
		}catch(RecordChangedException ex){
			// The exception is rewrapped with the same update info so the caller receives a fresh
			// RecordChangedException that carries the original as its cause.
			throw new RecordChangedException(ex.getPOUpdateInfo(),ex);
		}
	}
	
	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
		return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(routeStopID, customerID);
	}

	public boolean existsOutstandingStraightEvenReturns(long businessUnitID,
			long dipID, long productID, long sizeID, long finMethID, long deliverySchemeID) throws ServerArchipelException {
		return pdStraightEvenReturn.existsOutstandingStraightEvenReturns(businessUnitID, dipID, productID, sizeID, finMethID, deliverySchemeID);
	}
	
	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException{
		return pdStraightEvenReturn.existsStraightEvenReturnsForRouteControl(routeControlID);
	}
	
	public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException{
		return pdStop.existsMovedStopsForRouteControl(routeControlID);
	}

	public List<PackingNote> getNotAssignedDelNotes(RouteControl routeControl, int tabNumber) throws ServerArchipelException {
		return pdPackingNote.getNotAssignedDelNotes(routeControl, tabNumber);
	}
	
	@AbsTransactional(doCommit = true)
	public void assignPackingNotesToRC(RouteControl routeControl, List packingNotes) throws ServerArchipelException {
		// No third argument is passed to the service (null).
		deliveryService.assignPackingNotesToRC(routeControl, packingNotes, null);
	}
	
	/**
	 * Method to get all customers weights			
	 * @param minCust min customer
	 * @param maxCust max customer
	 * @param minDep min department
	 * @param maxDep max department
	 * @param minWCat from weigh category
	 * @param maxWCat to weigh category
	 * @param lminDate min date
	 * @param lmaxDate max date
	 * @param showDepartments yes or no, display department in report
	 * @return list with all the weights 
	 */
	
	public List<ReportParam> getWeightsForReport(long minCust, long maxCust, long minDep,  
												 long    maxDep, String minWCat, String  maxWCat,
												 long lminDate,  long lmaxDate, boolean showDepartments )throws ServerArchipelException { 
	
		Date minDate = ABSDateUtils.fromLongToDate(lminDate);
		Date maxDate = ABSDateUtils.fromLongToDate(lmaxDate);
		
		return pdWeighingHistory.getWeightsForReport(minCust,maxCust,minDep,maxDep,minWCat,maxWCat,minDate,maxDate, showDepartments);
	}
	
	/**
	 * Method to get the Route List Instructions for the customer
	 * from a Route Stop
	 * @param routeStopID 
	 * @return route list instructions
	 */
	public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
		return pdRouteStop.getRouteListInstructions(routeStopID);
	}

}
