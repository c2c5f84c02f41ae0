package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingDeviceMessage extends PersistentObject {

	public LTXSortingDeviceMessage() {
	}

	public LTXSortingDeviceMessage(long id) {
		super(id);
	}


}
