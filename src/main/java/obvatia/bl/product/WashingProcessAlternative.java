/*
 * Pairs a washing process with one alternative washing process as an IPOChild row with an edit
 * flag. Both references are stored as given, so nothing here stops a process from naming itself or
 * the same pair from appearing twice.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * An alternative washing process that may be used for a washing process.
 */
public class WashingProcessAlternative extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X', like the other IPOChild rows here.
	 */
	private char dbFlag = 'X';
	private WashingProcess washingProcess;
	private WashingProcess alternativeWashingProcess;

	public WashingProcessAlternative() {
	}

	public WashingProcessAlternative(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}

	public WashingProcess getAlternativeWashingProcess() {
		return alternativeWashingProcess;
	}

	public void setAlternativeWashingProcess(WashingProcess alternativeWashingProcess) {
		this.alternativeWashingProcess = alternativeWashingProcess;
	}
}
