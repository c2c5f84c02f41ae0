package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductSizeTransportArticle extends PersistentObject {

	public ProductSizeTransportArticle() {
	}

	public ProductSizeTransportArticle(long id) {
		super(id);
	}


}
