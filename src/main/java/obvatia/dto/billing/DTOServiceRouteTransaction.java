/*
 * Holds the approval of one route transaction: its ID, a status code and a remark, each starting
 * at 0 or null and set through its setter.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOServiceRouteTransaction implements Serializable {
	private long routeTransactionID;
	/**
	 * An int code whose values are not defined in this class.
	 */
	private int approvalStatus;
	/**
	 * Null until set, so a reader must allow for no remark.
	 */
	private String approvalRemark;


	private static final long serialVersionUID = 1L;

	public long getRouteTransactionID() {
		return routeTransactionID;
	}

	public void setRouteTransactionID(long routeTransactionID) {
		this.routeTransactionID = routeTransactionID;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public String getApprovalRemark() {
		return approvalRemark;
	}

	public void setApprovalRemark(String approvalRemark) {
		this.approvalRemark = approvalRemark;
	}
}
