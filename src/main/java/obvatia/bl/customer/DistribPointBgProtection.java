package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DistribPointBgProtection extends PersistentObject {

    private String garmentEmblem;
    private String garmentLoss;
    private boolean garmentMaintenance;
    private String garmentRepair;
    private boolean garmentSetup;
    private boolean mBYOProtection;
    private boolean materialLoss;
    private boolean materialMaintenance;

    public DistribPointBgProtection() {
    }
    public DistribPointBgProtection(long id) {
        super(id);
    }

    public String getGarmentEmblem() {
        return garmentEmblem;
    }

    public void setGarmentEmblem(String garmentEmblem) {
        this.garmentEmblem = garmentEmblem;
    }

    public String getGarmentLoss() {
        return garmentLoss;
    }

    public void setGarmentLoss(String garmentLoss) {
        this.garmentLoss = garmentLoss;
    }

    public boolean getGarmentMaintenance() {
        return garmentMaintenance;
    }

    public void setGarmentMaintenance(boolean garmentMaintenance) {
        this.garmentMaintenance = garmentMaintenance;
    }

    public String getGarmentRepair() {
        return garmentRepair;
    }

    public void setGarmentRepair(String garmentRepair) {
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
