/*
 * Extends PersistentObject, so the inherited ID carries the route, while the three own fields add
 * the route control and the assigned stop.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

/**
 * Route of a route control with the stop to which a transfer is assigned; the ID is the route's.
 */
public class DTOTSRouteExtraInfo extends PersistentObject {

	private long routeControlId;
	private long stopId;
	private int stopNumber;

	public DTOTSRouteExtraInfo() {
	}

	/**
	 * Passes the route's ID to PersistentObject; the other fields stay zero until set.
	 */
	public DTOTSRouteExtraInfo(long id) {
		super(id);
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}

	public long getStopId() {
		return stopId;
	}

	public void setStopId(long stopId) {
		this.stopId = stopId;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}
}
