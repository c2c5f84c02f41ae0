/*
 * Holds when one route control's finalization started and ended, as LocalDateTime values, tied to
 * the route control by its ID rather than by an object reference.
 */
package obvatia.bl.billing;

import java.time.LocalDateTime;
import obvatia.bl.PersistentObject;

/**
 * When a route control was finalized: start and end of its finalization.
 */
public class RouteControlFinalization extends PersistentObject {

	/**
	 * Null until set; nothing here checks that the end falls after the start.
	 */
	private LocalDateTime endFinalizationTimestamp;
	/**
	 * Only the ID is kept, as a primitive long, so it reads 0 until set.
	 */
	private long routeControlId;
	private LocalDateTime startFinalizationTimestamp;

	public RouteControlFinalization() {
	}

	public RouteControlFinalization(long id) {
		super(id);
	}

	public LocalDateTime getEndFinalizationTimestamp() {
		return endFinalizationTimestamp;
	}

	public void setEndFinalizationTimestamp(LocalDateTime endFinalizationTimestamp) {
		this.endFinalizationTimestamp = endFinalizationTimestamp;
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}

	public LocalDateTime getStartFinalizationTimestamp() {
		return startFinalizationTimestamp;
	}

	public void setStartFinalizationTimestamp(LocalDateTime startFinalizationTimestamp) {
		this.startFinalizationTimestamp = startFinalizationTimestamp;
	}

}
