/*
 * Backs the scan procedures with two helpers: one reads an event's automatic flag from the
 * injected server cache, and the other records an item's planned outbound stop, route and date on
 * its route record.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.Flag;
import obvatia.bl.session.AppServerCache;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Helpers shared by the scan procedures. */
@Service
public class ScanProceduresHelper {

	/**
	 * Spring injects this shared cache, and getAutomaticFlag reads from it.
	 */
	@Autowired
	private AppServerCache appServerCache;

	/** The flag that the automatic flag event attaches (AUTOMATICFLAG.EVENT), null when none is set up. */
	public Flag getAutomaticFlag(int event) throws ServerArchipelException {
		return appServerCache.getAutoFlag(event);
	}

	/**
	 * Plans the item's next delivery: the route stop, its route and the date. With a delayed even
	 * exchange a date already planned stays, so the item goes out with that later delivery.
	 */
	public void fillPlannedOutRoute(UniqueItem uniqueItem, RouteStop routeStop, Customer customer, Date date, ProductListPerCustomer plpc,
			boolean delayedEvenExchange) throws ServerArchipelException {
		// On first planning this creates a route record keyed by the item's ID, so the setters
		// below always have a record to write to.
		if (uniqueItem.getUniqueItemRoute() == null) {
			uniqueItem.setUniqueItemRoute(new UniqueItemRoute(uniqueItem.getID()));
		}
		UniqueItemRoute route = uniqueItem.getUniqueItemRoute();
		route.setPlannedOutRS(routeStop);
		// A null stop also clears the planned route, keeping stop and route consistent.
		route.setPlannedOutRoute(routeStop == null ? null : routeStop.getRoute());
		// Without a delayed even exchange the date is always overwritten, even with null; with
		// one, a null planned date still takes the new date.
		if (!delayedEvenExchange || route.getPlannedOutDate() == null) {
			route.setPlannedOutDate(date);
		}
	}
}
