/*
 * A non-persistent summary of one tub's contents: the tub id, the item count and the total weight,
 * with no status or rule.
 */
package obvatia.bl.scan.tubsorting;


public class SortTubContentDetailsDTO {
	private long sortTubID;
	private int numberOfItems;
	private double weight;


	public long getSortTubID() {
		return sortTubID;
	}

	public void setSortTubID(long sortTubID) {
		this.sortTubID = sortTubID;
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
