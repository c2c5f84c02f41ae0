package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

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
