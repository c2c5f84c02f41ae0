/*
 * Serves container lookups under /client/containers by id code, by unique bundle ID and by
 * existing id code, and accepts checkpoint scans. Each lookup goes through PDContainer and
 * ContainerMapper, and only the id-code path lookup also attaches content bundles. The checkpoint
 * scan maps the posted resource to a Container and hands it to ScanService, guarded by
 * @CheckPOTimestamp and marked @AbsTransactional(doCommit = true).
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.Container;
import obvatia.bl.scan.ScanService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/containers")
@AbsTransactional
public class ContainerController implements GenericController
{
	private PDContainer pdContainer;
	private PDContainerContentBundle pdContainerContentBundle;
	private ContainerMapper containerMapper;
	private ScanService scanService;

	@GetMapping("/idCode:{idCode}")
	public ContainerResource getContainerByIDCode(@PathVariable String idCode, @RequestParam(defaultValue = "false") boolean loadContainerTotalWeight) throws ServerArchipelException
	{
		// loadContainerTotalWeight defaults to false and is forwarded as given to the DAO's
		// two-argument lookup.
		Container container = pdContainer.getContainerByIDCode(idCode, loadContainerTotalWeight);

		// When nothing matches, bundle loading is skipped and null goes straight to the mapper.
		if (container != null)
			container.setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));

		return containerMapper.getResourceFromPO(container);
	}

	@GetMapping("/uniqueBundleID:{uniqueBundleID}")
	public ContainerResource getContainerLinkedToUniqueBundle(@PathVariable long uniqueBundleID) throws ServerArchipelException
	{
		// Unlike the id-code path lookup, this one attaches no content bundles.
		return containerMapper.getResourceFromPO(pdContainer.getContainerLinkedToUniqueBundle(uniqueBundleID));
	}

	@PostMapping("/processCheckpointScan")
	@CheckPOTimestamp
	@AbsTransactional(doCommit = true)
	public void processCheckpointScan(@RequestBody ContainerResource containerResource) throws ServerArchipelException
	{
		Container container = containerMapper.getPOFromResource(containerResource);
		scanService.processContainerCheckpointScan(container);
	}

	/**
	 * This endpoint is mapped on the bare base path and takes idCode as a query parameter (GET
	 * /client/containers?idCode=ABC), so it does not clash with the /idCode:{idCode} path form. It
	 * uses a separate DAO lookup and attaches no bundles.
	 */
	@GetMapping
	public ContainerResource getAlreadyExistingContainerByIDCode(@RequestParam String idCode) throws ServerArchipelException
	{
		return containerMapper.getResourceFromPO(pdContainer.getExistingContainerByIDCode(idCode));
	}
}
