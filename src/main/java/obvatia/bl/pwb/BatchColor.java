package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchColor extends PersistentObject {

	public BatchColor() {
	}

	public BatchColor(long id) {
		super(id);
	}


}
