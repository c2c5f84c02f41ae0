/*
 * Persistent summary row that pairs a reject reason's code and description with how many items of
 * a multi-read batch carry it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A reject reason of a multi-read batch with its count. */
public class MultiReadExceptionReasonInfo extends PersistentObject {

	private String code;
	private String description;
	/**
	 * A plain int starting at zero; nothing here counts items, so the value is whatever the loader
	 * sets.
	 */
	private int numberOfItems;

	public MultiReadExceptionReasonInfo() {
		super();
	}

	public MultiReadExceptionReasonInfo(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
	public int getNumberOfItems() {
		return numberOfItems;
	}

	public void setNumberOfItems(final int numberOfItems) {
		this.numberOfItems = numberOfItems;
	}
}
