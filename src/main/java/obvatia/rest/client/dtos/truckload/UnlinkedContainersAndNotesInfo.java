package obvatia.rest.client.dtos.truckload;

/**
 * Counts of the containers and notes of a route that are not linked to a truck load.
 */
public class UnlinkedContainersAndNotesInfo {
	private int numberOfUnlinkedNotes;
	private int numberOfUnlinkedContainers;

	public int getNumberOfUnlinkedNotes() {
		return numberOfUnlinkedNotes;
	}

	public void setNumberOfUnlinkedNotes(int numberOfUnlinkedNotes) {
		this.numberOfUnlinkedNotes = numberOfUnlinkedNotes;
	}

	public int getNumberOfUnlinkedContainers() {
		return numberOfUnlinkedContainers;
	}

	public void setNumberOfUnlinkedContainers(int numberOfUnlinkedContainers) {
		this.numberOfUnlinkedContainers = numberOfUnlinkedContainers;
	}
}
