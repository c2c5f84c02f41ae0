/*
 * Holds one product line of a packing note. The product, size definition and finishing method are
 * nested resources. Counts cover the amounts to deliver, delivered, corrected, standard and
 * variation, plus bundle and scan counts. There is also a linked-scans flag, an origin code and a
 * packing sequence. It extends PersistentResource over PackingNoteLine; accessors store and return
 * single fields with no arithmetic between them.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.PackingNoteLine;

public class PackingNoteLineResource extends PersistentResource<PackingNoteLine> {
    private ProductResource product;
    private SizeDefinitionResource sizeDefinition;
    private FinishingMethodResource finishingMethod;
    /**
     * No amount is derived from another. For instance, deliveredAmount is not recomputed from
     * scannedQty or bundleQty, so a caller changing one count updates related ones itself.
     */
    private int toBeDeliveredAmount, deliveredAmount;
    /**
     * A long while the other counts are ints, so assigning it to an int needs a cast that loses
     * values above Integer.MAX_VALUE.
     */
    private long scannedBundles;
    /**
     * None of these is range-checked, so negative values such as a negative variationAmount are
     * stored as given.
     */
    private int bundleQty, correctedDelivery, standardAmount, variationAmount;
    private int scannedQty;
    /**
     * Stands on its own: nothing here sets it from scannedBundles or scannedQty being non-zero.
     */
    private boolean linkedScans;
    /**
     * A bare int code with no enum in this class, so any value is accepted and zero is the
     * default.
     */
    private int origin;
    /**
     * An int here, while PackContentsResource keeps packSequence as a short. Copying that value
     * into this one widens without loss, but the reverse needs a cast that wraps above 32767.
     */
    private int packingSequence;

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

    public FinishingMethodResource getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethodResource finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getToBeDeliveredAmount() {
        return toBeDeliveredAmount;
    }

    public void setToBeDeliveredAmount(int toBeDeliveredAmount) {
        this.toBeDeliveredAmount = toBeDeliveredAmount;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public void setDeliveredAmount(int deliveredAmount) {
        this.deliveredAmount = deliveredAmount;
    }

    public long getScannedBundles() {
        return scannedBundles;
    }

    public void setScannedBundles(long scannedBundles) {
        this.scannedBundles = scannedBundles;
    }

    public int getBundleQty() {
        return bundleQty;
    }

    public void setBundleQty(int bundleQty) {
        this.bundleQty = bundleQty;
    }

    public int getCorrectedDelivery() {
        return correctedDelivery;
    }

    public void setCorrectedDelivery(int correctedDelivery) {
        this.correctedDelivery = correctedDelivery;
    }

    public int getStandardAmount() {
        return standardAmount;
    }

    public void setStandardAmount(int standardAmount) {
        this.standardAmount = standardAmount;
    }

    public int getVariationAmount() {
        return variationAmount;
    }

    public void setVariationAmount(int variationAmount) {
        this.variationAmount = variationAmount;
    }

    public int getScannedQty() {
        return scannedQty;
    }

    public void setScannedQty(int scannedQty) {
        this.scannedQty = scannedQty;
    }

    public boolean isLinkedScans() {
        return linkedScans;
    }

    public void setLinkedScans(boolean linkedScans) {
        this.linkedScans = linkedScans;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public int getPackingSequence() {
        return packingSequence;
    }

    public void setPackingSequence(int packingSequence) {
        this.packingSequence = packingSequence;
    }
}
