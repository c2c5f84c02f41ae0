/*
 * Persistent record that adds only a database flag and a short sequence number to
 * PersistentObject's ID. Both fields keep their Java defaults until they are set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerInventoryModification extends PersistentObject {

	private char dbFlag;
	private short sequenceNumber;

	public WearerInventoryModification() {
		super();
	}

	public WearerInventoryModification(final long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
