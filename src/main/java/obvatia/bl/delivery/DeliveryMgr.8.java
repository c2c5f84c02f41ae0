package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.delivery.PDDeliverySchemesPerStop;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

	private PDPackingNote pdPackingNote;
	private PDPackingNoteLine pdPackingNoteLine;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDProduct pdProduct;
	private PDCustomer pdCustomer;
	private PDDeliverySchemesPerStop pdDeliverySchemesPerStop;
	private PDRoute pdRoute;
	private PDRouteStop pdRouteStop;
	private PDStop pdStop;
	private PDStraightEvenReturn pdStraightEvenReturn;
	private PDRouteControl pdRouteControl;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDPackContents pdPackContent;
	private PDPlantDepartment pdPlantDepartment;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


	@AbsTransactional(doCommit = true)
	public void deleteRouteStop(long id) throws ServerArchipelException {
		
		// Refuses the delete while the stop is still active for a future date, before any data is
		// loaded or changed.
		if (pdStop.existsActiveStop(id)) {
			throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_routes_in") +
			 		getResourceBundle().getString("msgfor_a_future_date"));
		}
		boolean routeObligated=systemSettingsAndModulesMgr.getBooleanSettingValue("ROUTEOBLIGATED");
		RouteStop rs = new RouteStop(id);
		pdRouteStop.loadInfo(rs);
		pdRoute.loadInfo(rs.getRoute());
		// Counts the customer's other route stops on the same driving day, excluding the one being
		// deleted; any match means the customer keeps a stop that day.
		boolean otherStops = pdRouteStop.getNoOfRouteStopsForCustomerAndDay(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID(),id) >= 1;
		// Starts with "-1" so the comma-joined list of scheme IDs passed to the step 2 delete is
		// never empty, e.g. "-1,12,15".
		StringBuilder result = new StringBuilder("-1");
		if(routeObligated)//step 1 do only when ROUTEOBLIGATED  is true 
		{
			//when no other route stop exists there should be no outstanding delivery days 
			if (!otherStops && !pdCustomer.getAllDeliveryDays(rs.getCustomer().getID(), 2).isEmpty()
					&& !pdRouteStop.existsOtherStopsWithGarmentDeliveryDays(rs.getCustomer().getID(), id)) {
				throw new ServerArchipelException(getResourceBundle().getString("msgThere_are_no_other"));
			}
			// list delivery schemes with the routestop and day combination before they are automatically be removed due to missing route stop     
			List<DeliverySchemesPerStop> deliverySchemesPerStop = pdDeliverySchemesPerStop.geAllDeliverySchemePerRouteStop(rs.getID());
			for (DeliverySchemesPerStop dsps : deliverySchemesPerStop) {
				ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] {",",""+dsps.getDeliveryscheme().getID()});
				if (!otherStops) {
					//remove first delivery scheme related to the route stop that is being deleted
					//If other stops are present, the delivery shedule part (PDCustomerDeliveryScheme) can be kept.
					deliveryService.deleteDeliveryScheme(rs.getCustomer().getID(),dsps.getDeliveryscheme().getID(), 
														 dsps.getDay().getID(),
														 rs.getDeliveryPoint()==null ? -1 : rs.getDeliveryPoint().getID()); 
				}
			}
			// With ROUTEOBLIGATED set and no other stop, the route stop row itself is never
			// removed here; only its delivery schemes are deleted in the loop above.
			if(otherStops)
			{
				removeRouteStop(id);
			}
		}
		else
		{
			removeRouteStop(id);		
		}
		if(routeObligated)//step 2 do only when OBLIGATED is true
		{
			String delSchemes = result.toString();   
			// Removes the customer delivery schemes for this driving day that no longer have a
			// route stop, limited to the IDs collected in the loop.
			pdCustomerDeliveryScheme.deleteCustomerDeliverySchemesWithoutRouteStop(rs.getCustomer().getID(),rs.getRoute().getDrivingDay().getID(),delSchemes);
		}
		//step 3 ALWAYS do based on the current customer information
		pdCustomerDeliveryScheme.cleanCustomerAndDepartmentDeliveryDays(rs.getCustomer().getID());
	}

	/**
	 * A route stop that is already gone is logged and ignored, so repeating the delete does not
	 * fail.
	 */
	public void  removeRouteStop(long id) throws ServerArchipelException {
		try {
			pdRouteStop.remove(id);
		} catch (NoDataFoundException ndfe) {
			ExceptionHandlerServer.handleWithLogOnly(ndfe, 
					getResourceBundle().getString("proxyPL_Message19"));
		}
	}

	public List<RouteStop> getAllRouteStops(long routeID, boolean onlyActive) throws ServerArchipelException {
		return pdRouteStop.loadAll(routeID,onlyActive);
	} 
	public List<RouteStop> getFutureRouteStops(RouteStop routeStop) throws ServerArchipelException {
		return pdRouteStop.getFutureStops(routeStop);
	} 
	
	@AbsTransactional(doCommit = true)
	public void updateAllRouteStops(long routeID, List routeStops) throws ServerArchipelException {
		pdRouteStop.storeAll(routeID, routeStops);
	} 

	
	
	public boolean isAllowedStopNumber(RouteStop routeStop, long ldateActive, long ldateInactive,
			boolean checkCustomer) throws ServerArchipelException {
		Date dateActive = ABSDateUtils.fromLongToDate(ldateActive);
		Date dateInactive = ABSDateUtils.fromLongToDate(ldateInactive);
		return pdRouteStop.isAllowedStopNumber(routeStop, dateActive, dateInactive, checkCustomer) ;
	}
	
	public boolean hasRouteStopsForCustomerAndRoute(long customerID, long routeID) throws ServerArchipelException {
		return pdRouteStop.hasRouteStopsForCustomerAndRoute(customerID, routeID);
	}
	public List<SortBatchDefinitionContentDTO> getAllSortBatchDefinitionsContents(long batchID) 
														throws ServerArchipelException {
		return pdRouteStop.getAllSortBatchDefinitionsContents(batchID);
	}
	public List<RouteStop> getContentsPerSortBatch(long batchID) throws ServerArchipelException {
		return pdRouteStop.getContentsPerSortBatch(batchID);
	}
	public List<Route> getAllSoilCountRoutesFromRouteControls(long ldate, long plantID, String routeActive) 
																throws ServerArchipelException {
		Date date = ABSDateUtils.fromLongToDate(ldate);
		return pdRoute.getAllSoilCountRoutesFromRouteControls(date, plantID,routeActive);
	}
	
	@AbsTransactional(doCommit = true)
	public long addCorrectionPackingNote(PackingNote obj, boolean hasInternalCalcAndOverallUniqueID) throws ServerArchipelException {
		PackingNote pn = obj;
		pn.setStatus(deliveryService.getStatus("PN","20"));
		if (pn.getProcessBU() == null){
			pn.setProcessBU(getSession().getCurrentBusinessUnit());
		}
		if (pn.getProcessBU().getPlant() == null) {
			long idPlant = HelperService.getIDByCode("BUSINESSUNIT", 
										   "BUSINESSUNIT_ID", 
										   "PLANT_ID", 
										   pn.getProcessBU().getID());
			pn.getProcessBU().setPlant(new Plant(idPlant));
		}
		if(hasInternalCalcAndOverallUniqueID) {
			if (pn.getInternalProcessingBU() == null){
				pn.setInternalProcessingBU(getSession().getCurrentBusinessUnit());
			}
		}
		pn.setPlantDepartment(getPlantDepartment(pn));
		//find the invoicebusinessunit based on the first packingnote line product
		if (pn.getCorrectedNoteNumber() <= 0 || pn.getInvoiceBU() == null) {
			if (pn.getAllPackingNoteLines()!= null 
					&& !pn.getAllPackingNoteLines().isEmpty()) {
				// The invoice unit is taken from the first line's product alone; the other lines
				// do not influence it.
				Product product = pn.getAllPackingNoteLines().get(0).getProduct();
				pn.setInvoiceBU(pdProduct.getInvoiceBusinessUnit(pn.getCustomer().getID(), product.getID(),
																 hasInternalCalcAndOverallUniqueID));
				//calculate aggregate content 
				for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
					// A failure loading the pack contents of one line is handled without being
					// rethrown, so the remaining lines and the note creation still go ahead.
					try {
						List<PackContents> contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
						// A product whose aggregate content is null keeps its current pack
						// contents and pack flag.
						if (contents != null) {
							pnl.getProduct().setAllPackContents(contents);
							pnl.getProduct().setPack(true);
						}
					} catch (Exception ex) {
						ExceptionHandlerServer.handle(ex, "", "", false, true);
					}
				}
			}else { //set currentbusinessunit if no lines are present
				pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
			}
		}
		
		//set the default transport article
		pn.setTransportArticle(new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",getSession().getLocale())));
		//copy delivery point from distribution point  
		pn.setDeliveryPoint(pn.getDistributionPoint().getDeliveryPoint());
		pn.setSequenceNumber((byte) 1);
		pn.setOccupancy((short)100);
		pn.setCleanReturn(false);
		pn.setOrigin(3);
		pn.setOriginalDate(pn.getDeliveryDate());
		pn.setEndDateForUse(pn.getDeliveryDate());		
		pn.setProductionDate(pn.getDeliveryDate());		
		// The route is calculated before the note is stored, and the route control's packing
		// status is updated only after the create succeeds, both within the same committed
		// transaction.
		RouteControl rc = deliveryService.calculateRouteOnPackingNote(pn);
		// Stores the original argument object, which is the same instance as pn, so all the values
		// set above are persisted.
		long id = pdPackingNote.create(obj);
		pdRouteControl.updateRouteControlPackingStatus(rc);
		return id;		
	}
	
	public PlantDepartment getPlantDepartment(PackingNote pn) throws ServerArchipelException {
		PlantDepartment workstationPlantDept = getSession().getWorkstation().getPlantDepartment();
		// Assumes the process unit already has a plant; addCorrectionPackingNote sets it before
		// calling this method.
		List<PlantDepartment> processBUPlantDept = pn.getProcessBU().getPlant().getAllPlantDepartments();
		// The workstation's plant department wins only when it belongs to the process unit's
		// plant.
		if (workstationPlantDept != null 
				&& processBUPlantDept != null 
				  && !processBUPlantDept.isEmpty()
					&& processBUPlantDept.indexOf(workstationPlantDept) >= 0) {
			return workstationPlantDept;
		}
		// Falls back to loading the plant's departments when none are cached on the object.
		if (processBUPlantDept == null || processBUPlantDept.isEmpty() ) {
			long plantID = pn.getProcessBU().getPlant().getID();
			processBUPlantDept = pdPlantDepartment.loadAll(plantID);
		}
		// Returns the first department; throws if the plant has none.
		return processBUPlantDept.get(0);
	}
	
	@AbsTransactional(doCommit = true)
	public void cancelCorrectionTicket(PackingNote pn) throws ServerArchipelException {
		Status status = deliveryService.getStatus("PN","40");
		// The note is cancelled with status PN 40 first, then the quantities of its lines are
		// updated; the line step is skipped when the note has no line list.
		Main.getBean(DeliveryNoteCanceller.class).cancel(null, pn, status.getID(), false);
		if (pn.getAllPackingNoteLines() != null) {
			Main.getBean(DeliveryNoteCancelLinesProcessing.class).tryUpdateQuantityForPNLinesForORS(pn.getAllPackingNoteLines());
		}
	}
	
	
	public PersistentObject getMaxFreqDeliverySchemePerStopForDay(long customerID, int dayID, long routeStopID) throws ServerArchipelException {
		return pdDeliverySchemesPerStop.getMaxFreqDeliverySchemePerStopForDay(customerID, dayID, routeStopID);
	}	
	public List<PackingNote> getPackingNotesForRouteControls(List<RouteControl> routes, String minPlantDep, 
			 String maxPlantDep,boolean showOnlyFromInternalBU) throws ServerArchipelException { 
		 return pdPackingNote.getPackingNotesForRouteControls(routes, minPlantDep, maxPlantDep,showOnlyFromInternalBU);
	}
	
	public List<PackingNote> getPackingNotesForRouteControl(RouteControl routeControl, String minPlantDep, 
			 String maxPlantDep,boolean showOnlyFromInternalBU) throws ServerArchipelException { 
		 return deliveryService.getPackingNotesForRouteControl(routeControl, minPlantDep, maxPlantDep,showOnlyFromInternalBU);
	}
	
	public Stop getStopMinInfoForSR(long stopID) throws ServerArchipelException {
		return pdStraightEvenReturn.getStopMinInfo(stopID);	
	}

	public List<DeliveryOrPickUp> getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, 
														     long stopId, long distributionPointId) throws ServerArchipelException {
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId);
	}
	public List<DeliveryOrPickUp> getAllDeliveriesAndPickUps(RouteControlsArray routeControls, boolean onlySoilCounted, 
		     													 long stopId, long distributionPointId,boolean checkOnPLPCEndDate) throws ServerArchipelException {
		return deliveryService.getAllDeliveriesAndPickUps(routeControls, onlySoilCounted, stopId, distributionPointId,checkOnPLPCEndDate);

}
	@AbsTransactional(doCommit = true)
	public void updateAllDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) 
												throws ServerArchipelException {
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.updateAllDeliveriesAndPickUps(routeControls, allDeliveriesAndPickUps);
	}
	
	@AbsTransactional(doCommit = true)
	public void processDeliveriesAndPickUps(RouteControlsArray routeControls, List allDeliveriesAndPickUps) 
			throws ServerArchipelException {
		try {
			deliveryService.processDeliveriesAndPickUps(routeControls, allDeliveriesAndPickUps);
		}
		catch (RecordChangedException ex) {
			// Rethrown with a locked packing note message while the original update info and cause
			// are kept.
			throw new RecordChangedException(ex.getPOUpdateInfo(),
					getResourceBundle().getString("Packingnote_is_locked"),ex);	
		}
	}
	
	@AbsTransactional(doCommit = true)
	public void updateStraightEvenReturnRecordsForAllRoutes(List<RouteControl> routeControls) 
																	throws ServerArchipelException {   
		Main.getBean(StraightEvenReturnProcessing.class).updateStraightEvenReturnRecordsForAllRoutes(routeControls);
	}
	
	public int checkQuantityOfDeliveryVariation(long customerID, long distributionPointID, long productID, long sizeID, 
												long finishingID, long ldeliveryDate, int orderedQty, long id) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		// The outstanding and already packed quantities are summed over the whole week containing
		// the delivery date, not just that day.
		Date startDate = ABSDateUtils.getDateFirstDayOfWeek(deliveryDate);
		Date endDate = ABSDateUtils.getDateLastDayOfWeek(deliveryDate); 
		StandardDeliveryLine sdl;
		int splitinvoices = pdCustomer.getCustomerSplitInvoices(customerID);
		int qtyFreeOfCharge = 0;
		int freeFrequency = 0;
		// A customer split-invoices value of 2 takes the free quantity from the standard delivery
		// line of the distribution point; any other value takes it from the customer's product
		// list.
		if (splitinvoices == 2) {
			sdl = pdStandardDeliveryLine.getStandardDeliveryLine(distributionPointID, productID, 
																 sizeID, finishingID, deliveryDate);
			if (sdl != null) {
				qtyFreeOfCharge = sdl.getQtyFreeOfCharge();
				freeFrequency = sdl.getFreeQtyFrequency();
			}
		} else {
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(deliveryDate, 
					customerID, productID, sizeID, finishingID);
			if (plpc != null) {
				qtyFreeOfCharge = plpc.getQtyFreeOfCharge();
				freeFrequency = plpc.getFreeQtyFrequency();
			} 			
		}
		// The weekly check applies only when a free quantity is set without a free frequency; any
		// other combination returns 0 without querying.
		if (qtyFreeOfCharge != 0 && freeFrequency == 0) {
			int amDV = pdDeliveryVariations.getQuantityOutstandingDeliveryVariations(customerID,
						     productID, sizeID, finishingID, startDate, endDate, id);
			int amPNL = pdPackingNoteLine.getQuantityPackingNoteLines(customerID,
						     productID, sizeID, finishingID, startDate, endDate);
			// Only quantity over the weekly free allowance is returned. Example: 3 outstanding
			// variations, 4 on packing notes and 5 ordered against 10 free gives 12 - 10 = 2; at
			// or under the allowance the result is 0.
			if ((amDV + amPNL + orderedQty) > qtyFreeOfCharge) {
				return (amDV + amPNL + orderedQty) - qtyFreeOfCharge;
			}
			return 0;
		}
		return 0;
	}
	
	@AbsTransactional(doCommit = true)
	public void cleanUpPickUpQuantities(CallbackObject progress, 
										long lfromPickUpDate, 
										long ltoPickUpDate, 
										long minCustomerNo, 
										long maxCustomerNo, 
										long minDepartmentNo, 
										long maxDepartmentNo, 
										long minDistributionPointNo, 
										long maxDistributionPointNo, 
										String statusCode, 
										int action ) throws ServerArchipelException {
		
		StraightEvenReturnProcessing straightEvenReturnProcessing = Main.getBean(StraightEvenReturnProcessing.class);
		straightEvenReturnProcessing.cleanUpPickUpQuantities(progress,
															 lfromPickUpDate, 
															 ltoPickUpDate, 
															 minCustomerNo, 
															 maxCustomerNo, 
															 minDepartmentNo, 
															 maxDepartmentNo, 
															 minDistributionPointNo, 
															 maxDistributionPointNo,
															 statusCode, 
															 action);		
	}
	
	public List<DeliverySchemesPerStop> geAllDeliverySchemesPerStop(long customerID,boolean activeTodayAndFuture,
												boolean isCallFromDashBoard) throws ServerArchipelException {
		return pdDeliverySchemesPerStop.geAllDeliverySchemePerStop(customerID, activeTodayAndFuture ,isCallFromDashBoard);
	}
	/**
	 * Return codes: 0 not defined, 1 defined for another customer, 2 same delivery point and
	 * active on the first visit date, 3 another delivery point, 4 same delivery point but not
	 * active then, 5 inactive for this customer.
	 */
	public int isRouteStopDefined(long customerID, long routeID, int stopNumber, long deliveryPointID, long firstVisitDateL) throws ServerArchipelException {
		Date firstVisitDate = ABSDateUtils.fromLongToDate(firstVisitDateL);

		long id = pdRouteStop.isRouteStopDefinedForCustomer(customerID, routeID, stopNumber);
		if (id != -1) {			
			RouteStop rs = new RouteStop(id);
			pdRouteStop.loadInfo(rs);
			// 5: stop defined for this customer but inactive
			if (!rs.isActive()){
				return 5;
			}
			// The active date is inclusive and the inactive date is exclusive, so a first visit
			// exactly on the inactive date counts as not active.
			boolean isActiveAtEndDate = ABSDateUtils.compareSQLDates(rs.getActiveDate(), firstVisitDate) <= 0 
					&& ABSDateUtils.compareSQLDates(firstVisitDate, rs.getInactiveDate()) < 0;			
			// 2: same delivery point and active on the first visit date, 4: same delivery point but not active then
			if (deliveryPointID == -1 && rs.getDeliveryPoint() == null){
				return isActiveAtEndDate ? 2 : 4;
			}
			if (deliveryPointID != -1 && rs.getDeliveryPoint() != null  && rs.getDeliveryPoint().getID() == deliveryPointID){
				return isActiveAtEndDate ? 2 : 4;
			}
			// 3: stop defined for this customer with another delivery point
			return 3;
		}
		// 1: stop defined for another customer, 0: not defined
		if (pdRouteStop.isRouteStopDefinedForAnotherCustomer(customerID, routeID, stopNumber)) { 
			return 1;
		}
		return 0;
	} 

	public boolean isRouteStopDefinedForRoute(long routeID) throws ServerArchipelException {
		return pdRouteStop.isRouteStopDefinedForRoute(routeID);
	} 

}
