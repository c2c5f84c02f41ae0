package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class SortingCabinetBox extends PersistentObject {

	public SortingCabinetBox() {
	}

	public SortingCabinetBox(long id) {
		super(id);
	}


}
