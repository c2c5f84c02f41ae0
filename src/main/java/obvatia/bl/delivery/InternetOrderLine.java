/*
 * Holds one line of a web-portal order: which product, size and finishing method, the ordered
 * quantity, and stock and delivery figures. It also holds links back to the order and to delivery
 * variations. Like InternetOrder it only stores and returns references, with no checks and no
 * derived values.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A line of an internet order (table INTERNETORDERLINE). */
public class InternetOrderLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Back-reference to the owning order. It is set separately from the order's own line list, and
	 * nothing here keeps the two in step.
	 */
	private InternetOrder internetOrder;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Type and status are plain int codes without constants here; both read 0 when unset.
	 */
	private int type;
	private int status;
	private int quantity;
	private int minStock;
	private boolean fixedAmount;
	/**
	 * Integer rather than int, so these two amounts can be null to mean no value set, unlike
	 * quantity and minStock, which default to 0.
	 */
	private Integer normStockAmount;
	private Integer standardDeliveryAmount;
	/**
	 * Holds only the ID of a delivery variation and is 0 when unset. secondaryDeliveryVar below
	 * holds a whole object; the two are set independently.
	 */
	private long deliveryVariationID;
	private DeliveryVariations secondaryDeliveryVar;

	public InternetOrderLine() {
	}

	public InternetOrderLine(long id) {
		super(id);
	}

	public InternetOrder getInternetOrder() {
		return internetOrder;
	}

	public void setInternetOrder(InternetOrder internetOrder) {
		this.internetOrder = internetOrder;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getMinStock() {
		return minStock;
	}

	public void setMinStock(int minStock) {
		this.minStock = minStock;
	}

	public boolean isFixedAmount() {
		return fixedAmount;
	}

	public void setFixedAmount(boolean fixedAmount) {
		this.fixedAmount = fixedAmount;
	}

	public Integer getNormStockAmount() {
		return normStockAmount;
	}

	public void setNormStockAmount(Integer normStockAmount) {
		this.normStockAmount = normStockAmount;
	}

	public Integer getStandardDeliveryAmount() {
		return standardDeliveryAmount;
	}

	public void setStandardDeliveryAmount(Integer standardDeliveryAmount) {
		this.standardDeliveryAmount = standardDeliveryAmount;
	}

	public long getDeliveryVariationID() {
		return deliveryVariationID;
	}

	public void setDeliveryVariationID(long deliveryVariationID) {
		this.deliveryVariationID = deliveryVariationID;
	}

	public DeliveryVariations getSecondaryDeliveryVar() {
		return secondaryDeliveryVar;
	}

	public void setSecondaryDeliveryVar(DeliveryVariations secondaryDeliveryVar) {
		this.secondaryDeliveryVar = secondaryDeliveryVar;
	}
}
