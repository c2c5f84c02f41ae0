package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class Truck extends PersistentObject {


	public Truck() {
	}

	public Truck(long id) {
		super(id);
	}
}
