/*
 * Groups the scheduling data for one delivery: delivery and production dates as java.sql.Date, the
 * route control, route, stop, and a packing deadline as java.sql.Time. There is only the default
 * constructor, so every field starts null and is filled only through its setter. No order between
 * the two dates is enforced here.
 */
package obvatia.dtos.delivery;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;

import java.sql.Date;
import java.sql.Time;

public class DeliveryInfo {
	private Date deliveryDate;
	private Date productionDate;
	private RouteControl routeControl;
	private Route route;
	private Stop stop;
	private Time packingDeadline;
	
	public Date getDeliveryDate() {
		return deliveryDate;
	}
	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}
	public Date getProductionDate() {
		return productionDate;
	}
	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}
	public RouteControl getRouteControl() {
		return routeControl;
	}
	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}
	public Route getRoute() {
		return route;
	}
	public void setRoute(Route route) {
		this.route = route;
	}
	public Stop getStop() {
		return stop;
	}
	public void setStop(Stop stop) {
		this.stop = stop;
	}
	public Time getPackingDeadline() {
		return packingDeadline;
	}
	public void setPackingDeadline(Time packingDeadline) {
		this.packingDeadline = packingDeadline;
	}
}
