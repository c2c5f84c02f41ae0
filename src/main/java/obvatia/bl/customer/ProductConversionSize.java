package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionSize extends PersistentObject {

    private String destinationSizeDefinition;
    private ProductConversion productConversion;

    public ProductConversionSize() {
    }
    public ProductConversionSize(long id) {
        super(id);
    }

    public String getDestinationSizeDefinition() {
        return destinationSizeDefinition;
    }

    public void setDestinationSizeDefinition(String destinationSizeDefinition) {
        this.destinationSizeDefinition = destinationSizeDefinition;
    }

    public ProductConversion getProductConversion() {
        return productConversion;
    }

    public void setProductConversion(ProductConversion productConversion) {
        this.productConversion = productConversion;
    }
}
