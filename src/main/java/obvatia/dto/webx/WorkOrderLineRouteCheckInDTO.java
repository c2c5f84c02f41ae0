/*
 * Carries one work order line for a route check-in: its ID, the work order number, the ordered and
 * filled quantities, and the route code. It is Serializable with a fixed version ID. The
 * quantities are plain ints, and nothing here checks the filled quantity against the ordered one.
 */
package obvatia.dto.webx;

import java.io.Serializable;

public class WorkOrderLineRouteCheckInDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long workOrderLineID;
	private long workOrderNumber;
	private int quantityOrdered;
	private int quantityFilled;
	private String routeCode;

	public long getWorkOrderLineID() {
		return workOrderLineID;
	}

	public void setWorkOrderLineID(final long workOrderLineID) {
		this.workOrderLineID = workOrderLineID;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(final long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(final int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(final int quantityFilled) {
		this.quantityFilled = quantityFilled;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(final String routeCode) {
		this.routeCode = routeCode;
	}
}
