/*
 * Ties a Container to a ProductListPerDistributionPoint, with a delivery date, a stock count
 * quantity, a creation timestamp and the creating user's ID. It is a persistent object without
 * logic.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;

public class ParkedContainerContent extends PersistentObject {

	private Container container;
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	/**
	 * deliveryDate is a java.sql.Date, meant to carry a day only, while creationTimestamp carries
	 * the time of day. Both setters keep the given objects, so mutating those objects afterwards
	 * changes this record.
	 */
	private Date deliveryDate;
	private Timestamp creationTimestamp;
	private int stockCountQty;
	/**
	 * A raw long user ID, 0 until set. Its spelling differs from PackingNoteLine's
	 * creationSystemUserId, so the property names do not match across the two classes.
	 */
	private long creationSystemUserID;

	public ParkedContainerContent() {
	}

	public ParkedContainerContent(long id) {
		super(id);
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public int getStockCountQty() {
		return stockCountQty;
	}

	public void setStockCountQty(int stockCountQty) {
		this.stockCountQty = stockCountQty;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}
}
