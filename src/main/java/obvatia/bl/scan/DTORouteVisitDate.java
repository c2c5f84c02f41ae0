/*
 * Pairs a Route with a visit date in a plain holder that, unlike its neighbours, is not a
 * PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.delivery.Route;
import java.sql.Date;

public class DTORouteVisitDate {

	private Route route;
	private Date visitDate;

	public Route getRoute() {
		return route;
	}

	public void setRoute(final Route route) {
		this.route = route;
	}

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(final Date visitDate) {
		this.visitDate = visitDate;
	}
}
