package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ImagePurpose extends PersistentObject {



	public ImagePurpose() {
		super();
	}

	public ImagePurpose(final long id) {
		super(id);
	}

}
