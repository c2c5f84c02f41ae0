/*
 * Persistent member of a signal-lights set that takes part in IPOSequence through its sequence
 * number and one-character dbFlag.
 */
package obvatia.bl.scan;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;

public class SignalLightsSetComponent extends PersistentObject implements IPOSequence {

	/**
	 * Starts as 'X' on every new instance.
	 */
	private char dbFlag = 'X';
	private short sequenceNumber;
	/**
	 * Refers to the owning set by id rather than by object; it is 0 until set, and nothing here
	 * checks it against a SignalLightsSet.
	 */
	private long signalLightsSetID;

	public SignalLightsSetComponent() {
		super();
	}

	public SignalLightsSetComponent(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	@Override
	public short getSequenceNumber() {
		return sequenceNumber;
	}

	@Override
	public void setSequenceNumber(final short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public long getSignalLightsSetID() {
		return signalLightsSetID;
	}

	public void setSignalLightsSetID(final long signalLightsSetID) {
		this.signalLightsSetID = signalLightsSetID;
	}
}
