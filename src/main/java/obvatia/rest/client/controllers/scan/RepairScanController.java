/*
 * Drives repair scanning of unique items by ID code. A scan validates and loads the items,
 * processes the repair at once only when there is exactly one item, no validation error and no
 * confirm flags, and otherwise just returns what it found. Clients then send their decision
 * through process, or pick one of several matches through scanSelectedDuplicate, which repeats the
 * same check. All three endpoints commit.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.ScanProcessService;
import obvatia.bl.scan.ScanValidationService;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.dtos.scan.RepairScanDuplicateRequestDTO;
import obvatia.rest.client.dtos.scan.RepairScanResponseDTO;
import obvatia.rest.client.dtos.scan.ScanDTO;
import obvatia.rest.client.dtos.scan.ScannedItemDTO;
import obvatia.rest.client.mappers.dtos.scan.ScannedItemDTOMapper;
import obvatia.rest.controllers.GenericController;
import obvatia.util.ABSCollectionsUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/repairScan")
@AbsTransactional
public class RepairScanController implements GenericController {

    private ScanValidationService scanValidationService;
    private ScanProcessService scanProcessService;
    private ScannedItemDTOMapper scannedItemDTOMapper;

    @PostMapping("/{idCode}/scan")
    @AbsTransactional(doCommit = true)
    public RepairScanResponseDTO scanUniqueItem(@PathVariable String idCode) throws ServerArchipelException {
        // execute scan validation and load unique item
        ScanDTO validationResponse = scanValidationService.validateAndLoadUniqueItemForRepairScan(idCode);

        // process repair scan if validation process + unique item load with out any error and if there is not any
        // item with confirm flag error
        if (validationResponse.getValidationError() == null
                && validationResponse.getUniqueItemList().size() == 1
                && !scanValidationService.hasConfirmFlags
                (validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags())) {
            // The automatic path always counts as accepted and passes an empty list of accepted
            // flags, since it runs only when no confirm flag is present.
            scanProcessService.processRepairScan(validationResponse.getUniqueItemList().get(0),
                    true, new ArrayList<>());
        }

        // define response
        RepairScanResponseDTO response = new RepairScanResponseDTO();
        // The response is built whether or not processing ran, so the client always gets the
        // loaded items and the error, which is null when validation passed.
        response.setUniqueItemList(scannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
        response.setScanValidationError(validationResponse.getValidationError());

        return response;
    }

    @PostMapping("/process")
    @AbsTransactional(doCommit = true)
    public void process(@RequestBody ScannedItemDTO scannedItemDTO, @RequestParam boolean scanAccepted) throws ServerArchipelException {
        // get accepted flag IDs from scanned item DTO
        List<Long> acceptedFlags = new ArrayList<>();
        // acceptedFlags starts empty, so a null or empty flag list passes no accepted flags on.
        if (ABSCollectionsUtils.isNotEmpty(scannedItemDTO.getUniqueItemFlagList())) {
            // Keeps only flags marked accepted and collects their flag IDs; e.g. flags with IDs 5
            // (accepted) and 9 (not accepted) give [5]. Stream.toList gives an unmodifiable list.
            acceptedFlags = scannedItemDTO.getUniqueItemFlagList().stream().
                    filter(UniqueItemFlagDTO::isAccepted)
                    .map(uif -> uif.getFlag().getId())
                    .toList();
        }

        // map dto to unique item
        UniqueItem uniqueItem = scannedItemDTOMapper.mapDTOToUniqueItem(scannedItemDTO);

        // process repair scan
        scanProcessService.processRepairScan(uniqueItem, scanAccepted, acceptedFlags);
    }

    /**
     * Handles a duplicate chosen by the client: the selected item goes through duplicate
     * validation instead of a lookup by ID code, then follows the same auto-process rule and
     * response shape as a scan.
     */
    @PostMapping("/scanSelectedDuplicate")
    @AbsTransactional(doCommit = true)
    public RepairScanResponseDTO scanSelectedDuplicate(@RequestBody RepairScanDuplicateRequestDTO request) throws ServerArchipelException {
        // map selected unique item
        UniqueItem uniqueItem = scannedItemDTOMapper.mapDTOToUniqueItem(request.getSelectedRepairScannedItem());

        // execute duplicate validation process
        ScanDTO validationResponse = scanValidationService.validateAndLoadDuplicateUniqueItemForRepair(uniqueItem);

        // process repair scan if validation process + unique item load with out any error and if there is not any
        // item with confirm flag error
        if (validationResponse.getValidationError() == null
                && validationResponse.getUniqueItemList().size() == 1
                && !scanValidationService.hasConfirmFlags
                (validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags())) {
            // Same three conditions as a scan; a new error, several items or any confirm flag
            // leaves the item unprocessed for the client to decide.
            scanProcessService.processRepairScan(validationResponse.getUniqueItemList().get(0),
                    true, new ArrayList<>());
        }

        // create and return response
        RepairScanResponseDTO response = new RepairScanResponseDTO();
        // The mapped list reflects the items returned by duplicate validation, not the item sent
        // in the request.
        response.setUniqueItemList(scannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
        response.setScanValidationError(validationResponse.getValidationError());

        return response;
    }
}
