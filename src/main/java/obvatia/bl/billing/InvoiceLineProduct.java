/*
 * Invoice line for a product: on top of everything InvoiceLine holds, it records the discount, the
 * delivered, inventory, abused and soil quantities, which invoice quantity column and which
 * billing and soil count methods apply, and the product with its group, size, finishing method,
 * wearer employment and weighing category. All fields are plain getters and setters; none of the
 * quantities or the discount is combined into billedQty, price or amount here.
 */
package obvatia.bl.billing;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductGroup;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;

/**
 * An invoice line for a product: quantities delivered, in inventory and soiled, discount and the product it charges.
 */
public class InvoiceLineProduct extends InvoiceLine {

	/**
	 * Stored as given; nothing here applies it to price or amount.
	 */
	private double discountPercentage;
	/**
	 * deliveredQty and inventoryQty are doubles while abusedQuantity and soilQuantity are longs,
	 * so the abused and soil counts hold whole numbers only.
	 */
	private double deliveredQty;
	private double inventoryQty;
	private long abusedQuantity;
	private long soilQuantity;
	/**
	 * invoiceQtyColumn, billingMethod and soilCountMethod are bare numeric codes; this class does
	 * not interpret them.
	 */
	private long invoiceQtyColumn;
	private int billingMethod;
	private int soilCountMethod;
	private Product product;
	/**
	 * An int, not a Product reference like product, so it is never resolved to an object here.
	 */
	private int relatedProduct;
	private ProductGroup productGroup;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private WearerEmployment wearerEmployment;
	private WeighingCategory weighingCategory;

	public InvoiceLineProduct() {
	}

	public InvoiceLineProduct(long id) {
		super(id);
	}

	public double getDiscountPercentage() {
		return discountPercentage;
	}

	public void setDiscountPercentage(double discountPercentage) {
		this.discountPercentage = discountPercentage;
	}

	public double getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(double deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public double getInventoryQty() {
		return inventoryQty;
	}

	public void setInventoryQty(double inventoryQty) {
		this.inventoryQty = inventoryQty;
	}

	public long getAbusedQuantity() {
		return abusedQuantity;
	}

	public void setAbusedQuantity(long abusedQuantity) {
		this.abusedQuantity = abusedQuantity;
	}

	public long getSoilQuantity() {
		return soilQuantity;
	}

	public void setSoilQuantity(long soilQuantity) {
		this.soilQuantity = soilQuantity;
	}

	public long getInvoiceQtyColumn() {
		return invoiceQtyColumn;
	}

	public void setInvoiceQtyColumn(long invoiceQtyColumn) {
		this.invoiceQtyColumn = invoiceQtyColumn;
	}

	public int getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(int billingMethod) {
		this.billingMethod = billingMethod;
	}

	public int getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(int soilCountMethod) {
		this.soilCountMethod = soilCountMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getRelatedProduct() {
		return relatedProduct;
	}

	public void setRelatedProduct(int relatedProduct) {
		this.relatedProduct = relatedProduct;
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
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

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WeighingCategory getWeighingCategory() {
		return weighingCategory;
	}

	public void setWeighingCategory(WeighingCategory weighingCategory) {
		this.weighingCategory = weighingCategory;
	}

	/**
	 * Lets an int quantity be passed in. The cast makes the call resolve to setBilledQty(double)
	 * in InvoiceLine; without it the call would pick this int overload again and recurse until the
	 * stack overflows.
	 */
	public void setBilledQty(int billedQty) {
		setBilledQty((double) billedQty);
	}
}
