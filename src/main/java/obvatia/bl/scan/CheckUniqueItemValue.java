package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The result of checking an ID code for a stock correction. */
public class CheckUniqueItemValue extends PersistentObject {

	public CheckUniqueItemValue() {
		super();
	}

	public CheckUniqueItemValue(final long id) {
		super(id);
	}
}
