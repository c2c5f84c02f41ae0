/*
 * Persistent record that adds only an int sequence number to the identity inherited from
 * PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ProductionProcessBuffer extends PersistentObject {



	public ProductionProcessBuffer() {
		super();
	}

	public ProductionProcessBuffer(final long id) {
		super(id);
	}


	/**
	 * No initializer, so it is 0 until set.
	 */
	private int sequenceNumber;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
