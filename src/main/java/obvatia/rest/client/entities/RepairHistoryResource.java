/*
 * Records one repair history entry as a flat bean typed by RepairHistory through
 * PersistentResource. Every related record, from repair type to customer, wearer employment and
 * business units, is held as a bare long ID rather than a nested resource. Each accessor reads or
 * writes its field directly, and the final setter parameters only stop reassignment inside the
 * setter.
 */
package obvatia.rest.client.entities;

import obvatia.bl.scan.RepairHistory;

public class RepairHistoryResource extends PersistentResource<RepairHistory> {

    /**
     * Each ID field defaults to 0 when unset, so 0 is what a reader sees for a missing link;
     * nothing here rejects it.
     */
    private long repairTypeID;
    private long customerID;
    private long distributionPointID;
    private long wearerEmploymentID;
    private long productLinkID;
    private long uniqueItemID;
    /**
     * pool and customerOwned are independent flags; nothing ties pool to whether uniqueItemID is
     * 0.
     */
    private boolean pool;
    private long invoiceBusinessUnitID;
    /**
     * primaryID is the only text identifier and may be null; it is not derived from uniqueItemID.
     */
    private String primaryID;
    /**
     * minutes and quantity are plain ints with no lower bound, so negative values pass through
     * unchanged.
     */
    private int minutes;
    private boolean customerOwned;
    private int quantity;
    private long businessUnitID;
    /**
     * repairDate is a long and day a separate int; neither is derived from the other, so they can
     * disagree if set inconsistently.
     */
    private long repairDate;
    private int day;

    public long getRepairTypeID() {
        return repairTypeID;
    }

    public void setRepairTypeID(final long repairTypeID) {
        this.repairTypeID = repairTypeID;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(final long customerID) {
        this.customerID = customerID;
    }

    public long getDistributionPointID() {
        return distributionPointID;
    }

    public void setDistributionPointID(final long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public long getWearerEmploymentID() {
        return wearerEmploymentID;
    }

    public void setWearerEmploymentID(final long wearerEmploymentID) {
        this.wearerEmploymentID = wearerEmploymentID;
    }

    public long getProductLinkID() {
        return productLinkID;
    }

    public void setProductLinkID(final long productLinkID) {
        this.productLinkID = productLinkID;
    }

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(final long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
    }

    public boolean isPool() {
        return pool;
    }

    public void setPool(final boolean pool) {
        this.pool = pool;
    }

    public long getInvoiceBusinessUnitID() {
        return invoiceBusinessUnitID;
    }

    public void setInvoiceBusinessUnitID(final long invoiceBusinessUnitID) {
        this.invoiceBusinessUnitID = invoiceBusinessUnitID;
    }

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(final String primaryID) {
        this.primaryID = primaryID;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(final int minutes) {
        this.minutes = minutes;
    }

    public boolean isCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(final boolean customerOwned) {
        this.customerOwned = customerOwned;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(final int quantity) {
        this.quantity = quantity;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(final long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public long getRepairDate() {
        return repairDate;
    }

    public void setRepairDate(final long repairDate) {
        this.repairDate = repairDate;
    }

    public int getDay() {
        return day;
    }

    public void setDay(final int day) {
        this.day = day;
    }
}
