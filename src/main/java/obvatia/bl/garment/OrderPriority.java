/*
 * A persisted order priority: a code, a numeric priority, an order type and a purchase order
 * category held as ints, and a default flag.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class OrderPriority extends PersistentObject {

	/** The kind of order a priority is for (ORDERPRIORITY.ORDERTYPE, by ordinal). */
	public enum OrderType {
		WORKORDER;

		/** The type's value (its ORDERTYPE ordinal). */
		public int getValue() {
			// The value is the constant's position, so adding or reordering constants changes
			// stored values; WORKORDER is 0.
			return ordinal();
		}
	}

	private String code;
	private int priority;
	/**
	 * Holds an OrderType value as an int, for example 0 for WORKORDER.
	 */
	private int orderType;
	private int purchaseOrderCategory;
	private boolean defaultPriority;

	public OrderPriority() {
		super();
	}

	public OrderPriority(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	public int getOrderType() {
		return orderType;
	}

	public void setOrderType(final int orderType) {
		this.orderType = orderType;
	}

	public int getPurchaseOrderCategory() {
		return purchaseOrderCategory;
	}

	public void setPurchaseOrderCategory(final int purchaseOrderCategory) {
		this.purchaseOrderCategory = purchaseOrderCategory;
	}

	public boolean isDefaultPriority() {
		return defaultPriority;
	}

	public void setDefaultPriority(final boolean defaultPriority) {
		this.defaultPriority = defaultPriority;
	}
}
