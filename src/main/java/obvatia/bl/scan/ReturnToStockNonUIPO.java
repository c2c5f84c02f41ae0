/*
 * Carries a wearer's non-unique items and a quantity into the return to stock and rag steps of
 * ScanProcedures.
 */
package obvatia.bl.scan;

import java.util.List;
import obvatia.bl.PersistentObject;

/** The state of a return-to-stock scan of a non-unique item. */
public class ReturnToStockNonUIPO extends PersistentObject {

	private List<NonUniqueItem> nonUniqueItems;
	/**
	 * 0 or less makes updateStockQuantityForReturnToStockNonUnique count the items in the list
	 * instead. The rag and return loops need the list to be set.
	 */
	private int quantity;

	public ReturnToStockNonUIPO() {
		super();
	}

	public ReturnToStockNonUIPO(final long id) {
		super(id);
	}

	public List<NonUniqueItem> getNonUniqueItems() {
		return nonUniqueItems;
	}

	public void setNonUniqueItems(final List<NonUniqueItem> nonUniqueItems) {
		this.nonUniqueItems = nonUniqueItems;
	}
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}
}
