/*
 * Plain bean with no logic, and both fields start unset. The repair record is held by reference,
 * not copied.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.scan.ContainerRepairHistoryResource;

/**
 * A repair of a container, with the tare weight it has after the repair.
 */
public class ContainerRepairHistoryInfoDTO {
	private ContainerRepairHistoryResource containerRepairHistory;
	/**
	 * A double that reads 0.0 when never set, so a missing weight cannot be told apart from a zero
	 * tare.
	 */
	private double newTareWeight;

	public ContainerRepairHistoryResource getContainerRepairHistory() {
		return containerRepairHistory;
	}

	public void setContainerRepairHistory(ContainerRepairHistoryResource containerRepairHistory) {
		this.containerRepairHistory = containerRepairHistory;
	}

	public double getNewTareWeight() {
		return newTareWeight;
	}

	public void setNewTareWeight(double newTareWeight) {
		this.newTareWeight = newTareWeight;
	}
}
