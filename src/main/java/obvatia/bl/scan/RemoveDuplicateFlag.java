package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RemoveDuplicateFlag extends PersistentObject {



	public RemoveDuplicateFlag() {
		super();
	}

	public RemoveDuplicateFlag(final long id) {
		super(id);
	}

}
