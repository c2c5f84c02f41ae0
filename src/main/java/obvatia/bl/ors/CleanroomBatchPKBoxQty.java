/*
 * Points to one CleanroomBatchPKBox and holds nothing beyond that and the inherited ID; the box
 * reference is null until set.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class CleanroomBatchPKBoxQty extends PersistentObject {

	private CleanroomBatchPKBox cleanroomBatchPKBox;

	public CleanroomBatchPKBoxQty() {
	}

	public CleanroomBatchPKBoxQty(long id) {
		super(id);
	}

	public CleanroomBatchPKBox getCleanroomBatchPKBox() {
		return cleanroomBatchPKBox;
	}

	public void setCleanroomBatchPKBox(CleanroomBatchPKBox cleanroomBatchPKBox) {
		this.cleanroomBatchPKBox = cleanroomBatchPKBox;
	}
}
