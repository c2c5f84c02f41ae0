package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockType extends PersistentObject {



	public StockType() {
		super();
	}

	public StockType(final long id) {
		super(id);
	}

}
