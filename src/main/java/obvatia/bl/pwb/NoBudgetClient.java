package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class NoBudgetClient extends PersistentObject {

	public NoBudgetClient() {
	}

	public NoBudgetClient(long id) {
		super(id);
	}


}
