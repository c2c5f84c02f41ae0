/*
 * The attributes of one unique item that sorting rules can test, each as a long id: customer,
 * debtor, market segment, department, distribution point, finishing method, product colour,
 * fabric, group and washing process. SortingTubCalculator passes this object unchanged to the
 * validator for every component of every rule of the plant, so it must be filled completely before
 * determineTubInUseForUniqueItem is called. An id that is never set stays 0.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class UniqueItemTubSortingInfo extends PersistentObject {

	/**
	 * All ids are primitive longs, so a missing attribute cannot be null and reads as 0, which
	 * callers must not take for a real id.
	 */
	private long customerDebtorID;
	private long customerID;
	private long customerMarketSegmentID;
	private long departmentID;
	private long distributionPointID;
	private long finishingMethodID;
	private long productColorID;
	private long productFabricID;
	private long productGroupID;
	private long washingProcessID;

	/**
	 * Extends PersistentObject, yet the calculator reads only the attribute fields and never this
	 * object's own id.
	 */
	public UniqueItemTubSortingInfo() {
		super();
	}

	public UniqueItemTubSortingInfo(final long id) {
		super(id);
	}

	public long getCustomerDebtorID() {
		return customerDebtorID;
	}

	public void setCustomerDebtorID(final long customerDebtorID) {
		this.customerDebtorID = customerDebtorID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerMarketSegmentID() {
		return customerMarketSegmentID;
	}

	public void setCustomerMarketSegmentID(final long customerMarketSegmentID) {
		this.customerMarketSegmentID = customerMarketSegmentID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(final long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(final long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(final long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getProductColorID() {
		return productColorID;
	}

	public void setProductColorID(final long productColorID) {
		this.productColorID = productColorID;
	}

	public long getProductFabricID() {
		return productFabricID;
	}

	public void setProductFabricID(final long productFabricID) {
		this.productFabricID = productFabricID;
	}

	public long getProductGroupID() {
		return productGroupID;
	}

	public void setProductGroupID(final long productGroupID) {
		this.productGroupID = productGroupID;
	}

	public long getWashingProcessID() {
		return washingProcessID;
	}

	public void setWashingProcessID(final long washingProcessID) {
		this.washingProcessID = washingProcessID;
	}
}
