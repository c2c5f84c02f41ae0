/*
 * A stored conversion that records only its destination product, which is null until set. No
 * source product is held in this class.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

public class ProductConversion extends PersistentObject {

    private Product destinationProduct;

    public ProductConversion() {
    }
    public ProductConversion(long id) {
        super(id);
    }

    public Product getDestinationProduct() {
        return destinationProduct;
    }

    public void setDestinationProduct(Product destinationProduct) {
        this.destinationProduct = destinationProduct;
    }
}
