package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class TouchScreenPage extends PersistentObject {

	public TouchScreenPage() {
	}

	public TouchScreenPage(long id) {
		super(id);
	}


}
