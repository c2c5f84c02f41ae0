/*
 * Carries the input for creating average-order delivery variations: the distribution point, the
 * date to create them on, the history range to average over, and the reference to put on them. It
 * is a serializable holder with plain getters and setters and no checks.
 */
package obvatia.bl.delivery;

import java.sql.Date;

/** The input for adding average orders as delivery variations. */
public class ManualDeliveryVariation implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private long distributionPointID;
	/**
	 * The delivery date that addAverageOrders gives each created variation.
	 */
	private Date deliveryDate;
	/**
	 * Together with toDate this bounds the delivery history read by addAverageOrders. SQL between
	 * includes both ends.
	 */
	private Date fromDate;
	private Date toDate;
	/**
	 * Copied unchanged onto every variation created from this input.
	 */
	private String reference;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
