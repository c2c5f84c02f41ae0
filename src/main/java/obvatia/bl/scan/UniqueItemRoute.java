/*
 * Holds an item's route data as plain fields: the route, stop and date of its last in and last
 * out, and the planned out date, route, stop, route stop and route control. A separate planned
 * route stop and route control sit beside them. Accessors only read or write their own field, with
 * no link or check between them.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import java.sql.Date;

public class UniqueItemRoute extends PersistentObject {

	/**
	 * Dates are java.sql.Date, from the import, so callers holding a java.util.Date must convert
	 * it before calling the setters.
	 */
	private Date lastInDate;
	/**
	 * Route and stop objects are held by reference and may be null; nothing keeps a stop on its
	 * route.
	 */
	private Route lastInRoute;
	private Stop lastInStop;
	private Date lastOutDate;
	private Route lastOutRoute;
	private Stop lastOutStop;
	private Date plannedOutDate;
	/**
	 * plannedOutRS and plannedOutRouteControl belong to the planned-out group; plannedRS and
	 * plannedRouteControl further down are separate fields, and setting one pair never changes the
	 * other.
	 */
	private RouteStop plannedOutRS;
	private Route plannedOutRoute;
	private RouteControl plannedOutRouteControl;
	private Stop plannedOutStop;
	private RouteStop plannedRS;
	private RouteControl plannedRouteControl;

	public UniqueItemRoute() {
		super();
	}

	public UniqueItemRoute(final long id) {
		super(id);
	}

	public Date getLastInDate() {
		return lastInDate;
	}

	/**
	 * The Date is stored by reference, not copied, so later changes to the caller's object show
	 * through the getter.
	 */
	public void setLastInDate(final Date lastInDate) {
		this.lastInDate = lastInDate;
	}

	public Route getLastInRoute() {
		return lastInRoute;
	}

	public void setLastInRoute(final Route lastInRoute) {
		this.lastInRoute = lastInRoute;
	}

	public Stop getLastInStop() {
		return lastInStop;
	}

	public void setLastInStop(final Stop lastInStop) {
		this.lastInStop = lastInStop;
	}

	public Date getLastOutDate() {
		return lastOutDate;
	}

	public void setLastOutDate(final Date lastOutDate) {
		this.lastOutDate = lastOutDate;
	}

	public Route getLastOutRoute() {
		return lastOutRoute;
	}

	public void setLastOutRoute(final Route lastOutRoute) {
		this.lastOutRoute = lastOutRoute;
	}

	public Stop getLastOutStop() {
		return lastOutStop;
	}

	public void setLastOutStop(final Stop lastOutStop) {
		this.lastOutStop = lastOutStop;
	}

	public Date getPlannedOutDate() {
		return plannedOutDate;
	}

	public void setPlannedOutDate(final Date plannedOutDate) {
		this.plannedOutDate = plannedOutDate;
	}

	public RouteStop getPlannedOutRS() {
		return plannedOutRS;
	}

	public void setPlannedOutRS(final RouteStop plannedOutRS) {
		this.plannedOutRS = plannedOutRS;
	}

	public Route getPlannedOutRoute() {
		return plannedOutRoute;
	}

	public void setPlannedOutRoute(final Route plannedOutRoute) {
		this.plannedOutRoute = plannedOutRoute;
	}

	public RouteControl getPlannedOutRouteControl() {
		return plannedOutRouteControl;
	}

	public void setPlannedOutRouteControl(final RouteControl plannedOutRouteControl) {
		this.plannedOutRouteControl = plannedOutRouteControl;
	}

	public Stop getPlannedOutStop() {
		return plannedOutStop;
	}

	public void setPlannedOutStop(final Stop plannedOutStop) {
		this.plannedOutStop = plannedOutStop;
	}

	public RouteStop getPlannedRS() {
		return plannedRS;
	}

	public void setPlannedRS(final RouteStop plannedRS) {
		this.plannedRS = plannedRS;
	}

	public RouteControl getPlannedRouteControl() {
		return plannedRouteControl;
	}

	public void setPlannedRouteControl(final RouteControl plannedRouteControl) {
		this.plannedRouteControl = plannedRouteControl;
	}
}
