/*
 * Drives checkpoint scanning of unique items in two steps. /scan and /scanSelectedDuplicate
 * validate an item through ScanValidationService and process it at once only when the outcome is
 * unambiguous. /process applies a decision the client sends back, together with the flags it
 * accepted. Each scan response is built from the validation result whether or not processing
 * happened. Two further endpoints attach a fixed automatic flag to an item by ID, and every
 * endpoint carries doCommit = true.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.ScanProcessService;
import obvatia.bl.scan.ScanValidationService;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.dtos.scan.CheckPointScanDuplicateRequestDTO;
import obvatia.rest.client.dtos.scan.CheckpointScanRequestDTO;
import obvatia.rest.client.dtos.scan.CheckpointScanResponseDTO;
import obvatia.rest.client.dtos.scan.CheckpointScannedItemDTO;
import obvatia.rest.client.dtos.scan.CheckpointScannedItemDTOMapper;
import obvatia.rest.client.dtos.scan.ScanDTO;
import obvatia.rest.client.dtos.scan.UniqueItemAutoFlagResponseDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSCollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for CheckpointScan
 */
@RestController
@RequestMapping(value = "/client/checkpointScan")
@AbsTransactional
public class CheckpointScanController implements GenericController {

    private ScanValidationService scanValidationService;
    private ScanProcessService scanProcessService;
    private CheckpointScannedItemDTOMapper checkpointScannedItemDTOMapper;

    /**
     * Validates the scanned item and processes the scan when no confirmation is needed
     */
    @PostMapping(value = "/scan")
    @AbsTransactional(doCommit = true)
    public CheckpointScanResponseDTO scanUniqueItem(@RequestBody CheckpointScanRequestDTO request) throws ServerArchipelException {
        ScanDTO validationResponse = scanValidationService.validateAndLoadUniqueItemForCheckpointScan(request);

        // If Only one item to process and scan doesn't modal dialogs, scan will be processed
        if (validationResponse.getValidationError() == null
                && (validationResponse.getUniqueItemList().size() == 1)
                && (!scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))) {
            // This runs only with no validation error, exactly one item and no flags needing
            // confirmation. The && order makes get(0) run only after the size check. The scan
            // counts as accepted with an empty accepted-flag list, since no flag needed
            // confirming. With zero or several items, or with confirm flags present, nothing is
            // processed and the list is only returned.
            scanProcessService.processCheckPointScan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
        }

        CheckpointScanResponseDTO response = new CheckpointScanResponseDTO();
        // The list is returned even when it was processed above, and the validation error,
        // possibly null, is copied as is.
        response.setUniqueItemList(checkpointScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
        response.setValidationError(validationResponse.getValidationError());
        return response;
    }

    /**
     * Processes the checkpoint scan of the submitted item with its accepted flags
     */
    @PostMapping(value = "/process")
    @AbsTransactional(doCommit = true)
    public void process(@RequestBody CheckpointScannedItemDTO checkpointScannedItemDTO, @RequestParam boolean scanAccepted) throws ServerArchipelException {
        // The list starts empty so that a null or empty flag list still passes an empty list to
        // the service. For example, flags with IDs 7 (accepted) and 9 (not accepted) give [7].
        List<Long> acceptedFlags = new ArrayList<>();
        if(ABSCollectionsUtils.isNotEmpty(checkpointScannedItemDTO.getUniqueItemFlagList())){
            acceptedFlags = checkpointScannedItemDTO.getUniqueItemFlagList().stream()
                    .filter(UniqueItemFlagDTO::isAccepted)
                    .map(uif -> uif.getFlag().getId())
                    .collect(Collectors.toList());
        }
        scanProcessService.processCheckPointScan(checkpointScannedItemDTOMapper.mapDTOToUniqueItem(checkpointScannedItemDTO), scanAccepted, acceptedFlags);
    }

    /**
     * Validates the selected duplicate item and processes the scan when no confirmation is needed
     */
    @PostMapping(value = "/scanSelectedDuplicate")
    @AbsTransactional(doCommit = true)
    public CheckpointScanResponseDTO scanSelectedDuplicate(@RequestBody CheckPointScanDuplicateRequestDTO request) throws ServerArchipelException {
        // This validates the one item the user picked from a duplicate set, mapped from its DTO,
        // rather than the original scan request. The same single-item, no-confirm-flag rule then
        // decides whether to process at once.
        ScanDTO validationResponse = scanValidationService.validateAndLoadDuplicateUniqueItemForCheckPointScan(checkpointScannedItemDTOMapper.mapDTOToUniqueItem(request.getSelectedCheckpointScannedItem()));

        // If Only one item to process and scan doesn't modal dialogs, scan will be processed
        if (validationResponse.getValidationError() == null
                && (validationResponse.getUniqueItemList().size() == 1)
                && (!scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))) {

            scanProcessService.processCheckPointScan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
        }

        CheckpointScanResponseDTO response = new CheckpointScanResponseDTO();
        response.setUniqueItemList(checkpointScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
        response.setValidationError(validationResponse.getValidationError());
        return response;
    }

    /**
     * Attaches automatic flag with ID=50 to the unique item
     */
    @PostMapping(value = "/returnToStock")
    @AbsTransactional(doCommit = true)
    public UniqueItemAutoFlagResponseDTO returnToStock(@RequestBody long uniqueItemID) throws ServerArchipelException {
        // The request body is a bare JSON number, not an object, and the service's result is
        // returned unchanged.
        return scanProcessService.attachAutomaticFlag(uniqueItemID, 50);
    }

    /**
     * Attaches automatic flag with ID=51 to the unique item
     */
    @PostMapping(value = "/rag")
    @AbsTransactional(doCommit = true)
    public UniqueItemAutoFlagResponseDTO rag(@RequestBody long uniqueItemID) throws ServerArchipelException {
        // This is the same as returnToStock apart from the flag ID.
        return scanProcessService.attachAutomaticFlag(uniqueItemID, 51);
    }
}
