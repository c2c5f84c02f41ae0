/*
 * A stored set of budget protection options for a product line per customer, made up of five
 * garment flags and four percentages. Each value is a plain field with a getter and setter.
 * Nothing links a flag to its percentage, so garmentLossPercentage keeps its value even when
 * garmentLoss is false.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PLPCBudgetProtection extends PersistentObject {

    /**
     * All five garment flags start false on a new object.
     */
    private boolean garmentEmblem;
    private boolean garmentLoss;
    /**
     * An int, so only whole percentages fit, such as 5 for five percent. No range of 0 to 100 is
     * checked.
     */
    private int garmentLossPercentage;
    private boolean garmentMaintenance;
    private boolean garmentRepair;
    private boolean garmentSetup;
    /**
     * This field and the two percentages below are also unchecked ints, zero on a new object until
     * set.
     */
    private int mBYOPercentage;
    private int materialLossPercentage;
    private int mmpSpecificPercentage;

    public PLPCBudgetProtection() {
    }
    public PLPCBudgetProtection(long id) {
        super(id);
    }

    public boolean isGarmentEmblem() {
        return garmentEmblem;
    }

    public void setGarmentEmblem(boolean garmentEmblem) {
        this.garmentEmblem = garmentEmblem;
    }

    public boolean isGarmentLoss() {
        return garmentLoss;
    }

    public void setGarmentLoss(boolean garmentLoss) {
        this.garmentLoss = garmentLoss;
    }

    public int getGarmentLossPercentage() {
        return garmentLossPercentage;
    }

    public void setGarmentLossPercentage(int garmentLossPercentage) {
        this.garmentLossPercentage = garmentLossPercentage;
    }

    public boolean isGarmentMaintenance() {
        return garmentMaintenance;
    }

    public void setGarmentMaintenance(boolean garmentMaintenance) {
        this.garmentMaintenance = garmentMaintenance;
    }

    public boolean isGarmentRepair() {
        return garmentRepair;
    }

    public void setGarmentRepair(boolean garmentRepair) {
        this.garmentRepair = garmentRepair;
    }

    public boolean isGarmentSetup() {
        return garmentSetup;
    }

    public void setGarmentSetup(boolean garmentSetup) {
        this.garmentSetup = garmentSetup;
    }

    public int getMBYOPercentage() {
        return mBYOPercentage;
    }

    public void setMBYOPercentage(int mBYOPercentage) {
        this.mBYOPercentage = mBYOPercentage;
    }

    public int getMaterialLossPercentage() {
        return materialLossPercentage;
    }

    public void setMaterialLossPercentage(int materialLossPercentage) {
        this.materialLossPercentage = materialLossPercentage;
    }

    public int getMmpSpecificPercentage() {
        return mmpSpecificPercentage;
    }

    public void setMmpSpecificPercentage(int mmpSpecificPercentage) {
        this.mmpSpecificPercentage = mmpSpecificPercentage;
    }
}
