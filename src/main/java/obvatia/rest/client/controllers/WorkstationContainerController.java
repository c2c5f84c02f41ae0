/*
 * Drives the workstation container queue for the client. The container, unique bundle, workstation
 * container and content bundle mappers turn resources and DTOs from request bodies into persistent
 * objects. Those objects go to WorkstationContainerService or the data-layer classes, and the
 * resulting object is mapped back to a resource. Lookups find the in-progress containers for a
 * workstation, or the container holding a unique bundle. Writes pack, add, remove and process
 * scanned containers and bundles, and each is marked doCommit = true.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.bl.delivery.WorkstationContainer;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.workstationcontainer.WorkstationContainerService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.delivery.PDWorkstationContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ScannedContainerDTO;
import obvatia.rest.client.dtos.WorkstationContainerBundleDTO;
import obvatia.rest.client.entities.ContainerContentBundleResource;
import obvatia.rest.client.entities.WorkstationContainerResource;
import obvatia.rest.client.mappers.ContainerContentBundleMapper;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.UniqueBundleMapper;
import obvatia.rest.client.mappers.WorkstationContainerMapper;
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
@RequestMapping("/client/workstationContainers")
@AbsTransactional
public class WorkstationContainerController implements GenericController {

	private WorkstationContainerMapper workstationContainerMapper;
	private PDWorkstationContainer pdWorkstationContainer;
	private PDContainerContentBundle pdContainerContentBundle;
	private WorkstationContainerService workstationContainerService;
	private ContainerMapper containerMapper;
	private UniqueBundleMapper uniqueBundleMapper;
	private ContainerContentBundleMapper containerContentBundleMapper;
	
	@GetMapping("/workstationId:{workstationId}")
	public List<WorkstationContainerResource> getWorkstationContainersByWsId(@PathVariable(name="workstationId") long workstationId,
			@RequestParam(defaultValue = "false") boolean loadContainerContentBundles) throws ServerArchipelException {
		return workstationContainerMapper
				.getResourcesFromPersistentObjects(pdWorkstationContainer.getWorkstationContainersInProgress(workstationId, loadContainerContentBundles));
	}
	
	@GetMapping("/uniqueBundleId:{uniqueBundleId}")
	public WorkstationContainerResource getWorkstationContainerByUniqueBundleId(@PathVariable(name = "uniqueBundleId") long uniqueBundleID)
			throws ServerArchipelException {
		// Maps the single workstation container found for the bundle ID taken from the path.
		return workstationContainerMapper.getResourceFromPO(pdWorkstationContainer.getWorkstationContainerByUniqueBundleID(uniqueBundleID));
	}
	
	@PostMapping("/pack")
	@AbsTransactional(doCommit = true)
	public void packContainer(@RequestBody WorkstationContainerResource workstationContainerResource)
			throws ServerArchipelException {
		// The whole resource is mapped to a persistent object, and the service does the packing.
		WorkstationContainer workstationContainer = workstationContainerMapper
				.getPOFromResource(workstationContainerResource);
		workstationContainerService.packContainer(workstationContainer);
	}

	@DeleteMapping("/{workstationContainerID}")
	@AbsTransactional(doCommit = true)
	public void removeWorkstationContainer(@PathVariable long workstationContainerID)
			throws ServerArchipelException {
		// Removal goes through the service's queue removal rather than the data layer directly.
		workstationContainerService.removeWorkstationContainerFromQueue(workstationContainerID);
	}
	
	@PostMapping("/processScannedBundle")
	@AbsTransactional(doCommit = true)
	public WorkstationContainerResource processScannedBundle(@RequestBody WorkstationContainerBundleDTO workstationContainerBundle) throws ServerArchipelException {
		// The container and the unique bundle are mapped separately from the DTO. The workstation
		// container ID and the removal flag go to the service as plain values.
		Container container = containerMapper.getPOFromResource(workstationContainerBundle.getContainer());
		UniqueBundle uniqueBundle = uniqueBundleMapper.getPOFromResource(workstationContainerBundle.getUniqueBundle());
		WorkstationContainer workstationContainer = workstationContainerService.processScannedBundle(workstationContainerBundle.getWorkstationContainerID(),
				container, uniqueBundle, workstationContainerBundle.shouldRemoveExistingContainerContentBundles()); 
		// The client receives the workstation container that the service returns, not the one it
		// sent.
		return workstationContainerMapper.getResourceFromPO(workstationContainer);
	}
	
	@PostMapping("/removeWorkstationContainersWithWrongStay")
	@AbsTransactional(doCommit = true)
	public void removeWorkstationContainersWithWrongStay(@RequestBody long workstationId)
			throws ServerArchipelException {
		// Content bundles with a wrong stay are removed first, then the workstation containers for
		// the same workstation. Both calls run inside this one request.
		pdContainerContentBundle.removeContainerContentBundlesWithWrongStay(workstationId);
		pdWorkstationContainer.removeWorkstationContainersWithWrongStay(workstationId);
	}

	@PostMapping("/processScannedContainer")
	@AbsTransactional(doCommit = true)
	public WorkstationContainerResource processScannedContainer(
			@RequestBody ScannedContainerDTO scannedContainerDTO) throws ServerArchipelException {
		// The scanned container is processed first. Then the production queue entry named in the
		// same DTO is set in progress. The response maps the container returned by the first call.
		WorkstationContainer workstationContainer = workstationContainerService.processScannedContainer(scannedContainerDTO);
		workstationContainerService.updateProductionQueueStatusInProgress(scannedContainerDTO.getProductionQueueID());
		return workstationContainerMapper.getResourceFromPO(workstationContainer);
	}
	
	@PostMapping("/processContainerContentBundle")
	@AbsTransactional(doCommit = true)
	public ContainerContentBundleResource processContainerContentBundle(@RequestBody WorkstationContainerBundleDTO workstationContainerBundle)
			throws ServerArchipelException {
		Container container = containerMapper.getPOFromResource(workstationContainerBundle.getContainer());
		UniqueBundle uniqueBundle = uniqueBundleMapper.getPOFromResource(workstationContainerBundle.getUniqueBundle());

		// Only the container and the unique bundle from the DTO are read here. The service links
		// them, and the resulting content bundle is mapped and returned.
		ContainerContentBundle containerContentBundle = workstationContainerService.connectUniqueBundleToContainer(container, uniqueBundle);
		return containerContentBundleMapper.getResourceFromPO(containerContentBundle);
	}
	
	@PostMapping("/removeWorkstationContainers")
	@AbsTransactional(doCommit = true)
	public void removeWorkstationContainers(@RequestBody List<Long> workstationContainerIDList)
			throws ServerArchipelException {
		// The whole ID list goes to the service in a single call.
		workstationContainerService.removeWorkstationContainers(workstationContainerIDList);		
	}
	
	@AbsTransactional(doCommit = true)
	@PostMapping("/addWorkstationContainer")
	public WorkstationContainerResource addWorkstationContainer(@RequestBody WorkstationContainerBundleDTO workstationContainerBundle) throws ServerArchipelException {
		Container container = containerMapper.getPOFromResource(workstationContainerBundle.getContainer());
		// Along with the mapped container, this uses the DTO's distribution point ID and removal
		// flag. No unique bundle is read.
		WorkstationContainer workstationContainer = workstationContainerService.addWorkstationContainer(container,
				workstationContainerBundle.getDistributionPointIDForAddContainer(),
				workstationContainerBundle.shouldRemoveExistingContainerContentBundles());
		return workstationContainerMapper.getResourceFromPO(workstationContainer);
	}
}
