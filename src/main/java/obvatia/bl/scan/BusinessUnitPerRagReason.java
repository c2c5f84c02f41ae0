package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BusinessUnitPerRagReason extends PersistentObject {



	public BusinessUnitPerRagReason() {
		super();
	}

	public BusinessUnitPerRagReason(final long id) {
		super(id);
	}

}
