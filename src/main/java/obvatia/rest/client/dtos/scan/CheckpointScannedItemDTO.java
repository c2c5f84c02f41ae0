/*
 * Extends the shared scanned-item fields with the checkpoint details: bank and locker as one
 * string, the return route, lifespan figures and residual value data.
 * CheckpointScannedItemDTOMapper fills these after the base mapping; bank-locker text and return
 * route stay null when the mapper skips them.
 */
package obvatia.rest.client.dtos.scan;

public class CheckpointScannedItemDTO extends ScannedItemDTO {

    private String bankLocker;
    private ReturnRouteDTO returnRoute;
    private ItemLifespanDTO itemLifespan;
    private ResidualValueDTO residualValueInfo;

    public String getBankLocker() {
        return bankLocker;
    }

    public void setBankLocker(String bankLocker) {
        this.bankLocker = bankLocker;
    }

    public ReturnRouteDTO getReturnRoute() {
        return returnRoute;
    }

    public void setReturnRoute(ReturnRouteDTO returnRoute) {
        this.returnRoute = returnRoute;
    }

    public ItemLifespanDTO getItemLifespan() {
        return itemLifespan;
    }

    public void setItemLifespan(ItemLifespanDTO itemLifespan) {
        this.itemLifespan = itemLifespan;
    }

    public ResidualValueDTO getResidualValueInfo() {
        return residualValueInfo;
    }

    public void setResidualValueInfo(ResidualValueDTO residualValueInfo) {
        this.residualValueInfo = residualValueInfo;
    }

}
