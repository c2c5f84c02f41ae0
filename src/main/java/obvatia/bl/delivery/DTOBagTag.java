/*
 * A serializable row of bag tag data, filled and read through plain setters and getters with no
 * checks between the values.
 */
package obvatia.bl.delivery;

import java.sql.Date;

/** A bag tag with its customer, distribution point, route and status, for the bag tag dialogs. */
public class DTOBagTag implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 until setBagTagID is called, and that call also changes what getID returns.
	 */
	private long bagTagID;
	private String primaryID;
	/**
	 * The customer is carried as a number and a name, not as a link object.
	 */
	private long customerNumber;
	private String customerName;
	private String distributionPointCode;
	private String routeCode;
	/**
	 * An int that starts at 0, so an unset stop can't be told apart from stop 0 by this object
	 * alone.
	 */
	private int stopNumber;
	/**
	 * A java.sql.Date that is null until set.
	 */
	private Date plannedDeliveryDate;
	private String statusCode;

	/**
	 * Reads the same field as getBagTagID, so both always return the same value. There is no
	 * setter under this name.
	 */
	public long getID() {
		return bagTagID;
	}

	public long getBagTagID() {
		return bagTagID;
	}

	public void setBagTagID(long bagTagID) {
		this.bagTagID = bagTagID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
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

	public String getDistributionPointCode() {
		return distributionPointCode;
	}

	public void setDistributionPointCode(String distributionPointCode) {
		this.distributionPointCode = distributionPointCode;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
}
