/*
 * Persistent holder of a delivery date, a department ID and a distribution point. It is filled and
 * read only through its plain accessors and has no logic of its own.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import java.util.Date;

public class PoolOutScanInfoForOutscanSortBatch extends PersistentObject {

	/**
	 * Kept as a long, not a Date, and the accessors pass it through unchanged, so its unit is
	 * whatever the caller uses.
	 */
	private long deliveryDate;
	private int departmentID;
	private DistributionPoint distributionPointInfo;

	public PoolOutScanInfoForOutscanSortBatch() {
		super();
	}

	public PoolOutScanInfoForOutscanSortBatch(final long id) {
		super(id);
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(final long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(final int departmentID) {
		this.departmentID = departmentID;
	}

	public DistributionPoint getDistributionPointInfo() {
		return distributionPointInfo;
	}

	public void setDistributionPointInfo(final DistributionPoint distributionPointInfo) {
		this.distributionPointInfo = distributionPointInfo;
	}
}
