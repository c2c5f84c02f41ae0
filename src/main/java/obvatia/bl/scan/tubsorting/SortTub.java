/*
 * Persistent state of one sort tub: the workstation and business unit it belongs to, its number
 * there, a status code, the sorting rule it currently collects for, and running totals of item
 * count and weight. Related records are held as raw long ids, not as objects. SortTubContentsMover
 * builds new tubs from these fields, and SortingTubCalculator reads the id and number of the open
 * tub that PDSortTub returns.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTub extends PersistentObject {
	private long workstationID;
	private int tubNumber;
	/**
	 * Holds a PDSortTub constant such as STATUS_OPEN; the class itself does not restrict the
	 * value.
	 */
	private int status;
	/**
	 * 0 means no rule; the mover writes 0 here through PDSortTub when it empties a tub.
	 */
	private long sortingRuleID;
	private String primaryIDCode;
	private long businessUnitID;
	/**
	 * numberOfItems and weight are totals that PDSortTub.recountTotals recomputes from the
	 * contents; setting them here does not change the contents.
	 */
	private int numberOfItems;
	private double weight;




	public SortTub() {
		super();
	}

	public SortTub(final long id) {
		super(id);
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

	public String getPrimaryIDCode() {
		return primaryIDCode;
	}

	public void setPrimaryIDCode(String primaryIDCode) {
		this.primaryIDCode = primaryIDCode;
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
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
