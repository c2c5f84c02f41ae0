/*
 * Numbered box of a distribution point within a cleanroom batch; both are kept as raw long IDs
 * rather than references, so 0 means unset and no lookup happens here.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class CleanroomBatchPKBox extends PersistentObject {

	private long distributionPointID;
	private long cleanroomBatchID;
	/**
	 * int; uniqueness is not checked here.
	 */
	private int boxNumber;

	public CleanroomBatchPKBox() {
	}

	public CleanroomBatchPKBox(long id) {
		super(id);
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getCleanroomBatchID() {
		return cleanroomBatchID;
	}

	public void setCleanroomBatchID(long cleanroomBatchID) {
		this.cleanroomBatchID = cleanroomBatchID;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}
}
