/*
 * Stores eight independent boolean flags for a distribution point as a persistable object. Each
 * flag starts false and has one getter and one setter that touch only that flag. DistributionPoint
 * refers to this type through two separate fields.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DistribPointBgProtection extends PersistentObject {

    private boolean garmentEmblem;
    private boolean garmentLoss;
    private boolean garmentMaintenance;
    private boolean garmentRepair;
    private boolean garmentSetup;
    /**
     * The accessors are named getMBYOProtection and setMBYOProtection. Under the JavaBeans naming
     * rule, a name whose first two letters are capitals is not decapitalized, so tools that follow
     * that rule see the property as MBYOProtection, not mBYOProtection.
     */
    private boolean mBYOProtection;
    private boolean materialLoss;
    private boolean materialMaintenance;

    /**
     * All eight flags are false after this constructor.
     */
    public DistribPointBgProtection() {
    }
    public DistribPointBgProtection(long id) {
        super(id);
    }

    /**
     * Boolean getters here use the get prefix rather than is, which the JavaBeans convention also
     * accepts for boolean properties.
     */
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

    public boolean getMBYOProtection() {
        return mBYOProtection;
    }

    public void setMBYOProtection(boolean mBYOProtection) {
        this.mBYOProtection = mBYOProtection;
    }

    public boolean getMaterialLoss() {
        return materialLoss;
    }

    public void setMaterialLoss(boolean materialLoss) {
        this.materialLoss = materialLoss;
    }

    public boolean getMaterialMaintenance() {
        return materialMaintenance;
    }

    public void setMaterialMaintenance(boolean materialMaintenance) {
        this.materialMaintenance = materialMaintenance;
    }
}
