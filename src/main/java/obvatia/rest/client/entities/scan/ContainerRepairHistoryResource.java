/*
 * Carries one container repair record as plain data: the repair type and the container as nested
 * resources plus two minute counts, each read and written through a getter and setter with no
 * checks.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.ContainerRepairHistory;
import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.PersistentResource;

public class ContainerRepairHistoryResource extends PersistentResource<ContainerRepairHistory> {

	private ContainerRepairTypeResource containerRepairType;
	private ContainerResource container;
	/**
	 * The two minute fields are independent; nothing here derives calculatedMinutes from minutes
	 * or from the repair type, so both start at 0 until set.
	 */
	private int minutes;
	private int calculatedMinutes;
	
	public ContainerRepairTypeResource getContainerRepairType() {
		return containerRepairType;
	}
	public void setContainerRepairType(ContainerRepairTypeResource containerRepairType) {
		this.containerRepairType = containerRepairType;
	}
	
	public ContainerResource getContainer() {
		return container;
	}
	public void setContainer(ContainerResource container) {
		this.container = container;
	}
	public int getMinutes() {
		return minutes;
	}
	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}
	public int getCalculatedMinutes() {
		return calculatedMinutes;
	}
	public void setCalculatedMinutes(int calculatedMinutes) {
		this.calculatedMinutes = calculatedMinutes;
	}
}
