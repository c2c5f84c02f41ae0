/*
 * Pairs a primary ID string with two item ids, raggedItemID and uniqueItemID, held as plain values
 * with no object references.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemLink extends PersistentObject {

	private String primaryID;
	/**
	 * Both ids are longs that stay 0 until set; nothing here checks that they name existing items.
	 */
	private long raggedItemID;
	private long uniqueItemID;

	public UniqueItemLink() {
		super();
	}

	public UniqueItemLink(final long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public long getRaggedItemID() {
		return raggedItemID;
	}

	public void setRaggedItemID(final long raggedItemID) {
		this.raggedItemID = raggedItemID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}
}
