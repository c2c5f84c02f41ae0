/*
 * Holds a java.sql.Date together with the Route and RouteStop objects themselves rather than their
 * IDs. It is not Serializable, and each field stays null until its setter is called.
 */
package obvatia.dto.delivery;

import java.sql.Date;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

/**
 * A delivery date with the route and route stop that serve it.
 */
public class DateRouteAndRouteStopDTO {

	private Date date;
	private Route route;
	private RouteStop routeStop;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}
}
