package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A modification made to a unique item; one kept as stock with a standard size does not count as modified stock. */
public class UniqueItemModification extends PersistentObject {

	private boolean stockWithStandardSize;

	public UniqueItemModification() {
		super();
	}

	public UniqueItemModification(final long id) {
		super(id);
	}

	public boolean isStockWithStandardSize() {
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(final boolean stockWithStandardSize) {
		this.stockWithStandardSize = stockWithStandardSize;
	}
}
