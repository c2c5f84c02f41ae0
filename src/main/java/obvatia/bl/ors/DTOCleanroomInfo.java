/*
 * Serializable transfer object of three raw IDs and a delivery date; it has no PersistentObject
 * base, so it carries no ID of its own.
 */
package obvatia.bl.ors;

import java.sql.Date;

/** The cleanroom batch and customer for which a delivery note is generated. */
public class DTOCleanroomInfo implements java.io.Serializable {

	/**
	 * Fixed serialization version for transfers.
	 */
	private static final long serialVersionUID = 1L;

	private long cleanroomBatchID;
	/**
	 * Raw longs, 0 until set; nothing checks that the distribution point belongs to the customer.
	 */
	private long customerID;
	private long distributionPointID;
	private Date deliveryDate;

	public long getCleanroomBatchID() {
		return cleanroomBatchID;
	}

	public void setCleanroomBatchID(long cleanroomBatchID) {
		this.cleanroomBatchID = cleanroomBatchID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
}
