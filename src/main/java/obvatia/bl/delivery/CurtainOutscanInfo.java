/*
 * A serializable value holder for one curtain out scan, with plain getters and setters that check
 * nothing.
 */
package obvatia.bl.delivery;

import java.sql.Timestamp;

/** An out scan of a unique curtain. */
public class CurtainOutscanInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, while the two IDs start at 0.
	 */
	private Timestamp outscanDate;
	private long customerID;
	private long packingNoteID;

	public Timestamp getOutscanDate() {
		return outscanDate;
	}

	public void setOutscanDate(Timestamp outscanDate) {
		this.outscanDate = outscanDate;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
