/*
 * Persistent lookup value with a code and two descriptions, naming why a multi-read scan rejected
 * an item; MultiReadScanBatchContents points to it for a rejected line.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A reason why a multi-read scan rejected an item. */
public class MultiReadExceptionReason extends PersistentObject {

	private String code;
	private String description;
	/**
	 * A second text beside description; the two are stored and returned separately, and neither
	 * falls back to the other.
	 */
	private String factoryDescription;

	public MultiReadExceptionReason() {
		super();
	}

	public MultiReadExceptionReason(final long id) {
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

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}
}
