/*
 * Wraps a single int result; value defaults to 0, and no meanings are named for it here.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The result of checking an ID code for a stock correction. */
public class CheckUniqueItemValue extends PersistentObject {

	private int value;

	public CheckUniqueItemValue() {
		super();
	}

	public CheckUniqueItemValue(final long id) {
		super(id);
	}

	public int getValue() {
		return value;
	}

	public void setValue(final int value) {
		this.value = value;
	}
}
