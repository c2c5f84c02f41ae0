/*
 * Holds no fields; its components are looked up by its id.
 */
package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortingRule extends PersistentObject {



	public SortingRule() {
		super();
	}

	public SortingRule(final long id) {
		super(id);
	}

}
