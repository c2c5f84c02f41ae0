/*
 * Exposes container check-scan endpoints under /client/containerCheckScan: a GET looks a container
 * up by id code and returns a check-scan DTO, and two POSTs hand a container to ContainerService
 * to send it to buffer or to customer. The lookup attaches the container's content bundles before
 * it builds the DTO. sendToCustomer maps the request body to a Container and returns the resulting
 * packing note as a resource. The write endpoints carry @AbsTransactional(doCommit = true), while
 * the lookup has only the class-level annotation.
 */
package obvatia.rest.client.controllers;

import obvatia.bl.container.ContainerService;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ContainerCheckScanDTO;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.PackingNoteResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.client.mappers.PackingNoteMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/containerCheckScan")
@AbsTransactional
public class ContainerCheckScanController implements GenericController
{
	private ContainerMapper containerMapper;
	private ContainerService containerService;
	private PackingNoteMapper packingNoteMapper;
	private PDContainer pdContainer;
	private PDContainerContentBundle pdContainerContentBundle;

	@PostMapping("/{containerID}/sendToBuffer")
	@AbsTransactional(doCommit = true)
	public void sendToBuffer(@PathVariable long containerID) throws ServerArchipelException
	{
		containerService.sendToBuffer(containerID);
	}

	@PostMapping("/{containerID}/sendToCustomer")
	@AbsTransactional(doCommit = true)
	public PackingNoteResource sendToCustomer(@PathVariable(name = "containerID") long containerID, @RequestBody ContainerResource containerResource) throws ServerArchipelException
	{
		// The service receives the Container mapped from the request body, and the PackingNote it
		// returns is mapped back to a resource for the response.
		Container container = containerMapper.getPOFromResource(containerResource);
		PackingNote packingNote = containerService.sendToCustomer(container);
		return packingNoteMapper.getResourceFromPO(packingNote);
	}

	/**
	 * The path segment carries a literal idCode: prefix, so GET
	 * /client/containerCheckScan/idCode:ABC binds idCode to ABC.
	 */
	@GetMapping("/idCode:{idCode}")
	public ContainerCheckScanDTO scanContainer(@PathVariable String idCode) throws ServerArchipelException
	{
		Container container = pdContainer.getContainerByIDCode(idCode);

		// When no container matches, the method returns a newly constructed, empty DTO instead of
		// null or an exception.
		if (container == null)
			return new ContainerCheckScanDTO();

		// Bundles are attached first so that both the service's check-scan build and the resource
		// mapping below see them.
		container.setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));

		ContainerCheckScanDTO containerCheckScan = containerService.buildContainerCheckScan(container);
		containerCheckScan.setContainer(containerMapper.getResourceFromPO(container));

		return containerCheckScan;
	}
}
