/*
 * A persistent object with no fields of its own, made new or for an existing id.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class OutOfCircHistExtraInfo extends PersistentObject {



	public OutOfCircHistExtraInfo() {
		super();
	}

	public OutOfCircHistExtraInfo(final long id) {
		super(id);
	}

}
