package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockTransaction extends PersistentObject {



	public StockTransaction() {
		super();
	}

	public StockTransaction(final long id) {
		super(id);
	}

}
