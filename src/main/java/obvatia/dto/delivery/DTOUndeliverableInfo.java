/*
 * Serializable record tying a route transaction to its stop and a new route ID, with a static
 * helper that turns a list of these records into their route transaction IDs.
 */
package obvatia.dto.delivery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An undeliverable stop of a route control, by its route transaction. */
public class DTOUndeliverableInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private long routeTransactionID;
	private long stopID;
	private long newRouteID;

	public long getRouteTransactionID() {
		return routeTransactionID;
	}

	public void setRouteTransactionID(long routeTransactionID) {
		this.routeTransactionID = routeTransactionID;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getNewRouteID() {
		return newRouteID;
	}

	public void setNewRouteID(long newRouteID) {
		this.newRouteID = newRouteID;
	}

	/** The route transaction IDs of the stops. */
	public static List<Long> extractRTIds(List<DTOUndeliverableInfo> infos) {
		// Builds a new list in input order with one ID per record, keeping duplicates; for example
		// records with IDs 7, 3, 7 give [7, 3, 7]. An empty input gives an empty list, and a null
		// input throws NullPointerException in the loop.
		List<Long> ids = new ArrayList<>();
		for (DTOUndeliverableInfo info : infos) {
			ids.add(info.getRouteTransactionID());
		}
		return ids;
	}
}
