/*
 * A serializable value object describing one packing note: its customer, delivery point,
 * department, container, weight, fill rate, and a product list held as a single string. It has no
 * behaviour beyond one getter and one setter per field and performs no validation.
 */
package obvatia.rest.client.dtos.truckload;

import java.io.Serializable;

public class UnlinkedNote implements Serializable {

	/**
	 * packingNoteID and packingNoteNumber are two separate longs; neither is derived from the
	 * other here.
	 */
	private long packingNoteID;
	private long packingNoteNumber;
	/**
	 * No bound is enforced, so 0 or negative values are stored as given.
	 */
	private int daysLate;
	private long customerID;
	private String customerName;
	private long deliveryPointID;
	private String departmentDescription;
	private String containerPrimaryID;
	private String containerType;
	private double weight;
	/**
	 * fillRate is an int while weight is a double, so a caller holding a fractional fill rate must
	 * convert it before calling setFillRate.
	 */
	private int fillRate;
	/**
	 * A single String rather than a collection; any separator format inside it is decided by
	 * whoever sets it.
	 */
	private String productList;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public long getPackingNoteNumber() {
		return packingNoteNumber;

	}

	public int getDaysLate() {
		return daysLate;
	}

	public void setDaysLate(int daysLate) {
		this.daysLate = daysLate;
	}

	public void setPackingNoteNumber(long packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public String getContainerPrimaryID() {
		return containerPrimaryID;
	}

	public void setContainerPrimaryID(String containerPrimayID) {
		this.containerPrimaryID = containerPrimayID;
	}

	public String getContainerType() {
		return containerType;
	}

	public void setContainerType(String containerType) {
		this.containerType = containerType;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public int getFillRate() {
		return fillRate;
	}

	public void setFillRate(int fillRate) {
		this.fillRate = fillRate;
	}

	public String getProductList() {
		return productList;
	}

	public void setProductList(String productList) {
		this.productList = productList;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

}
