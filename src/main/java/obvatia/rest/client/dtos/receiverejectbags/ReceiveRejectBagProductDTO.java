/*
 * Holds one product line of a bag being received or rejected: the product and its size definition,
 * the reject reason, the expected and received piece counts, and the theoretical weight. Two IDs
 * point at the delivery content row and the reject reason. The class is a plain serializable bean
 * with no logic.
 */
package obvatia.rest.client.dtos.receiverejectbags;

import java.io.Serializable;

public class ReceiveRejectBagProductDTO implements Serializable {

    private String productCode;
    private String sizeDefinitionCode;
    private String productDescription;
    private String rejectReasonDescription;
    /**
     * Expected and received counts are independent fields; nothing here keeps received within
     * expected, and both read 0 when unset.
     */
    private int expectedCount;
    private int receivedCount;
    /**
     * The theoretical weight is stored as given; this class does not derive it from the counts.
     */
    private double theoreticalWeight;
    /**
     * The content and reject reason IDs are primitives, so an unset ID reads as 0.
     */
    private long bagDeliveryContentID;
    private long rejectReasonID;

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getSizeDefinitionCode() {
        return sizeDefinitionCode;
    }

    public void setSizeDefinitionCode(String sizeDefinitionCode) {
        this.sizeDefinitionCode = sizeDefinitionCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public String getRejectReasonDescription() {
        return rejectReasonDescription;
    }

    public void setRejectReasonDescription(String rejectReasonDescription) {
        this.rejectReasonDescription = rejectReasonDescription;
    }

    public int getExpectedCount() {
        return expectedCount;
    }

    public void setExpectedCount(int expectedCount) {
        this.expectedCount = expectedCount;
    }

    public int getReceivedCount() {
        return receivedCount;
    }

    public void setReceivedCount(int receivedCount) {
        this.receivedCount = receivedCount;
    }

    public double getTheoreticalWeight() {
        return theoreticalWeight;
    }

    public void setTheoreticalWeight(double theoreticalWeight) {
        this.theoreticalWeight = theoreticalWeight;
    }

    public long getBagDeliveryContentID() {
        return bagDeliveryContentID;
    }

    public void setBagDeliveryContentID(long bagDeliveryContentID) {
        this.bagDeliveryContentID = bagDeliveryContentID;
    }

    public long getRejectReasonID() {
        return rejectReasonID;
    }

    public void setRejectReasonID(long rejectReasonID) {
        this.rejectReasonID = rejectReasonID;
    }

}
