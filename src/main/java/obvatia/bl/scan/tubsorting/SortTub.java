package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTub extends PersistentObject {



	public SortTub() {
		super();
	}

	public SortTub(final long id) {
		super(id);
	}

}
