/*
 * Bill-of-lading print request: the shared LPS values plus a route control ID, 0 until set.
 */
package obvatia.rest.printing.dtos;

public class LPSBillOfLadingDTO extends LPSBasicDTO {

	private long routeControlID;

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}
}
