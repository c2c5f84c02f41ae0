package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProductTransportArticle extends PersistentObject {

	public PlantProductTransportArticle() {
	}

	public PlantProductTransportArticle(long id) {
		super(id);
	}


}
