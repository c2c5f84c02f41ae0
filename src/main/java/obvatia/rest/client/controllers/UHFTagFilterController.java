/*
 * Serves the UHF tag filter list to clients at /client/uhfTagFilters: it loads the filters from
 * the data layer, optionally drops those flagged as container tags, and maps the rest to
 * resources.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.uhf.UHFTagFilter;
import obvatia.dal.AbsTransactional;
import obvatia.dal.uhf.PDUHFTagFilter;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.UHFTagFilterResource;
import obvatia.rest.client.mappers.UHFTagFilterMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/uhfTagFilters")
@AbsTransactional
public class UHFTagFilterController implements GenericController {

	private PDUHFTagFilter pdUHFTagFilter;
	private UHFTagFilterMapper uhfTagFilterMapper;
	
	@GetMapping
	public List<UHFTagFilterResource> getUHFTagFilters(@RequestParam(defaultValue = "true") boolean retrieveContainersTag)
			throws ServerArchipelException {
		// Loads the filters through getCollection with a null argument. The list holds whatever
		// the data layer returns for that call.
		List<UHFTagFilter> uhfTagFilterList = pdUHFTagFilter.getCollection(null);
		// When the parameter is missing it counts as true, so this filtering only runs when a
		// client sends retrieveContainersTag=false. For example, three filters of which one is a
		// container tag give two resources.
		if (!retrieveContainersTag) {
			uhfTagFilterList = uhfTagFilterList.stream().filter(uhfTagFilter -> !uhfTagFilter.isContainerTag())
					.collect(Collectors.toList());
		}
		return uhfTagFilterMapper.getResourcesFromPersistentObjects(uhfTagFilterList);
	}

}
