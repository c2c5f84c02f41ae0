/*
 * Holds one DELIVERYSCHEMESPERSTOP row as three object references, route stop, delivery scheme and
 * day, read and set through plain accessors without checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

/** A delivery scheme of a route stop on a day (table DELIVERYSCHEMESPERSTOP). */
public class DeliverySchemesPerStop extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private RouteStop routeStop;
	private DeliveryScheme deliveryscheme;
	private Day day;

	public DeliverySchemesPerStop() {
	}

	/**
	 * Passes the ID of an existing row to the PersistentObject constructor; the no-argument
	 * constructor leaves the ID as PersistentObject initialises it.
	 */
	public DeliverySchemesPerStop(long id) {
		super(id);
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public DeliveryScheme getDeliveryscheme() {
		return deliveryscheme;
	}

	public void setDeliveryscheme(DeliveryScheme deliveryscheme) {
		this.deliveryscheme = deliveryscheme;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}
}
