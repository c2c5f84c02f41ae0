package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ProductConversionLine extends PersistentObject {

    private String destinationPLPC;

    public ProductConversionLine() {
    }
    public ProductConversionLine(long id) {
        super(id);
    }

    public String getDestinationPLPC() {
        return destinationPLPC;
    }

    public void setDestinationPLPC(String destinationPLPC) {
        this.destinationPLPC = destinationPLPC;
    }
}
