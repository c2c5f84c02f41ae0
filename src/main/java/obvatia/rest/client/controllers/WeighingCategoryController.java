/*
 * Read-only lookups of weighing categories for the client. Each one is a single data-layer query
 * whose result is mapped to resources. There are three lookups: categories for a customer within
 * an invoice business unit and a process business unit, soil weighing categories for a customer,
 * and the default category for a packing note.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.WeighingCategoryResource;
import obvatia.rest.client.mappers.WeighingCategoryMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/weighingCategories")
@AbsTransactional
public class WeighingCategoryController implements GenericController {

	private PDWeighingCategory pdWeighingCategory;
	private WeighingCategoryMapper weighingCategoryMapper;
	
	@GetMapping
	public List<WeighingCategoryResource> getWeighingCategories(@RequestParam long customerID,
			@RequestParam(defaultValue = "false") boolean selectClean,
			@RequestParam(defaultValue = "false") boolean selectSoil,
			@RequestParam long invoiceBusinessUnitID,
			@RequestParam long processBusinessUnitID) throws ServerArchipelException {	
		return weighingCategoryMapper.getResourcesFromPersistentObjects(
				pdWeighingCategory.getWeighingCategoriesForCustomer(customerID, selectClean, selectSoil, invoiceBusinessUnitID, processBusinessUnitID));
	}

	@GetMapping("/soilWeighing")
	public List<WeighingCategoryResource> getSoilWeighingCategories(@RequestParam long customerID) throws ServerArchipelException {	
		return weighingCategoryMapper.getResourcesFromPersistentObjects(
				pdWeighingCategory.getSoilWeighingCategoriesForCustomer(customerID));
	}
	
	/**
	 * The literal prefix is part of the path segment, so a request looks like
	 * /client/weighingCategories/packingNoteID:42, with 42 bound to packingNoteID.
	 */
	@GetMapping("/packingNoteID:{packingNoteID}")
	public WeighingCategoryResource getDefaultWeighingCategoryForPackingNote(@PathVariable long packingNoteID) throws ServerArchipelException {	
		// Returns a single resource rather than a list, mapped from whatever the query returns.
		return weighingCategoryMapper.getResourceFromPO(
				pdWeighingCategory.getDefaultWeighingCategoryForPackingNote(packingNoteID));
	}
}
