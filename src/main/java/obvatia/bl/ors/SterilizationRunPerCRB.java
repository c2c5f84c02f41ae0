/*
 * Links one cleanroom batch to a persistent record; its only state is that reference, which is
 * null until setCleanroomBatch is called.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class SterilizationRunPerCRB extends PersistentObject {

	private CleanroomBatch cleanroomBatch;

	public SterilizationRunPerCRB() {
	}

	public SterilizationRunPerCRB(long id) {
		super(id);
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}
}
