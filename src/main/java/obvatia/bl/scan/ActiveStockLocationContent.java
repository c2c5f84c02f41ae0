/*
 * Ties an ActiveStockLocation to one product and one size definition, each held as a reference set
 * and read through plain accessors. The class stores only these three links and has no field for a
 * count of pieces.
 */
package obvatia.bl.scan;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.PersistentObject;

/** What an active stock location holds: product, size and quantity. */
public class ActiveStockLocationContent extends PersistentObject {

	private ActiveStockLocation activeStockLocation;
	private Product product;
	private SizeDefinition sizeDefinition;

	public ActiveStockLocationContent() {
		super();
	}

	public ActiveStockLocationContent(final long id) {
		// Passes the ID to the PersistentObject constructor.
		super(id);
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(final ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}
	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}
	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
}
