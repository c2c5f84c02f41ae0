package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UhfReaderModel extends PersistentObject {



	public UhfReaderModel() {
		super();
	}

	public UhfReaderModel(final long id) {
		super(id);
	}

}
