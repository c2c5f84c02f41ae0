/*
 * Persistent child record for one item held at a FlexibleStorageLocation, with the distribution
 * point, department and customer it belongs to, a free-text description and the moment it was
 * stored. All fields are plain references set through their setters, and none is derived from
 * another. The dbFlag starts at 'X', like the other IPOChild types in this package.
 */
package obvatia.bl.plant;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

import java.sql.Timestamp;

/**
 * An item kept at a flexible storage location for a distribution point or department.
 */
public class FlexibleStorage extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private FlexibleStorageLocation flexibleStorageLocation;
	private DistributionPoint distributionPoint;
	private Department department;
	private String itemDescription;
	/**
	 * A java.sql.Timestamp, unlike the java.util.Date used by FlexibleStorageCleanroomBatch; it
	 * stays null until set.
	 */
	private Timestamp storageTimestamp;
	/**
	 * Set separately from distributionPoint and department, and nothing here checks that they
	 * belong to this customer.
	 */
	private Customer customer;

	public FlexibleStorage() {
	}

	public FlexibleStorage(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public FlexibleStorageLocation getFlexibleStorageLocation() {
		return flexibleStorageLocation;
	}

	public void setFlexibleStorageLocation(FlexibleStorageLocation flexibleStorageLocation) {
		this.flexibleStorageLocation = flexibleStorageLocation;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public Timestamp getStorageTimestamp() {
		return storageTimestamp;
	}

	public void setStorageTimestamp(Timestamp storageTimestamp) {
		this.storageTimestamp = storageTimestamp;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
