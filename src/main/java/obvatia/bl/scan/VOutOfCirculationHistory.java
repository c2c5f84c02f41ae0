package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class VOutOfCirculationHistory extends PersistentObject {



	public VOutOfCirculationHistory() {
		super();
	}

	public VOutOfCirculationHistory(final long id) {
		super(id);
	}

}
