/*
 * Base for wash prices, keyed by product, size definition and finishing method. Each key can be
 * held as a full object or as a code-and-description value for display. The overloaded setters
 * pick the field by argument type and never touch the other form. A static helper turns a wash
 * price type number into a short label.
 */
package obvatia.bl.price;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCodeDesc;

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
	/** Code and description of the product, size and finishing method, as the price line lists show them. */
	private DTOCodeDesc dtoProduct;
	private DTOCodeDesc dtoSizeDefinition;
	private DTOCodeDesc dtoFinishingMethod;

	/**
	 * Overloads setProduct(Product), so a literal null argument needs a cast to pick one of the
	 * two.
	 */
	public void setProduct(DTOCodeDesc dtoProduct) {
		this.dtoProduct = dtoProduct;
	}

	public void setSizeDefinition(DTOCodeDesc dtoSizeDefinition) {
		this.dtoSizeDefinition = dtoSizeDefinition;
	}

	public void setFinishingMethod(DTOCodeDesc dtoFinishingMethod) {
		this.dtoFinishingMethod = dtoFinishingMethod;
	}

	public DTOCodeDesc getDTOProduct() {
		return dtoProduct;
	}

	public DTOCodeDesc getDTOSizeDefinition() {
		return dtoSizeDefinition;
	}

	public DTOCodeDesc getDTOFinishingMethod() {
		return dtoFinishingMethod;
	}

	/**
	 * Returns the label for types 1 and 2 and otherwise the number as text, so 3 gives "3" and 0
	 * gives "0"; it never returns null.
	 */
	public static String getPriceTypeWashDesc(int priceType) {
		switch (priceType) {
			case 1: return "COG";
			case 2: return "LOG";
			default: return String.valueOf(priceType);
		}
	}
}
