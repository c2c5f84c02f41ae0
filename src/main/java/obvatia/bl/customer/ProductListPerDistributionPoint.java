/*
 * Holds one product line of a distribution point: its product, size definition, finishing method
 * and plant department, plus periods, quantities and ordering settings. All of these sit in plain
 * fields behind getters and setters that check nothing. The only logic is isCounted, which reads
 * the ordering method. Identity comes from PersistentObject through the constructors, and nothing
 * here loads or saves the object.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ProductListPerDistributionPoint extends PersistentObject {

    private int adjustCircInventory;
    /**
     * All amounts are kept as one string; this class neither parses nor checks its format.
     */
    private String allAmounts;
    private int cancelAdvancePeriod;
    private int contractPeriod;
    /**
     * The count sequence is a short, so only values from -32768 to 32767 fit.
     */
    private short countSequence;
    /**
     * The previous year and its delivered quantity are separate fields, and nothing here keeps
     * them in step.
     */
    private int delQtyPrevYear;
    /**
     * The owning distribution point is held as a reference, and its setter stores whatever is
     * passed, null included.
     */
    private DistributionPoint distributionPoint;
    private FinishingMethod finishingMethod;
    private int freeQtyFrequency;
    private int freeQtyPeriod;
    private int holydayUsageFactor;
    /**
     * The ordering method code is stored in a byte; isCounted treats the value 1 as counted and
     * every other value as not counted.
     */
    private byte orderingMethod;
    private int plannedDelQtyCurrentYear;
    private PlantDepartment plantDepartment;
    private int prevYear;
    private Product product;
    private int prolongationPeriod;
    private SizeDefinition sizeDefinition;

    /**
     * Leaves every field at its Java default, zero for numbers and null for references, so a new
     * line has ordering method 0 and isCounted returns false.
     */
    public ProductListPerDistributionPoint() {
    }
    /**
     * Passes the ID to PersistentObject, and every other field still starts at its default.
     */
    public ProductListPerDistributionPoint(long id) {
        super(id);
    }

    public int getAdjustCircInventory() {
        return adjustCircInventory;
    }

    public void setAdjustCircInventory(int adjustCircInventory) {
        this.adjustCircInventory = adjustCircInventory;
    }

    public String getAllAmounts() {
        return allAmounts;
    }

    public void setAllAmounts(String allAmounts) {
        this.allAmounts = allAmounts;
    }

    public int getCancelAdvancePeriod() {
        return cancelAdvancePeriod;
    }

    public void setCancelAdvancePeriod(int cancelAdvancePeriod) {
        this.cancelAdvancePeriod = cancelAdvancePeriod;
    }

    public int getContractPeriod() {
        return contractPeriod;
    }

    public void setContractPeriod(int contractPeriod) {
        this.contractPeriod = contractPeriod;
    }

    public short getCountSequence() {
        return countSequence;
    }

    public void setCountSequence(short countSequence) {
        this.countSequence = countSequence;
    }

    public int getDelQtyPrevYear() {
        return delQtyPrevYear;
    }

    public void setDelQtyPrevYear(int delQtyPrevYear) {
        this.delQtyPrevYear = delQtyPrevYear;
    }

    public DistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPoint distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public int getFreeQtyFrequency() {
        return freeQtyFrequency;
    }

    public void setFreeQtyFrequency(int freeQtyFrequency) {
        this.freeQtyFrequency = freeQtyFrequency;
    }

    public int getFreeQtyPeriod() {
        return freeQtyPeriod;
    }

    public void setFreeQtyPeriod(int freeQtyPeriod) {
        this.freeQtyPeriod = freeQtyPeriod;
    }

    public int getHolydayUsageFactor() {
        return holydayUsageFactor;
    }

    public void setHolydayUsageFactor(int holydayUsageFactor) {
        this.holydayUsageFactor = holydayUsageFactor;
    }

    public byte getOrderingMethod() {
        return orderingMethod;
    }

    /**
     * Any byte is accepted, and the value is not checked against known methods.
     */
    public void setOrderingMethod(byte orderingMethod) {
        this.orderingMethod = orderingMethod;
    }

    public int getPlannedDelQtyCurrentYear() {
        return plannedDelQtyCurrentYear;
    }

    public void setPlannedDelQtyCurrentYear(int plannedDelQtyCurrentYear) {
        this.plannedDelQtyCurrentYear = plannedDelQtyCurrentYear;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public int getPrevYear() {
        return prevYear;
    }

    public void setPrevYear(int prevYear) {
        this.prevYear = prevYear;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getProlongationPeriod() {
        return prolongationPeriod;
    }

    public void setProlongationPeriod(int prolongationPeriod) {
        this.prolongationPeriod = prolongationPeriod;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    /** True when the line's stock is counted (norm stock ordering, method 1) for a delivery on the date. */
    public boolean isCounted(java.util.Date date) {
        // Both conditions must hold: method 1 with a null date gives false, and method 2 gives
        // false for any date. The date is tested only for null.
        return orderingMethod == 1 && date != null;
    }
}
