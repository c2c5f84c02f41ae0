package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ProductionProcessBuffer extends PersistentObject {



	public ProductionProcessBuffer() {
		super();
	}

	public ProductionProcessBuffer(final long id) {
		super(id);
	}

}
