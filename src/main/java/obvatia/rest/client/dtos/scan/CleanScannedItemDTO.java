/*
 * Adds a return route, bank-locker text and a delivery-from-stock flag to the shared scanned-item
 * fields for the clean scan view. CleanScannedItemDTOMapper fills these only for non-pool items.
 */
package obvatia.rest.client.dtos.scan;

public class CleanScannedItemDTO extends ScannedItemDTO {

    private ReturnRouteDTO returnRoute;
    private String bankLocker;
    private boolean deliveryFromStock;

    public ReturnRouteDTO getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(ReturnRouteDTO returnRoute) {
        this.returnRoute = returnRoute;
    }

    public String getBankLocker() {
        return bankLocker;
    }

    public void setBankLocker(String bankLocker) {
        this.bankLocker = bankLocker;
    }

    public boolean isDeliveryFromStock() {
        return deliveryFromStock;
    }

    public void setDeliveryFromStock(boolean deliveryFromStock) {
        this.deliveryFromStock = deliveryFromStock;
    }

}
