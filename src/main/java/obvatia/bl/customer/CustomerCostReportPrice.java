/*
 * A GenericPrice tied to one ProductListPerCustomer entry rather than directly to a customer; the
 * price data itself comes from GenericPrice.
 */
package obvatia.bl.customer;

import obvatia.bl.price.GenericPrice;

public class CustomerCostReportPrice extends GenericPrice {

    /**
     * Null until setProductListPerCustomer is called.
     */
    private ProductListPerCustomer productListPerCustomer;

    public CustomerCostReportPrice() {
    }
    public CustomerCostReportPrice(long id) {
        super(id);
    }

    public ProductListPerCustomer getProductListPerCustomer() {
        return productListPerCustomer;
    }

    public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
        this.productListPerCustomer = productListPerCustomer;
    }
}
