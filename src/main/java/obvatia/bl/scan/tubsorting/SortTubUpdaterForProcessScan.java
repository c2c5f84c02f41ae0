package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTubUpdaterForProcessScan extends PersistentObject {



	public SortTubUpdaterForProcessScan() {
		super();
	}

	public SortTubUpdaterForProcessScan(final long id) {
		super(id);
	}

}
