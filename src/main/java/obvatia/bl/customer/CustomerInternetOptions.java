/*
 * Holds a customer's internet options: whether garments use functions and the maximum order
 * quantity on the web.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInternetOptions extends PersistentObject {

    private boolean garmentsUseFunctions;
    /**
     * Zero until set and stored without a range check.
     */
    private int maxOrderQtyWeb;

    public CustomerInternetOptions() {
    }
    public CustomerInternetOptions(long id) {
        super(id);
    }

    public boolean isGarmentsUseFunctions() {
        return garmentsUseFunctions;
    }

    public void setGarmentsUseFunctions(boolean garmentsUseFunctions) {
        this.garmentsUseFunctions = garmentsUseFunctions;
    }

    public int getMaxOrderQtyWeb() {
        return maxOrderQtyWeb;
    }

    public void setMaxOrderQtyWeb(int maxOrderQtyWeb) {
        this.maxOrderQtyWeb = maxOrderQtyWeb;
    }
}
