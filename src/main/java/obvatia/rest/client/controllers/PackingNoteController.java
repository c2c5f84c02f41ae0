/*
 * Drives the packing note workflow for the client: loading a note by number, processing, packing,
 * parking or cancelling it, locking it to the caller's workstation, and creating manual delivery
 * notes. Most writes map the incoming resource to a persistent object and hand it to the delivery
 * processes, with doCommit = true on the method. Process, park and pack also pass through the
 * timestamp and update-permission aspects, while lock and unlock pass through the permission
 * aspect only. The workstation used for locking is always taken from the current server session,
 * never from the request.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
import obvatia.rest.client.controllers.aspect.CheckPackingNotePermissionToUpdate;
import obvatia.rest.client.dtos.CreateManualDeliveryNoteDTO;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.entities.ProcessPackingNoteResponse;
import obvatia.rest.client.entities.WorkstationResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.client.mappers.WorkstationMapper;
import obvatia.rest.controllers.GenericController;

import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/packingNotes")
@AbsTransactional
public class PackingNoteController implements GenericController {

    private PDPackingNote pdPackingNote;
    private DeliveryProcesses deliveryProcesses;
    private DeliveryService deliveryService;
    private PackingNoteMapper packingNoteMapper;
    private PackingNoteLineMapper packingNoteLineMapper;
    private WorkstationMapper workstationMapper;

    @GetMapping("/number:{noteNumber}")
    public PackingNoteResource getPackingNote(@PathVariable long noteNumber, @RequestParam(defaultValue = "false") boolean loadContainers) throws ServerArchipelException {
        return packingNoteMapper.getResourceFromPO(pdPackingNote.getPackingNoteForResource(noteNumber, loadContainers));
    }

    @PostMapping("/{packingNoteID}/process")
    @CheckPOTimestamp
    @CheckPackingNotePermissionToUpdate
    @AbsTransactional(doCommit = true)
    public ProcessPackingNoteResponse processPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID,
                                                         @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException {
        PackingNote packingNote = packingNoteMapper.getPOFromResource(packingNoteResource);
        // Processing must come first, because the consignment number below is generated from the
        // note this call returns, not from the one mapped from the request.
        packingNote = deliveryProcesses.processDeliveryNote(packingNote);

        // Delivery details are read by the path ID, while processing used the note from the body.
        final ProcessPackingNoteResponse response = pdPackingNote.getPackingNoteDeliveryDetails(packingNoteID);
        response.setConsignmentNoteNumber(deliveryProcesses.generateConsignmentForPackingNote(packingNote));

        return response;
    }

    @PostMapping("/{packingNoteID}/park")
    @CheckPOTimestamp
    @CheckPackingNotePermissionToUpdate
    @AbsTransactional(doCommit = true)
    public void parkPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID,
                                @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException {
        // Only the lines of the submitted resource are used: they are mapped with
        // LoadActions.NO_ACTION and parked under the path ID.
        deliveryProcesses.parkPackingNote(packingNoteID, packingNoteLineMapper.getPersistentObjectsFromResources(packingNoteResource.getPackingNoteLines(), LoadActions.NO_ACTION));
    }

    @PostMapping("/{packingNoteID}/lock")
    @CheckPackingNotePermissionToUpdate
    @AbsTransactional(doCommit = true)
    public WorkstationResource lockPackingNoteToWorkstation(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
        // Locking and unlocking share one data-access call and differ only in the final flag,
        // which is true here and false in the unlock endpoint.
        return workstationMapper.getResourceFromPO(pdPackingNote.updateInProcessAtWorkstation(packingNoteID, ServerSessionMgr.getCurrentSession().getWorkstationID(), true));
    }

    @PostMapping("/{packingNoteID}/unlock")
    @CheckPackingNotePermissionToUpdate
    @AbsTransactional(doCommit = true)
    public WorkstationResource unlockPackingNoteFromWorkstation(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
        return workstationMapper.getResourceFromPO(pdPackingNote.updateInProcessAtWorkstation(packingNoteID, ServerSessionMgr.getCurrentSession().getWorkstationID(), false));
    }

    @PostMapping
    @AbsTransactional(doCommit = true)
    public PackingNoteResource createManualDeliveryNote(@RequestBody CreateManualDeliveryNoteDTO manualDeliveryNoteDTO, HttpServletResponse response) throws ServerArchipelException {
        final PackingNote manualDeliveryNote = deliveryProcesses.createManualDeliveryNote(manualDeliveryNoteDTO);
        // Status 201 is set on the servlet response directly, because the method returns the
        // resource body rather than a ResponseEntity.
        response.setStatus(HttpStatus.CREATED.value());
        return packingNoteMapper.getResourceFromPO(manualDeliveryNote);
    }

    @PostMapping("/{packingNoteID}/cancel")
    @AbsTransactional(doCommit = true)
    public void cancelPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
        // The single ID from the path becomes a one-element list of DTOs, since the cancel service
        // takes a list of notes.
        deliveryService.cancelPackingNotes(null, List.of(new DTOPackingNote(packingNoteID)), false, "ConfirmPacking");
    }

    @PostMapping("/{packingNoteID}/pack")
    @CheckPOTimestamp
    @CheckPackingNotePermissionToUpdate
    @AbsTransactional(doCommit = true)
    public ProcessPackingNoteResponse packPackingNote(@PathVariable(name = "packingNoteID") long packingNoteID,
                                                      @RequestBody PackingNoteResource packingNoteResource) throws ServerArchipelException {
        PackingNote packingNote = packingNoteMapper.getPOFromResource(packingNoteResource);
        // The service's response is returned as is, with none of the extra delivery-detail lookup
        // done in processPackingNote.
        return deliveryProcesses.packPackingNote(packingNoteID, packingNote);
    }

    @PostMapping("/{bulkPackingNoteID}/updateDeliveryDate")
    @AbsTransactional(doCommit = true)
    public void updateDeliveryDateAndRoute(@PathVariable(name = "bulkPackingNoteID") long bulkPackingNoteID, @RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
        // The bulk note ID comes from the path and the target packing note ID from the query
        // string. For example, POST .../7/updateDeliveryDate?packingNoteID=42 passes 7, then 42.
        pdPackingNote.updatePackingNoteDeliveryDateAndRoute(bulkPackingNoteID, packingNoteID);
    }

    @PostMapping("/unlockAllPackingNotesFromWorkstation")
    @AbsTransactional(doCommit = true)
    public void unlockAllPackingNotesFromWorkstation() throws ServerArchipelException {
        // Acts on the caller's workstation as a whole rather than on one note, and unlike the
        // single unlock endpoint it carries no permission aspect.
        pdPackingNote.unlockPNsInProcessAtWorkstation(ServerSessionMgr.getCurrentSession().getWorkstationID());
    }

}
