package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class SignalLightsSetComponent extends PersistentObject {

	private char dbFlag;
	private int sequenceNumber;

	public SignalLightsSetComponent() {
		super();
	}

	public SignalLightsSetComponent(final long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
