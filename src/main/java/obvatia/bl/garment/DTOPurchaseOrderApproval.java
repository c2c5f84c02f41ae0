/*
 * A plain holder for one approval step of a purchase order: the header ID, the level, the status,
 * a remark, and who recorded it and when.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;

/** An approval of a purchase order: level, status and who gave it when. */
public class DTOPurchaseOrderApproval {

	private long purchaseOrderHeaderID;
	/**
	 * Plain ints whose allowed values are not defined in this class, so callers must agree on the
	 * codes.
	 */
	private int approvalLevel;
	private int approvalStatus;
	/**
	 * May be null, since the class sets no default.
	 */
	private String remark;
	private Timestamp transactionTimestamp;
	private long systemUserID;

	public long getPurchaseOrderHeaderID() {
		return purchaseOrderHeaderID;
	}

	public void setPurchaseOrderHeaderID(final long purchaseOrderHeaderID) {
		this.purchaseOrderHeaderID = purchaseOrderHeaderID;
	}

	public int getApprovalLevel() {
		return approvalLevel;
	}

	public void setApprovalLevel(final int approvalLevel) {
		this.approvalLevel = approvalLevel;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(final int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public void setTransactionTimestamp(final Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(final long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
