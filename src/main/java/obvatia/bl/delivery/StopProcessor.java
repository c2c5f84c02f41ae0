package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlBulkPackStop;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDDeliveryHistory;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStraightEvenReturn;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTORouteControlPackingStatus;
import obvatia.dto.garment.DTOStockTransaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * This class is intended to process stops. ( Move Stops & Cancel Stops )
 */
@Service
public class StopProcessor implements MethodObject
{

	private PDDistributionPoint pdDistributionPoint; 
	
	private PDRouteControl pdRouteControl;
	private PDStop pdStop;
	private PDStraightEvenReturn pdStraightEvenReturn;
	private PDDeliveryHistory pdDeliveryHistory;
	private PDPackingNote pdPackingNote;
	private PDWorkOrder pdWorkOrder;
	private PDDeliveryVariations pdDeliveryVariations;
	private PDDeliveryScan pdDeliveryScan;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDUniqueItemRoute pdUniqueItemRoute;
	private PDRouteControlBulkPackStop pdRouteControlBulkPackStop;
	private PDBagTag pdBagTag;
	private PDTruck pdTruck;
	private PDStockQuantity pdStockQuantity;
	private StockRoomService stockRoomService;
	private PDStockTransaction pdStockTransaction;
	
	/**
	 * Moves the stops to the route control of the given route and date.
	 * @return true if any work orders or packing notes are linked to the moved stops
	 * @throws ServerArchipelException
	 */
	public boolean moveStopsAndCheckIfExistsAnyLinkedPNsOrWOs( List<Stop> oldStopsPar, long destDateL, Route newRoute,  int oldRouteControlPackingStatus, long oldDateL, long sourceStockRoomLocID, long targetStockRoomLocID ) throws ServerArchipelException
	{ 
		Date drivingDate = ABSDateUtils.fromLongToDate(destDateL);
		Date oldDate = ABSDateUtils.fromLongToDate(oldDateL);
		
		RouteControl destRc = pdRouteControl.getRouteControlForRouteAndDate(newRoute.getID(), drivingDate);

		DTOMoveStop dtoProcessMovedStop  = new DTOMoveStop(oldDate, drivingDate, destRc, sourceStockRoomLocID, targetStockRoomLocID);
		Map<Long, List<DTONumber>> stopWOIDsMap = new HashMap<Long, List<DTONumber>>(); 
		Map<Long, List<Long>> stopPNIDsMap = new HashMap<Long, List<Long>>(); 
		
		if( hasModule(ABSModules.WASHROOM ) || hasModule(ABSModules.TRADE) )
		{
			// Both maps are keyed by stop ID; moveStop looks each stop up and receives null when a
			// stop has no linked orders or notes.
			stopWOIDsMap = pdWorkOrder.getMountingAndSalesOrdersPerStop(oldStopsPar); 
			stopPNIDsMap = pdPackingNote.getPackingNotesPerStop(oldStopsPar);
		}
		
		moveStops( oldStopsPar, oldRouteControlPackingStatus, dtoProcessMovedStop, stopWOIDsMap, stopPNIDsMap );
		
		// True when either map holds any stop, which can only happen if the washroom or trade
		// module filled them; otherwise both maps stay empty and this returns false.
		return !stopWOIDsMap.isEmpty() || !stopPNIDsMap.isEmpty();
	}


	//TODO: check if routeControl is same here !! otherwise only proces first one !
	private void moveStops( List<Stop> originalStops, int packingStatus, DTOMoveStop dtoProcessMovedStop, Map<Long, List<DTONumber>> stopWOIDsMap, Map<Long, List<Long>> stopPNIDsMap ) throws ServerArchipelException
	{
		for ( Stop stop : originalStops )
			moveStop( stop, dtoProcessMovedStop, stopWOIDsMap.get(stop.getID()), stopPNIDsMap.get(stop.getID()) );
		
		DTORouteControlPackingStatus dtoPackingStatus = pdRouteControl.updateRouteControlPackingStatus( dtoProcessMovedStop.getDestinationRouteControl() );
		
		// Only when the moved-out source was status 2 and the destination has nothing in progress,
		// packed or processed after the recount is the destination forced to 2; a status of 1 or
		// -1 after the update is overridden in that case.
		if( packingStatus == 2 && dtoPackingStatus != null && ( dtoPackingStatus.getPackingStatusAfterUpdate() == 1 || dtoPackingStatus.getPackingStatusAfterUpdate() == -1 ) &&
			dtoPackingStatus.getCountStatusInProgress() == 0 && dtoPackingStatus.getCountStatusPacked() == 0  	&&	dtoPackingStatus.getCountStatusProcessed() == 0 )
			pdRouteControl.updateColumn("ROUTECONTROL", "PACKINGSTATUS", dtoProcessMovedStop.getDestinationRouteControl().getID(), Integer.valueOf(2), 2);
		
		//update if stop was last one
		//the updating of the packing status for the destination RC was already done for 3 cases (moving/cancel/activate)
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop( originalStops.get(0).getRouteControl(), false );
	}

	 
	// for 1 stop
	private void moveStop( Stop originalStop, DTOMoveStop dtoProcessMovedStop, List<DTONumber> stopWOIDs, List<Long> stopPNIDs ) throws ServerArchipelException
	{
		RouteControl destRc = dtoProcessMovedStop.getDestinationRouteControl();
		
		// The copy must be created first because its new ID is needed by every later update that
		// repoints records from the old stop.
		Stop newStop = createNewStop(destRc, originalStop);
		
		// Marks the original as moved out (status 2) and links it to the copy, so the copy's ID
		// must already exist.
		updateOldStop(originalStop, newStop);
		
		pdStraightEvenReturn.updateRecordsForMoveStop(originalStop.getID(), newStop.getID());
		// The returned packing note IDs are reused below to repoint unique items per packing note;
		// a null result skips that step.
		ArrayList<Long> packingNotesUpdated = pdDeliveryHistory
				.updateDeliveryHistoryForRouteStop(originalStop.getID(),
						dtoProcessMovedStop.getDestinationDate());
		if (hasModule(ABSModules.WASHROOM) || hasModule(ABSModules.TRADE)) {
			pdWorkOrder.updateMountingAndSalesOrdersForMovedStop(originalStop
					.getRouteControl().getID(), originalStop.getID(),
					destRc, newStop.getID());
		}
		pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop(
				originalStop.getID(), dtoProcessMovedStop
						.getDestinationDate());
		//the driving date is updated on WO and PN for this Stop
		pdPackingNote.updatePackingNotesForMoveStop(originalStop.getID(), newStop.getID(), destRc, 0, dtoProcessMovedStop.getDestinationDate());		

		pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(originalStop
				.getID(), destRc.getID());

		if (hasModule(ABSModules.PWBBASIS) && getBooleanSettingValue("PWBSCANBYROUTE"))
			pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(
					originalStop.getID(), newStop.getID(), destRc, 0 , dtoProcessMovedStop.getDestinationDate());
		
		// Unique items are first repointed as a whole, then with -1, then once per updated packing
		// note, all to the same new route and stop.
		if (getIntSettingValue("DELIVERYDETERMINATION") == 1) {
			pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(
					originalStop.getID(), true, destRc.getRoute().getID(),
					newStop.getID(), destRc.getDrivingDate(), true);
			pdUniqueItemRoute.updateUniqueItemsForMoveStop(originalStop
					.getID(), -1, destRc.getRoute().getID(), newStop.getID(),
					destRc.getDrivingDate());

			if (packingNotesUpdated != null) {
				for (Long pnId : packingNotesUpdated) {
					pdUniqueItemRoute.updateUniqueItemsForMoveStop(originalStop
							.getID(), pnId.longValue(), destRc.getRoute().getID(),
							newStop.getID(), destRc.getDrivingDate());
				}
			}
		}
		// Delivery Variations ::

		if (getIntSettingValue("DELVARDATEDETERMINATION") == 1
				&& ABSDateUtils.compareSQLDates(dtoProcessMovedStop
						.getOriginalRCDrivingDate(), dtoProcessMovedStop
						.getDestinationDate()) != 0)
			pdDeliveryVariations
					.updateNotProcessedDeliveryVariationsForMoveStop(
							originalStop.getID(), dtoProcessMovedStop
									.getDestinationDate(),
							dtoProcessMovedStop.getOriginalRCDrivingDate());


		if (hasModule(ABSModules.BULKPACKINGASSISTANT)
				&& getIntSettingValue("BPAPACKBYSTOP") > 0)
			pdRouteControlBulkPackStop
					.moveRouteControlBulkPackStopToAnotherStop(originalStop,
							newStop);

		if (hasModule(ABSModules.BAGTAGS))
			pdBagTag.updateBagTagsForMoveStop(originalStop, newStop);
		
		// Stock is moved between truck stockrooms only with the washroom module, using the order
		// and note IDs collected before the move.
		if (hasModule(ABSModules.WASHROOM))
			updateStockQuantitiesForPickLists( dtoProcessMovedStop.getDestinationDate(), dtoProcessMovedStop.getSourceStockroomLocID(), dtoProcessMovedStop.getTargetStockroomLocID(), stopPNIDs, stopWOIDs );
	}


	//store old stop
	private void updateOldStop(Stop originalStop, Stop newStop)
			throws ServerArchipelException {
		//status is Moved Out
		originalStop.setMoveToStop(newStop);
		originalStop.setStatus(2);
		pdStop.store(originalStop);
	}

	//create new "moved in" stop
	private Stop createNewStop(RouteControl destRc, Stop originalStop)
			throws ServerArchipelException {
		Stop newStop = (Stop) originalStop.makeCopy();
		// Status 3 marks the copy as moved in; stop number 0 and cleared times and reason code
		// start it fresh on the destination route control.
		newStop.setStatus(3);
		newStop.setRouteControl(destRc);
		newStop.setStopNumber(0);
		newStop.setArrivalTime(null);
		newStop.setDepartureTime(null);
		newStop.setReasonCode(null);
		newStop.setEmailStatusCNTUsageRpt(0);
		newStop.setID(pdStop.create(newStop));
		return newStop;
	}

	public void cancelStop(long stopID, boolean reactivateStop)throws ServerArchipelException
	{
		Stop originalStop = new Stop(stopID);
		pdStop.loadInfo(originalStop);

		// Status 0 and 4 are cancelled directly; every other status is treated as moved in, which
		// needs a move-out stop.
		if (originalStop.getStatus() == 0 || originalStop.getStatus() == 4)
			cancelStopWithStatusNormalOrInactive(originalStop);
		
		else
			cancelStopWitStatusMovedIn(reactivateStop, originalStop);

		// Bag tags are repointed after the cancel so the search for the next available stop no
		// longer finds the cancelled one.
		if (hasModule(ABSModules.BAGTAGS)) updateBagTags(originalStop);
	}


	/**
	 *  Update the bag tags that are linked to this stop to point to the next available stop
	 *  for this customer and delivery point,
	 * 	or set as empty if there is no such stop.
	 *  
	 * @param stopToCancel
	 * @throws ServerArchipelException
	 */
	private void updateBagTags( Stop stopToCancel ) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("STOP", 1, stopToCancel.getID(), 9);
		List<BagTag> bagTags = pdBagTag.getCollection(sc);
		for (BagTag bagTag : bagTags) {
			pdDistributionPoint.loadRelatedInfo( bagTag.getDistributionPoint() );
			// Reloaded per bag tag so the driving date used for the next-stop search is filled in.
			pdRouteControl.loadInfo( stopToCancel.getRouteControl());
			Stop nextStop = pdStop.getNextAvailableStopForCustomerForDate(
					stopToCancel.getCustomer().getID(), stopToCancel.getRouteControl().getDrivingDate(),
					bagTag.getDistributionPoint().getDeliveryPoint()
							.getID());
			// An ID of 0 means no later stop exists, so route, stop and planned date are cleared
			// rather than left on the cancelled stop.
			if (nextStop.getID() == 0) {
				bagTag.setRoute(null);
				bagTag.setStop(null);
				bagTag.setPlannedDeliveryDate(null);
				pdBagTag.store(bagTag);
			} else {
				bagTag.setRoute(nextStop.getRouteControl().getRoute());
				bagTag.setStop(nextStop);
				bagTag.setPlannedDeliveryDate(nextStop.getRouteControl()
						.getDrivingDate());
				pdBagTag.store(bagTag);
			}
		}
	}

	//original stop has status "moved in"
	private void cancelStopWitStatusMovedIn( boolean reactivateStop, Stop originalStop ) throws ServerArchipelException
	{
		long originalStopId = originalStop.getID();
		originalStop.setMoveOutStop(pdStop.getMoveOutStop(originalStopId));
		
		// Without a move-out stop nothing is cancelled and the route control packing status is not
		// touched.
		if (originalStop.getMoveOutStop() == null) //error! no stop !
			return;
		
		if (!reactivateStop) 
			cancelStopWitoutReactivation( originalStop );
		
		 else
			cancelStopWithReactivation( originalStop );
		
		// Resetting the packing status to 0 before the recount lets the recount start from an
		// unpacked route control.
		originalStop.getRouteControl().setPackingstatus( 0 );
		
		//update new route control here
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop( originalStop.getRouteControl(), false );
	}
	
	
	// TODO: Add exceptionHandler.handle for each exception.
	private void cancelStopWithReactivation( Stop stopMovedToCancel ) throws ServerArchipelException
	{
		long originalStopId = stopMovedToCancel.getID ();
		Stop stopMovedFrom = stopMovedToCancel.getMoveOutStop();
		
		// If the source was itself moved in from an earlier stop, it goes back to moved in (3)
		// keeping that link; otherwise it returns to normal (0).
		Stop movedOutStop = pdStop.getMoveOutStop(stopMovedFrom.getID());
		
		if (movedOutStop != null)
		{
			stopMovedFrom.setStatus(3);
			stopMovedFrom.setMoveOutStop(movedOutStop);
		}
		else
			stopMovedFrom.setStatus(0);
		
		stopMovedFrom.setMoveToStop(null);
		pdStop.store(stopMovedFrom);
		// Loaded so the driving date and route of the reactivated stop are available to the
		// updates that follow.
		pdRouteControl.loadInfo(stopMovedFrom.getRouteControl());
		pdStraightEvenReturn.updateRecordsForMoveStop(originalStopId, stopMovedFrom.getID());
		
		pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(originalStopId, stopMovedFrom.getRouteControl().getID());
		
		Date originalDeliveryDate = stopMovedFrom.getRouteControl().getDrivingDate();

		ArrayList<Long> packingNotesUpdated = pdDeliveryHistory.updateDeliveryHistoryForRouteStop( stopMovedToCancel.getID(), originalDeliveryDate );
		
		if (getIntSettingValue("DELIVERYDETERMINATION") == 1) {
			// update unique items back to the moved from stop (new status
			// back to normal).
			// update with -1 all the unique items linked to old stop.
			long originalRouteid = stopMovedFrom.getRouteControl().getRoute().getID();
			long originalStopid = stopMovedFrom.getID();
			pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(
					originalStopId, true, originalRouteid, originalStopid,
					originalDeliveryDate, true);
			// update all the unique items that were cancelled after the
			// cancellation of the stop which are not valid anymore.
			pdUniqueItemRoute
					.updateUniqueItemsForMoveStop(originalStopId, -1,
							originalRouteid, originalStopid,
							originalDeliveryDate);
			// subsequently update the PNs with original extra stripping.
			if (packingNotesUpdated != null) {
				for (Long pnId : packingNotesUpdated) {
					pdUniqueItemRoute
							.updateUniqueItemsForMoveStop(originalStopId,
									pnId.longValue(), originalRouteid,
									originalStopid, originalDeliveryDate);
				}
			}
		}

		pdDeliveryVariations.updateProcessedDeliveryVariationsForMoveStop( originalStopId, stopMovedFrom.getRouteControl().getDrivingDate());
		
		pdPackingNote.updatePackingNotesForMoveStop(originalStopId, stopMovedFrom.getID(), stopMovedFrom.getRouteControl(), stopMovedFrom.getStopNumber(), stopMovedFrom.getRouteControl().getDrivingDate());

		if (hasModule(ABSModules.PWBBASIS) && getBooleanSettingValue("PWBSCANBYROUTE"))
			pdClientDeliveryNote.updateClientDeliveryNotesForMoveStop(originalStopId,stopMovedFrom.getID(),stopMovedFrom.getRouteControl(), stopMovedFrom.getStopNumber(),stopMovedFrom.getRouteControl().getDrivingDate());

		// With the washroom module, pick list stock goes back from the cancelled stop's truck
		// stockroom to the reactivated stop's truck stockroom, so both trucks are loaded first.
		if (hasModule(ABSModules.WASHROOM)){
			pdRouteControl.loadDetails(stopMovedFrom.getRouteControl());
			pdRouteControl.load(stopMovedToCancel.getRouteControl());
			List<Long> pnIDs = pdPackingNote.getPackingNotesToMove(stopMovedFrom.getID());
			List<DTONumber> woIDs = pdWorkOrder.updateMountingAndSalesOrdersToMove(stopMovedToCancel.getRouteControl().getID(), stopMovedToCancel.getID(),
					stopMovedFrom.getRouteControl(), stopMovedFrom.getID());
			
			pdTruck.loadInfo(stopMovedToCancel.getRouteControl().getTruck());
			pdTruck.loadInfo(stopMovedFrom.getRouteControl().getTruck());
			
			updateStockQuantitiesForPickLists( stopMovedFrom.getRouteControl().getDrivingDate(), stopMovedToCancel.getRouteControl().getTruck().getStockRoomLocation().getID(),
					stopMovedFrom.getRouteControl().getTruck().getStockRoomLocation().getID(), pnIDs, woIDs );

		}else
			pdWorkOrder.updateWorkOrdersForMoveStop( originalStopId, stopMovedFrom.getID(), stopMovedFrom.getRouteControl(), stopMovedFrom.getStopNumber(), stopMovedFrom.getRouteStop() == null ? -1 : stopMovedFrom.getRouteStop().getID());
		
		// reload the driving date of the route control of the cancelled stop
		Object orvdate = pdRouteControl.selectOneColumnGeneric("select drivingDate from routeControl where routeControl_id = " + stopMovedToCancel.getRouteControl().getID());
		stopMovedToCancel.getRouteControl().setDrivingDate ( orvdate instanceof Timestamp ? ABSDateUtils.fromTimestampToDate((Timestamp) orvdate) : (Date) orvdate );
		
		// Only the day is compared, so a change of time within the same date does not touch the
		// not-processed variations.
		if (ABSDateUtils.compareSQLDates(stopMovedFrom.getRouteControl().getDrivingDate(), stopMovedToCancel.getRouteControl().getDrivingDate()) != 0) //yyyy-mm-dd
			pdDeliveryVariations.updateNotProcessedDeliveryVariationsForMoveStop(stopMovedToCancel.getID(),stopMovedFrom.getRouteControl().getDrivingDate(),stopMovedToCancel.getRouteControl().getDrivingDate());

		// TODO: Shall be moved to rules table, so that it can be extended by
		// setting a rule
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(stopMovedFrom.getRouteControl(), true);
		
		if (hasModule(ABSModules.BULKPACKINGASSISTANT) && getIntSettingValue("BPAPACKBYSTOP") > 0)
			pdRouteControlBulkPackStop.moveRouteControlBulkPackStopToAnotherStop(stopMovedToCancel, stopMovedFrom);
		
		// Removal comes last, after every record linked to the moved-in stop has been pointed back
		// to the reactivated stop.
		pdStop.remove(originalStopId); // Confirm? 
	}

	/**
	 * To cancel a stop with "moved in" status without reactivating the move-out (original) stop; the original stop is cancelled too.
	 *
	 */
	private void cancelStopWitoutReactivation( Stop stopMovedToCancel ) throws ServerArchipelException
	{
		long originalStopId = stopMovedToCancel.getID(); 
		Stop originalStop = stopMovedToCancel.getMoveOutStop(); 
		
		// The move-out stop loses its link and becomes cancelled (status 1) since it is not
		// reactivated.
		originalStop.setMoveToStop(null);
		originalStop.setStatus(1);
		pdStop.store(originalStop);
		pdStraightEvenReturn.updateRecordsForCancelStop(originalStopId);
		pdPackingNote.updatePackingNotesForCancelStop(originalStopId);


		// -1 as route control detaches the delivery scans from any route control.
		pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(originalStopId,-1);

		if (hasModule(ABSModules.PWBBASIS) && getBooleanSettingValue("PWBSCANBYROUTE")) 
			pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(originalStopId);
		
		if (getIntSettingValue("DELIVERYDETERMINATION") == 1)
			pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(originalStopId, false, -1, -1, null, false);
		
		pdWorkOrder.updateWorkOrdersForCancelStop(originalStopId);
		// The moved-in stop is removed after its linked records were cancelled.
		pdStop.remove(originalStopId); // Confirm? 
	}

	private void cancelStopWithStatusNormalOrInactive( Stop originalStop ) throws ServerArchipelException
	{
		long originalStopId = originalStop.getID(); 
		
		// Status 1 marks the stop as cancelled; the stop row is kept, unlike the moved-in cases.
		originalStop.setStatus(1);
		pdStop.store(originalStop);

		pdStraightEvenReturn.updateRecordsForCancelStop(originalStopId);
		pdPackingNote.updatePackingNotesForCancelStop(originalStopId);
		pdDeliveryScan.updateDeliveryScansForCancelOrMoveStop(originalStopId,-1);

		if (hasModule(ABSModules.PWBBASIS) && getBooleanSettingValue("PWBSCANBYROUTE")) 
			pdClientDeliveryNote.updateClientDeliveryNotesForCancelStop(originalStopId);
		
		if (getIntSettingValue("DELIVERYDETERMINATION") == 1)
			pdUniqueItemRoute.updateUniqueItemsForCancelOrMoveStop(originalStopId, false, -1, -1, null, false);
		
		pdWorkOrder.updateWorkOrdersForCancelStop(originalStopId);
		

		// Packing status is reset to 0 before the recount for the route control that lost the
		// stop.
		originalStop.getRouteControl().setPackingstatus( 0 );
		//TODO: update new route control here
		
		pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop( originalStop.getRouteControl(), false );
		
	}
	
	/**
	 * This method calls its equivalent for the stop packing
	 * and adds the move and demove of the movement to the stock note quantity and to the stock transactions
	 * @param destDate
	 * @param sourceStockRoomLocID
	 * @param targetStockRoomLocID
	 * @param pnIDs
	 * @param woIDs
	 * @throws ServerArchipelException
	 */
	private void updateStockQuantitiesForPickLists( Date destDate, long sourceStockRoomLocID, long targetStockRoomLocID, List<Long> pnIDs, List<DTONumber> woIDs ) throws ServerArchipelException
	{
		//for each WO decrease the source truck (based on the order)
		if (woIDs != null && !woIDs.isEmpty())
		{
			for (DTONumber wo: woIDs) 
				processPickListLinesToMove( wo.getID(), (int) wo.getNumber(), sourceStockRoomLocID, targetStockRoomLocID, false, destDate );
		}
		
		//for each PN decrease the source truck (based on the order)
		if (pnIDs != null && !pnIDs.isEmpty())
			for (Long pnId: pnIDs) 
				processPickListLinesToMove(	pnId, 90, sourceStockRoomLocID, targetStockRoomLocID, true, destDate );
	}

	/**
	 * for Move stop only, for each product (qty = ALL) position
	 * @param ID
	 * @param origin
	 * @param sourceStockRoomLocID
	 * @param targetStockRoomLocID
	 * @param packingnote
	 * @param destDate
	 * @throws ServerArchipelException 
	 */
	public void processPickListLinesToMove( long ID, int origin, long sourceStockRoomLocID, long targetStockRoomLocID, boolean packingnote, Date destDate ) throws ServerArchipelException
	{
		long reasoncodeID = getReasonCodeID();
		long sourceStockRoomID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", "STOCKROOM_ID", sourceStockRoomLocID );
		long targetStockRoomID = HelperService.getIDByCode("STOCKROOMLOCATION", "STOCKROOMLOCATION_ID", "STOCKROOM_ID", targetStockRoomLocID );
		List<DTOPickListLineDetailsForMovingStop> lines = null; 
		
		// Within one stockroom the target reservation is the source one, so -1 is passed on to
		// mark that no target reservation has to be found or created.
		if (sourceStockRoomID == targetStockRoomID) //same location, only update source quantity
		{
			lines = pdStockQuantity.getPickListLinesToMoveInSameStockroom( ID, origin, packingnote );
			targetStockRoomID = -1; 
		}else
			lines = pdStockQuantity.getPickListLinesToMoveInDifferentStockroom( ID, origin, packingnote );
		
		for( DTOPickListLineDetailsForMovingStop pickListLine: lines )
		{
			// Decrease, target lookup and increase run in this order per line; the increase needs
			// the target reservation ID set in between.
			decreaseSourceTruckStockPerProduct( sourceStockRoomLocID, targetStockRoomLocID, destDate, pickListLine, reasoncodeID );
			
			// check if the product already exists on the other stockroom
			pickListLine.setTargetStockReservationPerGradeId( selectOrCreateTargetStockReservationPerGrade( targetStockRoomID, pickListLine ) );
			
			// increase it , if the product is not found then create it
			increaseTargetTruckStockPerProduct( sourceStockRoomLocID, targetStockRoomLocID, destDate, pickListLine, reasoncodeID );
		}
	}
	
	
	/**
	 * to decrease the Source truck stock quantity per product and to insert a new stock transaction history record
	 * if there is already a stock transaction for the same transaction, the same stockReservationPerGrade_ID and 
	 *    same stockRoomLocations it will be cancelled first/or then created a new stock reservation to compensate 
	 *    for the stock quantity set of the moving/cancellation stop. 
	 * @param sourceStockRoomLocID
	 * @param pickListLine
	 * @throws ServerArchipelException 
	 */
	public void decreaseSourceTruckStockPerProduct( long sourceStockRoomLocID, long targetStockRoomLocID, Date destDate, DTOPickListLineDetailsForMovingStop pickListLine, long reasoncodeID ) throws ServerArchipelException
	{
		DTOStockTransaction dtoStockTransaction = new DTOStockTransaction();
		dtoStockTransaction.setStockReservationPerGradeID(pickListLine.getSourceStockReservationPerGradeId());
		dtoStockTransaction.setTransactionDate(destDate);
		dtoStockTransaction.setReasonCodeID(reasoncodeID);
		dtoStockTransaction.setTransactionTypeID(493L);
		dtoStockTransaction.setUnique(pickListLine.getStockType() == 2 ? true : false);
		dtoStockTransaction.setFromStockRoomLocationID(sourceStockRoomLocID);
		dtoStockTransaction.setToStockRoomLocationID(targetStockRoomLocID);

		// Any earlier transaction with the same reservation, type and stockroom locations is
		// deleted first, so repeating a move replaces rather than doubles the history.
		pdStockTransaction.deleteAlreadyCreatedStockTransaction( dtoStockTransaction );

		pdStockQuantity.decreaseSourceTruckStockQuantityPerProduct( sourceStockRoomLocID, pickListLine );

		// The quantity is negated for the outgoing booking; stock type 2 marks unique items.
		long stocktransactionID = stockRoomService.createOrStoreStockTransaction( pickListLine.getSourceStockReservationPerGradeId(), reasoncodeID, -1L * pickListLine.getQtyToMove(), 
				pickListLine.getStockType() == 2 ? true : false, 493L, false, destDate, new Timestamp(System.currentTimeMillis()), //TAKE REFERENCE DATE FROM STOP OR WO 
				sourceStockRoomLocID, targetStockRoomLocID, -1, "" );
		
		pdStockTransaction.updateStockTransaction(stocktransactionID, 493L, pickListLine.getSourceStockReservationPerGradeId());
	}
	
	/**
	 * if -1 then the source stock reservation per grade is taken, else it is searched or created
	 * @param targetStockRoomID
	 * @param pickListLine
	 * @return
	 * @throws ServerArchipelException 
	 */
	private long selectOrCreateTargetStockReservationPerGrade( long targetStockRoomID, DTOPickListLineDetailsForMovingStop pickListLine ) throws ServerArchipelException
	{
		if (targetStockRoomID == -1)
			return pickListLine.getSourceStockReservationPerGradeId();
		else
		{
			//1. check if there is an existing stockdefinitionperitem and stockreservationpergrade and get the stockreservationperg_id ID
			// 		if not found then   add a new stockdefinitionperitem and stockReservationPerGrade for products insertion.
			//2. check if there is an existing target stock Reservation
			long stockDefPerItemID = stockRoomService.createOrGetStockDefinitionPerItem( targetStockRoomID, pickListLine.getStockReservationPerGradeInfo().getProductID(), 
					pickListLine.getStockReservationPerGradeInfo().getSizeDefinitionID(), pickListLine.getStockReservationPerGradeInfo().getCustomerID() , "Y".equals(pickListLine.getStockReservationPerGradeInfo().getCustomerOwned()), true,
							pickListLine.getStockReservationPerGradeInfo().getDefaultSupplierId() );
			// A non-positive stock definition ID yields -1 as target reservation without creating
			// one.
			if (stockDefPerItemID <= 0)
				return -1;
			else
				return stockRoomService.createOrGetStockReservationPerGrade( stockDefPerItemID, pickListLine.getStockReservationPerGradeInfo().getQualityGradeID(), true );
		}
	}

	/**
	 * to Increase the target truck stock quantity per product and to insert a new stock transaction history record
	 * if there is already a stock transaction for the same transaction, the same stockReservationPerGrade_ID and 
	 *    same stockRoomLocations it will be cancelled first/or then created a new stock reservation to compensate 
	 *    for the stock quantity set of the moving/cancellation stop. 
	 * @param sourceStockRoomLocID
	 * @param pickListLine
	 * @throws ServerArchipelException 
	 */
	public void increaseTargetTruckStockPerProduct(long sourceStockRoomLocID, long targetStockRoomLocID, Date destDate, DTOPickListLineDetailsForMovingStop pickListLine, long reasoncodeID ) throws ServerArchipelException 
	{
		pdStockQuantity.increaseTargetTruckStockQuantityPerProduct( targetStockRoomLocID, pickListLine );

		// one second later than the decreasing transaction
		long stocktransactionID = stockRoomService.createOrStoreStockTransaction( pickListLine.getTargetStockReservationPerGradeId(), reasoncodeID, pickListLine.getQtyToMove(), 
				pickListLine.getStockType() == 2 ? true : false, 493L, false, destDate, new Timestamp(System.currentTimeMillis() + 1000L),
				sourceStockRoomLocID, targetStockRoomLocID, -1, "" );
		
		pdStockTransaction.updateStockTransaction(stocktransactionID, 493L, pickListLine.getTargetStockReservationPerGradeId());
	}
	
	/**
	 * Returns -1 when the setting or its reason code cannot be read; the error is logged and stock
	 * moves go on with -1.
	 */
	private long getReasonCodeID() throws ServerArchipelException
	{
		String reasoncode = null;
		try
		{
			reasoncode = getStringSettingValue("REASONCODEMOVETRUCKSTOCK");
		}catch(Exception ex)
		{
			ExceptionHandlerServer.addToLog("Error when determine reasoncode based on REASONCODEMOVETRUCKSTOCK system setting for plantID = " + 
				ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID() + " please check !");
			
			ExceptionHandlerServer.handle(ex);
			
			return -1;
		}

		try
		{
			return HelperService.getIDByCode( "REASONCODE", "CODE", "REASONCODE_ID", reasoncode );
			
		}catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex, "Error when determine reasoncode based on REASONCODEMOVETRUCKSTOCK system setting for plantID = " + 
				ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID() + " please check !");
			
			return -1;
		}
	}

}
