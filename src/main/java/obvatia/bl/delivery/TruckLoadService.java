/*
 * Backs the truck load manager: moving packing notes onto or off route controls, listing routes
 * with a derived status, reopening a closed truck, adding container tare weights and editing route
 * details. Linking groups the chosen packing notes by delivery point and finds or creates a stop
 * for each. It then widens each set with other packing notes that share containers on the same
 * original route control and updates the moved-in and moved-out counters. Unlinking follows the
 * same widening path with route control ID 0, which selects the moved-out-only counter update. A
 * route's status is not read from storage; it is derived in memory from start times, truck load
 * status and packing status.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.message.MessageService;
import obvatia.bl.truckload.TruckLoadRouteStatus;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.DeliveryNoteDetailsForMoveContainer;
import obvatia.rest.client.dtos.truckload.EditedRouteDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TruckLoadService extends GenericService {

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private MessageService messageService;
    private PDStop pdStop;
    private PDPackingNote pdPackingNote;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private PDTruckLoad pdTruckLoad;
    private PDRouteControl pdRouteControl;
    private PDBagTag pdBagTag;
    private PDPackingNoteContainer pdPackingNoteContainer;

    public void linkPackingNoteToRouteMultipleSelection(List<Long> packingNoteIDs, long routeControlID) throws ServerArchipelException {
        List<PackingNote> packingNotesList = pdPackingNote.getPackingNotesWithDeliveryPoints(packingNoteIDs);
        // Notes are grouped by their DeliveryPoint object. Each group gets one stop and is linked
        // separately, so notes for different delivery points on the same route land on different
        // stops.
        Map<DeliveryPoint, List<PackingNote>> groupedPackingNotesByDeliveryPoint = packingNotesList.stream().collect(Collectors.groupingBy(PackingNote::getDeliveryPoint));
        for (Map.Entry<DeliveryPoint, List<PackingNote>> entry : groupedPackingNotesByDeliveryPoint.entrySet()) {
            DeliveryPoint deliveryPoint = entry.getKey();
            Stop stop = determineStopWhenMultipleSelection(deliveryPoint.getID(), deliveryPoint.getCustomer(), routeControlID);
            linkPackingNotesToRoute(routeControlID, entry.getValue(), stop);
        }
    }

    /**
     * Reuses the stop the query finds for this delivery point, customer and route control; a new
     * stop is created only when none is returned.
     */
    private Stop determineStopWhenMultipleSelection(long deliveryPointID, Customer customer, long routeControlID) throws ServerArchipelException {
        Stop stop = pdStop.getStopToMovePackingNoteToRouteControlMultipleSelection(deliveryPointID, customer.getID(), routeControlID);
        if (stop == null) {
            stop = createStopWhenMultipleSelection(deliveryPointID, customer, routeControlID);
        }
        return stop;
    }

    /**
     * The new stop gets fixed field values, except the delivery fee, which comes from the
     * CHARGEDELIVERYFEE integer setting. It is persisted before being returned, and the same
     * instance is then passed to the link call.
     */
    private Stop createStopWhenMultipleSelection(long deliveryPointID, Customer customer, long routeControlID) throws ServerArchipelException {
        Stop stop = new Stop();
        stop.setRouteControl(new RouteControl(routeControlID));
        stop.setCustomer(customer);
        stop.setRouteListInstructions(null);
        stop.setStatus(0);
        stop.setDeliveryFee(systemSettingsAndModulesMgr.getIntSettingValue("CHARGEDELIVERYFEE"));
        stop.setContainerNumber(null);
        stop.setServices(0);
        stop.setUnloadingStatus(1);
        stop.setSortingStatusBag(1);
        stop.setScrutinyStatus(11);
        stop.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
        stop.setStopType(4);
        stop.setEmailStatusCNTUsageRpt(0);
        pdStop.create(stop);
        return stop;
    }

    private void linkPackingNotesToRoute(long routeControlID, List<PackingNote> packingNotesList, Stop stop) throws ServerArchipelException {
        // The IDs to link include the selected notes plus other notes that share their containers
        // on the same original route control.
        List<Long> allPackingNoteListToBeLinkedToRoute = determinePackingNotesToBeLinkedOrUnlinkedToRoute(routeControlID, packingNotesList);
        pdPackingNote.linkPackingNotesToRouteAndStop(allPackingNoteListToBeLinkedToRoute, routeControlID, stop);
    }

    public void unlinkPackingNoteFromRoute(List<Long> packingNoteIDList) throws ServerArchipelException {
        List<PackingNote> packingNotesList = pdPackingNote.getPackingNotesWithDeliveryPoints(packingNoteIDList);
        // Route control ID 0 tells the shared helper that this is an unlink, so only moved-out
        // counters change.
        List<Long> allPackingNoteListToBeUnlinkedFromRoute = determinePackingNotesToBeLinkedOrUnlinkedToRoute(0L, packingNotesList);
        pdPackingNote.unlinkPackingNoteFromRoute(allPackingNoteListToBeUnlinkedFromRoute);
    }

    /**
     * Groups the notes by their current route control and collects the selected IDs plus notes
     * sharing containers on that route control. Counters are updated with the selected IDs only,
     * not the extra ones. Example: notes 11 and 12 on route control 5 and note 13 on route control
     * 7 form two groups, each updating its own source counters.
     */
    private List<Long> determinePackingNotesToBeLinkedOrUnlinkedToRoute(long routeControlID, List<PackingNote> packingNotesList) throws ServerArchipelException {
        // Every note needs a non-null route control here, though its ID may be 0;
        // updateNrContainersMoved treats 0 as "not on a route".
        Map<Long, List<Long>> packingNotesByOriginalRouteControl = packingNotesList.stream().collect(Collectors.groupingBy(pn -> pn.getRouteControl().getID(), Collectors.mapping(PersistentObject::getID, Collectors.toList())));
        List<Long> allPackingNoteList = new ArrayList<>();
        for (Map.Entry<Long, List<Long>> entry : packingNotesByOriginalRouteControl.entrySet()) {
            long originalRouteControlID = entry.getKey();
            List<Long> packingNoteListWithSameRC = getPackingNotesToBeLinkedToRouteControl(entry.getValue(), originalRouteControlID);
            allPackingNoteList.addAll(packingNoteListWithSameRC);
            if (routeControlID > 0) {
                updateNrContainersMoved(routeControlID, entry.getValue(), originalRouteControlID);
            } else {
                pdRouteControlExtraInfo.updateNrContainersMovedOut(entry.getValue(), originalRouteControlID);
            }
        }
        return allPackingNoteList;
    }

    public Map<String, List<PackingNote>> getAdditionalPackingNoteAndContainers(List<Long> packingNoteIDList) throws ServerArchipelException {
        // The original route control is taken from the first ID alone, so the list must be
        // non-empty, and the call assumes all notes share it.
        long originalRouteControlID = getOriginalRouteControlID(packingNoteIDList.get(0));
        // A minimum delivery date is fetched only when the notes are currently on a route;
        // otherwise null is passed on.
        Date minDeliveryDate = originalRouteControlID > 0 ? pdTruckLoad.getMinDeliveryDate(packingNoteIDList) : null;
        return pdPackingNote.getAdditionalPackingNoteContainers(packingNoteIDList, originalRouteControlID, minDeliveryDate);
    }

    private List<Long> getPackingNotesToBeLinkedToRouteControl(List<Long> packingNotesList, long routeControlID) throws ServerArchipelException {
        List<Long> packingNotesToBeLinkedToRC = new ArrayList<>();
        // A new list keeps the selected IDs first, followed by the other notes found on the same
        // containers and route control.
        packingNotesToBeLinkedToRC.addAll(packingNotesList);
        packingNotesToBeLinkedToRC.addAll(pdPackingNote.getOtherPackingNotesLinkedToContainerAndRouteControl(packingNotesList, routeControlID));
        return packingNotesToBeLinkedToRC;
    }

    private void updateNrContainersMoved(long routeControlID, List<Long> packingNoteIDList, long originalRouteControlID) throws ServerArchipelException {
        // Notes not yet on a route (ID 0) have no source to count as moved out; the target always
        // counts them as moved in.
        if (originalRouteControlID > 0) {
            pdRouteControlExtraInfo.updateNrContainersMovedOut(packingNoteIDList, originalRouteControlID);
        }
        pdRouteControlExtraInfo.updateNrContainersMovedIn(packingNoteIDList, routeControlID);
    }

    public List<TruckLoadRouteDetails> getRoutesDetailsPerDeliveryDay(long deliveryDateNumber, boolean showLoadedRoutes) throws ServerArchipelException {
        List<TruckLoadRouteDetails> routesInfoList = pdTruckLoad.getRoutesDetailsPerDeliveryDay(deliveryDateNumber);
        // Status is derived for every route first, because the optional filter below works on the
        // derived status.
        routesInfoList.forEach(routeDTO -> routeDTO.setStatus(calculateStatusForRoute(routeDTO)));
        if (!showLoadedRoutes) {
            // Hiding loaded routes also removes DEPARTED routes, keeping only PACKING, PACKED and
            // LOADING.
            Predicate<TruckLoadRouteDetails> wasNotLoadedYet = (routeDTO) -> (routeDTO.getStatus() != TruckLoadRouteStatus.LOADED && routeDTO.getStatus() != TruckLoadRouteStatus.DEPARTED);
            routesInfoList = routesInfoList.stream().filter(wasNotLoadedYet).collect(Collectors.toList());
        }
        return routesInfoList;
    }

    /**
     * Checks run in a fixed order, so an earlier match wins. A route control start time other than
     * -999 that differs from the route's start time means DEPARTED, even for a completed load.
     * Example: route start 800 and route control start 815 give DEPARTED. Completed gives LOADED,
     * open or closing gives LOADING, packing status 4 gives PACKED, and anything else gives
     * PACKING.
     */
    private static TruckLoadRouteStatus calculateStatusForRoute(TruckLoadRouteDetails routeDetails) {
        if (routeDetails.getRouteControlStartTime() != -999 && routeDetails.getRouteControlStartTime() != routeDetails.getRouteStartTime()) {
            return TruckLoadRouteStatus.DEPARTED;
        } else if (routeDetails.getTruckLoadStatus() == PDRouteControlExtraInfo.TRUCKLOAD_COMPLETED) {
            return TruckLoadRouteStatus.LOADED;
        } else if (routeDetails.getTruckLoadStatus() == PDRouteControlExtraInfo.TRUCKLOAD_OPEN || routeDetails.getTruckLoadStatus() == PDRouteControlExtraInfo.TRUCKLOAD_CLOSING) {
            return TruckLoadRouteStatus.LOADING;
        } else if (routeDetails.getPackingStatus() == 4) {
            return TruckLoadRouteStatus.PACKED;
        } else {
            return TruckLoadRouteStatus.PACKING;
        }
    }

    /**
     * Undoes a close: resets the extra info and sets container stays with false, the counterpart
     * of true in finishTruckLoad. The route control itself is updated only when the
     * ROUTEASSISTANTANDROID module is present.
     */
    public void reopenTruck(long routeControlID) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateRouteControlExtraInfoForReopenTruck(routeControlID);
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTANDROID)) {
            pdRouteControl.updateRouteControlForReopenTruck(routeControlID);
        }
        pdPackingNoteContainer.updateContainerStayForCloseOrReopenTruck(routeControlID, false);
    }

    public TruckLoadRouteDetails getRouteDetails(long routeControlID) throws ServerArchipelException {
        TruckLoadRouteDetails routeInfo = pdTruckLoad.getRouteDetails(routeControlID);
        // Uses the same derivation as the route list, so a single route and the list always agree
        // on status.
        routeInfo.setStatus(calculateStatusForRoute(routeInfo));
        return routeInfo;
    }

    public List<TruckLoadManagerPNContainer> getPackingNoteContainersPerRoute(long routeControlID, boolean showOnlyPacked) throws ServerArchipelException {
        List<TruckLoadManagerPNContainer> packingNoteContainersPerRoute = pdTruckLoad.getPackingNoteContainersPerRoute(routeControlID, showOnlyPacked);

        computeContainerWeight(packingNoteContainersPerRoute);

        return packingNoteContainersPerRoute;
    }

    /**
     * Adds tare weight to the rows in place. Rows with the same primary container ID get it once,
     * on the first row in list order; rows without an ID each get it. Example: two rows for
     * container "A", weights 5 and 7, tare 2, become 7 and 7.
     */
    private static void computeContainerWeight(List<TruckLoadManagerPNContainer> containerList) {
        Set<String> processedUniqueContainers = new HashSet<>();

        for (TruckLoadManagerPNContainer container : containerList) {
            if (container.getContainerPrimaryID() != null) {
                addTareWeightOncePerUniqueContainer(processedUniqueContainers, container);
            } else {
                addTareWeightForEachNonUniqueContainer(container);
            }
        }
    }

    private static void addTareWeightForEachNonUniqueContainer(TruckLoadManagerPNContainer container) {
        container.setWeight(container.getWeight() + container.getTareWeight());
    }

    private static void addTareWeightOncePerUniqueContainer(Set<String> processedUniqueContainers, TruckLoadManagerPNContainer container) {
        if (!processedUniqueContainers.contains(container.getContainerPrimaryID())) {
            container.setWeight(container.getWeight() + container.getTareWeight());
            processedUniqueContainers.add(container.getContainerPrimaryID());
        }
    }

    public DeliveryNoteDetailsForMoveContainer getDeliveryNoteDetailsForMoveContainer(List<Long> packingNoteIDList, boolean linkToRoute) throws ServerArchipelException {
        DeliveryNoteDetailsForMoveContainer deliveryNoteDetailsForMoveContainer = pdTruckLoad.getDeliveryNoteDetailsForMoveContainer(packingNoteIDList);

        // Base details and the linked-container and other-note counts come from separate queries
        // and are merged into the first result.
        DeliveryNoteDetailsForMoveContainer deliveryNoteTotalLinkedContainersAndOtherPns = getDeliveryNoteTotalLinkedContainersAndOtherPns(packingNoteIDList, linkToRoute);
        deliveryNoteDetailsForMoveContainer.setNumberOfLinkedContainers(deliveryNoteTotalLinkedContainersAndOtherPns.getNumberOfLinkedContainers());
        deliveryNoteDetailsForMoveContainer.setNumberOfOtherLinkedPackingNotes(deliveryNoteTotalLinkedContainersAndOtherPns.getNumberOfOtherLinkedPackingNotes());

        return deliveryNoteDetailsForMoveContainer;
    }

    public DeliveryNoteDetailsForMoveContainer getDeliveryNoteTotalLinkedContainersAndOtherPns(List<Long> packingNoteIDList, boolean linkToRoute) throws ServerArchipelException {
        // The list must be non-empty; only the first note's route control is used for every note
        // in the list.
        long originalRouteControlID = getOriginalRouteControlID(packingNoteIDList.get(0));
        // When linking to a route, no minimum delivery date is applied; otherwise the earliest
        // date of the given notes is used.
        Date minDeliveryDate = linkToRoute ? null : pdTruckLoad.getMinDeliveryDate(packingNoteIDList);
        return pdTruckLoad.getTotalNumberOfLinkedContainersAndOtherPNs(packingNoteIDList, minDeliveryDate, originalRouteControlID);
    }

    private static long getOriginalRouteControlID(long packingNoteID) throws ServerArchipelException {
        // Reads the route control ID stored on the packing note's row, found through its
        // PACKINGNOTE_ID.
        return HelperService.getIDByCode("PACKINGNOTE", "PACKINGNOTE_ID", "ROUTECONTROL_ID", Long.valueOf(packingNoteID));
    }

    public void updateRouteControlDetails(EditedRouteDTO editedRoute) throws ServerArchipelException {
        // Read before the update, so the bag tag and driver checks below compare against the old
        // values, not the edited ones.
        DTORouteDeliveryDateInfo dtoInitialRCInfo = pdRouteControl.getRouteInfoForRouteControl(editedRoute.getRouteControlID());
        pdRouteControl.updateRouteControlDetails(editedRoute);

        if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS)) {
            // The stored date is converted to the same long form as the edited driving date; bag
            // tags are updated only when the BAGTAGS module is present and the date really
            // changed.
            if (ABSDateUtils.fromDateToLong(dtoInitialRCInfo.getDeliveryDate()) != editedRoute.getDrivingDate()) {
                pdBagTag.updateDrivingDate(editedRoute.getRouteControlID());
            }
        }

        // A driver-change message is sent only when a driver was assigned before (number above 0)
        // and the new number differs.
        if (dtoInitialRCInfo.getDriverNumber() > 0 && dtoInitialRCInfo.getDriverNumber() != editedRoute.getDriverNumber()) {
            messageService.fillMessageDetailsForDriverChange("TruckLoadManager", editedRoute.getRouteControlID(), editedRoute.getDriverNumber());
        }
    }

}
