/*
 * The result of SortingTubCalculator: the matched rule and the id and number of its open tub. The
 * tub fields stay 0 when no tub is open, and all three stay 0 when no rule matches.
 */
package obvatia.bl.scan.tubsorting;


public class SortTubResponseDTO {
	private long sortTubID;
	private int tubNumber;
	private long sortingRuleID;


	public long getSortTubID() {
		return sortTubID;
	}

	public void setSortTubID(long sortTubID) {
		this.sortTubID = sortTubID;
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
}
