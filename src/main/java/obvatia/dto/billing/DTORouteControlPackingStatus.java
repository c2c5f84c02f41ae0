/*
 * Carries a route control's packing status after an update, plus how many packing notes are in
 * progress, packed and processed; all four are ints that start at 0 and are filled through
 * setters.
 */
package obvatia.dto.billing;

/** The packing status of a route control and the counts of its packing notes per status. */
public class DTORouteControlPackingStatus implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A status code, unlike the three counts below, so it is not part of their total.
	 */
	private int packingStatusAfterUpdate;
	/**
	 * Each count is set separately; nothing here checks that the counts add up to the number of
	 * notes.
	 */
	private int countStatusInProgress;
	private int countStatusPacked;
	private int countStatusProcessed;

	public int getPackingStatusAfterUpdate() {
		return packingStatusAfterUpdate;
	}

	public void setPackingStatusAfterUpdate(int packingStatusAfterUpdate) {
		this.packingStatusAfterUpdate = packingStatusAfterUpdate;
	}

	public int getCountStatusInProgress() {
		return countStatusInProgress;
	}

	public void setCountStatusInProgress(int countStatusInProgress) {
		this.countStatusInProgress = countStatusInProgress;
	}

	public int getCountStatusPacked() {
		return countStatusPacked;
	}

	public void setCountStatusPacked(int countStatusPacked) {
		this.countStatusPacked = countStatusPacked;
	}

	public int getCountStatusProcessed() {
		return countStatusProcessed;
	}

	public void setCountStatusProcessed(int countStatusProcessed) {
		this.countStatusProcessed = countStatusProcessed;
	}
}
