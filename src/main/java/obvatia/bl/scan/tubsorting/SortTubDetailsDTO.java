/*
 * A non-persistent copy of a tub's state: id, workstation, number, status, rule and totals, but no
 * business unit or primary id code. SortTubContentsMover reads only sortTubID from it when moving
 * to a new tub, but takes the sorting rule from it when moving to an existing tub, so callers must
 * fill in both.
 */
package obvatia.bl.scan.tubsorting;


public class SortTubDetailsDTO {
	private long sortTubID;
	private long workstationID;
	private int tubNumber;
	private int status;
	private long sortingRuleID;
	private int numberOfItems;
	private double weight;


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

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSortingRuleID() {
		return sortingRuleID;
	}

	public void setSortingRuleID(long sortingRuleID) {
		this.sortingRuleID = sortingRuleID;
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
