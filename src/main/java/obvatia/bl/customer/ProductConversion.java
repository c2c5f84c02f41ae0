package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversion extends PersistentObject {

    private String destinationProduct;

    public ProductConversion() {
    }
    public ProductConversion(long id) {
        super(id);
    }

    public String getDestinationProduct() {
        return destinationProduct;
    }

    public void setDestinationProduct(String destinationProduct) {
        this.destinationProduct = destinationProduct;
    }
}
