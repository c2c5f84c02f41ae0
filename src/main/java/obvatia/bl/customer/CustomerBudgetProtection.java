/*
 * Holds a customer's budget protection choices: five garment flags and three whole-number
 * percentages, plus a db flag. Each accessor only reads or writes its field, with no checks
 * between fields.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** The budget protection that a customer has (one row per customer, keyed by the customer ID). */
public class CustomerBudgetProtection extends PersistentObject {

    private Customer customer;
    private char dbFlag;
    /**
     * All five garment flags are false on a new instance, and setting one never changes another.
     */
    private boolean garmentSetup;
    private boolean garmentMaintenance;
    private boolean garmentLoss;
    private boolean garmentRepair;
    private boolean garmentEmblem;
    /**
     * Percentages are ints, so a value such as 12.5 cannot be held. There is no 0 to 100 range
     * check, and each starts at 0.
     */
    private int materialMaintenancePercentage;
    private int materialLossPercentage;
    /**
     * The field name starts in capitals, and getMBYOPercentage and setMBYOPercentage are its
     * accessors. Bean tools derive the property name MBYOPercentage from them.
     */
    private int MBYOPercentage;

    public CustomerBudgetProtection() {
    }

    public CustomerBudgetProtection(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public boolean isGarmentSetup() {
        return garmentSetup;
    }

    public void setGarmentSetup(boolean garmentSetup) {
        this.garmentSetup = garmentSetup;
    }

    public boolean isGarmentMaintenance() {
        return garmentMaintenance;
    }

    public void setGarmentMaintenance(boolean garmentMaintenance) {
        this.garmentMaintenance = garmentMaintenance;
    }

    public boolean isGarmentLoss() {
        return garmentLoss;
    }

    public void setGarmentLoss(boolean garmentLoss) {
        this.garmentLoss = garmentLoss;
    }

    public boolean isGarmentRepair() {
        return garmentRepair;
    }

    public void setGarmentRepair(boolean garmentRepair) {
        this.garmentRepair = garmentRepair;
    }

    public boolean isGarmentEmblem() {
        return garmentEmblem;
    }

    public void setGarmentEmblem(boolean garmentEmblem) {
        this.garmentEmblem = garmentEmblem;
    }

    public int getMaterialMaintenancePercentage() {
        return materialMaintenancePercentage;
    }

    public void setMaterialMaintenancePercentage(int materialMaintenancePercentage) {
        this.materialMaintenancePercentage = materialMaintenancePercentage;
    }

    public int getMaterialLossPercentage() {
        return materialLossPercentage;
    }

    public void setMaterialLossPercentage(int materialLossPercentage) {
        this.materialLossPercentage = materialLossPercentage;
    }

    public int getMBYOPercentage() {
        return MBYOPercentage;
    }

    public void setMBYOPercentage(int MBYOPercentage) {
        this.MBYOPercentage = MBYOPercentage;
    }
}
