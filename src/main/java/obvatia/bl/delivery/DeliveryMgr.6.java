package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Time;
import java.time.LocalDateTime;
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
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
	private PDConsignmentNote pdConsignmentNote;
	private PDPackingNote pdPackingNote;
	private PDWeighingTicket pdWeighingTicket;
	
	private PDCustomer pdCustomer;
	private PDStop pdStop;
	private PDCommunicationMethod pdCommunicationMethod;
	
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	
	public List<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, List routeControls, List<CustomerLink> customers, List<DepartmentLink> departments,  List distributionPoints, long processingBusinessUnitId, long internalBusinessUnitId, PlantDepartment processingPlantDepartment, Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException{

		List<PackingNote> data = null;
		
		// Falls back to the current session when no processing business unit is given (id <= 0).
		Session dummySession = getSession();
		if (processingBusinessUnitId > 0){
			dummySession =  deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);  
		} 
		
		
		DeliveryNoteGenerator dnp = Main.getBean(DeliveryNoteGenerator.class);
		
		PropertiesChecked dnpProp = new PropertiesChecked(null);
		// The dialog code selects the generator's behaviour for completeness-check scans; it must
		// match the code the generator expects.
		dnpProp.setProperty("dialogCode", "ComplenenessCheckScansAndCounts");
		
		dnp.initialize(dnpProp);
		
		Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
		
		CustomerLink cust = null;
		RouteControl rcOrig  = null;
		List<DistributionPoint> distributionPointsList = null;
		
		PackingNote pn = null;
		

	    long distributionPointID = -1;
	    long delPointID = -1;
	    DistributionPoint distribPoint = null;
	    long packingNoteId = -1;
	    
		Iterator itCust = null;
		Iterator<DistributionPoint> itDip2 = null ;
		Customer customer = null;
		Iterator itRC = routeControls.iterator();
		
		while (itRC.hasNext()) {
			rcOrig = (RouteControl) itRC.next();
			long routeControlID = rcOrig.getID();
			itCust =  customers.iterator(); 
			while(itCust.hasNext()) {
				cust = (CustomerLink) itCust.next();
				
				// Every route control is combined with every customer, so a distribution point on
				// several routes can appear more than once in the result.
				distributionPointsList = dnp.getDistinctDistributionPoints(cust.getID(), deliveryDate, routeControlID, customerDeliverypointsToBeProcessed, departments, distributionPoints, processingBusinessUnitId);
				
				// Customers with no distribution points for this route and date add nothing.
				if (distributionPointsList == null ||  distributionPointsList.isEmpty() == true) {
					continue;
				}
				
			    // transfer CustomerLink to Customer 
			    customer = new Customer(cust.getID());
			    customer .setNumber(cust.getCustomerNumber());
			    customer .setName(cust.getName());
				
				itDip2 = distributionPointsList.iterator();
				while (itDip2.hasNext()) {
					distribPoint = (DistributionPoint) itDip2.next();
					distributionPointID = distribPoint.getID();
					
					distributionPointID = distribPoint.getID();
					
					// -1 stands for "no delivery point" when the distribution point has none.
					delPointID = distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1; 
					// An id > 0 means a packing note is already in progress for this point;
					// otherwise a placeholder is returned.
					packingNoteId = pdPackingNote.getPackingNoteInProgress(distributionPointID, delPointID, processingBusinessUnitId,  deliveryDate, processingPlantDepartment.getID(), internalBusinessUnitId, true);
					if ( packingNoteId > 0 ) {
					    pn = pdPackingNote.loadInfoForErrorMessage(packingNoteId);
					} else {
						// A placeholder with id -1 marks a point that has no note in progress yet.
						// The customer is attached to it so the point can still be shown.
						pn = new PackingNote(-1);
						
						distribPoint.getDepartment().setCustomer(customer);
					    pn.setDistributionPoint(distribPoint);
					    
					}
					
					if (data == null) {
						data = new ArrayList<>(); 
					}
					
					data.add(pn);
				}
		
				
				
			}
		}
		
		
		
		// Returns null, not an empty list, when no distribution point was found.
		return data;
	}

	@AbsTransactional(doCommit = true)
	public List<PackingNoteLine> addScansToDeliveryNote(long packingNoteID, long businessUnitID,  long distributionPointID, long deliveryPointID, long routeControlID, long plantDepartmentID, long internalBUID, long invoiceBUID) throws ServerArchipelException {
		
		DeliveryScansToPNProcessor distributeScans = Main.getBean(DeliveryScansToPNProcessor.class);
		// Distributing scans is delegated; this method only adds the committing transaction.
		return distributeScans.addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID, deliveryPointID, routeControlID, plantDepartmentID, internalBUID, invoiceBUID);
	}

	@AbsTransactional(doCommit = true)
	public void generatePackingNotesForCustomerOrders(CallbackObject pl, List<DistributionPoint> distributionPoints, long ldeliveryDate, long lproductionDate, long lpackDeadlineDate, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes, boolean isSplitByReference)  throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
		Time packDeadlineDate = ABSDateUtils.fromLongToTime(lpackDeadlineDate);
		
		PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
		packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
		
		// Fixed values are passed for the options this entry point does not expose; only the
		// listed arguments come from the caller.
		packingNoteGenerator.generatePackingNotes(pl, distributionPoints, deliveryDate, productionDate, packDeadlineDate, null, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null, null, minPackingDepartmentCode, maxPackingDepartmentCode, isSplitByReference);
	}

	@AbsTransactional(doCommit = true)
	public void generatePackingNotesFromGeneratePNForm(CallbackObject pl,
			int selectionType /*cbxSeletionType*/,
			int sortingType/*cbxSortingType*/, 
			long plantID, 
			long businessUnitID, 	long ldeliveryDate,
			boolean skipDepartments, boolean stdDelOnly, 
			String minDepotCode, String maxDepotCode, // tfDepotCodeMin
			int minRouteNumber, int maxRouteNumber, // tfRouteNumberFrom
			long minCustomerNumber, long maxCustomerNumber, // tfCustomerNumberFrom
			long minDepartmentCode, long maxDepartmentCode, // tfDepartmentCodeFrom
			long minDistributionPointNo, long maxDistributionPointNo, // tfDeliveryPointNoFrom
			String minPackingDepartmentCode, String maxPackingDepartmentCode, // tfPackingDepartmentCodeFromMin, tfPackingDepartmentCodeFromMax
			long lproductionDate, long lpackDeadlineDate, // pckDateTime - deadline packing
			boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes, boolean isSplitByReference)  throws ServerArchipelException {
		
			Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
			Date productionDate = ABSDateUtils.fromLongToDate(lproductionDate);
			// Zero or a negative value means no packing deadline and passes null, unlike
			// generatePackingNotesForCustomerOrders, which always converts.
			Time packDeadlineDate = lpackDeadlineDate > 0 ? ABSDateUtils.fromLongToTime(lpackDeadlineDate) : null;

			PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
			packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);

		try  {
			packingNoteGenerator.generatePackingNotesFromGeneratePNForm(
					pl,
					selectionType,
					sortingType,
					plantID,
					businessUnitID,
					deliveryDate,
					skipDepartments,
					stdDelOnly,
					minDepotCode,
					maxDepotCode,
					minRouteNumber,
					maxRouteNumber,
					minCustomerNumber,
					maxCustomerNumber,
					minDepartmentCode,
					maxDepartmentCode,
					minDistributionPointNo,
					maxDistributionPointNo,
					minPackingDepartmentCode,
					maxPackingDepartmentCode,
					productionDate,
					packDeadlineDate,
					includeHolidayUsageFactor,
					dialogCode,
					ssRestrictGeneratePN, false, isSplitByReference);
		} catch (ProcessCancelledException pce ) {
			// The cancel is only logged and then rethrown, so the transaction does not commit
			// partial work.
			ExceptionHandlerServer.addToLogOnly("Generate packing notes was cancelled by the user!");
			throw pce;
		}
	}

	
	
	@AbsTransactional(doCommit=true)
	public void generatePackingNotes(CallbackObject pl, DTOGeneratePackingNote dtoGeneratePackingNote) throws ServerArchipelException {
		deliveryService.generatePackingNotes(pl, dtoGeneratePackingNote);
	}


	@AbsTransactional(doCommit=true)
	public List<ConsignmentNote> generateConsignmentNoteForCustomer(
			CallbackObject pl, long ldeliveryDate, long customerID,
			long minDepartmentNr, long maxDepartmentNr, 
			String minDelPoint, String maxDelPoint, String externalOrderNumber,
			boolean onDeliveryDateOnly, String pnReference) 	throws ServerArchipelException {
		
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		
		List<ConsignmentNote> consNotes = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			proxyPL.setNoOfUnitsBar(1);

			Customer customer = new Customer(customerID);
			
			pdCustomer.loadInfo(customer);
			
			// The communication method is loaded only when the customer has one, so generation
			// sees a fully loaded method or none.
			if (customer.getCommunicationMethod() != null) {
				pdCommunicationMethod.loadInfo(customer.getCommunicationMethod());
			}

			// Only the department range, delivery point range, order number and reference narrow
			// the selection; no route stop is passed, so all of the customer's stops are
			// considered.
			consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL, deliveryDate, customer, null, null, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint,  externalOrderNumber, onDeliveryDateOnly, pnReference, null);
			proxyPL.incrementBar();
		} catch (ServerArchipelException e) {
			// The error is copied to the listener before the handler runs, so the client sees the
			// message even if the handler rethrows.
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e,  "", "", false, true);
		} finally {
			proxyPL.endProcess(getSession());
		}
		
		// Stays null when generation failed and the handler did not rethrow.
		return consNotes;
	}

	public List<ConsignmentNote> generateConsignmentNoteForRoute(
			CallbackObject pl, long ldeliveryDate, long routeID, String externalOrderNumber) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
		// The progress listener is optional here: every use below is null-guarded, unlike in
		// generateConsignmentNoteForRoutes.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null ;

		try {
			if (proxyPL != null) {
				proxyPL.startProcess();
			}
		
			List<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(routeID, deliveryDate)); 
		
			// Message "no route control for date"
			if (routeStopList == null || routeStopList.isEmpty()) {
				if (proxyPL != null) {
					proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate") );	
				}
			    // No stops gives an empty list, whereas generateConsignmentNoteForRoutes returns
			    // null in the same case.
			    return notes;
			}
			
			if (proxyPL != null) {
				proxyPL.setNoOfUnitsBar(routeStopList.size());
			}
			
			for (RouteStop routeStop : routeStopList) {
				// The stop is given the requested route before generation, so the notes refer to
				// routeID.
				routeStop.setRoute(new Route(routeID));
				// Going through the proxy is what starts a new transaction per stop; calling
				// innerGenerateConsignmentNoteForCustomer directly would ignore its REQUIRES_NEW.
				runThroughProxy(this).innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop, externalOrderNumber);
				
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
		}	catch (Exception e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(e.getMessage());
			}
			ExceptionHandlerServer.handle(e, "", "", false, true);
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(getSession());
			}	
		}
		
		return notes;
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void innerGenerateConsignmentNoteForCustomer( List<ConsignmentNote> notes, ProxyCallbackProgressListener proxyPL, long ldeliveryDate, Customer customer, RouteStop routeStop, String externalOrderNumber) throws ServerArchipelException { 
		// The routeStop's customer is used, not the customer parameter; the two are the same only
		// because both callers pass routeStop.getCustomer().
		List <ConsignmentNote> notesGenCons = deliveryService.generateConsignmentNoteForCustomer(proxyPL, ABSDateUtils.fromLongToDate(ldeliveryDate), routeStop.getCustomer(), null, routeStop, -1, -1, null, null, externalOrderNumber, false, null, null);
		if (notesGenCons != null) {
			notes.addAll(notesGenCons); 
		}
	}
	

	public List<ConsignmentNote> generateConsignmentNoteForRoutes(
			CallbackObject pl, long ldeliveryDate, int fromRoute, int toRoute, String externalOrderNumber) throws ServerArchipelException {
			
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		List<ConsignmentNote> notes = new ArrayList<ConsignmentNote>();
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		try {
			proxyPL.startProcess();
		
			List<RouteStop> routeStopList = deliveryService.fromStopListToRouteStopList(pdStop.getAllStopsForConsignmentNoteGeneration(fromRoute, toRoute, deliveryDate)); 
		
			// Message "no route control for date"
			if (routeStopList == null || routeStopList.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("msgNoRouteControlForDate") );
			    // No stops for the route range gives null, not an empty list.
			    return null;
			}
			
			proxyPL.setNoOfUnitsBar(routeStopList.size());
			
			for (RouteStop routeStop : routeStopList) {

				runThroughProxy(this).innerGenerateConsignmentNoteForCustomer(notes, proxyPL, ldeliveryDate, routeStop.getCustomer(), routeStop, externalOrderNumber);
				
				proxyPL.incrementBar();
			}
		}	catch (Exception e) {
			// On failure the caller gets null, even though notes for earlier stops were committed
			// in their own transactions.
			notes = null;
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
		
		return notes;
	}


	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, long routeID, String minBU, String maxBU) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, routeID, minBU, maxBU);
	}

	public List<ConsignmentNote> getConsignmentNotesForRouteAndDate(long ldeliveryDate, int fromRoute, int toRoute, String minBU, String maxBU) throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdConsignmentNote.getConsignmentNotesForRouteAndDate(deliveryDate, fromRoute, toRoute, minBU, maxBU);
	}

	public List<ConsignmentNote> getConsignmentNotesForCustomerAndDate(long ldeliveryDate, long customerID, String minBU, String maxBU, String cnReference)throws ServerArchipelException {
		Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
		return pdConsignmentNote.getConsignmentNotesForCustomerAndDate(deliveryDate, customerID, minBU, maxBU, cnReference);
	}


	@AbsTransactional(doCommit=true)
	public long addWeighingTicket(WeighingTicket obj)throws ServerArchipelException {
		
		
		DeliverySchemeProcedures  deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
		WeighingTicket  wt= obj;
		// With this setting on, a soil ticket with no delivery date is charged on the customer's
		// next delivery date after the weighing day. For example, a ticket weighed on a Monday
		// gets the first delivery date found from Tuesday onward.
		boolean chargeSoilWeightOnDeliveryDate = systemSettingsAndModulesMgr.getBooleanSettingValue("CHARGESOILWGHTONDELDATE");		 
		if (chargeSoilWeightOnDeliveryDate == true && wt.isSoilTicket() == true && wt.getDeliveryDate() == null) {
			// The search starts the day after weighing, so the weighing day itself is never
			// chosen.
			wt.setDeliveryDate(deliverySchemesProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(wt.getWeighingDate(), 1), wt.getCustomer().getID(), -1, 1, true, false));
		}
		
		// The possibly updated ticket is stored; wt and obj are the same object.
		return pdWeighingTicket.create(obj);
	}

	public boolean isTransferTicket(long weighingTicketID)throws ServerArchipelException{
		return pdWeighingTicket.isTransferTicket(weighingTicketID);
	}

	public List<WeighingTicket> getAllWeighingTicketsForTSSearchField(SelectionCriteria sc, List<String> possibleStatuses) throws ServerArchipelException {
		return pdWeighingTicket.getCollectionForTSSearchField(sc, possibleStatuses);
	}

	public void cleanUpWeighingTickets(CallbackObject progress, boolean soil, boolean clean,
			boolean processed, boolean inProgress, boolean cancelled, long ldate) throws ServerArchipelException {
		
		Date date = ABSDateUtils.fromLongToDate(ldate);
		
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(
				progress);
		
		List<WeighingTicket> weighingTickets = null;
		
		int deleted = 0;
		try {
			proxyPL.startProcess();

			proxyPL.setMessage(LocalDateTime.now() + " "
					+ getResourceBundle().getString(" proxyPL_Message1") + " "
					+ getSession().getSysUserProfile().getName() + " "
					+ getResourceBundle().getString("started_Clean_Up2"));
			proxyPL.setMessage(" ");

			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message38")
					+ " "
					+ (soil ? getResourceBundle().getString(" proxyPL_Message39") : "") + " "
 					+ (clean ? getResourceBundle().getString(" proxyPL_Message40") : "") + 
 					(processed ? getResourceBundle().getString( " proxyPL_Message32") : "") + " "
					+ (inProgress ? getResourceBundle().getString(" proxyPL_Message33") : "") + " "
					+ (cancelled ? getResourceBundle().getString(" proxyPL_Message34") : ""));

			proxyPL.setMessage(getResourceBundle().getString(" proxyPL_Message41") + " " + date);
			proxyPL.setMessage(" ");

			try {
				weighingTickets = pdWeighingTicket.getWeighingTicketsForCleanUp(soil, clean, processed, inProgress, cancelled, date);
				
			} catch (Exception e) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message137"));
				proxyPL.endProcess(getSession());
				ExceptionHandlerServer.handle(e);
			}

			// Null or empty both mean nothing to clean up: the run ends with a message and no
			// deletes.
			if(weighingTickets == null || weighingTickets.isEmpty()) {
				proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message138"));
				proxyPL.endProcess(getSession());
				return;
			}
			
			proxyPL.setMessage(
					"--------------------------------------------------");
			
			proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message139"));
			
			proxyPL.setMessage(
					"--------------------------------------------------");

			
			
			for(WeighingTicket wt : weighingTickets) {
				// Called through the proxy so the REQUIRES_NEW transaction on removeWeighingTicket
				// takes effect; a plain this-call would bypass the annotation and share the
				// caller's transaction.
				runThroughProxy(this).removeWeighingTicket(wt);

				deleted++;
				
				proxyPL.setMessage(
						"  " + 
						ABSStringUtils.LeftPad(String.valueOf(wt.getTicketNumber()),10) + 
						 "     " + String.valueOf(wt.getWeighingDate())) ;

			}
			
			proxyPL.setMessage(
					"--------------------------------------------------");
			
			proxyPL.setMessage(deleted + " "
					+ getResourceBundle().getString(" proxyPL_Message42"));	
			
		} catch (ProcessCancelledException pce) {
			// deleted counts only tickets removed before the cancel, and those removals are
			// already committed, so the message reports work that stays done.
			proxyPL.setCancelledMessage(deleted + " " + getResourceBundle().getString("proxyPL_CancelledMessage2"));
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			proxyPL.endProcess(getSession());
		}
		
	}
	
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeWeighingTicket(WeighingTicket wt) throws ServerArchipelException {
		
		// Runs in its own transaction (REQUIRES_NEW, committed), so each ticket deleted by the
		// clean-up loop stays deleted even if a later ticket fails or the run is cancelled.
		pdWeighingTicket.remove(wt.getID());
		
	}

}
