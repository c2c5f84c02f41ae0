/*
 * Carries a stop of a route control as flat values for a stop list: IDs of the stop, its route
 * control and its customer, the stop number, the customer's number and name, and a visited flag.
 * It holds only primitives and a String, with no references to Stop or Customer, so it serializes
 * on its own and does not follow later changes to those objects.
 */
package obvatia.bl.billing;

import java.io.Serializable;

/**
 * A stop of a route control as the stop lists show it.
 */
public class StopVO implements Serializable {

	private long stopID;
	private long routeControlID;
	private int stopNumber;
	private long customerID;
	private long customerNumber;
	private String customerName;
	private boolean visited;

	public long getStopID() {
		return stopID;
	}

	public void setStopID(long stopID) {
		this.stopID = stopID;
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public boolean isVisited() {
		return visited;
	}

	public void setVisited(boolean visited) {
		this.visited = visited;
	}

}
