/*
 * Extends PersistentObject with the customer, delivery point, department, distribution point and
 * route details of a unique item, plus a message and one flag. Every field is a plain value, set
 * and read through setters with final parameters and matching getters, with no derived state and
 * no checks. Numeric IDs are 0, the strings and the route date are null, and the flag is false
 * until set.
 */
package obvatia.dto.scan;

import java.util.Date;

import obvatia.bl.PersistentObject;

public class DTOUniqueItemInfoForScansAndCounts extends PersistentObject {

	private long customerId;
	private String customerName;
	/**
	 * customerNumber is separate from customerId; both are longs and each must be set on its own.
	 */
	private long customerNumber;
	private long deliveryPointId;
	private long departmentId;
	private long distributionPointId;
	/**
	 * The caller sets this flag; nothing in this class derives it from routeId or from the other
	 * route fields.
	 */
	private boolean existsActiveStopInRsc;
	private String message;
	/**
	 * The getter returns the stored Date object itself, so callers share it with this instance.
	 */
	private Date routeDate;
	private String routeDescription;
	private long routeId;
	/**
	 * Held as an int while routeId is a long, so the two are independent values, each set on its
	 * own.
	 */
	private int routeNumber;

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(final long customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	public long getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(final long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public long getDeliveryPointId() {
		return deliveryPointId;
	}

	public void setDeliveryPointId(final long deliveryPointId) {
		this.deliveryPointId = deliveryPointId;
	}

	public long getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(final long departmentId) {
		this.departmentId = departmentId;
	}

	public long getDistributionPointId() {
		return distributionPointId;
	}

	public void setDistributionPointId(final long distributionPointId) {
		this.distributionPointId = distributionPointId;
	}

	public boolean isExistsActiveStopInRsc() {
		return existsActiveStopInRsc;
	}

	public void setExistsActiveStopInRsc(final boolean existsActiveStopInRsc) {
		this.existsActiveStopInRsc = existsActiveStopInRsc;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public Date getRouteDate() {
		return routeDate;
	}

	public void setRouteDate(final Date routeDate) {
		this.routeDate = routeDate;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(final String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public long getRouteId() {
		return routeId;
	}

	public void setRouteId(final long routeId) {
		this.routeId = routeId;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(final int routeNumber) {
		this.routeNumber = routeNumber;
	}
}
