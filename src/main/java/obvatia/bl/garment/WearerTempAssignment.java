package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerTempAssignment extends PersistentObject {



	public WearerTempAssignment() {
		super();
	}

	public WearerTempAssignment(final long id) {
		super(id);
	}

}
