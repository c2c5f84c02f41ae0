/*
 * A GenericPrice tied to one ProductListPerCustomer entry by a direct object reference; the two
 * constructors differ only in whether an id is passed on to GenericPrice.
 */
package obvatia.bl.price;

import obvatia.bl.customer.ProductListPerCustomer;

/**
 * The insurance price of a product of a customer product list.
 */
public class PLPCInsurancePrice extends GenericPrice {

	private ProductListPerCustomer productListPerCustomer;

	public PLPCInsurancePrice() {
	}

	public PLPCInsurancePrice(long id) {
		super(id);
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

}
