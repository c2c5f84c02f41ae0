/*
 * Describes one release of a sort tub: its own release id, the tub and workstation, the tub
 * number, the rule in force, and the item count and weight. Both dates are kept as long values
 * rather than Date objects, and nothing here states their unit, so producer and consumer must
 * agree on it.
 */
package obvatia.bl.scan.tubsorting;


public class SortTubReleasedDetailsDTO {
	private long sortTubReleasedID;
	private long sortTubID;
	private long workstationID;
	private int tubNumber;
	private long sortingRuleID;
	/**
	 * releaseDate and sterilizationDate are 0 until set, and nothing here orders one before the
	 * other.
	 */
	private long releaseDate;
	private long sterilizationDate;
	private int numberOfItems;
	private double weight;


	public long getSortTubReleasedID() {
		return sortTubReleasedID;
	}

	public void setSortTubReleasedID(long sortTubReleasedID) {
		this.sortTubReleasedID = sortTubReleasedID;
	}

	public long getSortTubID() {
		return sortTubID;
	}

	public void setSortTubID(long sortTubID) {
		this.sortTubID = sortTubID;
	}

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public int getTubNumber() {
		return tubNumber;
	}

	public void setTubNumber(int tubNumber) {
		this.tubNumber = tubNumber;
	}

	public long getSortingRuleID() {
		return sortingRuleID;
	}

	public void setSortingRuleID(long sortingRuleID) {
		this.sortingRuleID = sortingRuleID;
	}

	public long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}

	public long getSterilizationDate() {
		return sterilizationDate;
	}

	public void setSterilizationDate(long sterilizationDate) {
		this.sterilizationDate = sterilizationDate;
	}

	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
