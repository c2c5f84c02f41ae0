/*
 * A Modification that also holds a second Modification by reference, plus a flag for stock with
 * standard size.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemModification extends obvatia.bl.product.Modification {

	private boolean stockWithStandardSize;
	/**
	 * Separate from the state this object inherits; it is null until set and is never copied into
	 * the inherited fields.
	 */
	private obvatia.bl.product.Modification modification;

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

	public obvatia.bl.product.Modification getModification() {
		return modification;
	}

	public void setModification(obvatia.bl.product.Modification modification) {
		this.modification = modification;
	}
}
