/*
 * Collects the values a scan reads for one item as plain fields: customer, department and
 * distribution point, product, size, finishing method, status, flags and a treatment check flag.
 * Apart from the int overload of setTreatmentCheckNeeded, every method only reads or writes its
 * own field.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.util.List;

public class UniqueItemScanInfo extends PersistentObject {

	private long customerID;
	private int customerNumber;
	private long departmentID;
	/**
	 * Held as an int, while the other ids are longs; a value above Integer.MAX_VALUE cannot be
	 * stored.
	 */
	private int distributionPointID;
	private long finishingMethodID;
	/**
	 * The list is stored and returned as given, null until set, so callers share it with this
	 * object.
	 */
	private List<UniqueItemFlag> flags;
	/**
	 * This id is a field of its own, separate from the id passed to PersistentObject: the id
	 * constructor does not set it, so getId() returns 0 until setId is called.
	 */
	private long id;
	private String primaryID;
	private long productID;
	private int qtyCheckOnSiteInvLimit3;
	private long sizeID;
	private long statusID;
	private boolean treatmentCheckNeeded;

	public UniqueItemScanInfo() {
		super();
	}

	public UniqueItemScanInfo(final long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(final long customerID) {
		this.customerID = customerID;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(final int customerNumber) {
		this.customerNumber = customerNumber;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(final long departmentID) {
		this.departmentID = departmentID;
	}

	public int getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(final int distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(final long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public List<UniqueItemFlag> getFlags() {
		return flags;
	}

	public void setFlags(final List<UniqueItemFlag> flags) {
		this.flags = flags;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(final long productID) {
		this.productID = productID;
	}

	public int getQtyCheckOnSiteInvLimit3() {
		return qtyCheckOnSiteInvLimit3;
	}

	public void setQtyCheckOnSiteInvLimit3(final int qtyCheckOnSiteInvLimit3) {
		this.qtyCheckOnSiteInvLimit3 = qtyCheckOnSiteInvLimit3;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(final long sizeID) {
		this.sizeID = sizeID;
	}

	public long getStatusID() {
		return statusID;
	}

	public void setStatusID(final long statusID) {
		this.statusID = statusID;
	}

	public boolean isTreatmentCheckNeeded() {
		return treatmentCheckNeeded;
	}

	/** Set from the count of checks that the scan needs: needed when above 0. */
	public void setTreatmentCheckNeeded(final int checksNeeded) {
		// Example: 0 or -1 gives false, 3 gives true.
		this.treatmentCheckNeeded = checksNeeded > 0;
	}

	/**
	 * The two overloads write the same field, so whichever runs last decides.
	 */
	public void setTreatmentCheckNeeded(final boolean treatmentCheckNeeded) {
		this.treatmentCheckNeeded = treatmentCheckNeeded;
	}
}
