package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class GarmentSalesHistory extends PersistentObject {



	public GarmentSalesHistory() {
		super();
	}

	public GarmentSalesHistory(final long id) {
		super(id);
	}

}
