/*
 * Plain serializable value for one delivery quantity that goes to a department, distribution point
 * and product on a date. It refers to each entity by a long ID and carries the product description
 * as text, so it can be read without loading any related object.
 */
package obvatia.bl.delivery;

import java.sql.Date;

/** A delivery to be allocated to a department. */
public class AllocationTransaction implements java.io.Serializable {

	/**
	 * Fixed at 1, so stored or sent instances stay readable as long as the class keeps this value.
	 */
	private static final long serialVersionUID = 1L;

	private long departmentID;
	private long distributionPointID;
	private long productID;
	private String productDescription;
	private Date deliveryDate;
	/**
	 * Like the ID fields, a long that is zero until it is set.
	 */
	private long quantity;

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}
}
