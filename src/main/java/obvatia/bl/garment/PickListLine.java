package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PickListLine extends PersistentObject {



	public PickListLine() {
		super();
	}

	public PickListLine(final long id) {
		super(id);
	}

}
