/*
 * Closes a route's truck load and, for the standard close, then asks the truck load assistant web
 * service to mark the route ready for transfer. closeTruckLoad first updates or creates the route
 * control extra info. finishTruckLoad then unlinks unloaded packing notes, processes unprocessed
 * delivery notes, updates container stays, records left-behind container counts and builds
 * consignment notes. Each public step is called through runThroughProxy(this) and is annotated
 * REQUIRES_NEW with doCommit, so it commits on its own and an earlier step is not undone when a
 * later one fails. When finishing fails, the truck load status is reversed in a separate call
 * before the exception goes to the handler.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.customer.Customer;
import obvatia.bl.webservices.tla.TruckLoadAssistantMobileWS;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.IABSInjectable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class TruckLoadCloseProcesses implements MethodObject, IABSInjectable {

    private PDTruckLoad pdTruckLoad;
    private PDRouteControlExtraInfo pdRouteControlExtraInfo;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private DeliveryService deliveryService;
    private PDConsignmentNote pdConsignmentNote;
    private PDPackingNoteContainer pdPackingNoteContainer;

    /**
     * Standard close: closes the load and also marks the route ready for transfer.
     */
    public TruckLoadCloseResponseDTO closeTruckLoad(long routeControlID) throws ServerArchipelException {
        return closeTruckLoad(routeControlID, true);
    }

    /**
     * Close used on the truck load assistant path: the mark-ready step is skipped, so the response
     * error code is never set here.
     */
    public TruckLoadCloseResponseDTO closeTruckLoadForTLA(long routeControlID) throws ServerArchipelException {
        return closeTruckLoad(routeControlID, false);
    }

    public TruckLoadCloseResponseDTO closeTruckLoad(long routeControlID, boolean markReadyForTransfer) throws ServerArchipelException {
        // Runs before finishing, in its own transaction, so the extra info record is already
        // committed when finishTruckLoad or the reversal at the catch acts on the same route
        // control.
        runThroughProxy(this).updateOrCreateRceiWhenClosingRoute(routeControlID);

        TruckLoadCloseResponseDTO response = new TruckLoadCloseResponseDTO();
        try {
            response.setConsNoteNumberList(runThroughProxy(this).finishTruckLoad(routeControlID));
        } catch (ServerArchipelException ex) {
            // The failed finishTruckLoad call has its own transaction, so the status change is
            // reverted in a separate one before the exception is passed on.
            runThroughProxy(this).reverseTruckLoadStatusWhenErrorDuringClosingRoute(routeControlID);
            ExceptionHandlerServer.handle(ex);
        }
        if (markReadyForTransfer) {
            try {
                TLAMarkReadyForTransferResponseDTO markReadyForTransferResponse = runThroughProxy(this).markRouteReadyForTransfer(routeControlID);
                response.setErrorCode(markReadyForTransferResponse.getErrorCode());
            } catch (ServerArchipelException ex) {
                // A failed transfer step does not undo the committed close; it is only logged and
                // reported to the caller as error code "999".
                response.setErrorCode("999");
                ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
            }
        }
        return response;
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public List<Long> finishTruckLoad(long routeControlID) throws ServerArchipelException {
        // Route info is read once and reused for the delivery date update, the left-behind
        // container counts and the consignment notes.
        RouteInfoForFinishingLoadDTO routeInfo = pdTruckLoad.getRouteInfoForFinishingLoad(routeControlID);
        pdTruckLoad.unlinkUnloadedPNFromRouteControl(routeControlID);
        pdTruckLoad.updateDeliveryDatePNFromRouteControl(routeControlID, routeInfo.getRouteControlDrivingDate());

        List<PackingNote> packingNotesNotProcessed = pdTruckLoad.getNotProcessedPackingNotesForRouteControl(routeControlID);
        for (PackingNote packingNote : packingNotesNotProcessed) {
            // The fourth argument is true only for packing notes whose origin is 3.
            deliveryService.processDeliveryNote(null, packingNote, getCurrentPlant(), (packingNote.getOrigin() == 3), true);
        }
        // Passing true selects the close behaviour; reopenTruck in TruckLoadService calls the same
        // method with false.
        pdPackingNoteContainer.updateContainerStayForCloseOrReopenTruck(routeControlID, true);

        markTruckLoadCompleted(routeControlID, routeInfo);

        // Consignment notes come last, after completion counts are stored, and their numbers
        // become the response list.
        return generateConsignmentNotes(routeControlID, routeInfo);
    }

    /**
     * Builds one consignment note per group: notes are grouped first by customer ID, then by the
     * key for that customer's level. Example: a level 2 customer with notes in departments 5, 5
     * and 7 gets two consignment notes.
     */
    private List<Long> generateConsignmentNotes(long routeControlID, RouteInfoForFinishingLoadDTO routeInfo) throws ServerArchipelException {
        List<Long> consNotes = new ArrayList<>();
        List<PackingNote> packingNoteListForConsNote = pdTruckLoad.getPNInfoForConsNote(routeControlID);
        // customers with consignment note level 0 get no consignment notes
        Map<Long, List<PackingNote>> pnPerCustomerMap = packingNoteListForConsNote.stream().filter(pn -> pn.getCustomer().getConsignmentNoteLevel() != 0).collect(Collectors.groupingBy(pn -> pn.getCustomer().getID()));
        for (Map.Entry<Long, List<PackingNote>> pnPerCustomerEntry : pnPerCustomerMap.entrySet()) {
            List<PackingNote> pnPercustomerList = pnPerCustomerEntry.getValue();
            // Every note in the list shares the customer ID, so the first note's customer supplies
            // the level and the customer for all groups.
            Customer currentCustomer = pnPercustomerList.get(0).getCustomer();
            // One RouteStop serves all groups of this customer; only its stop number is reset,
            // from the first note of each group.
            RouteStop routeStop = new RouteStop();
            Route route = new Route(routeInfo.getRouteID());
            int consignmentLevel = currentCustomer.getConsignmentNoteLevel();
            Map<String, List<PackingNote>> pnPerConsNoteLevel = pnPercustomerList.stream().collect(Collectors.groupingBy((PackingNote pn) -> groupByConsignmentNoteLevel(consignmentLevel, pn)));
            for (Map.Entry<String, List<PackingNote>> entry : pnPerConsNoteLevel.entrySet()) {
                List<PackingNote> pnList = entry.getValue();
                routeStop.setStopNumber(pnList.get(0).getStopNumber());
                ConsignmentNote consNote = deliveryService.createConsNoteAndLinkPackingNotes(null, routeInfo.getRouteControlDrivingDate(), currentCustomer, route, routeStop, null, pnList);
                consNotes.add(Long.valueOf(consNote.getNoteNumber()));
            }
        }
        // Runs after all new notes are created, cancelling the route's consignment notes that are
        // empty for the driving date.
        pdConsignmentNote.cancelEmptyConsNotesBelongingToRoute(routeInfo.getRouteID(), routeInfo.getRouteControlDrivingDate());
        return consNotes;
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void updateOrCreateRceiWhenClosingRoute(long routeControlID) throws ServerArchipelException {
        pdRouteControlExtraInfo.updateOrCreateRceiWhenClosingRoute(routeControlID);
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void reverseTruckLoadStatusWhenErrorDuringClosingRoute(long routeControlID) throws ServerArchipelException {
        pdRouteControlExtraInfo.reverseTruckLoadStatusWhenErrorDuringClosingRoute(routeControlID);
    }

    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public TLAMarkReadyForTransferResponseDTO markRouteReadyForTransfer(long routeControlID) throws ServerArchipelException {
        TLAMarkReadyForTransferRequestDTO tlaMarkReadyForTransferRequestDTO = new TLAMarkReadyForTransferRequestDTO();
        tlaMarkReadyForTransferRequestDTO.setRouteControlID(routeControlID);
        // Delete-not-visited-stops is true only when the setting is neither 0 nor 2; for example 1
        // gives true, 2 gives false.
        int ssDeleteNotVisistedStops = systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
        tlaMarkReadyForTransferRequestDTO.setDeleteNotVisitedStops(ssDeleteNotVisistedStops != 0
                && ssDeleteNotVisistedStops != 2);
        return getBean(TruckLoadAssistantMobileWS.class).markReadyForTransfer(tlaMarkReadyForTransferRequestDTO);
    }

    /**
     * Level 1 keys on customer ID, giving one group per customer; 2 on department, 3 on delivery
     * point, 4 on reference number. Any other level maps every note to "", giving a single group.
     * At level 4 the reference number must be non-null, because Collectors.groupingBy rejects null
     * keys.
     */
    private static String groupByConsignmentNoteLevel(int consignmentNoteLevel, PackingNote pn) {
        String s;
        switch (consignmentNoteLevel) {
            case 1:
                s = String.valueOf(pn.getCustomer().getID());
                break;
            case 2:
                s = String.valueOf(pn.getDepartment().getID());
                break;
            case 3:
                s = String.valueOf(pn.getDeliveryPoint().getID());
                break;
            case 4:
                s = pn.getReferenceNumber();
                break;
            default:
                s = "";
        }
        return s;
    }

    /**
     * Within capacity, below-max is min(max - loaded, notLoaded) and the rest exceed max. Example:
     * max 10, loaded 8, not loaded 5 gives below-max 2 and exceeding 3.
     */
    private void markTruckLoadCompleted(long routeControlID, RouteInfoForFinishingLoadDTO routeInfo) throws ServerArchipelException {
        RouteControlExtraInfo rce = new RouteControlExtraInfo(routeControlID);
        if (routeInfo.getMaxCapacity() >= routeInfo.getNoContainerLoaded()) {
            rce.setNrContLeftBehindBelowMax(Math.min(routeInfo.getMaxCapacity() - routeInfo.getNoContainerLoaded(), routeInfo.getNoContainerNotLoaded()));
            // This value is zero when everything would fit. With max 10, loaded 4 and not
            // loaded 2, it comes to 0.
            rce.setNrContLeftBehindExceedingMax(Math.max(0, routeInfo.getNoContainerLoaded() + routeInfo.getNoContainerNotLoaded() - routeInfo.getMaxCapacity()));
        } else {
            // Already over capacity: every not-loaded container counts as exceeding, and below-max
            // is left unset. Example: max 10, loaded 12, not loaded 3 gives exceeding 3.
            rce.setNrContLeftBehindExceedingMax(routeInfo.getNoContainerNotLoaded());
        }
        pdRouteControlExtraInfo.updateForTruckLoadCompleted(rce);
    }
}
