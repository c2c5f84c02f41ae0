/*
 * Records, as a persistent object, one link between a unique item and a fabric charge by their
 * IDs, plus a ragged flag. It only holds values: the setters store them as given and both IDs read
 * 0 until set.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemFabricCharge extends PersistentObject {

	private long uniqueItemID;
	private long fabricChargeID;
	private boolean ragged;

	public UniqueItemFabricCharge() {
		super();
	}

	public UniqueItemFabricCharge(final long id) {
		super(id);
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(final long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public long getFabricChargeID() {
		return fabricChargeID;
	}

	public void setFabricChargeID(final long fabricChargeID) {
		this.fabricChargeID = fabricChargeID;
	}

	public boolean isRagged() {
		return ragged;
	}

	public void setRagged(final boolean ragged) {
		this.ragged = ragged;
	}
}
