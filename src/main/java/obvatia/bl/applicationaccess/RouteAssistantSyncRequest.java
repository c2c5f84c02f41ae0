/*
 * Persistent record that ties one route control to a sync with the route assistant app and keeps a
 * timestamp for each stage of that sync.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;

import java.sql.Timestamp;

/**
 * A request to synchronise a route control with the route assistant app: when it was made, sent and done.
 */
public class RouteAssistantSyncRequest extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private RouteControl routeControl;
	/**
	 * All three timestamps start null. A null sentTimestamp or syncTimestamp means that stage has
	 * not been recorded on this object.
	 */
	private Timestamp creationTimestamp;
	private Timestamp sentTimestamp;
	private Timestamp syncTimestamp;

	public RouteAssistantSyncRequest() {
	}

	/**
	 * Carries only the id, with no route control and no timestamps until they are set.
	 */
	public RouteAssistantSyncRequest(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Timestamp getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(Timestamp sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}

	public Timestamp getSyncTimestamp() {
		return syncTimestamp;
	}

	public void setSyncTimestamp(Timestamp syncTimestamp) {
		this.syncTimestamp = syncTimestamp;
	}
}
