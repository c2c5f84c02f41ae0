/*
 * A modification entry within a group. It inherits every Modification field and adds a dbFlag and
 * a sequence number.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;

/**
 * A modification as it belongs to a modification group, in its sequence.
 */
public class ModificationsPerGroup extends Modification implements IPOChild {

	/**
	 * Starts at 'X' until set.
	 */
	private char dbFlag = 'X';
	/**
	 * A short, so values above 32767 cannot be held. Nothing here keeps numbers unique.
	 */
	private short sequenceNumber;

	public ModificationsPerGroup() {
	}

	public ModificationsPerGroup(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
