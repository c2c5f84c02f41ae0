/*
 * Carries three counts for a sort batch, of clients, locations and items; each is an int that
 * starts at 0 and is filled through its setter.
 */
package obvatia.dto;

import java.io.Serializable;

public class DTOSortBatchQuantities implements Serializable {
	private int numberOfClients;
	private int numberOfLocations;
	private int numberOfItems;


	private static final long serialVersionUID = 1L;

	public int getNumberOfClients() {
		return numberOfClients;
	}

	public void setNumberOfClients(int numberOfClients) {
		this.numberOfClients = numberOfClients;
	}

	public int getNumberOfLocations() {
		return numberOfLocations;
	}

	public void setNumberOfLocations(int numberOfLocations) {
		this.numberOfLocations = numberOfLocations;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}
}
