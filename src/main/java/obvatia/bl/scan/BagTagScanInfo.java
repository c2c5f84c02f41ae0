/*
 * Holds one bag tag scan: the tag's ID code, the packing note ID as an int and the scan time as a
 * String, so the time format is left to whoever sets it.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.sql.Timestamp;

public class BagTagScanInfo extends PersistentObject {

	private String bagTagIDCode;
	private int packingNoteID;
	private String scanTime;

	public BagTagScanInfo() {
		super();
	}

	public BagTagScanInfo(final long id) {
		super(id);
	}

	public String getBagTagIDCode() {
		return bagTagIDCode;
	}

	public void setBagTagIDCode(final String bagTagIDCode) {
		this.bagTagIDCode = bagTagIDCode;
	}

	public int getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(final int packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	public String getScanTime() {
		return scanTime;
	}

	public void setScanTime(final String scanTime) {
		this.scanTime = scanTime;
	}
}
