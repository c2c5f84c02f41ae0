package obvatia.bl.price;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * A wash price of a product (size, finishing method).
 */
public class GenericWashPrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;

	public GenericWashPrice() {
	}

	public GenericWashPrice(long id) {
		super(id);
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

	/** Wash price types: 1 customer own goods (COG), 2 laundry own goods (LOG). */
	public static String getPriceTypeWashDesc(int priceType) {
		switch (priceType) {
			case 1: return "COG";
			case 2: return "LOG";
			default: return String.valueOf(priceType);
		}
	}
}
