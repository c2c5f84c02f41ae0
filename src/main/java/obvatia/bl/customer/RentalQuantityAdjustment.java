/*
 * Holds one change to a rented quantity on a distribution-point product line: the new quantity and
 * the part for the first delivery, dates, reason, quality grade, sales and sample flags, and the
 * mounting work order and delivery variation tied to it. It has no logic of its own; every field
 * goes through plain accessors, and object and date fields are stored by reference, so a caller
 * that later changes a passed Date also changes this record.
 */
package obvatia.bl.customer;

import obvatia.bl.delivery.DeliveryVariations;
import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WorkOrder;

public class RentalQuantityAdjustment extends PersistentObject implements IPOChild {

    private Date adjustmentDate;
    private Date desiredMountingDate;
    /**
     * Null until set; toBeMounted and desiredMountingDate are separate fields and are not checked
     * against it.
     */
    private WorkOrder mountingOrder;
    /**
     * A bare int; no constant or check in this class limits its values.
     */
    private int origin;
    private ProductListPerDistributionPoint productListPerDistributionPoint;
    private QualityGrade qualityGrade;
    private int quantity;
    /**
     * Set independently of quantity; nothing here keeps it within quantity.
     */
    private int quantityFirstDelivery;
    private ReasonCode reasonCode;
    private String remark;
    private boolean salesItem;
    /**
     * Stored whether or not salesItem is set; the two are not tied together here.
     */
    private double salesPrice;
    private boolean sampleItem;
    private boolean startService;
    private boolean toBeMounted;
    /**
     * Starts as 'X' on every new instance, including one built from an ID; only setDbFlag changes
     * it.
     */
    private char dbFlag = 'X';

    /**
     * Leaves the ID to PersistentObject's no-argument constructor; primitive fields start at 0 or
     * false and references at null.
     */
    public RentalQuantityAdjustment() {
    }
    /**
     * Passes the ID to PersistentObject; nothing else is loaded, so every other field keeps its
     * default.
     */
    public RentalQuantityAdjustment(long id) {
        super(id);
    }

    public Date getAdjustmentDate() {
        return adjustmentDate;
    }

    public void setAdjustmentDate(Date adjustmentDate) {
        this.adjustmentDate = adjustmentDate;
    }

    public Date getDesiredMountingDate() {
        return desiredMountingDate;
    }

    public void setDesiredMountingDate(Date desiredMountingDate) {
        this.desiredMountingDate = desiredMountingDate;
    }

    public WorkOrder getMountingOrder() {
        return mountingOrder;
    }

    public void setMountingOrder(WorkOrder mountingOrder) {
        this.mountingOrder = mountingOrder;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
        return productListPerDistributionPoint;
    }

    public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
        this.productListPerDistributionPoint = productListPerDistributionPoint;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getQuantityFirstDelivery() {
        return quantityFirstDelivery;
    }

    public void setQuantityFirstDelivery(int quantityFirstDelivery) {
        this.quantityFirstDelivery = quantityFirstDelivery;
    }

    public ReasonCode getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(ReasonCode reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isSalesItem() {
        return salesItem;
    }

    public void setSalesItem(boolean salesItem) {
        this.salesItem = salesItem;
    }

    public double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public boolean isSampleItem() {
        return sampleItem;
    }

    public void setSampleItem(boolean sampleItem) {
        this.sampleItem = sampleItem;
    }

    public boolean isStartService() {
        return startService;
    }

    public void setStartService(boolean startService) {
        this.startService = startService;
    }

    public boolean isToBeMounted() {
        return toBeMounted;
    }

    public void setToBeMounted(boolean toBeMounted) {
        this.toBeMounted = toBeMounted;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    /** The delivery variation that made the adjustment, when one did. */
    private DeliveryVariations deliveryVariation;

    public DeliveryVariations getDeliveryVariation() {
        return deliveryVariation;
    }

    public void setDeliveryVariation(DeliveryVariations deliveryVariation) {
        this.deliveryVariation = deliveryVariation;
    }
}
