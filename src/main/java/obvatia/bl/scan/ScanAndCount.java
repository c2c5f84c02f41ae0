package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerCustomer;

public class ScanAndCount extends PersistentObject {

	private ProductListPerCustomer productListPerCustomer;

	public ScanAndCount() {
		super();
	}

	public ScanAndCount(final long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(final ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}
}
