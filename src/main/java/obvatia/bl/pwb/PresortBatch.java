package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class PresortBatch extends PersistentObject {

	public PresortBatch() {
	}

	public PresortBatch(long id) {
		super(id);
	}


}
