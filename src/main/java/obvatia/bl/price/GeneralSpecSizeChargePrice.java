/*
 * Holds a special size charge line of a general price list in one of two forms: full Product and
 * SizeDefinition objects, or code-and-description values for display. Each setProduct and
 * setSizeDefinition overload writes only its own field, so the two forms are independent.
 */
package obvatia.bl.price;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCodeDesc;

/**
 * A special size charge of a general price list.
 */
public class GeneralSpecSizeChargePrice extends GenericPrice {

	private Product product;
	private SizeDefinition sizeDefinition;

	public GeneralSpecSizeChargePrice() {
	}

	public GeneralSpecSizeChargePrice(long id) {
		super(id);
	}

	/** With empty product and size objects to fill, or (withObjects false) none: code and description ones are set then. */
	public GeneralSpecSizeChargePrice(long id, boolean withObjects) {
		super(id);
		if (withObjects) {
			// These are empty objects, so a loader can fill their fields without creating them
			// first. After this constructor, the object getters return null only when withObjects
			// is false.
			product = new Product();
			sizeDefinition = new SizeDefinition();
		}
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

	/** Code and description of the product and the size, as the price line lists show them. */
	private DTOCodeDesc dtoProduct;
	private DTOCodeDesc dtoSizeDefinition;

	/**
	 * Overloads setProduct(Product) by parameter type, so a literal null argument needs a cast to
	 * choose between the two.
	 */
	public void setProduct(DTOCodeDesc dtoProduct) {
		this.dtoProduct = dtoProduct;
	}

	public void setSizeDefinition(DTOCodeDesc dtoSizeDefinition) {
		this.dtoSizeDefinition = dtoSizeDefinition;
	}

	public DTOCodeDesc getDTOProduct() {
		return dtoProduct;
	}

	public DTOCodeDesc getDTOSizeDefinition() {
		return dtoSizeDefinition;
	}
}
