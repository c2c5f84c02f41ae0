/*
 * Stores an int maximum inventory and a double circulating inventory percentage, each read and
 * written through plain accessors with zero as the starting value.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

/** The wearer inventory control of a contract product (keyed by its additional billing): the maximum inventory and the circulating inventory percentage. */
public class ContractProductWIC extends PersistentObject {

    private int controlMaxInventory;
    /**
     * A double, so fractional percentages such as 12.5 are kept, and no range is enforced for
     * either 0..100 or 0..1.
     */
    private double controlCircInventoryPerc;

    public ContractProductWIC() {
    }

    public ContractProductWIC(long id) {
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
