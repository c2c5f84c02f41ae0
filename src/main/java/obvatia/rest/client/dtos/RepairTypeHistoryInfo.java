/*
 * Describes one repair type entry of an item's repair history: the history ID and repair type
 * resource, two counts for the stored and the edited value, whether the item is customer owned,
 * and which business unit is invoiced. All fields are plain, set and read with no checks.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.RepairTypeResource;

/**
 * A repair type of an item's repair history, with its stored and its new count.
 */
public class RepairTypeHistoryInfo {
	private long repairHistoryID;
	private RepairTypeResource repairType;
	/**
	 * The two counts are not kept in step by the class; for example, originalCount 2 with newCount
	 * 3 is simply stored, and working out any difference is left to the caller.
	 */
	private long originalCount;
	private long newCount;
	private boolean customerOwned;
	/**
	 * A long ID that defaults to 0 when not set.
	 */
	private long invoiceBusinessUnitID;

	public long getRepairHistoryID() {
		return repairHistoryID;
	}

	public void setRepairHistoryID(long repairHistoryID) {
		this.repairHistoryID = repairHistoryID;
	}

	public RepairTypeResource getRepairType() {
		return repairType;
	}

	public void setRepairType(RepairTypeResource repairType) {
		this.repairType = repairType;
	}

	public long getOriginalCount() {
		return originalCount;
	}

	public void setOriginalCount(long originalCount) {
		this.originalCount = originalCount;
	}

	public long getNewCount() {
		return newCount;
	}

	public void setNewCount(long newCount) {
		this.newCount = newCount;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getInvoiceBusinessUnitID() {
		return invoiceBusinessUnitID;
	}

	public void setInvoiceBusinessUnitID(long invoiceBusinessUnitID) {
		this.invoiceBusinessUnitID = invoiceBusinessUnitID;
	}
}
