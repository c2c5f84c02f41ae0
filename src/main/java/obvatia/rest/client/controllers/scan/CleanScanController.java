/*
 * Handles clean scanning of unique items. /scan and /scanSelectedDuplicate validate and load the
 * item, then process it immediately when there is no error, a single item and no confirm flags;
 * otherwise they only return the list. /process applies the client's decision with its accepted
 * flag IDs. A read-only GET returns the clean-scan validation result straight from
 * ScanValidationService.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.ScanProcessService;
import obvatia.bl.scan.ScanValidationService;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.dtos.scan.CleanScanDuplicateRequestDTO;
import obvatia.rest.client.dtos.scan.CleanScanRequestDTO;
import obvatia.rest.client.dtos.scan.CleanScanResponseDTO;
import obvatia.rest.client.dtos.scan.CleanScanValidationResultDTO;
import obvatia.rest.client.dtos.scan.CleanScannedItemDTO;
import obvatia.rest.client.dtos.scan.CleanScannedItemDTOMapper;
import obvatia.rest.client.dtos.scan.ScanDTO;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSCollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller design for CleanScan UI module.
 */
@RestController
@RequestMapping(value = "/client/cleanScan")
@AbsTransactional
public class CleanScanController implements GenericController {

    /**
     * This validates and loads scanned items, and it checks their flags with hasConfirmFlags
     * before any immediate processing.
     */
    private ScanValidationService scanValidationService;

    private ScanProcessService scanProcessService;

    private CleanScannedItemDTOMapper cleanScannedItemDTOMapper;

    @PostMapping(value = "/scan")
    @AbsTransactional(doCommit = true)
    public CleanScanResponseDTO scanUniqueItem(@RequestBody CleanScanRequestDTO request) throws ServerArchipelException {
        ScanDTO validationResponse = scanValidationService.validateAndLoadUniqueItemForCleanScan(request);

        // If Only one item to process and scan doesn't modal dialogs, scan will be processed
        if (validationResponse.getValidationError() == null
                && (validationResponse.getUniqueItemList().size() == 1)
                && (!scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))) {
            // The && chain checks the error first and the size before get(0), so get(0) is never
            // reached on an empty list. Processing here passes scanAccepted true and no accepted
            // flags, since nothing needed confirming.
            scanProcessService.processCleanScan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
        }

        CleanScanResponseDTO response = new CleanScanResponseDTO();
        // The response is built from the validation list whether or not the item was processed
        // above, so the client gets the same shape in both cases.
        response.setUniqueItemList(cleanScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
        response.setValidationError(validationResponse.getValidationError());
        return response;
    }

    @PostMapping(value = "/process")
    @AbsTransactional(doCommit = true)
    public void process(@RequestBody CleanScannedItemDTO cleanScannedItemDTO, @RequestParam boolean scanAccepted) throws ServerArchipelException {
        // The list defaults to empty, so with a null or empty flag list the service still gets a
        // non-null list. Only flags marked accepted contribute their flag IDs; for example,
        // accepted flags 3 and 8 among three flags give [3, 8].
        List<Long> acceptedFlags = new ArrayList<>();
        if(ABSCollectionsUtils.isNotEmpty(cleanScannedItemDTO.getUniqueItemFlagList())){
            acceptedFlags = cleanScannedItemDTO.getUniqueItemFlagList().stream()
                    .filter(UniqueItemFlagDTO::isAccepted)
                    .map(uif -> uif.getFlag().getId())
                    .collect(Collectors.toList());
        }
        scanProcessService.processCleanScan(cleanScannedItemDTOMapper.mapDTOToUniqueItem(cleanScannedItemDTO), scanAccepted, acceptedFlags);
    }

    @PostMapping(value = "/scanSelectedDuplicate")
    @AbsTransactional(doCommit = true)
    public CleanScanResponseDTO scanSelectedDuplicate(@RequestBody CleanScanDuplicateRequestDTO request) throws ServerArchipelException {
        // Unlike the checkpoint variant, the duplicate validation here also receives the original
        // clean-scan request alongside the item the user picked.
        ScanDTO validationResponse = scanValidationService.validateAndLoadDuplicateUniqueItemForCleanScan(cleanScannedItemDTOMapper.mapDTOToUniqueItem(request.getSelectedCleanScannedItem()), request.getCleanScanRequest());

        // If Only one item to process and scan doesn't modal dialogs, scan will be processed
        if (validationResponse.getValidationError() == null
                && (validationResponse.getUniqueItemList().size() == 1)
                && (!scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))) {

            scanProcessService.processCleanScan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
        }

        CleanScanResponseDTO response = new CleanScanResponseDTO();
        response.setUniqueItemList(cleanScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
        response.setValidationError(validationResponse.getValidationError());
        return response;
    }

    @GetMapping(value = "/cleanScanValidationsResult")
    public CleanScanValidationResultDTO cleanScanValidationsResult() throws ServerArchipelException {
        // There is no doCommit here because this endpoint only reads, and the service result is
        // returned without mapping.
        return scanValidationService.loadCleanScanValidationResult();
    }
}
