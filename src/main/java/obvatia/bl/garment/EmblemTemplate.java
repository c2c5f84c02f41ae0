package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class EmblemTemplate extends PersistentObject {



	public EmblemTemplate() {
		super();
	}

	public EmblemTemplate(final long id) {
		super(id);
	}

}
