package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class GarmentBatch extends PersistentObject {



	public GarmentBatch() {
		super();
	}

	public GarmentBatch(final long id) {
		super(id);
	}

}
