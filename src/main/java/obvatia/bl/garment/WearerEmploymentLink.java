package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerEmploymentLink extends PersistentObject {



	public WearerEmploymentLink() {
		super();
	}

	public WearerEmploymentLink(final long id) {
		super(id);
	}

}
