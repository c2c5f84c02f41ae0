/*
 * Mutable bean for one packing note container row, holding the note, its status, customer and
 * department, delivery point, container identity, weights, fill rate and a product list text.
 * Every field has a plain getter and setter that store and return the value unchanged, so any rule
 * on these values must be kept by whoever fills the bean.
 */
package obvatia.rest.client.dtos.truckload;

/**
 * One packing note container as the truck load manager lists it.
 */
public class TruckLoadManagerPNContainer {
	/**
	 * The note's ID and its number are separate long fields, and setting one never changes the
	 * other.
	 */
	private long packingNoteID;
	/**
	 * Code and description are two independent strings that stay null until set; neither is
	 * derived from the other.
	 */
	private String statusCode;
	private String statusDescription;
	/**
	 * Customer and department are each kept as a numeric key plus a display string, and the pairs
	 * are not cross-checked here.
	 */
	private long customerID;
	private String customerName;
	private long departmentNumber;
	private String departmentDescription;
	private long packingNoteNumber;
	private long deliveryPointID;
	/**
	 * Identifies the physical container as a string, with its type kept in a separate string
	 * field.
	 */
	private String containerPrimaryID;
	private String containerType;
	/**
	 * Gross weight and tare weight are separate doubles, and nothing in this class subtracts one
	 * from the other.
	 */
	private double weight;
	private double tareWeight;
	/**
	 * An int stored as given with no range check, so a negative value passes through unchanged.
	 */
	private int fillRate;
	/**
	 * A single String rather than a collection, and this class does no joining or splitting of its
	 * contents.
	 */
	private String productList;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public long getPackingNoteNumber() {
		return packingNoteNumber;
	}

	public void setPackingNoteNumber(long packingNoteNumber) {
		this.packingNoteNumber = packingNoteNumber;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public String getContainerPrimaryID() {
		return containerPrimaryID;
	}

	public void setContainerPrimaryID(String containerPrimaryID) {
		this.containerPrimaryID = containerPrimaryID;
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

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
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
}
