package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class FindItemsLostPerBU extends PersistentObject {



	public FindItemsLostPerBU() {
		super();
	}

	public FindItemsLostPerBU(final long id) {
		super(id);
	}

}
