/*
 * Reads and records repair requests for a unique item. The first GET combines the item's repair
 * types, existing repair pointers, encoded product image and automatic-repair-flag remark into one
 * DTO, along with whether that flag is set up. The POST converts pointer resources and has the
 * repair service process them with free text and image availability. The DELETE clears both the
 * pointers and the repair flag. A second GET asks whether any repair types exist for the item. The
 * write endpoints commit; the reads do not.
 */
package obvatia.rest.client.controllers.garments;

import obvatia.bl.garment.RequestRepairService;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDImage;
import obvatia.dal.scan.PDRepairType;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemRepairInfoDTO;
import obvatia.rest.client.entities.RepairPointerResource;
import obvatia.rest.client.mappers.LoadActions;
import obvatia.rest.client.mappers.RepairPointerMapper;
import obvatia.rest.client.mappers.RepairTypeMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/requestRepair")
@AbsTransactional
public class RequestRepairController implements GenericController {

	private PDRepairType pdRepairType;
	private PDUniqueItemFlag pdUniqueItemFlag;
	private PDImage pdImage;
	private RepairTypeMapper repairTypeMapper;
	private RepairPointerMapper repairPointerMapper;
	private RequestRepairService requestRepairService;

	@GetMapping("/{uniqueItemID}")
	public UniqueItemRepairInfoDTO getUniqueItemRepairInfo(@PathVariable long uniqueItemID) throws ServerArchipelException {
		// Repair types are fetched for this specific item rather than as a global list.
		List<RepairType> repairTypes = pdRepairType.getRepairTypes(uniqueItemID);
		UniqueItemRepairInfoDTO uniqueItemRepairInfoDTO = new UniqueItemRepairInfoDTO();
		uniqueItemRepairInfoDTO.setRepairTypeList(repairTypeMapper.getResourcesFromPersistentObjects(repairTypes));
		// Existing pointers come from the repair service and are converted to resources for the
		// client.
		uniqueItemRepairInfoDTO.setRepairPointerList(repairPointerMapper.getResourcesFromPersistentObjects(requestRepairService.getRepairPointerList(uniqueItemID)));
		uniqueItemRepairInfoDTO.setUniqueItemEncodedImage(pdImage.getUniqueItemProductEncodedImage(uniqueItemID));
		// The remark is looked up for the flag ID that the service reports as the automatic repair
		// flag.
		uniqueItemRepairInfoDTO.setRemark(pdUniqueItemFlag.getUniqueItemFlagRemark(uniqueItemID, requestRepairService.getAutomaticFlagRepairID()));
		// The flag counts as present only for a positive ID, so 0 or a negative value reports
		// false.
		uniqueItemRepairInfoDTO.setAutoRepairFlagPresent(requestRepairService.getAutomaticFlagRepairID() > 0);
		return uniqueItemRepairInfoDTO;
	}

	@PostMapping
	@AbsTransactional(doCommit = true)
	public void processRequestRepair(@RequestParam long uniqueItemID, @RequestParam String freeText, @RequestParam boolean productImageAvailable,
		@RequestBody List<RepairPointerResource> repairPointerResourceList) throws ServerArchipelException {
		// The pointer resources are converted to RepairPointerInfo objects before processing.
		List<RepairPointerInfo> repairPointerList = repairPointerMapper.getPersistentObjectsFromResources(repairPointerResourceList, LoadActions.NO_ACTION);
		// The service gets the converted pointers along with the item ID, free text and image
		// flag, all inside the committing transaction.
		requestRepairService.processRepairPointers(uniqueItemID, freeText, repairPointerList, productImageAvailable);
	}

	@DeleteMapping("/{uniqueItemID}")
	@AbsTransactional(doCommit = true)
	public void clearAllRepairPointers(@PathVariable long uniqueItemID) throws ServerArchipelException {
		// Pointers and the repair flag are removed by a single service call in one committed
		// transaction.
		requestRepairService.deleteRepairPointersAndRepairFlag(uniqueItemID);
	}

	@GetMapping("/repairTypes/existsRepairTypeForItem")
	public boolean existsRepairTypesForItem(@RequestParam long uniqueItemID) throws ServerArchipelException {
		return requestRepairService.existsRepairTypes(uniqueItemID);
	}

}
