/*
 * Immutable, serializable record built in one constructor call and read through getters; nothing
 * in it changes after construction.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.Date;

/** A piece of a batch that was scanned in but not out yet: the item, its client and product. */
public class DTODelayedBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long uniqueResidentialItemID;
	private final String primaryID;
	private final long clientID;
	private final String clientName;
	private final String productCode;
	/**
	 * lastInScanDate holds the Date reference given to the constructor, not a copy, so later
	 * changes to that Date show through the getter.
	 */
	private final Date lastInScanDate;

	/**
	 * Arguments follow field order, and clientName and productCode are adjacent Strings, so
	 * swapping them still compiles and only shows up in the data.
	 */
	public DTODelayedBatch(long uniqueResidentialItemID, String primaryID, long clientID, String clientName, String productCode, Date lastInScanDate) {
		this.uniqueResidentialItemID = uniqueResidentialItemID;
		this.primaryID = primaryID;
		this.clientID = clientID;
		this.clientName = clientName;
		this.productCode = productCode;
		this.lastInScanDate = lastInScanDate;
	}

	public long getUniqueResidentialItemID() {
		return uniqueResidentialItemID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public long getClientID() {
		return clientID;
	}

	public String getClientName() {
		return clientName;
	}

	public String getProductCode() {
		return productCode;
	}

	public Date getLastInScanDate() {
		return lastInScanDate;
	}
}
