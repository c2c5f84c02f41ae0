/*
 * Holds the protection options of a contract product: five boolean garment switches (emblem, loss,
 * maintenance, repair, setup) and four int percentages. One percentage belongs to garment loss,
 * and the other three are named mBYO, mLP and mmp. Each value is stored and returned unchanged,
 * and no switch is linked to a percentage.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractProductBgProtection extends PersistentObject {

    private boolean garmentEmblem;
    private boolean garmentLoss;
    /**
     * Kept independently of garmentLoss, so a non-zero percentage can be stored while the loss
     * switch is false. Any int is accepted, including negatives or values above 100.
     */
    private int garmentLossPercentage;
    private boolean garmentMaintenance;
    private boolean garmentRepair;
    private boolean garmentSetup;
    /**
     * The fields start with a lowercase m, but the accessors are getMBYOPercentage and
     * getMLPSpecificPercentage while the third pair is getMmpSpecificPercentage. Any mapping by
     * property name must use these exact spellings.
     */
    private int mBYOPercentage;
    private int mLPSpecificPercentage;
    private int mmpSpecificPercentage;

    public ContractProductBgProtection() {
    }
    public ContractProductBgProtection(long id) {
        super(id);
    }

    public boolean getGarmentEmblem() {
        return garmentEmblem;
    }

    public void setGarmentEmblem(boolean garmentEmblem) {
        this.garmentEmblem = garmentEmblem;
    }

    public boolean getGarmentLoss() {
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

    public boolean getGarmentMaintenance() {
        return garmentMaintenance;
    }

    public void setGarmentMaintenance(boolean garmentMaintenance) {
        this.garmentMaintenance = garmentMaintenance;
    }

    public boolean getGarmentRepair() {
        return garmentRepair;
    }

    public void setGarmentRepair(boolean garmentRepair) {
        this.garmentRepair = garmentRepair;
    }

    public boolean getGarmentSetup() {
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

    public int getMLPSpecificPercentage() {
        return mLPSpecificPercentage;
    }

    public void setMLPSpecificPercentage(int mLPSpecificPercentage) {
        this.mLPSpecificPercentage = mLPSpecificPercentage;
    }

    public int getMmpSpecificPercentage() {
        return mmpSpecificPercentage;
    }

    public void setMmpSpecificPercentage(int mmpSpecificPercentage) {
        this.mmpSpecificPercentage = mmpSpecificPercentage;
    }
}
