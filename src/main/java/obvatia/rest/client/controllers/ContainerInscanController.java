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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Inscan endpoints; the lookup mirrors the disinfection scan and returns the same DTO type.
 */
@RestController
@RequestMapping("/client/containerInscan")
@AbsTransactional
public class ContainerInscanController implements GenericController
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
		SoilScannedContainerDTO inscannedContainer = new SoilScannedContainerDTO();
		Container container = pdContainer.getContainerByIDCode(idCode);

		if (container == null)
			return inscannedContainer;

		container.setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));

		// The DTO created above is discarded here; it only serves the not-found case.
		inscannedContainer = pdContainer.getSoilScannedContainer(container.getID());
		inscannedContainer.setContainer(containerMapper.getResourceFromPO(container));
		return inscannedContainer;
	}

	/**
	 * <p>Processes a scan (inscanning) of a container.</p>
	 *
	 * @param tareWeight          The weight to be registered in respect to the provided container.
	 * @param tareOnMode          Indicator of an ongoing TareOn mode.
	 * @param containerResource   The container instance to be processed for an inscan.
	 */
	@PostMapping("/process")
	@CheckPOTimestamp
	@AbsTransactional(doCommit = true)
	public void processScan(@RequestParam double tareWeight, @RequestParam boolean tareOnMode, @RequestBody ContainerResource containerResource) throws ServerArchipelException
	{
		Container container = containerMapper.getPOFromResource(containerResource);
		// Extra container info is loaded into the mapped object before the scan, so the service
		// works with both the client data and the stored data.
		pdContainer.loadInfo(container);
		// Transaction type: 512 in TareOn mode, 511 otherwise
		long transactionTypeID = tareOnMode ? 512L : 511L;
		// tareWeight is passed unchanged; the transaction type depends only on tareOnMode.
		scanService.processContainerInScan(transactionTypeID, tareWeight, container);
	}
}
