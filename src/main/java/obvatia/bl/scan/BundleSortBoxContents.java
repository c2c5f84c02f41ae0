/*
 * Has only the inherited PersistentObject state; the constructors just delegate to it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** One unique item in a bundle sort box. */
public class BundleSortBoxContents extends PersistentObject {

	public BundleSortBoxContents() {
		super();
	}

	public BundleSortBoxContents(final long id) {
		super(id);
	}
}
