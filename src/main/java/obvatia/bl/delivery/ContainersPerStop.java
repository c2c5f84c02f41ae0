/*
 * Only constructors: a blank one, and one handing the ID to PersistentObject.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ContainersPerStop extends PersistentObject {


	public ContainersPerStop() {
	}

	public ContainersPerStop(long id) {
		super(id);
	}
}
