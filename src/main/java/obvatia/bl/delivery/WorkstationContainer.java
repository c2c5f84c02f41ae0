/*
 * Links a container to a workstation as a persistent object, together with the time the link was
 * created and a newItem flag. The class only stores these values through plain getters and setters
 * and has no logic of its own.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;

public class WorkstationContainer extends PersistentObject {

	private Timestamp creationTimestamp;
	private Container container;
	private Workstation workstation;
	private boolean newItem;

	public WorkstationContainer() {
	}

	/**
	 * Hands the ID to the PersistentObject constructor, so the object is made with its identity
	 * already set.
	 */
	public WorkstationContainer(long id) {
		super(id);
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public boolean isNewItem() {
		return newItem;
	}

	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}
}
