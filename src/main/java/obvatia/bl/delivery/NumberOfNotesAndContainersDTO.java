/*
 * A simple holder for two counts, a number of notes and a number of containers, set through the
 * constructor or the setters.
 */
package obvatia.bl.delivery;

/**
 * Counts of the packing notes and containers of a route control that are not loaded yet.
 */
public class NumberOfNotesAndContainersDTO {

	private int numberOfNotes;
	private int numberOfContainers;

	public int getNumberOfNotes() {
		return numberOfNotes;
	}

	public void setNumberOfNotes(int numberOfNotes) {
		this.numberOfNotes = numberOfNotes;
	}

	public int getNumberOfContainers() {
		return numberOfContainers;
	}

	public void setNumberOfContainers(int numberOfContainers) {
		this.numberOfContainers = numberOfContainers;
	}

	/**
	 * The only constructor, so both counts must be given when an instance is made; the setters can
	 * change them afterwards.
	 */
	public NumberOfNotesAndContainersDTO(int numberOfNotes, int numberOfContainers) {
		this.numberOfNotes = numberOfNotes;
		this.numberOfContainers = numberOfContainers;
	}
}
