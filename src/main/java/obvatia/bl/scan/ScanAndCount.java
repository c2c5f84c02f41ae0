package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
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

	private Stop stop;

	public Stop getStop() {
		return stop;
	}

	public void setStop(final Stop stop) {
		this.stop = stop;
	}
}
