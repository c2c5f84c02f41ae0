/*
 * Lists garment flags for a dialog and attaches a flag to a unique item. The GET returns the flags
 * filtered by dialog code and item ID, mapped to resources. The POST maps the flag resource and
 * creates the item-flag link with its instruction in a committing transaction. It then looks up
 * the plant or default flag options for the dialog and returns a DTO whose flag carries only those
 * options.
 */
package obvatia.rest.client.controllers.garments;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.FlagService;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDPlantFlagOptions;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.UniqueItemFlagDTO;
import obvatia.rest.client.entities.FlagOptionsResource;
import obvatia.rest.client.entities.FlagResource;
import obvatia.rest.client.mappers.FlagMapper;
import obvatia.rest.client.mappers.FlagOptionsMapper;
import obvatia.rest.controllers.GenericController;

import java.util.Collections;
import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/flags")
@AbsTransactional
public class FlagController implements GenericController {

	private PDPlantFlagOptions pdPlantFlagOptions;
	private PDFlag pdFlag;
	private FlagMapper flagMapper;
	private FlagService flagService;
	private FlagOptionsMapper flagOptionsMapper;

	@GetMapping
	public List<FlagResource> getFilteredGarmentFlagsForDialog(@RequestParam String dialogCode, @RequestParam long uniqueItemID)
		throws ServerArchipelException {
		List<Flag> garmentFlagsList = pdFlag.getFilteredGarmentFlagsForDialog(dialogCode, uniqueItemID);
		return flagMapper.getResourcesFromPersistentObjects(garmentFlagsList);
	}

	@PostMapping
	@AbsTransactional(doCommit = true)
	public UniqueItemFlagDTO createUniqueItemFlag(@RequestBody FlagResource flagResource, @RequestParam String flagInstruction, @RequestParam long uniqueItemID,
		@RequestParam String dialogCode) throws ServerArchipelException {
		Flag flag = flagMapper.getPOFromResource(flagResource);
		UniqueItemFlag uif = flagService.createUniqueItemFlag(flag, flagInstruction, uniqueItemID);
		// The options lookup runs after the item flag has been created, so a null result returns a
		// null body even though the creation call has already run in this committing transaction.
		FlagOptions flagOptions = pdPlantFlagOptions.getPlantOrDefaultFlagOptionsForDialog(flag.getID(), dialogCode);
		if (flagOptions == null)
			return null;
		// The DTO is built from the newly created item flag, and its flag field is filled below.
		UniqueItemFlagDTO uniqueItemFlagDTO = flagService.buildUniqueItemFlagDTO(uif);
		FlagOptionsResource flagOptionsResource = flagOptionsMapper.getResourceFromPO(flagOptions);
		// The incoming request resource is reused as the DTO's flag, and its options are replaced
		// by an immutable one-element list holding only the options for this dialog.
		flagResource.setAllFlagOptions(Collections.singletonList(flagOptionsResource));
		uniqueItemFlagDTO.setFlag(flagResource);
		return uniqueItemFlagDTO;
	}

}
