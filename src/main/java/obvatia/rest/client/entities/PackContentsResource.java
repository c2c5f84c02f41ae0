/*
 * Describes one entry of a pack as a PersistentResource over PackContents. Each entry has a
 * product with its size definition and finishing method, an amount, a uniquely-coded flag and a
 * sequence number. It also holds a list of alternatives from the ors package. Accessors only store
 * and return fields.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.PackContents;
import obvatia.rest.client.entities.ors.PackContentsAlternativeResource;

import java.util.List;

public class PackContentsResource extends PersistentResource<PackContents> {
    private ProductResource product;
    private SizeDefinitionResource sizeDefinition;
    private FinishingMethodResource finishingMethod;
    /**
     * Not checked against uniquelyCoded or the alternatives, so zero and negative counts are
     * stored as given.
     */
    private int amount;
    private boolean uniquelyCoded;
    /**
     * A short, so an int argument needs a cast, and values above 32767 wrap, e.g. (short) 40000
     * becomes -25536.
     */
    private short packSequence;
    /**
     * Null until set. The getter returns the same list instance given to the setter, so later
     * additions to that list change this entry too.
     */
    private List<PackContentsAlternativeResource> packContentsAlternatives;

    public ProductResource getProduct() {
        return product;
    }

    public void setProduct(ProductResource product) {
        this.product = product;
    }

    public SizeDefinitionResource getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinitionResource sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isUniquelyCoded() {
        return uniquelyCoded;
    }

    public void setUniquelyCoded(boolean uniquelyCoded) {
        this.uniquelyCoded = uniquelyCoded;
    }

    public short getPackSequence() {
        return packSequence;
    }

    public void setPackSequence(short packSequence) {
        this.packSequence = packSequence;
    }

    public List<PackContentsAlternativeResource> getPackContentsAlternatives() {
        return packContentsAlternatives;
    }

    public void setPackContentsAlternatives(List<PackContentsAlternativeResource> packContentsAlternatives) {
        this.packContentsAlternatives = packContentsAlternatives;
    }

    public FinishingMethodResource getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethodResource finishingMethod) {
        this.finishingMethod = finishingMethod;
    }
}
