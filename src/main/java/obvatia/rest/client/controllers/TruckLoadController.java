/*
 * Backs the client's truck-load manager: delivery days and routes, linking and unlinking packing
 * notes, moving containers between visits, closing and reopening trucks, and editing routes. Most
 * endpoints pass their parameters straight to TruckLoadService or a data-access object and return
 * its DTOs unchanged. Only the additional-notes endpoint maps PackingNote objects itself. Reads
 * use the class-level AbsTransactional, while unlinking, linking, reopening and route edits add
 * doCommit = true.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.AdditionalNotesAndContainersInfoDTO;
import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.TruckLoadCloseProcesses;
import obvatia.bl.delivery.TruckLoadService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDConsignmentNote;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.dal.plant.PDEmployee;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.DeliveryDayInfo;
import obvatia.rest.client.dtos.truckload.DeliveryNoteDetailsForMoveContainer;
import obvatia.rest.client.dtos.truckload.DriverInfoDTO;
import obvatia.rest.client.dtos.truckload.EditedRouteDTO;
import obvatia.rest.client.dtos.truckload.TruckInfoDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerPNContainer;
import obvatia.rest.client.dtos.truckload.TruckLoadManagerRouteInfo;
import obvatia.rest.client.dtos.truckload.TruckLoadRouteDetails;
import obvatia.rest.client.dtos.truckload.UnlinkedContainersAndNotesInfo;
import obvatia.rest.client.dtos.truckload.UnlinkedNote;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/truckLoad")
@AbsTransactional
public class TruckLoadController implements GenericController {
    
    private TruckLoadService truckLoadService;
    private PDTruckLoad pdTruckLoad;
    private PDConsignmentNote pdConsignmentNote;
    private PDPackingNote pdPackingNote;
    private PDEmployee pdEmployee;
    private PDTruck pdTruck;
    /**
     * Truck closing is delegated to this separate object rather than to TruckLoadService.
     */
    private TruckLoadCloseProcesses truckLoadCloseProcesses;
    
    /**
     * Only getAdditionalNotesAndContainers uses this field, since it is the one endpoint here that
     * converts PackingNote objects to resources.
     */
    private PackingNoteMapper packingNoteMapper;
    
    @GetMapping("/deliveryNotesDetailsForMoveContainer")
    public DeliveryNoteDetailsForMoveContainer getDeliveryNotesDetailsForMoveContainer(@RequestParam List<Long> packingNoteIDList, @RequestParam boolean linkToRoute) throws ServerArchipelException {
        // packingNoteIDList binds from a repeated or comma-separated query parameter, so
        // packingNoteIDList=10,11 gives [10, 11]. linkToRoute is passed through as given.
        return truckLoadService.getDeliveryNoteDetailsForMoveContainer(packingNoteIDList, linkToRoute);
    }
    
    @GetMapping("/possibleVisitsForMove")
    public List<TruckLoadManagerRouteInfo> getPossibleVisitsForMoveContainer(@RequestParam long customerID, @RequestParam long deliveryPointID, @RequestParam long firstSelectedPackingNoteID, @RequestParam boolean planned) throws ServerArchipelException {
        // All four parameters are required query parameters and go to PDTruckLoad unchanged.
        return pdTruckLoad.getPossibleVisitsForMoveContainer(customerID, deliveryPointID, firstSelectedPackingNoteID, planned);
    }
    
    @PostMapping("/unlinkPackingNotesFromRoute")
    @AbsTransactional(doCommit = true)
    public void unlinkPackingNotesFromRoute(@RequestParam List<Long> packingNoteIDList) throws ServerArchipelException {
        // Although this is a POST, the IDs come from the query string and not the body, so clients
        // must send them as packingNoteIDList parameters.
        truckLoadService.unlinkPackingNoteFromRoute(packingNoteIDList);
    }
    
    @PostMapping("/linkNotesToRoute")
    @AbsTransactional(doCommit = true)
    public void linkPackingNotesToRoute(@RequestParam long routeControlID, @RequestParam List<Long> packingNoteIDList) throws ServerArchipelException {
        // The service takes the note IDs first and the route ID second, the reverse of this
        // method's parameter order.
        truckLoadService.linkPackingNoteToRouteMultipleSelection(packingNoteIDList, routeControlID);
    }
    
    @GetMapping("/numberOfUnlinkedContainersAndNotes")
    public UnlinkedContainersAndNotesInfo getNumberOfUnlinkedContainersAndNotes() throws ServerArchipelException {
        // This method takes no parameters, so the scope of the count is set entirely in
        // PDTruckLoad.
        return pdTruckLoad.getNumberOfUnlinkedContainersAndNotes();
    }
    
    @GetMapping("/numberOfPartiallyLoadedNotes")
    public int getNumberOfPartiallyLoadedNotes(@RequestParam long routeControlID) throws ServerArchipelException {
        // This and getNumberOfNotLoadedNotesOrContainers count per route by querying PDTruckLoad
        // directly, without the service.
        return pdTruckLoad.getNumberOfPartiallyLoadedNotes(routeControlID);
    }
    
    @GetMapping("/deliveryDays")
    public List<DeliveryDayInfo> getDeliveryDays() throws ServerArchipelException {
        return pdTruckLoad.getDeliveryDays();
    }
    
    @GetMapping("/packingNoteContainers")
    public List<TruckLoadManagerPNContainer> getPackingNoteContainersPerRoute(@RequestParam long routeControlID, @RequestParam boolean showOnlyPacked) throws ServerArchipelException {
        // showOnlyPacked is forwarded to the service, which applies the filter, and this method
        // returns the list as built.
        return truckLoadService.getPackingNoteContainersPerRoute(routeControlID, showOnlyPacked);
    }
    
    @GetMapping("/consignmentNotes")
    public List<Long> getConsignmentNotes(@RequestParam long routeControlID) throws ServerArchipelException {
        // This returns bare IDs rather than resources, and getDeliveryNotesForRouteControl does
        // the same for packing notes.
        return pdConsignmentNote.getConsignmentNotesForRouteControl(routeControlID);
    }
    
    @GetMapping("/unlinkedNotes")
    public List<UnlinkedNote> getUnlinkedNotes() throws ServerArchipelException {
        return pdTruckLoad.getUnlinkedNotes();
    }
    
    @GetMapping("/routesPerDeliveryDay")
    public List<TruckLoadRouteDetails> getRoutesDetailsPerDeliveryDay(@RequestParam long deliveryDate, @RequestParam boolean showLoaded) throws ServerArchipelException {
        // deliveryDate arrives as a long and is forwarded unchanged, with no conversion to a date
        // type here.
        return truckLoadService.getRoutesDetailsPerDeliveryDay(deliveryDate, showLoaded);
    }
    
    @GetMapping("/numberOfNotLoadedNotesOrContainers")
    public NumberOfNotesAndContainersDTO getNumberOfNotLoadedNotesOrContainers(@RequestParam long routeControlID) throws ServerArchipelException {
        return pdTruckLoad.getNumberOfNotLoadedNotesOrContainers(routeControlID);
    }
    
    @PostMapping("/closeTruck")
    public TruckLoadCloseResponseDTO closeTruckLoad(@RequestParam long routeControlID) throws ServerArchipelException {
        // Returns the close result to the client as a DTO, whereas reopenTruck returns nothing.
        return truckLoadCloseProcesses.closeTruckLoad(routeControlID);
    }
    
    @PostMapping("/reopenTruck")
    @AbsTransactional(doCommit = true)
    public void reopenTruck(@RequestParam long routeControlID) throws ServerArchipelException {
        truckLoadService.reopenTruck(routeControlID);
    }
    
    @GetMapping("/routeDetails")
    public TruckLoadRouteDetails getRouteDetails(@RequestParam long routeControlID) throws ServerArchipelException {
        return truckLoadService.getRouteDetails(routeControlID);
    }
    
    @GetMapping("/totalNumberOfLinkedContainersAndOtherPNs")
    public DeliveryNoteDetailsForMoveContainer getTotalNumberOfLinkedContainersAndOtherPNs(@RequestParam List<Long> packingNoteIDList, @RequestParam boolean linkToRoute) throws ServerArchipelException {
        // Takes the same parameters and returns the same type as
        // getDeliveryNotesDetailsForMoveContainer, but a different service method builds the
        // result.
        return truckLoadService.getDeliveryNoteTotalLinkedContainersAndOtherPns(packingNoteIDList,linkToRoute);
    }
    
    @GetMapping("/additionalNotesAndContainers")
    public AdditionalNotesAndContainersInfoDTO getAdditionalNotesAndContainers(@RequestParam List<Long> packingNoteIDList) throws ServerArchipelException {
        // The service groups PackingNote objects under string keys. The keys are kept and only the
        // lists are converted.
        Map<String,List<PackingNote>> additionalNotesAndContainers = truckLoadService.getAdditionalPackingNoteAndContainers(packingNoteIDList);
        AdditionalNotesAndContainersInfoDTO additionalNotesAndContainersInfo = new AdditionalNotesAndContainersInfoDTO();
        // The keys come from an existing map, so Collectors.toMap never meets a duplicate key. For
        // example, {"A": [n1, n2]} becomes {"A": [r1, r2]}, with each list mapped using
        // LoadActions.NO_ACTION.
        additionalNotesAndContainersInfo.setPackingNoteListByContainer(
            additionalNotesAndContainers.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, entry -> packingNoteMapper.getResourcesFromPersistentObjects(entry.getValue(), LoadActions.NO_ACTION))));
        
        return additionalNotesAndContainersInfo;
    }
    
    @GetMapping("/deliveryNotes")
    public List<Long> getDeliveryNotesForRouteControl(@RequestParam long routeControlID) throws ServerArchipelException {
        return pdPackingNote.getDeliveryNotesForRouteControl(routeControlID);
    }

    @GetMapping("/driversInfo")
    public List<DriverInfoDTO> getDriversInfo() throws ServerArchipelException{
        // The DTO list from the data layer is returned as is, with no mapper step, and
        // getTrucksInfo works the same way.
        return pdEmployee.getDriversNotTransferedToPDA();
    }

    @GetMapping("/trucksInfo")
    public List<TruckInfoDTO> getTrucksInfo() throws ServerArchipelException{
        return  pdTruck.getTrucksNotTransferedToPDA();
    }

    @PatchMapping("/updateRouteInfo")
    @AbsTransactional(doCommit = true)
    public void updateRouteInfo(@RequestBody EditedRouteDTO editedRoute) throws ServerArchipelException{
        // The edited route arrives as a JSON body in a PATCH request and is handed whole to the
        // service.
        truckLoadService.updateRouteControlDetails(editedRoute);
    }

}
