/*
 * Describes one product entry of a unique bundle's contents. It holds the product's ID,
 * description and code, its size definition and finishing method IDs, a related customer name,
 * four quantity counters and a uniqueBundleID. It is a plain mutable bean: every field has a
 * matching getter and setter that store and return the value as given.
 */
package obvatia.rest.client.dtos.scan;

public class MultireadUniqueBundleContentDTO {

    /**
     * ID fields are primitive longs, so an ID that was never set reads as 0 rather than null.
     */
    private long productID;

    private String productDescription;
    
    private String productCode;

    private long sizeDefinitionID;

    private long finishingMethodID;
    
    /**
     * relatedCustomerName, productDescription and productCode are the only fields that can be
     * null.
     */
    private String relatedCustomerName;

    /**
     * scannedQuantity, bundleSize, unknownItems and alreadyInBundleQuantity are independent ints.
     * Nothing here enforces a relation between them, so a caller may set scannedQuantity above
     * bundleSize or let the counters disagree.
     */
    private int scannedQuantity;

    private int bundleSize;
    
    private int unknownItems;
    
    private int alreadyInBundleQuantity;
    
    private long uniqueBundleID;


    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public String getRelatedCustomerName() {
        return relatedCustomerName;
    }

    public void setRelatedCustomerName(String relatedCustomerName) {
        this.relatedCustomerName = relatedCustomerName;
    }

    public int getScannedQuantity() {
        return scannedQuantity;
    }

    public void setScannedQuantity(int scannedQuantity) {
        this.scannedQuantity = scannedQuantity;
    }

    public int getBundleSize() {
        return bundleSize;
    }

    public void setBundleSize(int bundleSize) {
        this.bundleSize = bundleSize;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public int getUnknownItems() {
        return unknownItems;
    }

    public void setUnknownItems(int unknownItems) {
        this.unknownItems = unknownItems;
    }

    public long getUniqueBundleID() {
        return uniqueBundleID;
    }

    public void setUniqueBundleID(long uniqueBundleID) {
        this.uniqueBundleID = uniqueBundleID;
    }

    public int getAlreadyInBundleQuantity() {
        return alreadyInBundleQuantity;
    }

    public void setAlreadyInBundleQuantity(int alreadyInBundleQuantity) {
        this.alreadyInBundleQuantity = alreadyInBundleQuantity;
    }

}
