/*
 * Drives container packing from the client: reading the packing state of a container or packing
 * note, recording delivered quantities and weighing data, confirming a pack, parking notes and
 * generating consignment notes. Requests arrive as resource and info DTOs and are turned into
 * persistent objects by the packing note, line and container mappers. They are then handed either
 * to ContainerPackingProcesses for multi-step work or straight to the PD DAOs for single updates,
 * and results are mapped back to resources before returning. Read endpoints rely on the
 * class-level AbsTransactional, while every write endpoint repeats it with doCommit = true.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.ContainerPackingProcesses;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dtos.delivery.ConsignmentNoteGenerationInfo;
import obvatia.dtos.delivery.ContainerPackingDTO;
import obvatia.dtos.delivery.PackingNoteLinesProductWeightDetailsDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ConsignmentNoteGenerationInfoDTO;
import obvatia.rest.client.dtos.ContainerPackingInfo;
import obvatia.rest.client.dtos.ContainerPackingNoteLineInfo;
import obvatia.rest.client.dtos.ContainerPackingProcessingDetails;
import obvatia.rest.client.dtos.PackingNoteAndWeighingDetailsDTO;
import obvatia.rest.client.entities.PackingNoteContainerResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.PackingNoteContainerMapper;
import obvatia.rest.client.mappers.PackingNoteLineMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/confirmContainerPacking")
@AbsTransactional
public class ConfirmContainerPackingController implements GenericController {
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private ContainerPackingProcesses containerPackingProcesses;
    private PackingNoteLineMapper packingNoteLineMapper;
    private PackingNoteContainerMapper packingNoteContainerMapper;
    private PackingNoteMapper packingNoteMapper;

    /**
     * Saves the delivered quantities of the posted lines first. Then, only when the posted packing
     * info has a bulk packing note, it asks ContainerPackingProcesses to update the line
     * quantities of the packing notes for that bulk note; without a bulk note, only the direct
     * line update happens.
     */
    @PostMapping("/updateDeliveredAmount")
    @AbsTransactional(doCommit = true)
    public void updateDeliveredQuantity(@RequestBody ContainerPackingNoteLineInfo containerPackingNoteLineInfo)
                    throws ServerArchipelException {
        List<PackingNoteLine> packingNoteLines = packingNoteLineMapper.getPersistentObjectsFromResources(
                containerPackingNoteLineInfo.getPackingNoteLines(), LoadActions.NO_ACTION);

        pdPackingNoteLine.updateDeliveredQuantities(packingNoteLines);

        if (containerPackingNoteLineInfo.getContainerPackingInfo().getBulkPackingNote() != null) {
            containerPackingProcesses.updatePackingNotesLinesQuantities(packingNoteMapper.getPOFromResource(
                    containerPackingNoteLineInfo.getContainerPackingInfo().getBulkPackingNote()),
                    packingNoteMapper.getPersistentObjectsFromResources(containerPackingNoteLineInfo
                            .getContainerPackingInfo().getPackingNotes(), LoadActions.NO_ACTION));
        }
    }

    /**
     * Builds a ContainerPackingDTO from the bulk note, the packing note container, the packing
     * notes, the theoretical weight and the employee ID. It adds the weight override user ID and
     * lets processContainerPacking do the work. The response always carries the delivery details
     * of the first packing note, but carries consignment note information only when processing
     * returned some.
     */
    @PostMapping("/confirmContainerPack")
    @AbsTransactional(doCommit = true)
    public ContainerPackingProcessingDetails confirmContainerPack(@RequestBody ContainerPackingInfo containerPackingInfo)
                    throws ServerArchipelException {
        PackingNote bulkPackingNote = packingNoteMapper.getPOFromResource(containerPackingInfo.getBulkPackingNote());
        PackingNoteContainer pnc = packingNoteContainerMapper.getPOFromResource(containerPackingInfo.getPackingNoteContainer());
        List<PackingNote> packingNotes = packingNoteMapper.getPersistentObjectsFromResources(
                containerPackingInfo.getPackingNotes(), LoadActions.NO_ACTION);
        ContainerPackingDTO containerPackingDTO = new ContainerPackingDTO(
                pnc, bulkPackingNote, packingNotes, containerPackingInfo.getContainerTheoreticalWeight()
                , containerPackingInfo.getEmployeeID());
        
        containerPackingDTO.setWeightOverrideSystemUserID(containerPackingInfo.getWeightOverrideSystemUserID());

        ConsignmentNoteGenerationInfo consignmentNoteGenerationInfo =
                containerPackingProcesses.processContainerPacking(containerPackingDTO);

        ContainerPackingProcessingDetails response = new ContainerPackingProcessingDetails();
        if (consignmentNoteGenerationInfo != null) {
            ConsignmentNoteGenerationInfoDTO consignmentNoteGenerationInfoDto = new ConsignmentNoteGenerationInfoDTO();
            consignmentNoteGenerationInfoDto.setConsignmentNoteLevel(consignmentNoteGenerationInfo.getConsignmentNoteLevel());
            consignmentNoteGenerationInfoDto.setGeneratedConsignmentNoteNumberList(
                    consignmentNoteGenerationInfo.getGeneratedConsignmentNoteNumberList());
            Map<String, List<PackingNote>> consignmentNoteGenerationNotesToBeApproved =
                    consignmentNoteGenerationInfo.getConsignmentNoteGenerationNotesToBeApproved();
            // Rebuilds the map of notes awaiting approval with the same keys, mapping each list of
            // PackingNote to resources. The map must not be null, since entrySet is called on it
            // directly; an empty map gives an empty map.
            consignmentNoteGenerationInfoDto.setConsignmentNoteGenerationNotesToBeApproved(
                consignmentNoteGenerationNotesToBeApproved.entrySet().stream().collect(
                        Collectors.toMap(Map.Entry::getKey,
                            entry -> packingNoteMapper.getResourcesFromPersistentObjects(
                                    entry.getValue(), LoadActions.NO_ACTION))));

            response.setConsignmentNoteGenerationInfo(consignmentNoteGenerationInfoDto);
        }
        // Needs at least one packing note in the request: an empty list makes get(0) throw
        // IndexOutOfBoundsException after processContainerPacking has already run.
        response.setProcessPackingNoteResponse(pdPackingNote.getPackingNoteDeliveryDetails(packingNotes.get(0).getID()));
        return response;
    }

    /**
     * Maps the request to persistent objects and lets updateContainerPackingInfo work on them
     * through the DTO. It then writes the container, bulk note and packing notes read back from
     * that DTO into the request object, which is returned. The DTO gets 0 as the theoretical
     * weight and -1 as the employee ID rather than values from the request.
     */
    @PostMapping("/updateContainerPackingInfo")
    @AbsTransactional(doCommit = true)
    public ContainerPackingInfo updateContainerPackingInfo(@RequestBody
                                                                   ContainerPackingInfo containerPackingInfo) 
                                                                   throws ServerArchipelException {
        PackingNote bulkPackingNote = packingNoteMapper.getPOFromResource(containerPackingInfo.getBulkPackingNote());
        PackingNoteContainer pnc = packingNoteContainerMapper.getPOFromResource(
                containerPackingInfo.getPackingNoteContainer());
        List<PackingNote> packingNotes = packingNoteMapper.getPersistentObjectsFromResources(
                containerPackingInfo.getPackingNotes(), LoadActions.NO_ACTION);
        ContainerPackingDTO containerPackingDTO = new ContainerPackingDTO(
                pnc, bulkPackingNote, packingNotes, 0, -1);

        containerPackingProcesses.updateContainerPackingInfo(containerPackingDTO);

        containerPackingInfo.setPackingNoteContainer(packingNoteContainerMapper
                .getResourceFromPO(containerPackingDTO.getPackingNoteContainer()));
        containerPackingInfo.setBulkPackingNote(packingNoteMapper
                .getResourceFromPO(containerPackingDTO.getBulkPackingNote()));
        containerPackingInfo.setPackingNotes(packingNoteMapper
                .getResourcesFromPersistentObjects(containerPackingDTO.getPackingNotes(), LoadActions.NO_ACTION));

        return containerPackingInfo;
    }

    /**
     * Looks the packing note up by its number and, when none exists, returns an empty details DTO
     * with no packing note instead of an error. Otherwise, the note's containers are loaded and
     * attached before mapping so the returned resource includes them. The three product weight
     * flags are then copied from a second query.
     */
    @GetMapping("/{noteNumber}/packingNoteAndWeighingDetails")
    public PackingNoteAndWeighingDetailsDTO getPackingNoteDetails(@PathVariable long noteNumber)
                    throws ServerArchipelException {
        PackingNoteAndWeighingDetailsDTO packingNoteAndWeighingDetailsDTO = new PackingNoteAndWeighingDetailsDTO();
        PackingNote packingNote = pdPackingNote.getPackingNoteForResource(noteNumber, false);

        if (packingNote == null) {
            return packingNoteAndWeighingDetailsDTO;
        }

        packingNote.setAllPNContainers(pdPackingNote.getAllPNContainers(packingNote.getID(), false));
        packingNoteAndWeighingDetailsDTO.setPackingNote(packingNoteMapper.getResourceFromPO(packingNote));

        // Uses the ID of the mapped resource, which came from the packing note just loaded.
        PackingNoteLinesProductWeightDetailsDTO packingNoteLinesProductWeightDetailsDTO =
                pdPackingNote.getPackingNoteLinesProductWeightDetails(
                        packingNoteAndWeighingDetailsDTO.getPackingNote().getId());

        packingNoteAndWeighingDetailsDTO.setPackingNoteWithoutLines(
                packingNoteLinesProductWeightDetailsDTO.isPackingNoteWithoutLines());
        packingNoteAndWeighingDetailsDTO.setTheoreticalWeightDefinedForAllProducts(
                packingNoteLinesProductWeightDetailsDTO.isTheoreticalWeightDefinedForAllProducts());
        packingNoteAndWeighingDetailsDTO.setWeighingCategoryDefinedForAllProducts(
                packingNoteLinesProductWeightDetailsDTO.isWeighingCategoryDefinedForAllProducts());

        return packingNoteAndWeighingDetailsDTO;
    }

    /**
     * Maps the container, bulk note, packing notes and future packing note of the container's
     * packing state, and copies the already-packed flag. Unlike scanAlreadyPackedContainer, this
     * response also carries the future packing note.
     */
    @GetMapping("/{containerID}/containerPackingInfo")
    public ContainerPackingInfo getContainerPackingInfo(@PathVariable long containerID) throws ServerArchipelException {
        ContainerPackingDTO containerPackingDTO = containerPackingProcesses.getContainerPackingInfo(containerID);
        ContainerPackingInfo containerPackingInfo = new ContainerPackingInfo();
        containerPackingInfo.setPackingNoteContainer(packingNoteContainerMapper
                .getResourceFromPO(containerPackingDTO.getPackingNoteContainer()));
        containerPackingInfo.setBulkPackingNote(packingNoteMapper
                .getResourceFromPO(containerPackingDTO.getBulkPackingNote()));
        containerPackingInfo.setPackingNotes(packingNoteMapper
                .getResourcesFromPersistentObjects(containerPackingDTO.getPackingNotes(), LoadActions.NO_ACTION));
        containerPackingInfo.setFuturePackingNote(packingNoteMapper
                .getResourceFromPO(containerPackingDTO.getFuturePackingNote()));
        containerPackingInfo.setContainerAlreadyPacked(containerPackingDTO.isContainerAlreadyPacked());

        return containerPackingInfo;
    }

    /**
     * With a bulk packing note present, only the bulk note's ID is passed, to the bulk-linked
     * status update. Without one, only the first packing note in the list is updated, so the list
     * must then be non-empty or get(0) throws.
     */
    @PostMapping("/updatePackingNotesStatusInProgress")
    @AbsTransactional(doCommit = true)
    public void updatePackingNotesStatusInProgress(@RequestBody ContainerPackingInfo containerPackingInfo)
                    throws ServerArchipelException {
        if (containerPackingInfo.getBulkPackingNote() != null) {
            pdPackingNote.updatePackingNoteStatusInProgressForPackingNotesLinkedToBulk(
                    containerPackingInfo.getBulkPackingNote().getId());
        } else {
            pdPackingNote.updatePackingNoteStatusInProgress(
                    containerPackingInfo.getPackingNotes().get(0).getId());
        }
    }

    @PatchMapping("/{packingNoteContainerID}/updateWeighingInfo")
    @AbsTransactional(doCommit = true)
    public void updateWeighingInfo(@PathVariable long packingNoteContainerID,
                                                             @RequestBody PackingNoteContainerResource packingNoteContainerResource)
                    throws ServerArchipelException {
        pdPackingNoteContainer.updatePackingNoteContainerWeighingInfo(
                packingNoteContainerMapper.getPOFromResource(packingNoteContainerResource));
    }

    /**
     * Hands the posted ContainerPackingInfo to parkPackingNotes as it is, without converting it to
     * persistent objects first.
     */
    @PostMapping("/parkPackingNotes")
    @AbsTransactional(doCommit = true)
    public void parkPackingNotes(@RequestBody ContainerPackingInfo containerPackingInfo) throws ServerArchipelException {
        containerPackingProcesses.parkPackingNotes(containerPackingInfo);
    }

    /**
     * Converts the approved note resources and returns the ConsignmentNoteGenerationInfo from
     * generateConsignmentNotes directly as the body. This differs from confirmContainerPack, which
     * builds a ConsignmentNoteGenerationInfoDTO instead.
     */
    @PostMapping("/generateConsignmentNote")
    @AbsTransactional(doCommit = true)
    public ConsignmentNoteGenerationInfo generateConsignmentNote(@RequestBody List<PackingNoteResource> approvedPackingNotes)
                    throws ServerArchipelException {
        List<PackingNote> packingNotes = packingNoteMapper.getPersistentObjectsFromResources(
                approvedPackingNotes,
                LoadActions.NO_ACTION);
        return containerPackingProcesses.generateConsignmentNotes(packingNotes, true);
    }

    /**
     * Passes the mapped container to scanAlreadyPackedContainer and maps back the container, bulk
     * note and packing notes of the resulting DTO. The future note and the already-packed flag are
     * not set on the new response object.
     */
    @PostMapping("/scanAlreadyPackedContainer")
    @AbsTransactional(doCommit = true)
    public ContainerPackingInfo scanAlreadyPackedContainer(@RequestBody PackingNoteContainerResource packingNoteContainerResource)
                    throws ServerArchipelException {
        ContainerPackingDTO containerPackingDTO = containerPackingProcesses.scanAlreadyPackedContainer(
                packingNoteContainerMapper.getPOFromResource(packingNoteContainerResource));
        ContainerPackingInfo containerPackingInfo = new ContainerPackingInfo();
        containerPackingInfo.setPackingNoteContainer(packingNoteContainerMapper
                .getResourceFromPO(containerPackingDTO.getPackingNoteContainer()));
        containerPackingInfo.setBulkPackingNote(packingNoteMapper
                .getResourceFromPO(containerPackingDTO.getBulkPackingNote()));
        containerPackingInfo.setPackingNotes(packingNoteMapper
                .getResourcesFromPersistentObjects(containerPackingDTO.getPackingNotes(), LoadActions.NO_ACTION));
        return containerPackingInfo;
    }
}
