/*
 * Returns the reason codes mapped to resources, optionally restricted by the forGarments flag. It
 * is a single read-only GET.
 */
package obvatia.rest.client.controllers;

import obvatia.dal.AbsTransactional;
import obvatia.dal.garment.PDReasonCode;
import obvatia.rest.client.entities.ReasonCodeResource;
import obvatia.rest.client.mappers.ReasonCodeMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/reasonCodes")
@AbsTransactional
public class ReasonCodeController implements GenericController {

	private ReasonCodeMapper reasonCodeMappper;
	private PDReasonCode pdReasonCode;

	@GetMapping
	public List<ReasonCodeResource> getReasonCodes(@RequestParam(defaultValue="false") boolean forGarments) {
		// forGarments is false when the parameter is absent. The flag goes straight to
		// pdReasonCode, and the mapper is called without a LoadActions argument.
		return reasonCodeMappper.getResourcesFromPersistentObjects(pdReasonCode.getReasonCodes(forGarments));
	}

}
