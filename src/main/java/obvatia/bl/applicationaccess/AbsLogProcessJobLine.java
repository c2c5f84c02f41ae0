/*
 * One line of a run log. It points up to its part and carries a message, a priority, a route
 * control ID and its creation time.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

/**
 * One message line of a process run's log.
 */
public class AbsLogProcessJobLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The link up to the part. The part also lists its lines, and the two sides are set
	 * separately.
	 */
	private AbsLogProcessJobPart absLogProcessJobPart;
	private String message;
	private int priority;
	/**
	 * A plain long; 0 when not set.
	 */
	private long routeControlID;
	/**
	 * Null until set; nothing in this class fills it.
	 */
	private Timestamp creationTimestamp;

	public AbsLogProcessJobLine() {
	}

	public AbsLogProcessJobLine(long id) {
		super(id);
	}

	public AbsLogProcessJobPart getAbsLogProcessJobPart() {
		return absLogProcessJobPart;
	}

	public void setAbsLogProcessJobPart(AbsLogProcessJobPart absLogProcessJobPart) {
		this.absLogProcessJobPart = absLogProcessJobPart;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}
}
