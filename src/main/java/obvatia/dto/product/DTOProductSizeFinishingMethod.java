/*
 * Identifies a product, size definition and finishing method combination by its three ids and
 * serves as a key in hashed and sorted collections; hashCode, equals and compareTo all work on the
 * same three fields.
 */
package obvatia.dto.product;

public class DTOProductSizeFinishingMethod implements Comparable<DTOProductSizeFinishingMethod> {

    private long productID;
    private long sizeDefinitionID;
    private long finishingMethodID;

    public DTOProductSizeFinishingMethod(long productID, long sizeDefinitionID, long finishingMethodID) {
        this.productID = productID;
        this.sizeDefinitionID = sizeDefinitionID;
        this.finishingMethodID = finishingMethodID;
    }

    public long getProductID() {
        return productID;
    }

    /**
     * The setters change key fields, so an instance must not be changed while it sits in a hashed
     * or sorted collection, or later lookups will miss it.
     */
    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    /**
     * Folds each long id into an int by xoring its high and low 32 bits, then mixes the results
     * with 31; for ids 1, 2 and 3 this gives 31*1+1=32, 32*31+2=994 and 994*31+3=30817.
     */
    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + (int) (this.productID ^ (this.productID >>> 32));
        result = PRIME * result + (int) (this.sizeDefinitionID ^ (this.sizeDefinitionID >>> 32));
        result = PRIME * result + (int) (this.finishingMethodID ^ (this.finishingMethodID >>> 32));

        return result;
    }

    /**
     * Uses instanceof, so a DTOProductSizeFMCodeInfo with the same ids equals a plain instance,
     * and the two hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof DTOProductSizeFinishingMethod)) {
            return false;
        } else {
            DTOProductSizeFinishingMethod other = (DTOProductSizeFinishingMethod) obj;

            return this.productID == other.productID && this.sizeDefinitionID == other.sizeDefinitionID && this.finishingMethodID == other.finishingMethodID;
        }
    }

    /**
     * Orders by product id, then size definition id, then finishing method id; the 0 result
     * matches equals.
     */
    @Override
    public int compareTo(DTOProductSizeFinishingMethod o) {
        // compares the ids in turn, the first difference decides the order
        if (this.productID != o.getProductID()) {
            return Long.compare(this.productID, o.getProductID());
        } else if (this.sizeDefinitionID != o.getSizeDefinitionID()) {
            return Long.compare(this.sizeDefinitionID, o.getSizeDefinitionID());
        } else {
            return Long.compare(this.finishingMethodID, o.getFinishingMethodID());
        }
    }
}
