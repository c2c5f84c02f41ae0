package obvatia.rest.client.controllers;

import obvatia.bl.delivery.Container;
import obvatia.bl.scan.ScanService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.controllers.aspect.CheckPOTimestamp;
import obvatia.rest.client.dtos.SoilScannedContainerDTO;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.mappers.ContainerMapper;
import obvatia.rest.controllers.GenericController;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Handles processes related to container disinfections.</p>
 */
@RestController
@RequestMapping("/client/containerDisinfectionScan")
@AbsTransactional
public class ContainerDisinfectionScanController implements GenericController
{
	private PDContainer pdContainer;
	private PDContainerContentBundle pdContainerContentBundle;
	private ContainerMapper containerMapper;
	private ScanService scanService;

	/**
	 * <p>Retrieves the scan information of a container, together with the container object itself. An empty object
	 * is returned when no container matches the given id code.</p>
	 *
	 * @param idCode The container id code in reference.
	 *
	 * @return The desired data.
	 */
	@GetMapping("/idCode:{idCode}")
	public SoilScannedContainerDTO scanContainer(@PathVariable String idCode) throws ServerArchipelException
	{
		// This empty DTO is returned only when no container matches; otherwise it is replaced by
		// the loaded one.
		SoilScannedContainerDTO soilScannedContainer = new SoilScannedContainerDTO();
		Container container = pdContainer.getContainerByIDCode(idCode);

		if (container == null)
			return soilScannedContainer;

		// Bundles are set on the container before mapping so the returned resource includes its
		// content.
		container.setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));

		// Scan data is read by container id, not id code, so the lookup above must succeed first.
		soilScannedContainer = pdContainer.getSoilScannedContainer(container.getID());
		soilScannedContainer.setContainer(containerMapper.getResourceFromPO(container));

		return soilScannedContainer;
	}

	/**
	 * <p>Processes a disinfection scan of a container.</p>
	 *
	 * @param containerResource The container instance to be processed for a container disinfection scan.
	 */
	@PostMapping("/process")
	@CheckPOTimestamp
	@AbsTransactional(doCommit = true)
	public void processScan(@RequestBody ContainerResource containerResource) throws ServerArchipelException
	{
		Container container = containerMapper.getPOFromResource(containerResource);
		scanService.processContainerDisinfection(container);
	}
}
