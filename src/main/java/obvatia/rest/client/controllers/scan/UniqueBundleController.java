/*
 * Exposes create, lookup, processing and container-disconnect operations on unique bundles for the
 * client. Bundle resources are converted to business objects by the mapper and handed to the scan
 * service, bundle processing or data-access classes. Results are mapped back when an endpoint
 * returns one. Creating a single bundle also runs the production replenish adjustment step for
 * rejected bundles within the same request.
 */
package obvatia.rest.client.controllers.scan;

import obvatia.bl.delivery.ProdReplenishAdjustmentService;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleProcessing;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.scan.CreateUniqueBundlesDTO;
import obvatia.rest.client.entities.scan.UniqueBundleResource;
import obvatia.rest.client.mappers.UniqueBundleMapper;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/client/uniqueBundles")
@AbsTransactional
public class UniqueBundleController implements GenericController {

	private ScanService scanService;
	
	private PDUniqueBundle pdUniqueBundle;
	
	private UniqueBundleMapper uniqueBundleMapper;
	
	private UniqueBundleProcessing uniqueBundleProcessing;
	
	private PDContainerContentBundle pdContainerContentBundle;
	
	private ProdReplenishAdjustmentService prodReplenishAdjustmentService;
	
	
	@PostMapping
    @AbsTransactional(doCommit = true)
	public UniqueBundleResource createUniqueBundle(@RequestBody UniqueBundleResource request) throws ServerArchipelException {
		// The adjustment call comes after creation so that it receives the created bundle. It is
		// made for every bundle created through this endpoint, and the bundle is returned only
		// after both steps.
		UniqueBundle uniqueBundle = scanService.createUniqueBundle(uniqueBundleMapper.getPOFromResource(request));
		prodReplenishAdjustmentService.createProdReplenishAdjustmentForRejectedUniqueBundle(uniqueBundle);
		return uniqueBundleMapper.getResourceFromPO(uniqueBundle);
	}

	@PostMapping(value = "/{uniqueBundleID}/processValidated")
	@AbsTransactional(doCommit = true)
	public void processValidatedBundle(@PathVariable(name = "uniqueBundleID") long uniqueBundleID, @RequestBody UniqueBundleResource uniqueBundleResource) throws ServerArchipelException {
		uniqueBundleProcessing.processValidatedBundle(uniqueBundleMapper.getPOFromResource(uniqueBundleResource));
	}
	
	@PostMapping(value = "/createUniqueBundles")
	@AbsTransactional(doCommit = true)
	public List<UniqueBundleResource> createUniqueBundles(@RequestBody CreateUniqueBundlesDTO request)
			throws ServerArchipelException {
		// The request carries a template bundle and a count. The scan service builds the bundles
		// from both, and each one is mapped back into the returned list.
		int numberOfBundles = request.getNumberOfBundles();
		UniqueBundle uniqueBundle = uniqueBundleMapper.getPOFromResource(request.getUniqueBundle());
		List<UniqueBundle> uniqueBundles = scanService.createUniqueBundles(uniqueBundle, numberOfBundles);
		return uniqueBundleMapper.getResourcesFromPersistentObjects(uniqueBundles);
	}
	
	@GetMapping(value = "/idCode:{idCode}")
	public UniqueBundleResource getUniqueBundleByIDCode(@PathVariable(name = "idCode") String idCode) throws ServerArchipelException {
		// Looks the bundle up with false as the second argument, where the single-read lookup
		// passes true, and maps the result straight to a resource.
		return uniqueBundleMapper.getResourceFromPO(pdUniqueBundle.getUniqueBundleByIDCode(idCode, false));
	}
	
	@PostMapping(value = "/{uniqueBundleID}/disconnectUniqueBundleFromContainer")
	@AbsTransactional(doCommit = true)
	public void disconnectUniqueBundleFromContainer(
			@PathVariable long uniqueBundleID,
			@RequestParam long containerID) throws ServerArchipelException {
		// Both IDs are needed because the link removed is the one between this specific bundle and
		// this specific container.
		pdContainerContentBundle.disconnectUniqueBundleFromContainer(uniqueBundleID, containerID);
	}
}
