package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Budget2 extends PersistentObject {



	public Budget2() {
		super();
	}

	public Budget2(final long id) {
		super(id);
	}

}
