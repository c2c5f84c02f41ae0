/*
 * Keeps the link between containers and the workstation of the current session, and the bundles
 * put into those containers. A container enters the queue through processScannedContainer or
 * addWorkstationContainer, bundles enter through processScannedBundle, which calls
 * connectUniqueBundleToContainer, and a container leaves through packContainer or the remove
 * methods. The workstation always comes from getSession(), so these calls need a session that has
 * a workstation. Rows are written through the three persistence helpers, and the distribution
 * point and production queue status are written with direct SQL through DbUtils. A bundle is kept
 * in at most one container, because each new placement first deletes the bundle's existing content
 * rows.
 */
package obvatia.bl.workstationcontainer;

import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.bl.delivery.WorkstationContainer;
import obvatia.bl.scan.UniqueBundle;
import obvatia.dal.DbUtils;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.delivery.PDWorkstationContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.ScannedContainerDTO;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The containers being filled with bundles at a workstation (WORKSTATIONCONTAINER): a scanned
 * container joins the workstation's queue, scanned bundles are put into it
 * (CONTAINERCONTENTBUNDLE), and a packed or removed container leaves the queue.
 */
@Service
public class WorkstationContainerService extends GenericService {

	/** PRODUCTIONQUEUE.STATUS of a queue entry that a workstation is working on. */
	public static final int PRODUCTIONQUEUE_STATUS_IN_PROGRESS = 1;

	/**
	 * Reads, creates and removes workstation-container rows, and answers whether a container is
	 * already linked to one.
	 */
	private PDWorkstationContainer pdWorkstationContainer;
	private PDContainerContentBundle pdContainerContentBundle;
	private PDContainer pdContainer;

	/** The container is full: it leaves the workstation's queue and keeps its bundles. */
	public void packContainer(WorkstationContainer workstationContainer) throws ServerArchipelException {
		// This has the same effect as removeWorkstationContainerFromQueue; only the ID of the
		// argument is used.
		pdWorkstationContainer.remove(workstationContainer.getID());
	}

	public void removeWorkstationContainerFromQueue(long workstationContainerID) throws ServerArchipelException {
		pdWorkstationContainer.remove(workstationContainerID);
	}

	public void removeWorkstationContainers(List<Long> workstationContainerIDList) throws ServerArchipelException {
		// Each ID is removed by its own call, so an exception at one ID stops the loop and leaves
		// the later IDs in the queue; a null list or a null element throws NullPointerException.
		for (Long id : workstationContainerIDList) {
			removeWorkstationContainerFromQueue(id);
		}
	}

	/**
	 * Adds the container to the current workstation's queue (the container it is already in when
	 * it is queued), for the distribution point (0: none); removeExisting empties it first.
	 */
	public WorkstationContainer addWorkstationContainer(Container container, long distributionPointID, boolean removeExistingContainerContentBundles)
			throws ServerArchipelException {
		// The container is emptied before the queue check, so its bundles are removed even when
		// the method returns the existing entry below.
		if (removeExistingContainerContentBundles) {
			pdContainerContentBundle.removeContainerContentBundlesFromContainer(container.getID());
		}
		// Only a positive ID is written; 0 or a negative value leaves the CONTAINER row's current
		// distribution point unchanged. The in-memory container is updated as well, so the
		// returned entry shows the new point without another load.
		if (distributionPointID > 0) {
			DbUtils.update("update CONTAINER set DISTRIBUTIONPOINT_ID = ? where CONTAINER_ID = ?", distributionPointID, container.getID());
			container.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		// A linked container already queued at this workstation is returned as it is, and no new
		// row is made. If it is linked elsewhere, it is disconnected and queued here again. For
		// example, container 42 is queued at workstation A and then scanned at B: B's in-progress
		// list has no 42, so 42 is disconnected and a new row is created for B.
		if (pdWorkstationContainer.isContainerLinkedToWorkstationContainer(container.getID())) {
			for (WorkstationContainer wc : pdWorkstationContainer.getWorkstationContainersInProgress(getSession().getWorkstation().getID(), false)) {
				if (wc.getContainer() != null && wc.getContainer().getID() == container.getID()) {
					return wc;
				}
			}
			pdWorkstationContainer.disconnectContainerFromWorkstation(container.getID());
		}
		WorkstationContainer workstationContainer = new WorkstationContainer();
		workstationContainer.setContainer(container);
		workstationContainer.setWorkstation(getSession().getWorkstation());
		workstationContainer.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		// processScannedContainer overwrites this flag with the client's value.
		workstationContainer.setNewItem(true);
		pdWorkstationContainer.create(workstationContainer);
		return workstationContainer;
	}

	public WorkstationContainer processScannedContainer(ScannedContainerDTO scannedContainerDTO) throws ServerArchipelException {
		Container container = new Container(scannedContainerDTO.getContainerID());
		// Only the ID comes from the DTO; loadInfo fills in the rest of the container before it is
		// queued.
		pdContainer.loadInfo(container);
		WorkstationContainer workstationContainer = addWorkstationContainer(container, scannedContainerDTO.getDistributionPointID(),
				scannedContainerDTO.shouldRemoveExistingContainerContentBundles());
		// The client's flag replaces the one set by addWorkstationContainer, even on an entry that
		// already existed.
		workstationContainer.setNewItem(scannedContainerDTO.isNewItem());
		return workstationContainer;
	}

	/** Marks the production queue entry (0: none) as being worked on. */
	public void updateProductionQueueStatusInProgress(long productionQueueID) throws ServerArchipelException {
		// A value of 0 or below means there is no queue entry, so nothing is written.
		if (productionQueueID > 0) {
			DbUtils.update("update PRODUCTIONQUEUE set STATUS = ?, TIMESTAMP = ? where PRODUCTIONQUEUE_ID = ?", PRODUCTIONQUEUE_STATUS_IN_PROGRESS,
					new Timestamp(System.currentTimeMillis()), productionQueueID);
		}
	}

	/** Puts the bundle into the container (out of any container it was in). */
	public ContainerContentBundle connectUniqueBundleToContainer(Container container, UniqueBundle uniqueBundle) throws ServerArchipelException {
		// The bundle's rows are deleted by bundle ID, across all containers, so rescanning a
		// bundle into the same container replaces its row and gives it a new timestamp.
		pdContainerContentBundle.deleteContainerContentBundles(uniqueBundle.getID());
		ContainerContentBundle containerContentBundle = new ContainerContentBundle();
		containerContentBundle.setContainer(container);
		containerContentBundle.setUniqueBundle(uniqueBundle);
		containerContentBundle.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
		pdContainerContentBundle.create(containerContentBundle);
		return containerContentBundle;
	}

	/** A bundle scanned for the workstation's container: put into it (emptied first when asked); the container with its bundles. */
	public WorkstationContainer processScannedBundle(long workstationContainerID, Container container, UniqueBundle uniqueBundle,
			boolean removeExistingContainerContentBundles) throws ServerArchipelException {
		if (removeExistingContainerContentBundles) {
			// The container is emptied before the new bundle is connected, so the bundle just
			// scanned is not removed along with the others.
			pdContainerContentBundle.removeContainerContentBundlesFromContainer(container.getID());
		}
		connectUniqueBundleToContainer(container, uniqueBundle);
		WorkstationContainer workstationContainer = new WorkstationContainer(workstationContainerID);
		// The entry is loaded by its own ID, and its container may be null, in which case no
		// bundles are attached.
		pdWorkstationContainer.load(workstationContainer);
		if (workstationContainer.getContainer() != null) {
			// The bundle list is read after the insert, so it includes the bundle that was just
			// placed.
			workstationContainer.getContainer().setContainerContentBundles(pdContainerContentBundle.getContainerContentBundlesForContainer(container.getID()));
		}
		return workstationContainer;
	}
}
