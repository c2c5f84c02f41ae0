/*
 * Records one product line of an exchange cart (product, size, finishing method and quantity) as a
 * plain persisted holder. ExchangeCartsProcessing reads these rows directly from EXCHANGECARTCYCLE
 * to build delivery-note lines, and ExchangeCartCleanCountProcedures lists their IDs for a clean
 * return.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/** A product that an exchange cart carries, with its quantity (table EXCHANGECARTCYCLE). */
public class ExchangeCartCycle extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private ExchangeCart exchangeCart;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * No range check. When a note is built, this number is copied into both the to-be-delivered
	 * and the delivered amount of the line, so 0 or a negative value goes onto the note as it is.
	 */
	private int quantity;

	public ExchangeCartCycle() {
	}

	public ExchangeCartCycle(long id) {
		super(id);
	}

	public ExchangeCart getExchangeCart() {
		return exchangeCart;
	}

	public void setExchangeCart(ExchangeCart exchangeCart) {
		this.exchangeCart = exchangeCart;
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

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
