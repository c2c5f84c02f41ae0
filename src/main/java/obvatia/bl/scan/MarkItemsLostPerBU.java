package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MarkItemsLostPerBU extends PersistentObject {



	public MarkItemsLostPerBU() {
		super();
	}

	public MarkItemsLostPerBU(final long id) {
		super(id);
	}

}
