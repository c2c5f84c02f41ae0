/*
 * Keeps an ID code and two counts, countIn and scanIn, on top of the id held by PersistentObject;
 * both counts are stored as set and start at 0.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;

/**
 * Data of the order picking (OR pack) dialogs: cleanroom batch details.
 */
public class DTOCleanroomBatchDetails extends PersistentObject {

	private String idCode;
	private int countIn;
	private int scanIn;

	public DTOCleanroomBatchDetails() {
	}

	public DTOCleanroomBatchDetails(long id) {
		super(id);
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public int getCountIn() {
		return countIn;
	}

	public void setCountIn(int countIn) {
		this.countIn = countIn;
	}

	public int getScanIn() {
		return scanIn;
	}

	public void setScanIn(int scanIn) {
		this.scanIn = scanIn;
	}
}
