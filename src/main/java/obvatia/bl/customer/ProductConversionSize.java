/*
 * Links a product conversion to two size definitions, one as the source size and one as the
 * destination size, as a persistent object with plain getters and setters.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.SizeDefinition;

public class ProductConversionSize extends PersistentObject {

    /**
     * Each reference stays null until it is set; nothing here checks that the two sizes differ or
     * fit the conversion.
     */
    private SizeDefinition destinationSizeDefinition;
    private ProductConversion productConversion;
    private SizeDefinition sourceSizeDefinition;

    public ProductConversionSize() {
    }
    public ProductConversionSize(long id) {
        super(id);
    }

    public SizeDefinition getDestinationSizeDefinition() {
        return destinationSizeDefinition;
    }

    public void setDestinationSizeDefinition(SizeDefinition destinationSizeDefinition) {
        this.destinationSizeDefinition = destinationSizeDefinition;
    }

    public ProductConversion getProductConversion() {
        return productConversion;
    }

    public void setProductConversion(ProductConversion productConversion) {
        this.productConversion = productConversion;
    }

    public SizeDefinition getSourceSizeDefinition() {
        return sourceSizeDefinition;
    }

    public void setSourceSizeDefinition(SizeDefinition sourceSizeDefinition) {
        this.sourceSizeDefinition = sourceSizeDefinition;
    }
}
