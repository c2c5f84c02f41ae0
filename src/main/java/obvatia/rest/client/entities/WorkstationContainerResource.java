/*
 * Links a container to a workstation as nested resources rather than ids, together with the
 * creation time and a new-item flag, all reached through plain getters and setters.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.WorkstationContainer;

/**
 * Resource form of WorkstationContainer; the creation time is a UTC long.
 */
public class WorkstationContainerResource extends PersistentResource<WorkstationContainer> {
	private long creationTimestamp;
	/**
	 * Nested resources, so serializing this one also serializes the full container and workstation
	 * forms; either may be null until it is set.
	 */
	private ContainerResource container;
	private WorkstationResource workstation;
	/**
	 * A primitive boolean, so it is false until setNewItem is called; nothing in this class sets
	 * it.
	 */
	private boolean newItem;

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public ContainerResource getContainer() {
		return container;
	}

	public void setContainer(ContainerResource container) {
		this.container = container;
	}

	public WorkstationResource getWorkstation() {
		return workstation;
	}

	public void setWorkstation(WorkstationResource workstation) {
		this.workstation = workstation;
	}

	public boolean isNewItem() {
		return newItem;
	}

	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}
}
