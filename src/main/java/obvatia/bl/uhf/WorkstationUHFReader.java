package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class WorkstationUHFReader extends PersistentObject {



	public WorkstationUHFReader() {
		super();
	}

	public WorkstationUHFReader(final long id) {
		super(id);
	}

}
