/*
 * Holds one adjustment of the stock kept on site for a product line of a distribution point,
 * optionally linked to an internet order. It also carries the inventory date, quantity, origin
 * code and reference. Getters and setters only store and return values.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;

/** An adjustment of the on-site inventory of a product at a distribution point (table ONSITEINVENTORYADJUSTMENT). */
public class OnSiteInventoryAdjustment extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ProductListPerDistributionPoint productListPerDistribPoint;
	/**
	 * An optional link to an internet order; it stays null when the adjustment was not made from
	 * one.
	 */
	private InternetOrder internetOrder;
	private Date inventoryDate;
	/**
	 * Stored as long. The int setter below widens into this same field, so both setters end up in
	 * one place.
	 */
	private long quantity;
	/**
	 * A plain int code with no constants defined here; 0 until set.
	 */
	private int origin;
	private String reference;

	public OnSiteInventoryAdjustment() {
	}

	public OnSiteInventoryAdjustment(long id) {
		super(id);
	}

	/**
	 * An int argument selects this overload and a long argument the one further down; both write
	 * the same long field.
	 */
	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}


	public ProductListPerDistributionPoint getProductListPerDistribPoint() {
		return productListPerDistribPoint;
	}

	public void setProductListPerDistribPoint(ProductListPerDistributionPoint productListPerDistribPoint) {
		this.productListPerDistribPoint = productListPerDistribPoint;
	}

	public InternetOrder getInternetOrder() {
		return internetOrder;
	}

	public void setInternetOrder(InternetOrder internetOrder) {
		this.internetOrder = internetOrder;
	}

	public Date getInventoryDate() {
		return inventoryDate;
	}

	public void setInventoryDate(Date inventoryDate) {
		this.inventoryDate = inventoryDate;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}
}
