/*
 * An immutable, serializable row of one unique residential item on a delivery note line. It holds
 * the item's ID, its primary ID code and its last in- and out-scan times.
 */
package obvatia.bl.pwb;

import java.io.Serializable;
import java.util.Date;

/** An item scanned on a delivery note line: its ID code and when it was last scanned in and out. */
public class ClientDeliveryNoteLineDelItems implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields are final and set once in the constructor; the Date objects are stored as given,
	 * not copied.
	 */
	private final long uniqueResidentialItemID;
	private final String primaryID;
	private final Date lastInScanDate;
	private final Date lastOutScanDate;

	public ClientDeliveryNoteLineDelItems(long uniqueResidentialItemID, String primaryID, Date lastInScanDate, Date lastOutScanDate) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
		this.primaryID = primaryID;
		this.lastInScanDate = lastInScanDate;
		this.lastOutScanDate = lastOutScanDate;
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public Date getLastInScanDate() {
		return lastInScanDate;
	}

	public Date getLastOutScanDate() {
		return lastOutScanDate;
	}
}
