/*
 * Exposes write endpoints under /client/containerContentBundles that change how content bundles
 * relate to containers and packing notes: deleting one bundle by its ID, removing the bundles from
 * a container, and connecting a container's bundles to a packing note. Each endpoint delegates
 * directly to PDContainerContentBundle or ContainerService and is marked
 * @AbsTransactional(doCommit = true).
 */
package obvatia.rest.client.controllers;

import obvatia.bl.container.ContainerService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.controllers.GenericController;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/client/containerContentBundles")
@AbsTransactional
public class ContainerContentBundleController implements GenericController
{
	private PDContainerContentBundle pdContainerContentBundle;
	private ContainerService containerService;

	@DeleteMapping("/{containerContentBundleID}")
	@AbsTransactional(doCommit = true)
	public void deleteContainerContentBundle(@PathVariable long containerContentBundleID) throws ServerArchipelException
	{
		pdContainerContentBundle.remove(containerContentBundleID);
	}

	@PostMapping("/{containerID}/removeContainerContentBundlesFromContainer")
	@AbsTransactional(doCommit = true)
	public void removeContainerContentBundlesFromContainer(@PathVariable long containerID) throws ServerArchipelException
	{
		// Only the container ID is passed, so the DAO call alone decides which bundles are
		// removed.
		pdContainerContentBundle.removeContainerContentBundlesFromContainer(containerID);
	}

	/**
	 * The container ID comes from the path and the packing-note ID from a required query
	 * parameter, e.g. POST
	 * /client/containerContentBundles/7/connectContainerBundlesToPackingNote?packingNoteID=12. The
	 * List<Long> from the service is returned unchanged.
	 */
	@PostMapping("/{containerID}/connectContainerBundlesToPackingNote")
	@AbsTransactional(doCommit = true)
	public List<Long> connectContainerBundlesToPackingNote(@PathVariable(name = "containerID") long containerID, @RequestParam long packingNoteID) throws ServerArchipelException
	{
		return containerService.connectBundlesToContainer(containerID, packingNoteID);
	}
}
