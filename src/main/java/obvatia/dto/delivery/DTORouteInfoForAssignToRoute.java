/*
 * Serializable holder pairing a route, known by ID and code, with one route control and one stop
 * on it. Every field is a primitive or a String with no checks, so an unset instance reads as zero
 * IDs and a null code.
 */
package obvatia.dto.delivery;

/** A route with its stop, for assigning a customer to a route. */
public class DTORouteInfoForAssignToRoute implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long routeID;
	private String routeCode;
	private long routeControlID;
	private long stopID;
	/**
	 * The stop number is kept beside the stop ID, and nothing here checks that the two describe
	 * the same stop.
	 */
	private int stopNumber;

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}
}
