/*
 * Extends ScannedItemDTO with rewash details: the item's washing process resource, an
 * ItemLifespanDTO of usage counters, a ProductInfoDTO with colour and fabric, and status and stay
 * descriptions. RewashScannedItemDTOMapper fills these fields after the superclass mapping, and
 * leaves washingProcessResource null when the item has no washing process.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.rest.client.entities.WashingProcessResource;

public class RewashScannedItemDTO extends ScannedItemDTO {

    /**
     * Stays null when the source item has no washing process, so readers must check it before use.
     */
    private WashingProcessResource washingProcessResource;

    private ItemLifespanDTO itemLifespan;

    private ProductInfoDTO productInfo;

    private String statusDescription;

    private String stayDescription;

    public ItemLifespanDTO getItemLifespan() {
        return itemLifespan;
    }

    public void setItemLifespan(ItemLifespanDTO itemLifespan) {
        this.itemLifespan = itemLifespan;
    }

    public ProductInfoDTO getProductInfo() {
        return productInfo;
    }

    public void setProductInfo(ProductInfoDTO productInfo) {
        this.productInfo = productInfo;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public String getStayDescription() {
        return stayDescription;
    }

    public void setStayDescription(String stayDescription) {
        this.stayDescription = stayDescription;
    }

    public WashingProcessResource getWashingProcessResource() {
        return washingProcessResource;
    }

    public void setWashingProcessResource(WashingProcessResource washingProcessResource) {
        this.washingProcessResource = washingProcessResource;
    }

}
