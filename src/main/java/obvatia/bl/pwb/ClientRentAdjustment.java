package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientRentAdjustment extends PersistentObject {

	public ClientRentAdjustment() {
	}

	public ClientRentAdjustment(long id) {
		super(id);
	}


}
