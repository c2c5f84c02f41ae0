package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class CleanroomBatchPKBox extends PersistentObject {


	public CleanroomBatchPKBox() {
	}

	public CleanroomBatchPKBox(long id) {
		super(id);
	}
}
