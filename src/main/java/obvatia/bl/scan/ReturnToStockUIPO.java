/*
 * Carries the item of a return to stock. returnToStockUniqueItem reads only the unique item, which
 * RouteReturnsProcedures.processUniqueItemForScan fills from the scanned item.
 */
package obvatia.bl.scan;

import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.PersistentObject;

/** The state of a return-to-stock scan of a unique item. */
public class ReturnToStockUIPO extends PersistentObject {

	private ProductListPerCustomer pLPC;
	private UniqueItem uniqueItem;

	public ReturnToStockUIPO() {
		super();
	}

	public ReturnToStockUIPO(final long id) {
		super(id);
	}

	public ProductListPerCustomer getPLPC() {
		return pLPC;
	}

	public void setPLPC(final ProductListPerCustomer pLPC) {
		this.pLPC = pLPC;
	}
	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}
}
