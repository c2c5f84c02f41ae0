package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProductSizeTranspArticle extends PersistentObject {

	public PlantProductSizeTranspArticle() {
	}

	public PlantProductSizeTranspArticle(long id) {
		super(id);
	}


}
