/*
 * Lets the client add, change and remove containers on a packing note, and ask whether a container
 * is already in use. Writes map the incoming resource to a persistent object and hand it to the
 * delivery processes. They answer with the whole parent packing note, so the client can refresh
 * the note in one step. Write endpoints add doCommit = true on top of the class-level
 * transactional annotation, while the two existence checks are plain reads. Quantities for a
 * container are added through the container service from a list of packing note line IDs.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.container.ContainerService;
import obvatia.bl.delivery.DeliveryProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.PackingNoteContainerMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/packingNoteContainers")
@AbsTransactional
public class PackingNoteContainerController implements GenericController {

    private PackingNoteContainerMapper packingNoteContainerMapper;
    private PackingNoteMapper packingNoteMapper;
    private DeliveryProcesses deliveryProcesses;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private ContainerService containerService;

    @PostMapping
    @AbsTransactional(doCommit = true)
    public PackingNoteResource createPackingNoteContainer(@RequestBody PackingNoteContainerResource packingNoteContainerResource,
                                                          @RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
        final PackingNoteContainer packingNoteContainer = packingNoteContainerMapper.getPOFromResource(packingNoteContainerResource);
        // The returned resource is the packing note after the container was created, not the new
        // container itself.
        return packingNoteMapper.getResourceFromPO(deliveryProcesses.createPackingNoteContainer(packingNoteContainer, packingNoteID));
    }

    @PatchMapping("/{packingNoteContainerID}")
    @AbsTransactional(doCommit = true)
    public PackingNoteResource updatePackingNoteContainer(@PathVariable long packingNoteContainerID, @RequestBody PackingNoteContainerResource packingNoteContainerResource) throws ServerArchipelException {
        final PackingNoteContainer packingNoteContainer = packingNoteContainerMapper.getPOFromResource(packingNoteContainerResource);
        // As with creation, the response is the parent packing note, here in the form the update
        // returns it.
        return packingNoteMapper.getResourceFromPO(deliveryProcesses.updatePackingNoteContainer(packingNoteContainer));
    }

    @DeleteMapping("/{packingNoteContainerID}")
    @AbsTransactional(doCommit = true)
    public PackingNoteResource deletePackingNoteContainer(@PathVariable long packingNoteContainerID) throws ServerArchipelException {
        // Removal works from the container ID alone and reports back the packing note that held
        // the container.
        final PackingNote packingNote = deliveryProcesses.removePackingNoteContainer(packingNoteContainerID);
        return packingNoteMapper.getResourceFromPO(packingNote);
    }

    @GetMapping("/{containerID}/existsProcessedPackingNoteContainer")
    public boolean existsProcessedPackingNoteContainer(@PathVariable long containerID) throws ServerArchipelException {
        return pdPackingNoteContainer.existsProcessedPackingNoteContainer(containerID);
    }

    @GetMapping("/{containerID}/existsPackingNoteContainerOnDifferentPackingNote")
    public boolean existsPackingNoteContainerOnDifferentPackingNote(@PathVariable long containerID, @RequestParam(name = "packingNoteID") long packingNoteID) throws ServerArchipelException {
        return pdPackingNoteContainer.existsPackingNoteContainerOnDifferentPackingNote(containerID, packingNoteID);
    }

    @PostMapping("/{packingNoteContainerID}/addPackingNoteContainerQuantity")
    @AbsTransactional(doCommit = true)
    public void addPackingNoteContainerQuantity(@RequestBody List<Long> packingNoteLinesIDs, @PathVariable long packingNoteContainerID) throws ServerArchipelException {
        containerService.addPackingNoteContainerQuantity(packingNoteLinesIDs, packingNoteContainerID);
    }
}
