package obvatia.dto.scan;

import java.util.Date;

public class DTOUniqueItemInfoForScansAndCounts {

	private int customerId;
	private String customerName;
	private int customerNumber;
	private long deliveryPointId;
	private long departmentId;
	private long distributionPointId;
	private boolean existsActiveStopInRsc;
	private String message;
	private Date routeDate;
	private String routeDescription;
	private int routeId;
	private int routeNumber;

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(final int customerId) {
		this.customerId = customerId;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(final String customerName) {
		this.customerName = customerName;
	}

	public int getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(final int customerNumber) {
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

	public int getRouteId() {
		return routeId;
	}

	public void setRouteId(final int routeId) {
		this.routeId = routeId;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(final int routeNumber) {
		this.routeNumber = routeNumber;
	}
}
