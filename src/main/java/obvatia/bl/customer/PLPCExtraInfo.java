/*
 * Stores two inventory control values for one product line per customer: a maximum count and a
 * percentage.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** The extra information of a product line per customer (table PLPCEXTRAINFO, keyed by the line's ID). */
public class PLPCExtraInfo extends PersistentObject {

    private int controlMaxInventory;
    /**
     * A double, so fractional percentages such as 12.5 are kept, unlike the int maximum above.
     * Neither value is range checked.
     */
    private double controlCircInventoryPerc;

    public PLPCExtraInfo() {
    }

    public PLPCExtraInfo(long id) {
        super(id);
    }

    public int getControlMaxInventory() {
        return controlMaxInventory;
    }

    public void setControlMaxInventory(int controlMaxInventory) {
        this.controlMaxInventory = controlMaxInventory;
    }

    public double getControlCircInventoryPerc() {
        return controlCircInventoryPerc;
    }

    public void setControlCircInventoryPerc(double controlCircInventoryPerc) {
        this.controlCircInventoryPerc = controlCircInventoryPerc;
    }
}
