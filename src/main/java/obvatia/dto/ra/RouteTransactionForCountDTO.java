/*
 * Serializable bean whose int approvalStatus is turned into one of three enum values by mapToType,
 * so counting code can group transactions by that value.
 */
package obvatia.dto.ra;

import java.io.Serializable;

/** A route transaction of a route control, counted by its review state. */
public class RouteTransactionForCountDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeTransactionID;
	private int approvalStatus;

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

	/** The review states that the reviewed dialog counts. */
	public enum Type {
		NOT_REVIEWED, APPROVED, REJECTED
	}

	/** 1: approved, 2: rejected, otherwise not reviewed. */
	public Type mapToType() {
		// Any code other than 1 or 2 falls into NOT_REVIEWED, including 0 from an unset field and
		// unknown codes such as 3; for example, status 2 gives REJECTED.
		return approvalStatus == 1 ? Type.APPROVED : approvalStatus == 2 ? Type.REJECTED : Type.NOT_REVIEWED;
	}
}
