package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerFlag extends PersistentObject {



	public WearerFlag() {
		super();
	}

	public WearerFlag(final long id) {
		super(id);
	}

}
