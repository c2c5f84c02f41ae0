/*
 * Handles soil scanning of single items for the client, following the same three-endpoint pattern
 * as rewash scanning but using in-scan validation and processInscan. /scan validates and loads
 * items and processes only an unambiguous match with no confirm flags. /scanSelectedDuplicate
 * revalidates one chosen item against the original request. /process applies the caller's accept
 * decision and accepted flags.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.scan.ScanProcessService;
import obvatia.bl.scan.ScanValidationService;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.dtos.scan.ScanDTO;
import obvatia.rest.client.dtos.scan.SoilScanDuplicateRequestDTO;
import obvatia.rest.client.dtos.scan.SoilScanRequestDTO;
import obvatia.rest.client.dtos.scan.SoilScanResponseDTO;
import obvatia.rest.client.dtos.scan.SoilScannedItemDTO;
import obvatia.rest.client.dtos.scan.SoilScannedItemDTOMapper;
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
@RequestMapping(value="/client/soilScan")
@AbsTransactional
public class SoilScanController implements GenericController {

	private ScanValidationService scanValidationService;
	
	private ScanProcessService scanProcessService;
	
	private SoilScannedItemDTOMapper soilScannedItemDTOMapper;
	
	@PostMapping(value="/scan")
	@AbsTransactional(doCommit = true)
	public SoilScanResponseDTO scanUniqueItem(@RequestBody SoilScanRequestDTO request) throws ServerArchipelException {
		ScanDTO validationResponse = scanValidationService.validateAndLoadUniqueItemForInScan(request);
		// Processing happens here only when there is no error, exactly one item, and no flag
		// needing confirmation. In every other case the items are returned untouched. For example,
		// one matching item without confirm flags is in-scanned with accept set to true and no
		// accepted flags.
		if(validationResponse.getValidationError() == null && validationResponse.getUniqueItemList().size() == 1 && !scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))
			scanProcessService.processInscan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
		SoilScanResponseDTO response = new SoilScanResponseDTO();
		response.setUniqueItemList(soilScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
		response.setValidationError(validationResponse.getValidationError());
		return response;
	}
	
	
	@PostMapping(value="/process")
	@AbsTransactional(doCommit = true)
	public void process(@RequestBody SoilScannedItemDTO soilScannedItemDTO, @RequestParam boolean scanAccepted) throws ServerArchipelException {
		List<Long> acceptedFlags = new ArrayList<>();
		if(ABSCollectionsUtils.isNotEmpty(soilScannedItemDTO.getUniqueItemFlagList())) {
			// Collects the flag IDs of accepted entries only. An empty flag list leaves the list
			// empty, and that empty list is what processInscan receives.
			acceptedFlags = soilScannedItemDTO.getUniqueItemFlagList().stream().filter(UniqueItemFlagDTO::isAccepted).map(uif -> uif.getFlag().getId()).collect(Collectors.toList());
		}
		// Unlike the rewash process endpoint, the mapped item is passed on as is, with no washing
		// process override.
		scanProcessService.processInscan(soilScannedItemDTOMapper.mapDTOToUniqueItem(soilScannedItemDTO), scanAccepted, acceptedFlags);
	}	
	
	@PostMapping(value="/scanSelectedDuplicate")
	@AbsTransactional(doCommit = true)
	public SoilScanResponseDTO scanSelectedDuplicate(@RequestBody SoilScanDuplicateRequestDTO request) throws ServerArchipelException {
		// The chosen item is passed to duplicate validation together with the whole original soil
		// scan request. The same three-check rule as /scan then decides whether to process it.
		ScanDTO validationResponse = scanValidationService.validateAndLoadDuplicateUniqueItemForInScan(soilScannedItemDTOMapper.mapDTOToUniqueItem(request.getSelectedSoilScannedItem()), request.getSoilScanRequest());
		if(validationResponse.getValidationError() == null && validationResponse.getUniqueItemList().size() == 1 && !scanValidationService.hasConfirmFlags(validationResponse.getUniqueItemList().get(0).getAllUniqueItemFlags()))
			scanProcessService.processInscan(validationResponse.getUniqueItemList().get(0), true, new ArrayList<>());
		SoilScanResponseDTO response = new SoilScanResponseDTO();
		response.setUniqueItemList(soilScannedItemDTOMapper.mapUniqueItemListToDTOList(validationResponse.getUniqueItemList()));
		response.setValidationError(validationResponse.getValidationError());
		return response;
	}
	
}
