/*
 * Handles rewash scanning of single items for the client through three POST endpoints that share
 * one validation service and one processing service. /scan validates and loads the scanned item
 * and processes it at once only when the match is unambiguous and has no flags needing
 * confirmation. In any other case the loaded items go back unprocessed. /scanSelectedDuplicate
 * then revalidates one chosen item, and /process applies the caller's accept decision and accepted
 * flags.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.ScanProcessService;
import obvatia.bl.scan.ScanValidationService;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.dtos.scan.RewashScanDuplicateRequestDTO;
import obvatia.rest.client.dtos.scan.RewashScanRequestDTO;
import obvatia.rest.client.dtos.scan.RewashScanResponseDTO;
import obvatia.rest.client.dtos.scan.RewashScannedItemDTO;
import obvatia.rest.client.dtos.scan.RewashScannedItemDTOMapper;
import obvatia.rest.client.dtos.scan.ScanDTO;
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

@RestController
@RequestMapping(value="/client/rewashScan")
@AbsTransactional
public class RewashScanController implements GenericController {

	private ScanValidationService scanValidationService;
	
	private ScanProcessService scanProcessService;
	
	private RewashScannedItemDTOMapper rewashScannedItemDTOMapper;
	
	@PostMapping(value="/scan")
	@AbsTransactional(doCommit = true)
	public RewashScanResponseDTO scanUniqueItem(@RequestBody RewashScanRequestDTO request) throws ServerArchipelException {
		ScanDTO validationResponse = scanValidationService.validateAndLoadUniqueItemForRewashScan(request);
		// Auto-processing needs all three checks to pass: no validation error, exactly one item,
		// and no confirm flags. For example, a code matching two items returns both with nothing
		// processed. A single item carrying a confirm flag is likewise returned unprocessed. When
		// processing does run, it passes true as the accept decision and an empty accepted-flag
		// list.
		if(validationResponse.getValidationError() == null && validationResponse.getUniqueItemList().size() == 1 && !scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))
			scanProcessService.processRewashScan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
		// The response is built the same way whether or not processing ran, and carries the loaded
		// items and any validation error.
		RewashScanResponseDTO response = new RewashScanResponseDTO();
		response.setUniqueItemList(rewashScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
		response.setValidationError(validationResponse.getValidationError());
		return response;
	}
	
	
	@PostMapping(value="/process")
	@AbsTransactional(doCommit = true)
	public void process(@RequestBody RewashScannedItemDTO rewashScannedItemDTO, @RequestParam boolean scanAccepted) throws ServerArchipelException {
		// Only flags marked accepted contribute their flag IDs, and an empty flag list leaves this
		// list empty. For example, flag A accepted and flag B rejected give a list holding only
		// A's flag ID.
		List<Long> acceptedFlags = new ArrayList<>();
		if(ABSCollectionsUtils.isNotEmpty(rewashScannedItemDTO.getUniqueItemFlagList())) {
			acceptedFlags = rewashScannedItemDTO.getUniqueItemFlagList().stream().filter(UniqueItemFlagDTO::isAccepted).map(uif -> uif.getFlag().getId()).collect(Collectors.toList());
		}
		UniqueItem uniqueItem = rewashScannedItemDTOMapper.mapDTOToUniqueItem(rewashScannedItemDTO);
		// A washing process ID above zero replaces the mapped one with a new WashingProcess of
		// that ID. Zero or a negative ID keeps what the mapper set.
		if(rewashScannedItemDTO.getWashingProcessResource().getId() > 0)
			uniqueItem.setWashingProcess(new WashingProcess(rewashScannedItemDTO.getWashingProcessResource().getId()));
		scanProcessService.processRewashScan(uniqueItem, scanAccepted, acceptedFlags);
	}	
	
	@PostMapping(value="/scanSelectedDuplicate")
	@AbsTransactional(doCommit = true)
	public RewashScanResponseDTO scanSelectedDuplicate(@RequestBody RewashScanDuplicateRequestDTO request) throws ServerArchipelException {
		// The chosen duplicate is rebuilt from its DTO and validated against the washing process
		// ID from the original scan request. It then follows the same auto-process rule as /scan.
		UniqueItem uniqueItem = rewashScannedItemDTOMapper.mapDTOToUniqueItem(request.getSelectedRewashScannedItem());
		ScanDTO validationResponse = scanValidationService.validateAndLoadDuplicateUniqueItemForRewash(uniqueItem, request.getRewashScanRequest().getSelectedWashingProcessID());		
		if(validationResponse.getValidationError() == null && validationResponse.getUniqueItemList().size() == 1 && !scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))
			scanProcessService.processRewashScan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
		RewashScanResponseDTO response = new RewashScanResponseDTO();
		response.setUniqueItemList(rewashScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
		response.setValidationError(validationResponse.getValidationError());
		return response;
	}	
	
}
