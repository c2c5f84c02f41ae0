/*
 * Holds one content line of a cleanroom batch: a quantity for a customer, a delivery date and a
 * route, with product, size and finishing method given as codes, plus a cons point ID and a
 * customer container. It has no constructor of its own, so the numbers start at 0 and the strings
 * and the date at null.
 */
package obvatia.dto.ors;

import java.sql.Date;

/**
 * Data of the order picking (OR pack) dialogs: cleanroom batch content.
 */
public class DTOCleanroomBatchContent {

	private int quantity;
	private long customerID;
	private Date deliveryDate;
	private int routeNumber;
	/**
	 * Codes rather than IDs or objects, so matching them to products, sizes and finishing methods
	 * is left to whoever reads this line.
	 */
	private String productCode;
	private String sizeCode;
	private String finishingMethodCode;
	private long consPointID;
	private String customerContainer;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public long getConsPointID() {
		return consPointID;
	}

	public void setConsPointID(long consPointID) {
		this.consPointID = consPointID;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}
}
