package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class StockTransferHeader extends PersistentObject {



	public StockTransferHeader() {
		super();
	}

	public StockTransferHeader(final long id) {
		super(id);
	}

}
