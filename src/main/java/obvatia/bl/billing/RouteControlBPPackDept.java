/*
 * Holds one department's packing on a route control, keyed by the control, the customer and a
 * department string; the setters store values without checks.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * The bulk packing status of one department on a route control.
 */
public class RouteControlBPPackDept extends PersistentObject {

	private RouteControl routeControl;
	private Customer customer;
	/**
	 * Free text, so departments are told apart only by their string.
	 */
	private String department;
	/**
	 * An int code with no constants here; it starts at 0.
	 */
	private int packingStatus;
	/**
	 * Null until set; this class never fills it on its own.
	 */
	private Timestamp startTimestamp;

	public RouteControlBPPackDept() {
	}

	public RouteControlBPPackDept(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public int getPackingStatus() {
		return packingStatus;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public Timestamp getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(Timestamp startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

}
